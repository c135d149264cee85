package com.calravel.pma.common.android.data;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents for other apps.
 */
public class Intents {

    /**
     * An e-mail for the user to send from an e-mail app; cc, bcc and the attachment may be null.
     * Without an attachment only e-mail apps take it (mailto:).
     */
    public static Intent email(String message, String[] to, String[] cc, String[] bcc, String subject,
                               Uri attachment) {
        final Intent intent;
        if (attachment == null) {
            // SENDTO with mailto: limits the choice to e-mail apps. The recipients go in the
            // extras.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            // The read grant lets the receiving app open the attachment uri.
            intent = new Intent(Intent.ACTION_SEND)
                    .setType("message/rfc822")
                    .putExtra(Intent.EXTRA_STREAM, attachment)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
        if (bcc != null) intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
}

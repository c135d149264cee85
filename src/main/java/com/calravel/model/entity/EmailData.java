package com.calravel.model.entity;

import java.util.Arrays;

/**
 * An e-mail to be written: recipients, copies, subject and text.
 */
public class EmailData {

    private final String[] recipients;
    private final String[] cc;
    private final String[] bcc;
    private final String subject;
    private final String message;

    /** cc and bcc may be null when there are none. */
    public EmailData(String[] recipients, String[] cc, String[] bcc, String subject, String message) {
        // The arrays are kept as given, not copied, so changing one later changes this e-mail.
        this.recipients = recipients;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.message = message;
    }

    /** A null recipient gives an e-mail with no recipient yet. */
    public EmailData(String recipient, String subject, String message) {
        // An empty array rather than null, so this constructor never gives null recipients.
        this(recipient == null ? new String[0] : new String[]{recipient}, null, null, subject, message);
    }

    public String[] getRecipients() {
        return recipients;
    }

    public String[] getCc() {
        return cc;
    }

    public String[] getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Only the recipients and subject are shown; the copies and the text stay out of the log.
        return "EmailData{" + Arrays.toString(recipients) + ", '" + subject + "'}";
    }
}

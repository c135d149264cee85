/*
 * Builds and shows an AlertDialog with a fixed title and one OK button that only closes it, and
 * returns the shown dialog. The info dialog takes text and any Context. The error dialog takes a
 * string resource and an Activity.
 */
package com.calravel.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.calravel.R;

/**
 * The app's plain message dialogs, with a single OK button.
 */
public class DialogUtils {

    public static AlertDialog showInfoDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_info_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static AlertDialog showErrorDialog(Activity activity, @StringRes int message) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

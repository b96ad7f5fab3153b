/*
 * Turns an error code into a message and shows it as one alert dialog on the main thread. The
 * static dialog field is shared between calls, so a notice that is still showing blocks a new one.
 * Codes other than 153 show nothing.
 */
package cc.garmenix.yunfan.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cc.garmenix.yunfan.R;

/**
 * Error notices by code. 153 is the only code: a generic error when a reply or a stored value
 * cannot be handled.
 */
public class DialogHelper {
    /** The notice on screen; a second one is not stacked on it. */
    public static Dialog dialog;

    /**
     * May be called from any thread; the dialog is shown on the main thread, and only while the
     * context is an activity that is not finishing.
     */
    public static void showDialog(final Context context, int code) {
        final int message;
        switch (code) {
            case 153:
                message = R.string.dialog_data_error;
                break;
            default:
                // Any other code returns here before anything is posted, so an unknown code leaves
                // no trace.
                return;
        }
        // Posting to the main looper lets HTTP callbacks on other threads call this. The context
        // checks run later, when the runnable executes, so an activity that finished in the
        // meantime gets no dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                // The new dialog replaces the field, so the next call sees it until it is
                // dismissed.
                dialog = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.show();
            }
        });
    }
}

/*
 * Five public methods pick fixed title, message and button string resources and hand them to one
 * private showDialog, which builds an AlertDialog and shows it. They differ only in whether the
 * message is a resource or a caller string and whether a second button is added; any exception
 * raised while building or showing is reported through DEBug and never reaches the caller.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;

/**
 * Standard dialogs. They are not cancelable, so one of the given listeners always runs; a null
 * listener just closes the dialog. Calls with an Activity are moved to its UI thread, and a
 * finishing Activity gets no dialog.
 */
public final class DEWindowHelper {

    private DEWindowHelper() {
    }

    /**
     * Fixed error title and message with one OK button that only closes the dialog.
     */
    public static void showDialogUnexpectedError(Context context, Exception exception) {
        showDialog(context, R.string.dialog_title_error, R.string.dialog_msg_unexpected_error, null,
                R.string.dialog_button_ok, null, 0, null);
    }

    /**
     * Passing 0 as the message id makes showDialog use the caller's text instead.
     */
    public static void showDialogAlert(Context context, String message, DialogInterface.OnClickListener okListener) {
        showDialog(context, R.string.dialog_title_alert, 0, message,
                R.string.dialog_button_ok, okListener, 0, null);
    }

    /**
     * Retry is the positive button and Cancel the negative one, each running its own listener.
     */
    public static void showDialogTimeout(Context context, DialogInterface.OnClickListener retryListener,
                                         DialogInterface.OnClickListener cancelListener) {
        showDialog(context, R.string.dialog_title_timeout, R.string.dialog_msg_timeout, null,
                R.string.dialog_button_retry, retryListener, R.string.dialog_button_cancel, cancelListener);
    }

    public static void showDialogNoInternet(Context context, DialogInterface.OnClickListener retryListener,
                                            DialogInterface.OnClickListener cancelListener) {
        showDialog(context, R.string.dialog_title_no_internet, R.string.dialog_msg_no_internet, null,
                R.string.dialog_button_retry, retryListener, R.string.dialog_button_cancel, cancelListener);
    }

    /**
     * Yes and No map to the positive and negative listeners; the message is the caller's text.
     */
    public static void showDialogConfirm(Context context, String message, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        showDialog(context, R.string.dialog_title_confirm, 0, message,
                R.string.yes, positiveListener, R.string.no, negativeListener);
    }

    /**
     * A nonzero messageId wins over the message string, and a zero negativeId leaves out the
     * second button, so one-button dialogs pass 0 and null for it.
     */
    private static void showDialog(final Context context, final int titleId, final int messageId, final String message,
                                   final int positiveId, final DialogInterface.OnClickListener positiveListener,
                                   final int negativeId, final DialogInterface.OnClickListener negativeListener) {
        // With no context nothing is shown and nothing is reported.
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                try {
                    // The finishing check runs inside the Runnable, so it reflects the Activity's
                    // state when the dialog is about to be built on the UI thread, not when the
                    // call was made.
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(titleId)
                            .setCancelable(false)
                            .setPositiveButton(positiveId, positiveListener);
                    if (messageId != 0) {
                        builder.setMessage(messageId);
                    } else {
                        builder.setMessage(message);
                    }
                    if (negativeId != 0) {
                        builder.setNegativeButton(negativeId, negativeListener);
                    }
                    builder.show();
                } catch (Exception e) {
                    new DEBug("DEWindowHelper", "showDialog", e).doReportBug();
                }
            }
        };
        // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
        // otherwise, so the dialog may appear after this method returns.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            // A non-Activity context gets no thread switch, so the dialog is built on the calling
            // thread.
            show.run();
        }
    }
}

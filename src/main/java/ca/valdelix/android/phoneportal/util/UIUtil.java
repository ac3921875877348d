/*
 * Shows long toasts and manages one indeterminate progress dialog held in a static field. Every
 * show call first hides whatever dialog is open and stores the new one, so hideProgressDialog can
 * close a dialog opened by any caller.
 */
package ca.valdelix.android.phoneportal.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public final class UIUtil {
    /**
     * At most one dialog at a time; null when none is showing.
     */
    private static ProgressDialog mProgressDialog;
    public static String genre = null;

    // Prevent instantiation
    private UIUtil() {
    }

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * message is a string resource id.
     */
    public static void displayToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Show progress dialog
     */
    public static void showProgressDialog(Context context,
                                          String progressBarText) {
        // Hidden first so a dialog already showing is not left open with no reference to it.
        UIUtil.hideProgressDialog();
        // Indeterminate, with an empty title; this four-argument form of ProgressDialog.show makes
        // it non-cancelable.
        mProgressDialog = ProgressDialog.show(context, "", progressBarText,
                true);
    }

    /**
     * Show progress dialog
     */
    public static void showProgressDialog(Context context, int progressBarTextId) {
        UIUtil.hideProgressDialog();
        // Resolves the resource id and shows it through the String overload.
        UIUtil.showProgressDialog(context, context.getString(progressBarTextId));
    }

    /**
     * Cancelable progress dialog
     */
    public static void showProgressDialog(Context context,
                                          String progressBarText, boolean isCancelable,
                                          DialogInterface.OnCancelListener onCancelAction) {
        UIUtil.hideProgressDialog();
        // Indeterminate, cancelable as isCancelable says; onCancelAction runs when the user cancels
        // the dialog.
        mProgressDialog = ProgressDialog.show(context, "", progressBarText,
                true, isCancelable, onCancelAction);
    }

    /**
     * Cancelable progress dialog
     */
    public static void showProgressDialog(Context context, int progressBarTextId,
                                          boolean isCancelable, DialogInterface.OnCancelListener onCancelAction) {
        UIUtil.hideProgressDialog();
        // Same as the String overload after resolving the resource id.
        mProgressDialog = ProgressDialog.show(context, "",
                context.getString(progressBarTextId), true, isCancelable,
                onCancelAction);
    }

    /**
     * Hide progress dialog
     */
    public static void hideProgressDialog() {
        // Does nothing when no dialog is showing; the reset to null makes a second call do nothing
        // too.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}

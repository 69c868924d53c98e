/*
 * Shows modal dialogs through SimpleDialog, with each method fixing its own Indonesian title.
 * Confirm offers OK and Cancel and reports the choice to its listener. Every other method shows
 * only an OK button, and only the listener overload of Information reports that press. The dialogs
 * cannot be cancelled, so the user must press a button to close them.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.content.Context;

public class Box
{
    public static void Sorry(Context context, String message)
    {
        SimpleDialog dialog = new SimpleDialog(context, "MAAF", message, null);
        dialog.showOk();
    }

    public static void Error(Context context, String message)
    {
        SimpleDialog dialog = new SimpleDialog(context, "KESALAHAN", message, null);
        dialog.showOk();
    }

    public static void Warning(Context context, String message)
    {
        SimpleDialog dialog = new SimpleDialog(context, "PERINGATAN", message, null);
        dialog.showOk();
    }

    public static void Information(Context context, String message)
    {
        SimpleDialog dialog = new SimpleDialog(context, "INFORMASI", message, null);
        dialog.showOk();
    }

    /**
     * The listener's onPositive runs when OK is pressed, which lets a caller continue only after
     * the user has dismissed the message.
     */
    public static void Information(Context context, String message, SimpleDialogListener listener)
    {
        SimpleDialog dialog = new SimpleDialog(context, "INFORMASI", message, listener);
        dialog.showOk();
    }

    public static void Exclamation(Context context, String message)
    {
        SimpleDialog dialog = new SimpleDialog(context, "SERUAN", message, null);
        dialog.showOk();
    }

    public static void Confirm(Context context, String message, SimpleDialogListener listener)
    {
        SimpleDialog dialog = new SimpleDialog(context, "KONFIRMASI", message, listener);
        dialog.showOkCancel();
    }
}

/*
 * Callback pair for SimpleDialog: onPositive runs for the first button, and onNegative for the
 * second button when there is one.
 */
package net.dalneza.jendelasekolah.android.util.tools;

public interface SimpleDialogListener
{
    void onPositive();

    void onNegative();
}

/*
 * Shows a non-cancelable AlertDialog with a title, a message and one or two buttons, styled with
 * the app's AlertDialogTheme. The public show methods only choose button labels. The private show
 * builds the dialog and forwards button presses to the listener's onPositive or onNegative. Every
 * call builds a new dialog, so one instance can be shown repeatedly.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.dalneza.jendelasekolah.android.R;

public class SimpleDialog
{
    private Context _classContext;
    private String _title;
    private String _message;
    /**
     * May be null, in which case pressing a button just closes the dialog.
     */
    private SimpleDialogListener _listener;

    public SimpleDialog(Context context, String title, String message, SimpleDialogListener listener)
    {
        _classContext = context;
        _title = title;
        _message = message;
        _listener = listener;
    }

    public void showOkCancel()
    {
        String btnTextOk = "OK";
        String btnTextCancel = "Cancel";

        show(btnTextOk, btnTextCancel);
    }

    public void showOk()
    {
        String btnTextOk = "OK";
        // An empty negative label tells show to leave out the second button.
        String btnTextCancel = "";

        show(btnTextOk, btnTextCancel);
    }

    public void showYesNo()
    {
        String btnTextYes = "Yes";
        String btnTextNo = "No";

        show(btnTextYes, btnTextNo);
    }

    private void show(String textPositive, String textNegative)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(_classContext, R.style.AlertDialogTheme);
            // setCancelable(false) stops the back key and outside taps from closing the dialog, so
            // it always ends through a button.
            builder
                    .setMessage(_message)
                    .setTitle(_title)
                    .setCancelable(false)
                    .setPositiveButton(textPositive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (_listener != null)
                                _listener.onPositive();
                        }
                    });

            // Only a non-empty label adds the negative button.
            if (textNegative.length() > 0)
            {
                builder
                        .setNegativeButton(textNegative, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (_listener != null)
                                    _listener.onNegative();
                            }
                        });
            }

            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e)
        {
            // Errors while building or showing are only logged. The caller gets no signal, and no
            // dialog appears.
            ErrorHandler.Log("SimpleDialog.show()", e.getMessage(), e);
        }
    }
}

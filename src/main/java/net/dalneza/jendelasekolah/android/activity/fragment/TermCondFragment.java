/*
 * Shows the terms and conditions and requires the checkbox to be ticked before OK reports
 * acceptance to LoginActivity.acceptTermCond and closes the dialog. Cancel only closes the dialog,
 * without notifying the host. setData must supply the host before OK is pressed.
 */
package net.dalneza.jendelasekolah.android.activity.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;

public class TermCondFragment extends DialogFragment {
    private Context _context;
    private LoginActivity _activity;

    private CheckBox _cbunderstand;

    public void setData(LoginActivity activity, Context context) {
        _activity = activity;
        _context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_termcond, container, false);

        _cbunderstand = view.findViewById(R.id.cbUnderstand);

        Button btTermCondOk = view.findViewById(R.id.btTermCondOk);
        btTermCondOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box unticked, OK marks the checkbox with an error, and the dialog stays
                // open without notifying the host.
                if (!_cbunderstand.isChecked()) {
                    _cbunderstand.setError("mohon baca dan pilih");
                    return;
                }

                _activity.acceptTermCond();

                dismiss();
            }
        });

        Button btTermCondCancel = view.findViewById(R.id.btTermCondCancel);
        btTermCondCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}

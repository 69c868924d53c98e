/*
 * Collects a phone number and a reason before asking DaftarAksesActivity to remove access for a
 * target device. setData must supply the activity, context and device id before the dialog is
 * shown. Pressing save checks the fields in order and stops at the first failure, marking that
 * field with an error and keeping the dialog open. Input that passes every check is forwarded
 * together with the device id, and then the dialog closes. Cancel closes the dialog without
 * notifying the host.
 */
package net.dalneza.jendelasekolah.android.activity.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.setting.DaftarAksesActivity;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ConfirmRemoveAccessFragment extends DialogFragment {
    private View _fragmentView;

    private Context _context;
    private DaftarAksesActivity _activity;

    private String _targetDevId;

    public void setData(DaftarAksesActivity activity, Context context, String targetDevId) {
        _activity = activity;
        _context = context;
        _targetDevId = targetDevId;
    }

    public ConfirmRemoveAccessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.setting_05_request_remove_user_fragment, container, false);

        Button btSimpan = _fragmentView.findViewById(R.id.btSimpan);
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRemoveRequest();
            }
        });

        Button btBatal = _fragmentView.findViewById(R.id.btBatal);
        btBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return _fragmentView;
    }

    private void handleRemoveRequest() {
        try {
            EditText etNoHp = _fragmentView.findViewById(R.id.etNoHp);
            // The value is trimmed before validation, so surrounding spaces neither satisfy the
            // empty check nor count toward the length.
            String noHp = etNoHp.getText().toString().trim();

            if (TextUtils.isEmpty(noHp)) {
                etNoHp.setError("No HP belum ditentukan");
                return;
            }

            // The length is counted in characters after trimming, so " 0812345 " has 7 characters
            // and is rejected.
            if (noHp.length() < 8) {
                etNoHp.setError("Panjang no HP minimal 8 digit!");
                return;
            }

            EditText etAlasan = _fragmentView.findViewById(R.id.etAlasan);
            String alasan = etAlasan.getText().toString().trim();
            if (TextUtils.isEmpty(alasan)) {
                etAlasan.setError("Alasan belum ditentukan");
                return;
            }

            // The reason must have at least 10 characters after trimming; for example, "pindah"
            // (6) fails while "hp hilang!" (10) passes.
            if (alasan.length() < 10) {
                etAlasan.setError("Panjang alasan minimal 10 karakter!");
                return;
            }

            // The host receives the already-trimmed values. The dialog is dismissed only if this
            // call returns normally.
            _activity.handleRemoveRequest(_targetDevId, noHp, alasan);

            dismiss();
        } catch(Exception ex) {
            ErrorHandler.InformToast(_context, "ConfirmRemoveAccess_handleRemoveRequest", Msg.appErr("acraf01"), ex);
        }
    }

}

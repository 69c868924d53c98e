/*
 * Shows a confirmation dialog for a payment checkout, with the amount formatted as rupiah and an
 * info text, and passes the user's choice to whichever of two host activities supplied the data.
 * Callers pick the host through one of the setData overloads before showing the dialog, and the
 * buttons check TagihanRincianActivity first. The amount and info survive recreation through
 * onSaveInstanceState. The host and context are recovered from getActivity() in onCreateView,
 * because object references cannot be stored in the Bundle.
 */
package net.dalneza.jendelasekolah.android.activity.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayListActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.TagihanRincianActivity;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ConfirmCheckoutFragment extends DialogFragment {
    private TagihanRincianActivity _tagihanRincianActivity = null;
    private CartPayListActivity _cartPayListActivity = null;

    private View _fragmentView;

    private Context _context;

    private String _jumlah;
    private String _info;

    /**
     * Each overload sets only its own activity field and leaves the other unchanged. Call it
     * before the view is created, because onCreateView reads _jumlah and _info.
     */
    public void setData(TagihanRincianActivity activity, Context context, String jumlah, String info) {
        _tagihanRincianActivity = activity;

        _context = context;

        _jumlah = jumlah;
        _info = info;
    }

    public void setData(CartPayListActivity activity, Context context, String jumlah, String info) {
        _cartPayListActivity = activity;

        _context = context;

        _jumlah = jumlah;
        _info = info;
    }

    /**
     * The framework needs an empty public constructor to recreate the dialog, which is why the
     * data arrives through setData instead.
     */
    public ConfirmCheckoutFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("jumlah", _jumlah);
        outState.putString("info", _info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A non-null Bundle means the dialog was recreated and setData was not called again, so
        // all four fields are rebuilt here.
        if (savedInstanceState != null) {
            _jumlah = savedInstanceState.getString("jumlah");
            _info = savedInstanceState.getString("info");
            // Only the matching host type is assigned. If the activity is neither type, both
            // references stay null and the buttons only dismiss.
            if (getActivity() instanceof TagihanRincianActivity)
                _tagihanRincianActivity = (TagihanRincianActivity) getActivity();
            else if (getActivity() instanceof CartPayListActivity)
                _cartPayListActivity = (CartPayListActivity) getActivity();
            _context = getActivity();
        }

        // Inflate the layout for this fragment
        _fragmentView = inflater.inflate(R.layout.onlinepay_confirm_checkout_fragment, container, false);

        Button btConfirmCheckout = _fragmentView.findViewById(R.id.btSendCheckout);
        btConfirmCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCheckout();
            }
        });

        Button btBatal = _fragmentView.findViewById(R.id.btBatal);
        btBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCheckout();
            }
        });

        TextView tvTotal = _fragmentView.findViewById(R.id.tvTotal);
        // The raw amount string is handed to CurrencyUtil for formatting, so the string setData
        // received must be one it accepts.
        tvTotal.setText(CurrencyUtil.NumberToRupiah(_jumlah));

        TextView tvIuran = _fragmentView.findViewById(R.id.tvIuran);
        tvIuran.setText(_info);

        return _fragmentView;
    }


    private void cancelCheckout() {
        try {

            // The host is told first and the dialog closed after. If the host call throws, dismiss
            // is skipped and the dialog stays open behind the error toast.
            if (_tagihanRincianActivity != null)
                _tagihanRincianActivity.cancelCheckout();
            else if (_cartPayListActivity != null)
                _cartPayListActivity.cancelCheckout();

            dismiss();
        } catch(Exception ex) {
            ErrorHandler.InformToast(_context, "ConfirmCheckoutFragment.cancelCheckout()", Msg.appErr("jcdm4"), ex);
        }
    }

    private void sendCheckout() {
        try {

            // The optional description is passed as typed, and it may be an empty string.
            EditText etDesc = _fragmentView.findViewById(R.id.etDesc);

            if (_tagihanRincianActivity != null)
                _tagihanRincianActivity.sendConfirmCheckout(etDesc.getText().toString());
            else if (_cartPayListActivity != null)
                _cartPayListActivity.sendConfirmCheckout(etDesc.getText().toString());

            dismiss();
        } catch(Exception ex) {
            ErrorHandler.InformToast(_context, "ConfirmCheckoutFragment.sendCheckout()", Msg.appErr("jbzbn"), ex);
        }
    }
}

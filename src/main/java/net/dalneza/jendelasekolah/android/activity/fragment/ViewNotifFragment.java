/*
 * Displays a single notification's HTML message and its timestamp in a dialog. setData supplies
 * both strings, which are written to the saved-instance Bundle and read back in onCreate, so a
 * recreated dialog still has them. The text is bound in onResume rather than in onCreateView, and
 * an exception while parsing or formatting is caught and ignored, leaving the views as inflated.
 */
package net.dalneza.jendelasekolah.android.activity.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;

public class ViewNotifFragment extends DialogFragment {
    private String _notifMessage;
    private String _notifDate;

    private TextView _tvViewNotif;
    private TextView _tvViewNotifDate;

    public void setData(String notifMessage, String notifDate) {
        _notifMessage = notifMessage;
        _notifDate = notifDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null Bundle means the fragment is being recreated without setData, so both strings
        // come from the Bundle instead.
        if (savedInstanceState != null) {
            _notifMessage = savedInstanceState.getString("notifMessage");
            _notifDate = savedInstanceState.getString("notifDate");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("notifMessage", _notifMessage);
        outState.putString("notifDate", _notifDate);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewnotif, container, false);

        _tvViewNotif = view.findViewById(R.id.tvViewNotif);
        _tvViewNotifDate = view.findViewById(R.id.tvViewNotifDate);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The message is parsed as HTML in legacy mode, so markup tags become styled text
            // rather than showing literally.
            Spanned spanned = HtmlCompat.fromHtml(_notifMessage, HtmlCompat.FROM_HTML_MODE_LEGACY);
            _tvViewNotif.setText(spanned);
            // The stored date must match the pattern "yyyy-MM-dd HH:mm:ss" for DateUtil to
            // reformat it. If the conversion throws, the date label keeps its inflated text.
            _tvViewNotifDate.setText(DateUtil.dateStringToInaFormat(_notifDate, "yyyy-MM-dd HH:mm:ss"));
        } catch(Exception ex) {
        }
    }
}

/*
 * Shows the full detail of one error record passed in by ErrorLogActivity. createCustomView stacks
 * four text views with placeholder text, and the first onResumeHandler fills them from the
 * "jsontag" extra. That extra is a JSON list whose first four entries are the date, source,
 * message and detail. If the extra is missing or does not parse, the placeholders stay on screen.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.util.func.FontUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ErrorLogRincianActivity extends BaseScrollReportActivity {
    private boolean _firstResume = true;

    private TextView _tvTanggal;
    private TextView _tvSumber;
    private TextView _tvPesan;
    private TextView _tvRincian;

    public ErrorLogRincianActivity() {
        super("PENGATURAN", "Informasi Kesalahan");
    }

    @Override
    protected void onCreateHandler() {
    }

    @Override
    protected void createCustomView() {
        _tvTanggal = new TextView(this);
        _tvTanggal.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        _tvTanggal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        _tvTanggal.setTypeface(FontUtil.I());
        _tvTanggal.setText("tanggal");
        _lyContent.addView(_tvTanggal);

        _tvSumber = new TextView(this);
        _tvSumber.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        _tvSumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _tvSumber.setTypeface(FontUtil.B());
        _tvSumber.setText("sumber");
        _lyContent.addView(_tvSumber);

        _tvPesan = new TextView(this);
        _tvPesan.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 10, 2, 2));
        _tvPesan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        _tvPesan.setText("pesan");
        _lyContent.addView(_tvPesan);

        _tvRincian = new TextView(this);
        _tvRincian.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 10, 2, 2));
        _tvRincian.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        _tvRincian.setText("rincian");
        _lyContent.addView(_tvRincian);
    }

    @Override
    protected void onResumeHandler() {
        // The fields are filled only once, on the first resume after the views exist.
        if (!_firstResume)
            return;

        showErrorLog();

        _firstResume = false;
    }

    private void showErrorLog()
    {
        try {
            String jsonTag = getIntent().getStringExtra("jsontag");
            if (jsonTag == null)
                return;

            List<String> temp = JsonUtil.parseToStringList(jsonTag);
            if (temp == null)
                return;

            // The indexes follow the order in which ErrorLogActivity built the list, and index 4,
            // the rowid, is not shown. A list with fewer than four entries throws, which is caught
            // below and shown as a toast.
            _tvTanggal.setText(temp.get(0));
            _tvSumber.setText(temp.get(1));
            _tvPesan.setText(temp.get(2));
            _tvRincian.setText(temp.get(3));
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "ErrorLogRincianAct.showErrorLog", Msg.appErr("etje1"), ex);
        }
    }

    @Override
    protected void setGui(String flag) {
    }
}

/*
 * Shows a student's online-payment transaction history for a chosen month and year. On resume it
 * checks for a student session, fills the month and year spinners (restoring the keys remembered
 * in AppRuntime), and redraws any cached history. The show button builds an OnlinePayData request
 * from the selected keys and sends it through HttpManager. ServerResultListener unwraps the reply
 * in two layers and hands the rows to showRiwayatTransaksi, which replaces _lsRiwayat, caches the
 * raw JSON and refreshes the recycler adapter. Each bound row has a link that opens
 * RiwayatTransRincianActivity with that row serialized as JSON.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseRcReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.EDate;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class RiwayatTransActivity  extends BaseRcReportActivity {

    /**************************************************************************
     * Variables
     * ----------------------------------------------------------------------*/
    private EDate _currDate;
    /**
     * Created in createCustomView; showSpBulan, showSpTahun, fetchRiwayatTransaksi and the
     * listeners use them without null checks, so the custom view must be built before any of those
     * run.
     */
    private SpinnerLoader _spBulan, _spTahun;
    /**
     * Set to true just before a spinner is refilled. The matching listener then ignores one
     * selection event by clearing the flag and returning, so a programmatic fill does not
     * overwrite the remembered key or clear the displayed rows.
     */
    private boolean _cbBulanLoading, _cbTahunLoading;
    private Button _btShow;
    /**
     * One List<String> per transaction, with columns read by index in RcAdapter_onBindViewHolder.
     * The list is final and refilled in place, so the adapter always reads this same list object.
     */
    private final List<List<String>> _lsRiwayat = new ArrayList<>();

    /**************************************************************************
     * Constructor & Override Handlers
     * ----------------------------------------------------------------------*/
    public RiwayatTransActivity() {
        super("PEMBAYARAN", "Riwayat Transaksi");
    }

    /**
     * Captures the date once per creation; it sets the default month position and the first,
     * newest year in the year list.
     */
    @Override
    protected void onCreateHandler() {
        // Init variables
        _currDate = DateUtil.Now();
    }

    /**************************************************************************
     * What to do at first time or when activity is called by another activity
     * ----------------------------------------------------------------------*/
    private boolean isStudentSessionAvailable() {
        try {
            // Without a session the screen cannot build a request, because fetchRiwayatTransaksi
            // reads StudentSession, so the user is sent to HomeActivity and this activity
            // finishes. The exception path also returns false, which stops onResumeHandler too.
            if (AppRuntime.StudentSession == null) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorHandler.Log("RiwayatTransAct.isStudentSessionAvailable", e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onResumeHandler() {
        if (!isStudentSessionAvailable()) return;

        // Both spinners are rebuilt on every resume from JSON generated locally, not fetched from
        // the server.
        showSpBulan(loadSpBulan());
        showSpTahun(loadSpTahun());
        // CACHE_ID_1 is set by showRiwayatTransaksi after the last successful fetch. Passing
        // cache=false redraws the cached rows without saving them again.
        String jsonRiwayat = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
        if (jsonRiwayat != null) {
            showRiwayatTransaksi(jsonRiwayat, false);
        }
    }

    /**************************************************************************
     * Commands and things
     * ----------------------------------------------------------------------*/
    private void showSpBulan(String json) {
        try {
            this._cbBulanLoading = true;
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            if (data == null)
                return;

            // LinkedHashMap keeps insertion order, so a spinner position equals the row index i,
            // which is why sel can be passed to setPosition. A duplicate key would collapse two
            // rows and shift positions; the month list built by loadSpBulan has none.
            LinkedHashMap<String, String> datas = new LinkedHashMap<>();
            int sel = -1;
            for (int i = 0; i < data.size(); i++) {
                List<String> row = data.get(i);
                datas.put(row.get(0), row.get(1));
                if (row.get(0).equals(AppRuntime.SELECTED_VALUE_2))
                    sel = i;
            }
            this._spBulan.showData(datas);
            // Month - 1 maps the month to positions 0 to 11 of the loadSpBulan list, e.g. Month 3
            // selects position 2, "Mar".
            if (sel == -1)
                _spBulan.setPosition(_currDate.Month - 1);
            else
                _spBulan.setPosition(sel);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RiwayatTransAct.showSpBulan", Msg.appErr("arph01"), e);
        }
    }

    private void showSpTahun(String json) {
        try {
            this._cbTahunLoading = true;
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            if (data == null)
                return;

            LinkedHashMap<String, String> datas = new LinkedHashMap<>();
            int sel = -1;
            for (int i = 0; i < data.size(); i++) {
                List<String> row = data.get(i);
                datas.put(row.get(0), row.get(1));
                if (row.get(0).equals(AppRuntime.SELECTED_VALUE_3))
                    sel = i;
            }
            _spTahun.showData(datas);
            // Position 0 is the current year, because loadSpTahun lists years from newest to
            // oldest.
            if (sel == -1)
                _spTahun.setPosition(0);
            else
                _spTahun.setPosition(sel);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RiwayatTransAct.showSpTahun", Msg.appErr("arph02"), e);
        }
    }

    private void fetchRiwayatTransaksi() {
        try {
            // Disables the button while the request is pending. Both listener callbacks, and the
            // catch below, set the screen back to ready.
            setGui("wait");
            OnlinePayData o = new OnlinePayData();
            o.SchoolId = AppRuntime.StudentSession.SchoolId;
            o.Op = "RiwayatTransaksi";
            o.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            // The keys are the spinner keys: "1" to "12" for the month and the year number as
            // text.
            o.Extra1 = _spBulan.getSelectedKey();
            o.Extra2 = _spTahun.getSelectedKey();

            String qString = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(o));
            HttpManager http = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            // This job name comes back as the job argument of OnResponse and selects its switch
            // branch, so the two strings must match.
            http.setQueryString("riwayattransaksi", qString);
            http.execute();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "RiwayatTransaksiAct.fetchRiwayatTransaksi", Msg.appErr("j295n"), e);
        }
    }

    @Override
    protected void setGui(String mode) {
        try {
            // Any mode other than "wait" or "ready" changes nothing; exceptions here are caught
            // and ignored.
            switch (mode) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void createCustomView() {
        // Data row
        LinearLayout lyRow = new LinearLayout(this);
        // Builds the filter row (label, month spinner, year spinner) inside _lySelectionList from
        // the base class; the show button goes into _lyReportMenu instead.
        lyRow.setOrientation(LinearLayout.HORIZONTAL);
        lyRow.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,0));
        lyRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyRow);

        // Row content
        TextView tv1 = new TextView(this);
        tv1.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv1.setText("Bulan: ");
        lyRow.addView(tv1);

        // Spinner Bulan
        Spinner sp1 = new Spinner(this);
        sp1.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        lyRow.addView(sp1);

        // Spinner Tahun
        Spinner sp2 = new Spinner(this);
        sp2.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        lyRow.addView(sp2);

        // Spinner loader
        _spBulan = new SpinnerLoader(this, sp1, new spBulanOnChange());
        // The loaders wrap the Spinner views created above and get the listeners that record the
        // user's choice in AppRuntime.
        _spTahun = new SpinnerLoader(this, sp2, new spTahunOnChange());

        // Button Show
        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lyReportMenu.addView(_btShow);

        // Button show click event
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchRiwayatTransaksi();
            }
        });
    }

    /**
     * Builds [key, label] rows and serializes them so showSpBulan can parse them like any string
     * matrix; the keys "1" to "12" are what the request sends.
     */
    private String loadSpBulan() {
        List<List<String>> data = new ArrayList<>();
        List<String> row;

        row = new ArrayList<>(); row.add("1"); row.add("Jan"); data.add(row);
        row = new ArrayList<>(); row.add("2"); row.add("Feb"); data.add(row);
        row = new ArrayList<>(); row.add("3"); row.add("Mar"); data.add(row);
        row = new ArrayList<>(); row.add("4"); row.add("Apr"); data.add(row);
        row = new ArrayList<>(); row.add("5"); row.add("Mei"); data.add(row);
        row = new ArrayList<>(); row.add("6"); row.add("Jun"); data.add(row);
        row = new ArrayList<>(); row.add("7"); row.add("Jul"); data.add(row);
        row = new ArrayList<>(); row.add("8"); row.add("Agt"); data.add(row);
        row = new ArrayList<>(); row.add("9"); row.add("Sep"); data.add(row);
        row = new ArrayList<>(); row.add("10"); row.add("Okt"); data.add(row);
        row = new ArrayList<>(); row.add("11"); row.add("Nop"); data.add(row);
        row = new ArrayList<>(); row.add("12"); row.add("Des"); data.add(row);
        return JsonUtil.toJson(data);
    }

    private String loadSpTahun() {
        List<List<String>> data = new ArrayList<>();
        List<String> row;

        // Counts down from the current year to Const.StartYear inclusive, using the same text for
        // key and label. If StartYear is after the current year, the list is empty.
        for (int i = _currDate.Year; i >= Const.StartYear; i--) {
            row = new ArrayList<>();
            row.add(String.valueOf(i));
            row.add(String.valueOf(i));

            data.add(row);
        }

        return JsonUtil.toJson(data);
    }

    /**************************************************************************
     * REYCLE VIEW Handlers
     * ----------------------------------------------------------------------*/
    @Override
    protected BaseRcReportActivity.RcViewHolder RcAdapter_onCreateViewHolder() {
        // The full inflated layout is kept in ViewLayout so bind can look up its text views. The
        // lyVeriPaymentRow view becomes the holder's item view.
        View v = LayoutInflater.from(this).inflate(R.layout.layout_onlinepay_verifikasi_item, null);
        BaseRcReportActivity.RcViewHolder holder = new BaseRcReportActivity.RcViewHolder(v.findViewById(R.id.lyVeriPaymentRow));
        holder.setViewLayout(v);
        return holder;
    }

    @Override
    protected void RcAdapter_onBindViewHolder(BaseRcReportActivity.RcViewHolder holder, int position) {
        try {
            // Columns by index: 1 number, 2 transaction, 3 method code, 4 date, 5 amount, 6
            // overpayment type, 7 to 11 overpayment details. A short row or non-numeric text
            // throws, and the catch only logs, so the card keeps whatever text was set before the
            // failure.
            List<String> row = _lsRiwayat.get(position);
            View v = holder.ViewLayout;
            // The whole row is serialized here so the detail link passes exactly this transaction
            // to the next screen.
            final String jsonRiwayat = JsonUtil.toJson(row);

            TextView tvJenis = v.findViewById(R.id.tvJenis);
            tvJenis.setText(OnlinePayFunc.namaMetode(row.get(3)));

            TextView tvTanggal = v.findViewById(R.id.tvTanggal);
            tvTanggal.setText(row.get(4));

            TextView tvJumlah = v.findViewById(R.id.tvJumlah);
            tvJumlah.setText(CurrencyUtil.NumberToRupiah(row.get(5)));

            TextView tvNomor = v.findViewById(R.id.tvNomor);
            tvNomor.setText(row.get(1));

            TextView tvTransaksi = v.findViewById(R.id.tvTransaksi);
            tvTransaksi.setText(row.get(2));

            TextView tvStatus = v.findViewById(R.id.tvStatus);
            tvStatus.setText("Selesai");

            TextView tvStatusDesc = v.findViewById(R.id.tvStatusDesc);
            // Cleared first because a recycled holder may still show the overpayment text of an
            // earlier row.
            tvStatusDesc.setText("");

            int kelebihanType = Integer.parseInt(row.get(6));
            if (kelebihanType !=0) {
                int bayar = Integer.parseInt(row.get(7));
                // The shown overpayment is column 7 plus column 8. For example, "10000" and "2500"
                // give 12500, formatted as rupiah.
                int kelebihan = bayar + Integer.parseInt(row.get(8));
                String tglKelebihan = row.get(9);
                String catatan = row.get(10);
                String namaTabungan = row.get(11);

                String statusText  = "Kelebihan " + CurrencyUtil.NumberToRupiah("" + kelebihan);
                // Type 1 names the savings account, any other non-zero type says the money was
                // transferred back, and 0 skips the description entirely.
                if (kelebihanType == 1)
                    statusText += ", dimasukan ke tabungan " + namaTabungan + ", ";
                else
                    statusText += ", ditransfer balik, ";

                statusText += tglKelebihan;
                tvStatusDesc.setText(statusText);
            }

            TextView tvSubMenu1 = v.findViewById(R.id.tvSubMenu1);
            tvSubMenu1.setText("rincian");
            tvSubMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDaftarTransaksi(jsonRiwayat);
                }
            });

            TextView tvSubMenu2 = v.findViewById(R.id.tvSubMenu2);
            tvSubMenu2.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorHandler.Log("RiwayatTransaksiAct.onBindViewHolder", Msg.appErr("j8f5f"), e);
        }
    }

    private void showDaftarTransaksi(String jsonRiwayat) {
        try {
            // Clears whatever is cached under REPORT_IDENTITY_2 before opening the detail screen
            // with this row's JSON.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            Intent i = new Intent(getApplicationContext(), RiwayatTransRincianActivity.class);
            i.putExtra("jsonriwayat", jsonRiwayat);
            startActivity(i);
        } catch (Exception e) {
            ErrorHandler.InformToast(getApplicationContext(), "RiwayatTransAct.showDaftarTransaksi()", Msg.appErr("j8b3y"), e);
        }
    }

    @Override
    protected int RcAdapter_getItemCount() {
        return _lsRiwayat.size();
    }

    @Override
    protected void RecycleView_onScrollListener() {

    }

    /**************************************************************************
     * Others
     * ----------------------------------------------------------------------*/
    private void showToast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the screen back to ready before parsing, even when parsing fails. If the parse returns
     * null, the previous rows stay. Only fresh server data is passed with cache=true, and the id
     * returned by saveClear is what onResumeHandler later reads back.
     */
    private void showRiwayatTransaksi(String data, boolean cache) {
        setGui("ready");

        try {
            List<List<String>> riwayat = JsonUtil.parseToStringMatrix(data);
            if (riwayat == null)
                return;

            // The list is cleared and refilled rather than replaced, keeping the single list the
            // adapter reads.
            _lsRiwayat.clear();
            _lsRiwayat.addAll(riwayat);

            if (cache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);
            if (riwayat.size() == 0)
                showToast("Belum ada data riwayat transaksi");

            // Removes the current row views before notifying the adapter so it redraws from the
            // new list.
            _rcContent.removeAllViews();
            RcAdapter_notifyDataSetChanged();
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RiwayatTransaksiAct.showRiwayatTransaksi", Msg.appErr("jad6s"), e);
        }
    }

    private class spBulanOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Skips the one event that follows a refill started by showSpBulan.
            if (_cbBulanLoading) {
                _cbBulanLoading = false;
                return;
            }
            // Remembers the key so the next resume restores this month, and removes the displayed
            // row views. _lsRiwayat keeps its rows until the next fetch or cache load.
            AppRuntime.SELECTED_VALUE_2 = _spBulan.getSelectedKey();
            _rcContent.removeAllViews();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class spTahunOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (_cbTahunLoading) {
                _cbTahunLoading = false;
                return;
            }
            // Same as the month listener, for the year key and SELECTED_VALUE_3.
            AppRuntime.SELECTED_VALUE_3 = _spTahun.getSelectedKey();
            _rcContent.removeAllViews();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String job, String response) {
            setGui("ready");

            try {
                // The reply has two layers: the outer one is decoded with
                // SecureData.DeltaResponse, and a negative Value means it could not be read. The
                // inner GenericReturn, parsed from its Data, reports a server-side failure, whose
                // Text is logged.
                GenericReturn gr = ResponseReader.ParseString(response, SecureData.DeltaResponse);

                if (gr.Value < 0) {
                    Box.Sorry(RiwayatTransActivity.this, MsgBox.appErr("jhej61"));
                    ErrorHandler.Log("RiwayatTransaksiAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                GenericReturn gr2 = GenericReturn.fromJson(gr.Data.toString());
                if (gr2.Value < 0) {
                    Box.Sorry(RiwayatTransActivity.this, MsgBox.connJsErr("jhej62"));
                    ErrorHandler.Log("RiwayatTransaksiAct.OnResponse", gr2.Text, null);
                    return;
                }

                // Only the job started by fetchRiwayatTransaksi is handled; any other job name
                // passes both checks and is ignored.
                switch (job) {
                    case "riwayattransaksi":
                        showRiwayatTransaksi(gr2.Data.toString(), true);
                        break;
                }
            } catch (Exception e) {
                ErrorHandler.InformToast(RiwayatTransActivity.this, "RiwayatTransaksiAct.OnResponse()", Msg.appErr("jhej63"), e);
            }
        }

        @Override
        public void OnError(String job, String originalUrl, Exception e) {
            // On a network failure the button is re-enabled and a toast is shown; the displayed
            // list is left as it was.
            setGui("ready");
            showToast(Msg.connJsErr("jhej64"));
            ErrorHandler.Log("RiwayatTransaksiAct.OnError()", e.getMessage(), e);
        }
    }
}

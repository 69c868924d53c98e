/*
 * Fetches the current student's list of payment verifications from the online-pay endpoint and
 * shows one card per entry in the recycler view that BaseRcReportActivity provides. Each resume
 * checks the session and then calls fetchDaftarVerifikasi, which sends an encoded OnlinePayData
 * request through HttpManager. ServerResultListener unwraps the response in two layers and passes
 * the inner data to showDaftarVerifikasi. That method replaces _lsVeri, caches the raw string and
 * refreshes the adapter. setGui switches the loading label and the reload link between "wait" and
 * "ready" around every request, and each card's "bukti transfer" link opens
 * DaftarBuktiTransferActivity.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseRcReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

// ============================================================================================================ //
// Halaman untuk memonitor status verifikasi oleh operator
// ============================================================================================================ //
public class VeriPaymentActivity extends BaseRcReportActivity {

    /**
     * Reload link, null until createCustomView builds it; setGui's catch-all swallows the failure
     * if it runs before then.
     */
    private TextView _tvMuatUlang;

    /**
     * Each inner list is one row of string columns from the server; showDaftarVerifikasi replaces
     * the whole list rather than merging, and the adapter's item count is its size.
     */
    private List<List<String>> _lsVeri = new ArrayList<>();

    public VeriPaymentActivity(){
        super("PEMBAYARAN", "Status Pembayaran");
    }

    // Validasi variable
    private boolean isStudentSessionAvailable() {
        // With no session, the user is sent to HomeActivity, this screen finishes, and false tells
        // the caller to stop; an exception is only logged and also returns false, without
        // redirecting.
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
            finish();
            return false;
        }
        catch (Exception e) {
            ErrorHandler.Log("VeriPaymentAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    @Override protected void onCreateHandler() {}

    // HANDLER: onResume
    // ------------------------------------------------------------------------------------------------ //
    @Override
    protected void onResumeHandler() {
        // Jika error, batal
        if (!isStudentSessionAvailable())
            return;

        // Runs on every resume with no throttle, so coming back from the proof screen reloads the
        // list.
        fetchDaftarVerifikasi();
    }

    // HANDLER: setGui
    // ------------------------------------------------------------------------------------------------ //
    @Override
    protected void setGui(String state) {
        try {
            // Any state other than "wait" or "ready" leaves the views unchanged.
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _tvMuatUlang.setEnabled(false);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvMuatUlang.setEnabled(true);
                    break;
            }
        } catch (Exception e) {}
    }

    // HANDLER: Create GUI
    // ------------------------------------------------------------------------------------------------ //
    @Override
    protected void createCustomView() {
        // tvMuatUlang
        _tvMuatUlang = new TextView(this);
        _tvMuatUlang.setLayoutParams(cLP(WC, WC, 0, 5, 20, 0, Gravity.END));
        _tvMuatUlang.setTextColor(Color.parseColor("#0000ff"));
        _tvMuatUlang.setText("muat ulang");

        _lyReportMenu.addView(_tvMuatUlang);

        _tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the manual reload is gated by IsAllowedFetchData against LastTimeFetchData;
                // the resume path skips this check.
                if (!AppRuntime.IsAllowedFetchData(LastTimeFetchData))
                    return;

                fetchDaftarVerifikasi();
            }
        });
    }

    // ------------------------------------------------------------------------------------------------ //
    // --                                  RECYCLER VIEW                                               -- //
    // ------------------------------------------------------------------------------------------------ //
    @Override
    protected void RecycleView_onScrollListener() {

    }

    @Override
    protected RcViewHolder RcAdapter_onCreateViewHolder() {
        // Inflated with no parent; the holder wraps the row container, and setViewLayout keeps the
        // whole inflated view so binding can find the child TextViews.
        View v = LayoutInflater.from(this).inflate(R.layout.layout_onlinepay_verifikasi_item, null);
        RcViewHolder vh = new RcViewHolder(v.findViewById(R.id.lyVeriPaymentRow));
        vh.setViewLayout(v);

        return vh;
    }

    @Override
    protected void RcAdapter_onBindViewHolder(RcViewHolder holder, int position) {
        try {
            // Columns 0 to 8 are always read, and column 9 is also read when the status is "-1"; a
            // shorter row throws, and the catch only logs it, so that card is not fully bound.
            List<String> row = _lsVeri.get(position);

            View v = holder.ViewLayout;

            // Siapkan data untuk melihat bukti pembayaran
            List<String> ls = new ArrayList<>();
            // Columns 2, 3, 7, 8 and 1 are packed in that order into a JSON array, which is what
            // the proof screen receives as "jsontag".
            ls.add(row.get(2));
            ls.add(row.get(3));
            ls.add(row.get(7));
            ls.add(row.get(8));
            ls.add(row.get(1));
            // Final so the anonymous click listener below can capture it.
            final String jsontag = JsonUtil.toJson(ls);

            TextView tvJenis = v.findViewById(R.id.tvJenis);
            tvJenis.setText(OnlinePayFunc.namaMetode(row.get(3)));

            TextView tvTanggal = v.findViewById(R.id.tvTanggal);
            tvTanggal.setText(row.get(6));

            TextView tvJumlah = v.findViewById(R.id.tvJumlah);
            tvJumlah.setText(CurrencyUtil.NumberToRupiah(row.get(7)));

            TextView tvNomor = v.findViewById(R.id.tvNomor);
            tvNomor.setText(row.get(2));

            TextView tvTransaksi = v.findViewById(R.id.tvTransaksi);
            tvTransaksi.setText(row.get(8));

            TextView tvStatus = v.findViewById(R.id.tvStatus);
            // Status "0" is drawn blue and any other value red.
            tvStatus.setTextColor(Color.parseColor(row.get(4).equals("0") ? "#0000FF" : "#FF0000"));
            String status = OnlinePayFunc.namaStatus(row.get(4));
            // Only for status "-1", column 9 is formatted as rupiah and appended after the status
            // name.
            if (row.get(4).equals("-1")) status += " " + CurrencyUtil.NumberToRupiah(row.get(9));
            tvStatus.setText(status);

            TextView tvStatusDesc = v.findViewById(R.id.tvStatusDesc);
            tvStatusDesc.setText(row.get(5));

            TextView tvSubMenu1 = v.findViewById(R.id.tvSubMenu1);
            tvSubMenu1.setText("bukti transfer");
            tvSubMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBuktiPembayaran(jsontag);
                }
            });

            TextView tvSubMenu2 = v.findViewById(R.id.tvSubMenu2);
            // This card uses only one sub-menu link, so the second is hidden.
            tvSubMenu2.setVisibility(View.GONE);
        }
        catch (Exception e) {
            ErrorHandler.Log("VeriPaymentAct.onBindViewHolder", Msg.appErr("j9b7j"), e);
        }
    }

    // Lihat Bukti Pembayaran yang sudah dicapture (Lihat DaftarBuktiTransferAct)
    private void showBuktiPembayaran(String jsontag) {
        try {
            Intent i = new Intent(getApplicationContext(), DaftarBuktiTransferActivity.class);
            // All three extras are passed as strings, including the "no" flag.
            i.putExtra("jsontag", jsontag);
            i.putExtra("backaction", "default");
            i.putExtra("showthanks", "no");
            startActivity(i);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "VeriPaymentAct.showBuktiPembayaran", Msg.appErr("jyth6"), e);
        }
    }

    @Override
    protected int RcAdapter_getItemCount() {
        return _lsVeri.size();
    }

    // ------------------------------------------------------------------------------------------------ //
    // --                                       NETWORKING                                             -- //
    // ------------------------------------------------------------------------------------------------ //
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Lihat daftar verifikasi
    private void fetchDaftarVerifikasi() {
        try {
            // The loading state is set before the request; the catch below resets it, and the
            // listener resets it on both reply paths.
            setGui("wait");

            OnlinePayData ss = new OnlinePayData();
            // The reload click does not recheck the session, so a null StudentSession throws here
            // and the catch reports it.
            ss.SchoolId = AppRuntime.StudentSession.SchoolId;
            ss.Op = "DaftarVerifikasi";
            ss.DalnezaId = AppRuntime.StudentSession.DalnezaId;

            // The request JSON is encoded by RequestBuilder and sent under the query name
            // "daftarverifikasi"; the listener compares op against that same name.
            String enc = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(ss));
            HttpManager hm = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            hm.setQueryString("daftarverifikasi", enc);
            hm.execute();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "VeriPaymentAct.fetchDaftarVerifikasi", Msg.appErr("j7tn0"), e);
        }
    }

    // Tampilkan hasil
    private void showDaftarVerifikasi(String data, boolean saveData) {
        // Ready is set first, so the reload link is enabled again even if parsing fails.
        setGui("ready");

        try {
            List<List<String>> parsed = JsonUtil.parseToStringMatrix(data);
            // A null parse keeps the previous rows and skips the cache write.
            if (parsed == null) {
                return;
            }
            _lsVeri = parsed;

            // Cache
            if (saveData)
                AppRuntime.CACHE_ID_1 =  CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            // Called after _lsVeri is swapped, so the adapter counts and binds the new rows.
            RcAdapter_notifyDataSetChanged();
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "VeriPaymentAct.showDaftarVerifikasi", Msg.appErr("j1356"), e);
        }
    }

    // Class ServerResultListener
    // ------------------------------------------------------------------------------------
    private class ServerResultListener implements HttpManagerListener {

        @Override
        public void OnResponse(String op, String result) {
            // The UI is reset before parsing, so every outcome below leaves the loading label
            // hidden.
            setGui("ready");
            onDataReceived();

            try {
                // Dekripsi data
                GenericReturn gr = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (gr.Value < 0) {
                    Box.Sorry(VeriPaymentActivity.this, MsgBox.appErr("jdm831"));
                    ErrorHandler.Log("VeriPaymentAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                // The outer Data holds a serialized GenericReturn; a negative Value in this inner
                // one is a server-side error, and its Text is logged.
                gr = GenericReturn.fromJson(gr.Data.toString());

                // Cek jika terjadi error dari server
                if (gr.Value < 0) {
                    Box.Sorry(VeriPaymentActivity.this, MsgBox.connJsErr("jdm832"));
                    ErrorHandler.Log("VeriPaymentAct.OnResponse", gr.Text, null);
                    return;
                }

                //
                // Data dari server didapat!
                //
                if (op.equals("daftarverifikasi")) {
                    // Any other op is ignored; the inner Data string is parsed as a string matrix
                    // and cached.
                    showDaftarVerifikasi(gr.Data.toString(), true);
                }
            }
            catch (Exception e) {
                ErrorHandler.InformToast(VeriPaymentActivity.this, "VeriPaymentAct.OnResponse()", Msg.appErr("jdm833"), e);
            }
        }

        @Override
        public void OnError(String op, String message, Exception exception) {
            onDataReceived();
            setGui("ready");
            Box.Sorry(VeriPaymentActivity.this, MsgBox.connJsErr("jdm834"));
            ErrorHandler.Log("VeriPaymentAct.OnError()", exception.getMessage(), exception);
        }
    }
}

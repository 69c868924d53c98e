/*
 * Shows the payment, cancellation and refund instructions for the logged-in student's school in
 * three collapsible sections. On resume it needs AppRuntime.StudentSession and otherwise sends the
 * user to HomeActivity. It shows the JSON cached under ("infobayar", "ALL") when that entry exists
 * and has not expired, and otherwise fetches it through HttpManager. The asynchronous
 * ServerResultListener unwraps two GenericReturn layers, saves the data to the cache and renders
 * it with showCaraBayar. setGui switches between the "wait" and "ready" states so the "muat ulang"
 * reload link cannot start a second fetch while one is running.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.JsonCacheManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.AnimFactory;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class CaraBayarActivity extends BaseScrollReportActivity {
    private TextView
        _tvMuatUlang,
        _tvCaraBayar,
        _tvCaraBatal,
        _tvCaraKembali;

    public CaraBayarActivity() {
        super("PEMBAYARAN", "Informasi Pembayaran");
    }

    /**
     * Returns true only when a student session exists. Otherwise it starts HomeActivity, finishes
     * this activity and returns false. An exception is logged and also treated as no session.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if(AppRuntime.StudentSession != null) return true;
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
            return false;
        } catch (Exception e) {
            ErrorHandler.Log("CaraBayarAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void onResumeHandler() {
        // This check must come first, because fetchCaraBayar reads SchoolId and IdDepartemen from
        // the session.
        if(!isStudentSessionAvailable()) return;

        //cek apakah ada data cache, kalau ada, langsung tampilkan
        if(!JsonCacheManager.isJsonExistNotExpired("infobayar", "ALL")) {
            fetchCaraBayar();
            return;
        }

        // On a cache hit nothing is fetched; the stored JSON string is rendered directly.
        showCaraBayar(JsonCacheManager.getJson("infobayar", "ALL"));
    }

    /**
     * Builds an OnlinePayData request with Op "CaraBayar", serializes it to JSON and wraps it into
     * a query string with RequestBuilder. It then sends it under the operation tag "carabayar";
     * the listener only acts on a response carrying that tag. If anything throws before the
     * request is sent, the GUI is returned to "ready" so the reload link is not left disabled.
     */
    private void fetchCaraBayar() {
        try {
            setGui("wait");

            OnlinePayData onlinePayData = new OnlinePayData();
            onlinePayData.SchoolId = AppRuntime.StudentSession.SchoolId;
            onlinePayData.Op = "CaraBayar";
            // "ALL" here matches the cache key "ALL" used when the result is saved and read back.
            onlinePayData.Extra1 = "ALL";
            onlinePayData.IdDept = AppRuntime.StudentSession.IdDepartemen;
            String jsonString = JsonUtil.toJson(onlinePayData);
            String qs = RequestBuilder.CreateSchoolDataQs(jsonString);
            HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpManager.setQueryString("carabayar", qs);
            httpManager.execute();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "CaraBayarAct.fetchDaftarBank", Msg.appErr("j7924"), e);
        }
    }

    /**
     * Every callback first sets the GUI back to "ready", so each path, including failures,
     * re-enables the reload link and hides the loading text.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String operation, String response) {
            setGui("ready");
            try {
                // The outer envelope is decoded with SecureData.DeltaResponse. A negative Value
                // means the response could not be read at all.
                GenericReturn serverResponse = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if(serverResponse.Value < 0) {
                    Box.Sorry(CaraBayarActivity.this, MsgBox.appErr("j1m991"));
                    ErrorHandler.Log("CaraBayarAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                // The outer Data holds a second GenericReturn. A negative Value there is an error
                // reported by the server side, and its Text is logged.
                GenericReturn dataReturn = GenericReturn.fromJson(serverResponse.Data.toString());
                if(dataReturn.Value < 0) {
                    Box.Sorry(CaraBayarActivity.this, MsgBox.connJsErr("j1m992"));
                    ErrorHandler.Log("CaraBayarAct.OnResponse", dataReturn.Text, null);
                    return;
                }

                if(operation.equals("carabayar")) {
                    String dataCaraBayar = dataReturn.Data.toString();
                    // The data is saved before it is shown, so a later resume inside the cache
                    // lifetime skips the network entirely.
                    JsonCacheManager.saveJson(dataCaraBayar, "infobayar", "ALL");
                    showCaraBayar(dataCaraBayar);
                }
            } catch (Exception e) {
                ErrorHandler.InformBoxSorry(CaraBayarActivity.this, "CaraBayarAct.OnResponse()", MsgBox.appErr("j1m993"), e);
            }
        }

        @Override
        public void OnError(String operation, String serverResponse, Exception e) {
            // Network or HTTP failures restore the GUI, show a connection-error box and log the
            // exception; the cache is left untouched.
            setGui("ready");
            Box.Sorry(CaraBayarActivity.this, MsgBox.connJsErr("j1m994"));
            ErrorHandler.Log("CaraBayarAct.OnError()", e.getMessage(), e);
        }
    }

    /**
     * "wait" shows _tvLoading and disables the reload link, and "ready" reverses both. Any other
     * command does nothing. Exceptions are swallowed, which covers calls made before
     * createCustomView has created _tvMuatUlang.
     */
    @Override
    protected void setGui(String command) {
        try {
            switch(command) {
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

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void createCustomView() {
        // The user-info line is cleared, so the header shows only the titles passed to the super
        // constructor.
        _tvUserInfo.setText("");

        //muat ulang
        _tvMuatUlang = new TextView(this);
        _tvMuatUlang.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 15, 0, Gravity.END));
        _tvMuatUlang.setTextSize(12);
        _tvMuatUlang.setText("muat ulang");
        _tvMuatUlang.setTextColor(Color.parseColor("#0000FF"));
        _lyReportMenu.addView(_tvMuatUlang);

        _tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AppRuntime.IsAllowedFetchData returns false for the stored last fetch time,
                // the tap does nothing and gives no feedback.
                if(!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoPembayaran)) return;
                fetchCaraBayar();
            }
        });

        //judul caraBayar
        TextView tvTitleCaraBayar = new TextView(this);
        tvTitleCaraBayar.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        tvTitleCaraBayar.setTextSize(16);
        tvTitleCaraBayar.setText("Pembayaran");
        tvTitleCaraBayar.setTextColor(Color.parseColor("#0000FF"));
        _lyContent.addView(tvTitleCaraBayar);

        // Each title works as an accordion toggle. Tapping an open section hides it. Tapping a
        // closed one slides it in over 500 ms and hides the other two, so at most one of the three
        // bodies is visible at a time.
        tvTitleCaraBayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (_tvCaraBayar.getVisibility() == View.VISIBLE) {
                        _tvCaraBayar.setVisibility(View.GONE);
                    } else {
                        _tvCaraBayar.startAnimation(AnimFactory.SlideIn_LeftToRight(500));
                        _tvCaraBayar.setVisibility(View.VISIBLE);
                        _tvCaraBatal.setVisibility(View.GONE);
                        _tvCaraKembali.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorHandler.Log("CaraBayar.OnClick", e.getMessage(), e);
                }
            }
        });

        // The body starts as "-" and hidden; showCaraBayar later replaces the text but never
        // changes visibility.
        _tvCaraBayar = new TextView(this);
        _tvCaraBayar.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        _tvCaraBayar.setTextSize(15);
        _tvCaraBayar.setText("-");
        _tvCaraBayar.setVisibility(View.GONE);
        _lyContent.addView(_tvCaraBayar);

        //judul caraBatal
        TextView tvTitleCaraBatal = new TextView(this);
        tvTitleCaraBatal.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 50, 0, 10));
        tvTitleCaraBatal.setTextSize(16);
        tvTitleCaraBatal.setText("Pembatalan");
        tvTitleCaraBatal.setTextColor(Color.parseColor("#0000FF"));
        _lyContent.addView(tvTitleCaraBatal);

        tvTitleCaraBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (_tvCaraBatal.getVisibility() == View.VISIBLE) {
                        _tvCaraBatal.setVisibility(View.GONE);
                    } else {
                        _tvCaraBatal.startAnimation(AnimFactory.SlideIn_LeftToRight(500));
                        _tvCaraBatal.setVisibility(View.VISIBLE);
                        _tvCaraBayar.setVisibility(View.GONE);
                        _tvCaraKembali.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorHandler.Log("CaraBatal.OnClick", e.getMessage(), e);
                }
            }
        });

        _tvCaraBatal = new TextView(this);
        _tvCaraBatal.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        _tvCaraBatal.setTextSize(15);
        _tvCaraBatal.setText("-");
        _tvCaraBatal.setVisibility(View.GONE);
        _lyContent.addView(_tvCaraBatal);

        //judul caraKembali
        TextView tvTitleCaraKembali = new TextView(this);
        tvTitleCaraKembali.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 50, 0, 10));
        tvTitleCaraKembali.setTextSize(16);
        tvTitleCaraKembali.setText("Pengembalian");
        tvTitleCaraKembali.setTextColor(Color.parseColor("#0000FF"));
        _lyContent.addView(tvTitleCaraKembali);

        tvTitleCaraKembali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (_tvCaraKembali.getVisibility() == View.VISIBLE) {
                        _tvCaraKembali.setVisibility(View.GONE);
                    } else {
                        _tvCaraKembali.startAnimation(AnimFactory.SlideIn_LeftToRight(500));
                        _tvCaraKembali.setVisibility(View.VISIBLE);
                        _tvCaraBayar.setVisibility(View.GONE);
                        _tvCaraBatal.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorHandler.Log("CaraKembali.OnClick", e.getMessage(), e);
                }
            }
        });

        _tvCaraKembali = new TextView(this);
        _tvCaraKembali.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        _tvCaraKembali.setTextSize(15);
        _tvCaraKembali.setText("-");
        _tvCaraKembali.setVisibility(View.GONE);
        _lyContent.addView(_tvCaraKembali);

        //tampilkan data dari cache
        showCaraBayar(JsonCacheManager.getJson("infobayar", "ALL"));
    }

    //<editor-fold desc="-- function --">
    private void showToast(String pesan){
        Toast.makeText(CaraBayarActivity.this, pesan, Toast.LENGTH_SHORT).show();
    }
    //</editor-fold>

    //<editor-fold desc="-- show caraBayar --">
    private void showCaraBayar(String dataCaraBayar) {
        // Expects a JSON array of strings whose items 0, 1 and 2 are the payment, cancellation and
        // refund texts, in that order. Each item has its line breaks turned into <br> before
        // prepareHtml. For example, ["A\nB","C","D"] puts A and B on two lines under "Pembayaran".
        // A list with fewer than three items throws at get(), and the catch reports it with a
        // toast.
        try {
            // This returns quietly when called before createCustomView has built the three body
            // views, for example from onResumeHandler.
            if(_tvCaraBayar == null || _tvCaraBatal == null || _tvCaraKembali == null) return;

            List<String> infoCaraBayar = JsonUtil.parseToStringList(dataCaraBayar);
            // A null parse leaves the previous texts, or the "-" placeholders, unchanged.
            if(infoCaraBayar == null) return;

            _tvCaraBayar.setText(StringUtil.prepareHtml(StringUtil.changeCrToBr(infoCaraBayar.get(0))));
            _tvCaraBatal.setText(StringUtil.prepareHtml(StringUtil.changeCrToBr(infoCaraBayar.get(1))));
            _tvCaraKembali.setText(StringUtil.prepareHtml(StringUtil.changeCrToBr(infoCaraBayar.get(2))));
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "CaraBayarAct.showCaraBayar()", Msg.appErr("jhq18"), e);
        }
    }
    //</editor-fold>
}

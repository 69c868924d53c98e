/*
 * Shows one student bill and lets the user start paying it. The bill arrives as a JSON string list
 * in the "jsontag" intent extra. onResume checks the student session, fills the header views from
 * that list and calls fetchDetailTagihanInfo. That call sends a "DetailTagihan" request, and
 * ServerResultListener passes the decoded rows to showDetailTagihan, which draws the grid and
 * recomputes the total. Checkout goes through a confirmation dialog to sendConfirmCheckout, which
 * packs bill, student, session and device fields for CheckoutActivity. setGui switches between
 * "wait" and "ready" around each request.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ConfirmCheckoutFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellStyle;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridContainer;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridData;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/*****
 * Lihat rincian data tagihan siswa
 * Sediakan fasilitas checkout tagihan
 ****/

public class TagihanRincianActivity extends AppCompatActivity
{
    private LinearLayout _lyContent;
    private TextView _tvLoading, _tvMuatUlang;
    private Button _btCheckout;

    /**
     * Bill values copied from the intent list in onResume and read by the request and checkout
     * paths; _total is later overwritten with the sum computed in showDetailTagihan.
     */
    private String _idTagihanInfo, _idTagihanSet, _infoTagihan, _noTagihan, _serviceFee, _total, _nomorTs;
    /**
     * Time in milliseconds of the last successful grid render; it stays 0 until one succeeds, and
     * AppRuntime.IsAllowedFetchData uses it to throttle reload taps.
     */
    private long LastTimeFetchData = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // Any failure while binding views is only reported as a toast, and the activity stays
            // open.
            initComponents();
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "TagihanRincianAct.onCreate", Msg.appErr("jbshv"), e);
        }
    }

    /**
     * "wait" shows the loading text and disables checkout and reload so a second request or
     * checkout cannot start mid-request; "ready" reverses this; any other mode changes nothing,
     * and exceptions are ignored.
     */
    private void setGui(String mode)
    {
        try {
            switch (mode) {
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btCheckout.setEnabled(true);
                    _tvMuatUlang.setEnabled(true);
                    break;
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btCheckout.setEnabled(false);
                    _tvMuatUlang.setEnabled(false);
                    break;
            }
        }
        catch (Exception e) { }
    }

    private void initComponents()
    {
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.onlinepay_detail_tagihan_activity);

        _tvLoading = findViewById(R.id.tvLoading);
        _lyContent = findViewById(R.id.lyContent);

        _btCheckout = findViewById(R.id.btCheckout);
        _btCheckout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                /* Check rights */
                if(AppRuntime.StudentSession.ClientUsage.equals("0")) {
                    showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                    return;
                }

                if(!AppRuntime.JsSession.IsVerified()) {
                    showToast("Silahkan verifikasi akun dahulu");
                    return;
                }

                /* Show confirm dialog */
                showConfirmCheckoutDialog();
            }
        });

        _tvMuatUlang = findViewById(R.id.tvMuatUlang);
        _tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Taps that come too soon after LastTimeFetchData are dropped silently, with no
                // request and no message.
                if(!AppRuntime.IsAllowedFetchData(LastTimeFetchData)) {
                    return;
                }

                fetchDetailTagihanInfo();
            }
        });
    }

    /**
     * Uses the framework android.app FragmentManager and hands the dialog this activity together
     * with the current total and bill info; the checkout button is re-enabled on both the success
     * and the failure path.
     */
    private void showConfirmCheckoutDialog()
    {
        try {
            FragmentManager fm = getFragmentManager();
            ConfirmCheckoutFragment dialog = new ConfirmCheckoutFragment();
            dialog.setData(this, getApplicationContext(), _total, _infoTagihan);
            dialog.show(fm, "ConfirmCheckout");
            _btCheckout.setEnabled(true);
        }
        catch (Exception e) {
            _btCheckout.setEnabled(true);
            ErrorHandler.InformToast(this, "TagihanRincianAct.showConfirmCheckoutDialog", Msg.appErr("j1bay"), e);
        }
    }

    /**
     * Returns true when a student session exists; otherwise it opens HomeActivity and finishes
     * this one. An exception only returns false, with no redirect.
     */
    private boolean isStudentSessionAvailable()
    {
        boolean success = false;

        try {
            if(AppRuntime.StudentSession != null)
                success = true;
            else {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
                success = false;
            }
        }
        catch (Exception e) {
            ErrorHandler.Log("TagihanRincianAct.isStudentSessionAvailable", e.getMessage(), e);
            success = false;
        }

        return success;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            // onResume runs each time the activity returns to the foreground, so the header is
            // refilled and the detail is fetched again on every resume.
            if(!isStudentSessionAvailable())
                return;

            // Expected list positions: 0 bill info id, 1 bill set id, 2 and 3 the month label, 4
            // bill number, 5 bill info, 6 total, 7 creation date, 8 service fee, 9 nomor ts. A
            // shorter list throws, and the catch below reports it.
            String json = getIntent().getStringExtra("jsontag");
            List<String> data = JsonUtil.parseToStringList(json);
            if(data == null)
                return;

            // The "showcheckout" extra must be present; if it is missing, the exception reaches
            // the catch below before any field is filled.
            if(getIntent().getStringExtra("showcheckout").equals("0")) {
                Button btCheckout = findViewById(R.id.btCheckout);
                btCheckout.setVisibility(View.GONE);
            }

            _idTagihanInfo = data.get(0);
            _idTagihanSet = data.get(1);
            _infoTagihan = data.get(5);
            _noTagihan = data.get(4);
            _serviceFee = data.get(8);
            _nomorTs = data.get(9);

            TextView tv = findViewById(R.id.tvInvoiceTransaction);
            tv.setText(data.get(5));

            tv = findViewById(R.id.tvUserInfo);
            tv.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");

            tv = findViewById(R.id.tvInvoiceNo);
            tv.setText(_noTagihan);

            tv = findViewById(R.id.tvInvoiceMonth);
            tv.setText(DateUtil.InaMonthName(data.get(2)) + " " + data.get(3));

            tv = findViewById(R.id.tvInvoiceCreateDate);
            tv.setText(data.get(7));

            tv = findViewById(R.id.tvNomorTs);
            tv.setText(_nomorTs);

            // This intent-supplied total is shown only until showDetailTagihan replaces it with
            // the recomputed sum.
            _total = data.get(6);
            tv = findViewById(R.id.tvTotal);
            tv.setText(CurrencyUtil.NumberToRupiah(_total));

            fetchDetailTagihanInfo();
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "TagihanRincianAct.onResume", Msg.appErr("jzdqe"), e);
        }
    }

    /**
     * The request carries the bill set id as Data. The query-string name "detailtaqihan" is also
     * the tag the listener compares, so both spellings must stay identical. The reply comes
     * asynchronously through ServerResultListener, and the GUI stays in "wait" until OnResponse or
     * OnError runs.
     */
    private void fetchDetailTagihanInfo()
    {
        try {
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "DetailTagihan";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Data = _idTagihanSet;

            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(data));

            HttpManager http = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            http.setQueryString("detailtaqihan", qs);
            http.execute();
        }
        catch (Exception e) {
            // If building or starting the request fails, the controls are restored here because no
            // listener callback will come.
            setGui("ready");
            ErrorHandler.InformToast(this, "TagihanRincianAct.fetchDetailTagihanInfo", Msg.appErr("jwds7"), e);
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Column 8 of each row decides its role: "1" marks a row to show and "2" marks the total row.
     * If several rows are marked "2" the last one wins; if none is, idxTotal stays 0 and row 0 is
     * used. Column 2 is the title, 3 the amount and 4 the discount.
     */
    private void showDetailTagihan(String json, boolean allowSwipe)
    {
        try {
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            if (data == null) {
                return;
            }

            List<Integer> showIndex = new ArrayList<>();
            int idxTotal = 0;
            // Example: two rows marked "1" with amount 100000 and discount 10000 give 90000 each,
            // so 180000 in total; a "2" row with amount 5000 brings subTotal to 185000.
            for (int x = 0; x < data.size(); x++) {
                List<String> item = data.get(x);
                if (item.get(8).equals("1"))
                    showIndex.add(x);
                else if (item.get(8).equals("2")) {
                    idxTotal = x;
                }
            }

            /* Prepare header */
            CompactGridDesignLayout mainDesign = new CompactGridDesignLayout();
            mainDesign.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            mainDesign.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();

            mainDesign.HeaderList.addHeader("No", Gravity.CENTER | Gravity.CENTER_VERTICAL, 80);
            mainDesign.HeaderList.addHeader("Tagihan", Gravity.CENTER | Gravity.CENTER_VERTICAL, 300);
            mainDesign.HeaderList.addHeader("Diskon", Gravity.CENTER | Gravity.CENTER_VERTICAL, 250);
            mainDesign.HeaderList.addHeader("Sub Total", Gravity.CENTER | Gravity.CENTER_VERTICAL, 370);

            mainDesign.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            CompactGridCellStyle s;
            s = CompactGridCellStyle.setTextStyle(13, Gravity.RIGHT);
            mainDesign.ColumnStyleList.addTextStyle(s);
            s = CompactGridCellStyle.setTextStyle(13,Gravity.RIGHT);
            mainDesign.ColumnStyleList.addTextStyle(s);
            s = CompactGridCellStyle.setTextStyle(13,Gravity.RIGHT);
            mainDesign.ColumnStyleList.addTextStyle(s);

            CompactGridData gridData = new CompactGridData();
            int subTotal = 0;
            for (int x = 0; x < showIndex.size(); x++) {
                int index = showIndex.get(x);
                List<String> item = data.get(index);

                // The amounts must be plain integers; text or decimals throw
                // NumberFormatException, the catch reports it and no grid is shown.
                int nominal = Integer.parseInt(item.get(3));
                int diskon = Integer.parseInt(item.get(4));

                int bruto = nominal - diskon;
                subTotal += bruto;

                CompactGridData.RowData rowData = gridData.newRowData();
                rowData.MainTitle = item.get(2);
                rowData.TableData.addData(0, 0, CurrencyUtil.NumberToRupiah(item.get(3)));
                rowData.TableData.addData(0, 1, CurrencyUtil.NumberToRupiah(item.get(4)));
                rowData.TableData.addData(0, 2, CurrencyUtil.NumberToRupiah("" + bruto));

                gridData.addRowData(rowData);
            }

            /* Add total */
            List<String> item = data.get(idxTotal);
            CompactGridData.RowData rowData = gridData.newRowData();
            rowData.MainTitle = item.get(2);
            rowData.TableData.addData(0, 0, CurrencyUtil.NumberToRupiah(item.get(3)));
            // The total row shows its amount in both the Tagihan and Sub Total columns and leaves
            // the discount cell blank.
            rowData.TableData.addData(0, 1, "");
            rowData.TableData.addData(0, 2, CurrencyUtil.NumberToRupiah(item.get(3)));
            gridData.addRowData(rowData);

            // The total row's amount is added on top of the net amounts of the shown rows.
            subTotal += Integer.parseInt(item.get(3));

            // The grid is drawn into _lyContent, which OnResponse emptied before parsing, so
            // repeated fetches do not stack grids.
            CompactGridContainer compactGrid = new CompactGridContainer(this, _lyContent);
            compactGrid.show(mainDesign, gridData);

            // The timestamp is updated only after a successful render, so a failed fetch does not
            // delay the next reload.
            LastTimeFetchData = System.currentTimeMillis();

            // Replaces the intent-supplied total, so checkout sends the recomputed sum rather than
            // the original value.
            _total = String.valueOf(subTotal);
            TextView tv = findViewById(R.id.tvTotal);
            tv.setText(CurrencyUtil.NumberToRupiah(_total));
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "TagihanRincianAct.showDetailTagihan()", Msg.appErr("jq04f"), e);
        }
    }

    /**
     * Public entry point that puts the controls back in the ready state once the checkout is
     * abandoned.
     */
    public void cancelCheckout()
    {
        setGui("ready");
    }

    /**
     * Builds the checkout payload with fixed Jenis "1" and UserCol "nis". DevInfo is a JSON list
     * of device id, device name, Android version and app version. It then starts CheckoutActivity
     * with the payload, bill number and total, and finishes this activity; the controls are
     * restored only if something throws.
     */
    public void sendConfirmCheckout(String description)
    {
        try {
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "CheckoutTagihan";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Nomor = _noTagihan;
            data.Desc = description;
            data.Info = _infoTagihan;
            data.Jenis = "1";
            data.Jumlah = _total;
            data.ServiceFee = _serviceFee;

            data.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            data.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;

            data.UserId = AppRuntime.StudentSession.UserId;
            data.UserName = AppRuntime.StudentSession.UserName;
            data.UserCol = "nis";
            data.Dept = AppRuntime.StudentSession.Departemen;
            data.IdDept = AppRuntime.StudentSession.IdDepartemen;

            data.JsUserId = AppRuntime.JsSession.UserId;
            data.JsUserName = AppRuntime.JsSession.UserName;
            data.JsDevId = AppRuntime.DeviceId;
            data.JsDevName = Env.GetDeviceName();

            data.NomorTs = _nomorTs;

            List<String> devInfo = new ArrayList<>();
            devInfo.add(AppRuntime.DeviceId);
            devInfo.add(Env.GetDeviceName());
            devInfo.add(Env.GetAndroidVersion());
            devInfo.add(AppInfo.AppVer);
            data.DevInfo = JsonUtil.toJson(devInfo);

            Intent intent = new Intent(getApplicationContext(), CheckoutActivity.class);
            intent.putExtra("opd", JsonUtil.toJson(data));
            intent.putExtra("nomor", _noTagihan);
            intent.putExtra("total", _total);
            startActivity(intent);
            finish();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "TagihanRincianAct.confirmCheckout()", Msg.appErr("juer9"), e);
        }
    }


    /**
     * Responses are decoded in two layers: the outer one with SecureData.DeltaResponse, the inner
     * GenericReturn from its Data. A negative Value at either layer stops processing. The controls
     * return to ready before any parsing.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String tag, String responseText)
        {
            setGui("ready");

            try {
                // The content area is cleared first, so a rejected or unreadable response leaves
                // it empty.
                _lyContent.removeAllViews();

                /* Check Delta response */
                GenericReturn jsReturn = ResponseReader.ParseString(responseText, SecureData.DeltaResponse);
                if (jsReturn.Value < 0) {
                    showToast(Msg.appErr("jcx0f1"));
                    ErrorHandler.Log("TagihanRincianAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                /* Check return value, negative means failure */
                GenericReturn returnValue = GenericReturn.fromJson(jsReturn.Data.toString());

                if (returnValue.Value < 0) {
                    Box.Sorry(TagihanRincianActivity.this, "Ada kendala koneksi. Coba kembali beberapa saat atau hubungi manajemen sekolahnya");
                    ErrorHandler.Log("TagihanRincianAct.OnResponse", returnValue.Text, null);
                    return;
                }

                // Only the detail request's tag leads to rendering; any other tag is accepted and
                // ignored.
                if (tag.equals("detailtaqihan")) {
                    showDetailTagihan(returnValue.Data.toString(), true);
                }
            } catch (Exception e) {
                ErrorHandler.InformToast(TagihanRincianActivity.this, "TagihanRincianAct.OnResponse()", Msg.appErr("jcx0f3"), e);
            }
        }

        @Override
        public void OnError(String tag, String error, Exception e)
        {
            // Network errors restore the controls, show the same connection message as a
            // server-side failure, and are logged.
            setGui("ready");
            Box.Sorry(TagihanRincianActivity.this, "Ada kendala koneksi. Coba kembali beberapa saat atau hubungi manajemen sekolahnya");
            ErrorHandler.Log("TagihanRincianAct.OnError()", e.getMessage(), e);
        }
    }

}

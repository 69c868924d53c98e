/*
 * Shows a student's outstanding mandatory dues and lets the user open payment history or add an
 * item to the online-payment cart. On resume the report is rendered from the cache if an entry
 * exists; otherwise, and on every swipe refresh with a session, it is requested from the school
 * gateway. ServerResultListener checks the reply, and processReportData parses the JSON matrix,
 * caches it and builds a list grid with six label/value sub-rows and icon buttons per item. The
 * pay icon stores the chosen item in _currCartData and _currJsonCart before a CheckCartPay
 * request. SchoolDataResultListener later reads those fields, so they must be set before
 * fetchCheckCartPay runs.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayDialogActivity;
import net.dalneza.jendelasekolah.android.data.api.CartData;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridCellListener;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridCellStyle;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridContainer;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridData;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TunggakanIuranWajibActivity extends BaseSwipeReportActivity
{
    /**
     * Positional JSON array for the selected item. AddToCartListener sets it before the cart
     * check, and it is handed to CartPayDialogActivity only when the server reports the item is
     * not yet in the cart.
     */
    private String _currJsonCart;
    /**
     * Selected item's summary, set together with _currJsonCart. Its Nama is read by the "already
     * in cart" toast after the check reply arrives.
     */
    private CartData _currCartData;

    public TunggakanIuranWajibActivity()
    {
        super("KEUANGAN", "Sisa Iuran Wajib");
    }

    @Override
    protected void onResumeHandler()
    {
        try
        {
            // Without a session, isStudentSessionAvailable has already started HomeActivity and
            // finished this screen, so nothing more may run.
            if (!isStudentSessionAvailable()) return;

            // The cache key comes from AppRuntime.CACHE_ID_2, which processReportData replaces
            // whenever it saves a fresh server reply. A null result means nothing is cached, so
            // the report is fetched.
            String cacheData = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (cacheData == null)
                sendRequestReportToSchool();
            else {
                // Resume can run many times and the grid adds views to _lyContent, so old views
                // are removed first. saveCache is false because this data already came from the
                // cache.
                _lyContent.removeAllViews();
                processReportData(cacheData, false);
            }
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this,  "TunggakanIuranWajibAct.onResumeHandler()", Msg.appErr("atiw01"), e);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // No request will be sent, so the refresh indicator is ended here instead of by a server
        // callback.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestReportToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity,
     * finishes this activity and returns false; it also returns false if that redirect throws.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession != null) return true;

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);

            finish();
            return false;
        }
        catch (Exception e) {
            ErrorHandler.Log("TunggakanIuranWajibAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Shows the loading text and sends the report request, built from the student session and the
     * report protocol id, as the "report" query parameter. The reply arrives in
     * ServerResultListener. If the request cannot be started, the loading text is hidden again and
     * a toast is shown.
     */
    protected void sendRequestReportToSchool()
    {
        try
        {
            setGui("wait");

            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuTunggakanIuranWajibSiswa, "", "");

            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("report", request);
            httpManager.execute();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "TunggakanIuranWajibAct_sendRequestReportToSchool()", Msg.appErr("aitw02"), e);
        }
    }

    /**
     * Only "wait" and "ready" change the loading text; any other mode does nothing, and exceptions
     * are ignored.
     */
    @Override
    protected void setGui(String mode)
    {
        try
        {
            switch (mode)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception e) {}
    }

    @Override
    protected void createCustomView()
    {}

    @Override
    protected void onCreateHandler()
    {}

    /**
     * Appends the message below any existing views, so callers clear _lyContent first when they
     * need an empty screen.
     */
    private void displayNoResult(String message)
    {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tv);
    }

    /**
     * A null parse result returns without caching or drawing. With saveCache true, the reply is
     * cached before the emptiness check, so an empty list is cached as well and later shows the
     * no-data message from the cache.
     */
    private void processReportData(String response, boolean saveCache)
    {
        setGui("ready");

        try
        {
            List<List<String>> dataMatrix = JsonUtil.parseToStringMatrix(response);
            if (dataMatrix == null) return;

            if (saveCache)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, response);

            if (dataMatrix.size() == 0) {
                displayNoResult("Belum ada data pembayaran Iuran Wajib");
                return;
            }

            ListGridCellStyle headerStyle = new ListGridCellStyle();
            headerStyle.setTextStyle(15, 1, 17);

            ListGridDesignLayout design = new ListGridDesignLayout();
            design.MainTitleStyle = headerStyle;
            design.IsUsingImage = false;
            design.IsUsingCheckBox = false;
            design.setAlternateColor("#f1fbff", "#FFFFFF");

            // Double-brace initialisation creates an anonymous subclass whose instance block sets
            // the margin and text style.
            ListGridCellStyle grayStyle1 = new ListGridCellStyle() {{
                MarginStart = 10;
                setTextStyle(13, 0, 3);
            }};
            grayStyle1.setWidth(550);

            ListGridCellStyle dataStyle1 = new ListGridCellStyle() {{
                MarginStart = 10;
                setTextStyle(13, 1, 5);
            }};
            dataStyle1.setWidth(300);

            // Sisa Kewajiban
            dataStyle1.FgColor = "#228B22";
            design.SubTextStyleTable.addStyle(0, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(0, 1, dataStyle1);

            // Terbayarkan
            dataStyle1.FgColor = "#4169E1";
            design.SubTextStyleTable.addStyle(1, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(1, 1, dataStyle1);

            // Kewajiban
            dataStyle1.FgColor = "#000000";
            design.SubTextStyleTable.addStyle(2, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(2, 1, dataStyle1);

            // Tanggal Terakhir
            grayStyle1.FgColor = "#666666";
            dataStyle1.FgColor = "#777777";
            design.SubTextStyleTable.addStyle(3, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(3, 1, dataStyle1);

            // Jumlah Terakhir
            design.SubTextStyleTable.addStyle(4, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(4, 1, dataStyle1);

            // Diskon Terakhir
            design.SubTextStyleTable.addStyle(5, 0, grayStyle1);
            design.SubTextStyleTable.addStyle(5, 1, dataStyle1);

            // The first bitmap style serves the history icon. The second is added only on builds
            // at or above AppVer20_BuildNum, the same condition under which each row gets a pay
            // icon.
            design.ImageViewStyleList.addImageViewStyle(ListGridCellStyle.defaultBitmapStyle());
            if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                design.ImageViewStyleList.addImageViewStyle(ListGridCellStyle.defaultBitmapStyle());
            }

            // DATA
            ListGridData gridData = new ListGridData();
            // Columns read per row: 0 name, 2 remaining amount, 3 last payment date, 4 last
            // amount, 5 last discount, 6 idbesarjtt, 7 obligation, 8 paid. Columns 9 to 12 are
            // read only on newer builds. A shorter row throws, which the catch below reports, and
            // the grid is not shown.
            for (int i = 0; i < dataMatrix.size(); i++)
            {
                List<String> rowData = dataMatrix.get(i);

                String pembayaran = rowData.get(0);
                String idbesarjtt = rowData.get(6);
                String jumlahterakhir = rowData.get(4);
                // On builds older than AppVer20_BuildNum the fee code stays "0" and column 12 is
                // never read.
                String kodeiuran = "0";
                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                    kodeiuran = rowData.get(12);
                }

                // detail
                List<String> detData = new ArrayList<>();
                detData.add(pembayaran);
                detData.add(idbesarjtt);
                detData.add(jumlahterakhir);
                String json2 = _gson.toJson(detData);

                String JenisTrx = "JTT";
                String IdPenerimaan = "0";
                String NamaIuran = pembayaran;
                String IdKelas = "0";
                String IdKewajiban = "0";
                String IdJenisKewajiban = "0";
                String IdKomponenBiaya = "0";
                String IdBesarJTT = idbesarjtt;
                // The remaining obligation (column 2) is turned from Rupiah text into a number
                // string and becomes the amount to pay.
                String JumlahTransaksi = CurrencyUtil.RupiahToNumber(rowData.get(2));
                String IdKategoriDiskon = "0";

                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                    IdPenerimaan = rowData.get(9);
                    IdJenisKewajiban = rowData.get(10);
                    IdKomponenBiaya = rowData.get(11);
                }

                // A fourteen-element positional array. Indices 8 and 11 both hold IdKomponenBiaya,
                // indices 9 and 12 both hold JumlahTransaksi, and index 13 is an empty string.
                // Reordering changes what the cart dialog receives as "jsoncart".
                List<String> valData = new ArrayList<>();
                valData.add(JenisTrx);
                valData.add(kodeiuran);
                valData.add(IdPenerimaan);
                valData.add(IdKelas);
                valData.add(IdKewajiban);
                valData.add(IdBesarJTT);
                valData.add(NamaIuran);
                valData.add(IdJenisKewajiban);
                valData.add(IdKomponenBiaya);
                valData.add(JumlahTransaksi);
                valData.add(IdKategoriDiskon);
                valData.add(IdKomponenBiaya);
                valData.add(JumlahTransaksi);
                valData.add("");
                String jsonCart = _gson.toJson(valData);

                // Only the type, receipt id and name are filled; this object is what the
                // CheckCartPay request sends.
                CartData cdata = new CartData();
                cdata.Jenis = JenisTrx;
                cdata.IdPenerimaan = IdPenerimaan;
                cdata.Nama = NamaIuran;

                ListGridData.RowData rowGrid = gridData.newRowData();
                // The sub-row and column indices here match the styles registered above, so labels
                // use grayStyle1 and values use dataStyle1.
                rowGrid.MainText = rowData.get(0);
                rowGrid.SubTextTable.addSubText(0, 0, "Sisa Kewajiban: ");
                rowGrid.SubTextTable.addSubText(0, 1, rowData.get(2));
                rowGrid.SubTextTable.addSubText(1, 0, "Terbayarkan: ");
                rowGrid.SubTextTable.addSubText(1, 1, rowData.get(8));
                rowGrid.SubTextTable.addSubText(2, 0, "Kewajiban: ");
                rowGrid.SubTextTable.addSubText(2, 1, rowData.get(7));
                rowGrid.SubTextTable.addSubText(3, 0, "Tanggal Bayar Terakhir: ");
                rowGrid.SubTextTable.addSubText(3, 1, rowData.get(3));
                rowGrid.SubTextTable.addSubText(4, 0, "Jumlah Terakhir: ");
                rowGrid.SubTextTable.addSubText(4, 1, rowData.get(4));
                rowGrid.SubTextTable.addSubText(5, 0, "Diskon Terakhir: ");
                rowGrid.SubTextTable.addSubText(5, 1, rowData.get(5));
                // The history icon carries json2 as its tag, which is the string
                // DetailTransaksiListener parses on click.
                rowGrid.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_riwayat), json2, new DetailTransaksiListener());

                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                    rowGrid.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsonCart, new AddToCartListener(jsonCart, cdata));
                }

                gridData.add(rowGrid);
            }

            // TAMPILKAN LISTGRID
            ListGridContainer listGridContainer = new ListGridContainer(this, _lyContent);
            listGridContainer.show(design, gridData);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "TunggakanIuranWajibAct_processReportData", Msg.appErr("aitw08"), e);
        }
    }


    // -- Listener ----------------------------------------------------------------------------------------------------

    private class ServerResultListener implements HttpManagerListener
    {
        /**
         * Loading is hidden and onDataReceived is called before parsing, so both happen on every
         * reply, including ones that fail later.
         */
        @Override
        public void OnResponse(String id, String response)
        {
            setGui("ready");
            onDataReceived();

            try
            {
                // The old grid is removed before the checks, so an error reply leaves the content
                // area empty.
                _lyContent.removeAllViews();

                // Checks run in order: envelope validity, then ServerStatus below zero, then
                // ExecCode below zero. Each failure shows a toast and logs the message.
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(response);
                if (!responseInfo.Valid) {
                    showToast(Msg.appErr("aitw03a"));
                    ErrorHandler.Log("TunggakanIuranWajibAct_OnResponse", responseInfo.Message, null);
                    return;
                }

                if (responseInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aitw03b"));
                    ErrorHandler.Log("TunggakanIuranWajibAct_OnResponse", responseInfo.Message, null);
                    return;
                }

                if (responseInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aitw03c"));
                    ErrorHandler.Log("TunggakanIuranWajibAct_OnResponse", responseInfo.Message, null);
                    return;
                }
                else if (responseInfo.ExecCode == 0) {
                    displayNoResult(responseInfo.Data);
                    return;
                }

                // Only a positive ExecCode reaches here, so only a successful reply replaces the
                // cache.
                processReportData(responseInfo.Data, true);
            }
            catch (Exception e) {
                ErrorHandler.InformToast(TunggakanIuranWajibActivity.this, "TunggakanIuranWajibAct_OnResponse", Msg.appErr("aitw05"), e);
            }
        }

        @Override
        public void OnError(String id, String response, Exception e) {
            setGui("ready");
            onDataReceived();

            showToast(Msg.connJsErr("aitw03d"));
            ErrorHandler.Log("ServerResultListener_onError", e.getMessage(), e);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens payment history for a row from the JSON tag built in processReportData.
     */
    private class DetailTransaksiListener implements ListGridCellListener
    {
        @Override
        public void OnCellClick(String json, Object cellData)
        {
            try
            {
                List<String> detData = JsonUtil.parseToStringList(json);
                if (detData == null) return;

                // A "-" last amount means nothing has been paid yet, so there is no history to
                // open.
                if (detData.get(2).equals("-")) {
                    showToast("Belum ada pembayaran iuran");
                    return;
                }

                showDetailActivity(detData.get(0), detData.get(1));
            }
            catch (Exception e) {
                ErrorHandler.InformToast(TunggakanIuranWajibActivity.this, "TunggakanIuranWajibAct_OnCellClick", Msg.appErr("aitw06"), e);
            }
        }
    }

    /**
     * An idbesarjtt of "0" opens nothing. Otherwise the shared selection value and the
     * REPORT_IDENTITY_3 cache entry are reset before the detail activity starts with the name and
     * id as extras.
     */
    private void showDetailActivity(String pembayaran, String idbesarjtt)
    {
        try
        {
            if (idbesarjtt.equals("0")) return;

            AppRuntime.SELECTED_VALUE_3 = "";
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

            Intent intent = new Intent(getApplicationContext(), IuranWajibDetailReportActivity.class);
            intent.putExtra("pembayaran", pembayaran);
            intent.putExtra("idbesarjtt", idbesarjtt);
            startActivity(intent);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "TunggakanIuranWajibAct_showDetailActivity", Msg.appErr("aitw07"), e);
        }
    }

    /**
     * Holds one row's cart JSON and summary, captured when the grid is built.
     */
    private class AddToCartListener implements ListGridCellListener
    {
        private final String _jsonCart;
        private final CartData _cartData;

        public AddToCartListener(String jsonCart, CartData data)
        {
            _jsonCart = jsonCart;
            _cartData = data;
        }

        @Override
        public void OnCellClick(String json, Object cellData)
        {
            // Adding to the cart requires a verified account session; unverified users get only a
            // toast.
            if (!AppRuntime.JsSession.IsVerified()) {
                showToast("Silahkan verifikasi akun dahulu");
                return;
            }

            // Copied into activity fields because the check reply arrives in a different listener.
            // A second tap before that reply overwrites them, and the later reply then uses the
            // newer item.
            _currCartData = _cartData;
            _currJsonCart = _jsonCart;

            fetchCheckCartPay(JsonUtil.toJson(_cartData));
        }
    }

    /**
     * Sends an OnlinePayData request with op "CheckCartPay", the school and user ids, and the item
     * JSON. It is wrapped by CreateSchoolDataQs and sent as "checkcartpay" to the online-pay
     * gateway; SchoolDataResultListener receives the reply.
     */
    private void fetchCheckCartPay(String jsonCartData)
    {
        try
        {
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "CheckCartPay";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Data = jsonCartData;
            data.JsUserId = AppRuntime.JsSession.UserId;
            String postData = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(data));

            HttpManager http = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
            http.setQueryString("checkcartpay", postData);
            http.execute();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "TunggakanIuranWajibAct.fetchCheckCartPay", Msg.appErr("j4x6g"), e);
        }
    }

    /**
     * Decodes the reply with SecureData.DeltaResponse, then reads a second GenericReturn from its
     * Data. Either level with a negative Value ends with an error. An inner Data of "0" opens the
     * cart dialog; any other value means the item is already in the cart.
     */
    private class SchoolDataResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String id, String response) {
            try
            {
                setGui("ready");

                GenericReturn retData = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (retData.Value < 0) {
                    showToast(Msg.appErr("j8pf11"));
                    ErrorHandler.Log("TunggakanIuranWajibAct.OnResponse", retData.Text, null);
                    return;
                }

                // The outer reply only carries transport status; the actual cart-check result is
                // the JSON nested in Data.
                GenericReturn alert = GenericReturn.fromJson(retData.Data.toString());
                if (alert.Value < 0) {
                    Box.Sorry(TunggakanIuranWajibActivity.this, MsgBox.connJsErr("j8pf12"));
                    ErrorHandler.Log("TunggakanIuranWajibAct.OnResponse", alert.Text, null);
                    return;
                }

                // For example, Data "0" opens the cart dialog, while any other value such as "1"
                // shows the "already in the cart" toast with the item name.
                if (alert.Data.equals("0")) {
                    showAddToCartActivity();
                    return;
                }

                showToast("Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran");
            }
            catch (Exception e) {
                showToast(Msg.appErr("j8pf13"));
                ErrorHandler.Log("TunggakanIuranWajibAct.OnResponse", e.getMessage(), null);
            }
        }

        @Override
        public void OnError(String id, String response, Exception e) {
            // Unlike the report listener, a failed cart check shows a dialog box instead of a
            // toast.
            setGui("ready");
            Box.Sorry(TunggakanIuranWajibActivity.this, MsgBox.connJsErr("j8pf14"));
            ErrorHandler.Log("TunggakanIuranWajibAct.OnError", e.getMessage(), null);

        }
    }

    /**
     * Opens the cart dialog with the item stored by AddToCartListener. The "iddata" extra of "0"
     * is passed for every item added from this screen.
     */
    private void showAddToCartActivity()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), CartPayDialogActivity.class);
            intent.putExtra("jsoncart", _currJsonCart);
            intent.putExtra("iddata", "0");
            startActivity(intent);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(TunggakanIuranWajibActivity.this, "TunggakanIuranWajibAct.AddToCartListener", Msg.appErr("jcnu1"), e);
        }
    }
}

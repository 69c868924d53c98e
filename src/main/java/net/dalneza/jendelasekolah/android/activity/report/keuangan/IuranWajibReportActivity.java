/*
 * Shows a student's "Iuran Wajib" report as a compact grid. The rows come from the cache under
 * Tag.REPORT_IDENTITY_1 or from the school gateway. On resume the "Jumlah" spinner is rebuilt, and
 * the cached JSON stored under AppRuntime.CACHE_ID_1 is drawn, or a server request is sent when
 * nothing is cached. A swipe refresh or a spinner change always asks the server, and each valid
 * response is cached again before it is drawn. Each grid row has a history icon that opens the
 * detail screen. On newer app builds a row also has a pay icon, which runs a "CheckCartPay" query
 * before it opens the cart dialog. The row whose pay icon was tapped is held in _currCartData and
 * _currJsonCart until that asynchronous query returns.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellListener;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellStyle;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridContainer;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridData;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

/**
 * Report screen on top of BaseSwipeReportActivity, which supplies the layouts (_lySelectionList,
 * _lyReportMenu, _lyContent), _tvLoading and _gson used here.
 */
public class IuranWajibReportActivity extends BaseSwipeReportActivity {

    /**
     * Wraps the Spinner that createCustomView builds and is assigned only at the end of that
     * method; sendRequestReportToSchool reads its selected key as the count to request.
     */
    private SpinnerLoader _spJumlah;

    /**
     * Set by showSpJumlah just before it fills the spinner, so the next onItemSelected is treated
     * as that programmatic fill and skipped; the listener clears it again.
     */
    private boolean _cbJumlahLoading;

    /**
     * The item whose pay icon was tapped last; AddToCartListener writes both fields before sending
     * the check, and SchoolDataResultListener and showAddToCartActivity read them when the reply
     * arrives, so a second tap before then replaces them.
     */
    private String _currJsonCart;
    private CartData _currCartData;

    public IuranWajibReportActivity() {
        // Passes the group caption and the screen title to the base class.
        super("KEUANGAN", "Iuran Wajib");
    }

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {
        try {
            // The session guard runs first; without a student session the swipe indicator is
            // stopped here as well, because no request will finish it.
            if(!isStudentSessionAvailable()) {
                onFinishSwipeRefresh();
                return;
            }

            // load spinner jumlah
            String jsonJumlah = loadSpJumlah();
            // The spinner is rebuilt on every resume, and its position is restored from
            // AppRuntime.SELECTED_VALUE_1.
            showSpJumlah(jsonJumlah);

            // load list dari cache, atau dari server
            String jsonData = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            // A null result means nothing is cached under the current CACHE_ID_1, so the server is
            // asked; a cache hit is drawn with saveToCache false, so the cache is not rewritten.
            if (jsonData == null) {
                // get data dari server
                sendRequestReportToSchool();
            } else {
                // load data dari cache
                processReportData(jsonData, false);
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranWajibReportAct.onResumeHandler()", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // Refresh skips the cache on purpose; the fresh response overwrites the cached copy in
        // processReportData.
        if(!isStudentSessionAvailable())
            return;

        // get data dari server
        sendRequestReportToSchool();
    }

    /**
     * Returns false and replaces this screen with HomeActivity when AppRuntime.StudentSession is
     * null; an exception also returns false, but it is only logged and there is no redirect.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession == null) {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                finish();
                return false;
            }
            return true;
        } catch (Exception ex) {
            ErrorHandler.Log("IuranWajibReportAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void setGui(String state) {
        try {
            // Only "wait" and "ready" have an effect, and any other state is ignored; exceptions
            // are swallowed so that a loading-label problem never breaks a request path.
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void createCustomView() {
        // Adds a filter row with the "Jumlah" caption, the spinner and the "pembayaran terakhir"
        // caption to _lySelectionList, and adds a recap icon to _lyReportMenu.
        LinearLayout.LayoutParams lp;

        // lySelectionList -> lyFilter1
        LinearLayout lyFilter1 = new LinearLayout(this);
        lyFilter1.setOrientation(LinearLayout.HORIZONTAL);
        lyFilter1.setLayoutParams(cLP(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyFilter1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyFilter1);

        // tvCaptionJumlah
        TextView tvCaptionJumlah = new TextView(this);
        // The caption width goes through AppRuntime.adjustScreenWidth(175), so the spinner starts
        // at the same scaled offset on every screen size.
        lp = cLP(AppRuntime.adjustScreenWidth(175), LayoutParams.WRAP_CONTENT, 2, 2, 2, 2);
        tvCaptionJumlah.setLayoutParams(lp);
        tvCaptionJumlah.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvCaptionJumlah.setText("Jumlah: ");
        lyFilter1.addView(tvCaptionJumlah);

        // spJumlah
        Spinner spJumlah = new Spinner(this);
        spJumlah.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyFilter1.addView(spJumlah);

        // tvCaptionLastPayment
        TextView tvCaptionLastPayment = new TextView(this);
        lp = cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 5, 2, 2, 2);
        tvCaptionLastPayment.setLayoutParams(lp);
        tvCaptionLastPayment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvCaptionLastPayment.setText("pembayaran terakhir");
        lyFilter1.addView(tvCaptionLastPayment);

        // ivShowRecap
        ImageView ivShowRecap = new ImageView(this);
        // The recap icon is placed at the end of the menu row, with top and right margins.
        ivShowRecap.setLayoutParams(cLP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 10, 20, 0, Gravity.END));
        ivShowRecap.setImageBitmap(ImageUtil.fromResource(this, R.drawable.ic_rekap));
        _lyReportMenu.addView(ivShowRecap);
        ivShowRecap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both cache keys are cleared before TunggakanIuranWajibActivity is opened, so
                    // that screen starts from empty caches.
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_3);
                    Intent i = new Intent(getApplicationContext(), TunggakanIuranWajibActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    ErrorHandler.InformToast(IuranWajibReportActivity.this, "IuranWajibReportAct.showSisaIuranWajib", Msg.appErr("jd2qh"), ex);
                }
            }
        });

        // inisialisasi _spJumlah
        _spJumlah = new SpinnerLoader(this, spJumlah, new spJumlahOnChange());
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Consumes the one callback caused by showSpJumlah's setPosition, so loading the
            // screen does not send a second server request.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            // Stores the chosen key globally, so showSpJumlah can reselect it on the next resume;
            // choosing "15" stores "15".
            AppRuntime.SELECTED_VALUE_1 = _spJumlah.getSelectedKey();

            // get data dari server
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Builds [key, label] pairs for counts 5, 10, 15 and 20, with labels padded by spaces for
     * display, and returns them as JSON so showSpJumlah parses them the same way as any other
     * matrix.
     */
    private String loadSpJumlah() {
        List<List<String>> list = new ArrayList<>();

        List<String> item;

        item = new ArrayList<>(); item.add("5"); item.add("   5 "); list.add(item);
        item = new ArrayList<>(); item.add("10"); item.add("  10  "); list.add(item);
        item = new ArrayList<>(); item.add("15"); item.add("  15  "); list.add(item);
        item = new ArrayList<>(); item.add("20"); item.add("  20  "); list.add(item);

        return JsonUtil.toJson(list);
    }

    private void showSpJumlah(String jsonJumlah) {
        try {
            _cbJumlahLoading = true;

            // Each inner list is read as key at 0 and label at 1; a pair with fewer than two
            // entries throws and is reported by the catch.
            List<List<String>> list = JsonUtil.parseToStringMatrix(jsonJumlah);

            LinkedHashMap<String, String> map = new LinkedHashMap<>();

            // Stays -1 when SELECTED_VALUE_1 matches no key, for example while it is still unset,
            // and the spinner then falls back to position 0, which is "5".
            int selected_index = -1;
            for(int i = 0; i < list.size(); i++) {
                List<String> pair = list.get(i);

                // LinkedHashMap keeps the spinner in list order; a repeated key would replace the
                // label but keep its first position.
                map.put(pair.get(0), pair.get(1));

                if(pair.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    selected_index = i;
            }

            _spJumlah.showData(map);
            if(selected_index == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(selected_index);
        } catch (Exception ex) {
            // Clears the flag on failure, so the next real user selection still sends a request
            // instead of being swallowed.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "IuranWajibAct.showSpJumlah", Msg.appErr("aiw22"), ex);
        }
    }

    //region send-report-to-school
    // ##### Begin:send-request-report-to-school #######################

    protected void sendRequestReportToSchool() {
        try {
            // Shows the loading label before the request; only ServerResultListener hides it again
            // once the call has been started.
            setGui("wait");

            // The selected spinner key, such as "10", is the count sent to the server.
            String jumlah = _spJumlah.getSelectedKey();

            // Builds the student-session query for protocol UserProtocol.ReportKeuIuranWajib with
            // the count as its parameter, and sends it under the query name "report".
            String qs = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuIuranWajib, jumlah, ""  );
            HttpManager connMgr = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            connMgr.setQueryString("report", qs);
            connMgr.execute();
        } catch (Exception ex) {
            // No listener will fire if setup failed, so the loading label is hidden here.
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranWajibReport_sendRequestReportToSchool()", Msg.appErr("aiw01"), ex);
        }
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String result) {
            try {
                // The UI is reset and _lyContent is emptied before any check, so an error reply
                // leaves an empty list rather than the previous grid.
                setGui("ready");
                onDataReceived();
                _lyContent.removeAllViews();

                ResponseInfo ri = ResponseReader.ParseResponseInfo(result);
                // Checks run in a fixed order: an unparsable reply, then a negative ServerStatus,
                // then a negative ExecCode. Each one shows its own toast and logs ri.Message.
                if(!ri.Valid) {
                    showToast(Msg.appErr("aiw02a"));
                    ErrorHandler.Log("IuranWajibAct_OnResponse", ri.Message, null);
                    return;
                }

                if(ri.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aiw02b"));
                    ErrorHandler.Log("IuranWajibAct_OnResponse", ri.Message, null);
                    return;
                }

                if(ri.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aiw02c"));
                    ErrorHandler.Log("IuranWajibAct_OnResponse", ri.Message, null);
                    return;
                }

                // ExecCode 0 means no rows; ri.Data is then shown as a plain text message, and the
                // cache is left unchanged.
                if(ri.ExecCode == 0) {
                    displayNoResult(ri.Data);
                    return;
                }

                // A positive ExecCode means ri.Data holds the row matrix, which is drawn and
                // cached.
                processReportData(ri.Data, true);
            } catch (Exception ex) {
                ErrorHandler.InformToast(IuranWajibReportActivity.this,
                        "IuranWajibAct_ServerResultListener_OnResponse",
                        Msg.appErr("aiw04"), ex
                );
            }
        }

        @Override
        public void OnError(String tag, String result, Exception ex) {
            // Transport failure: the same UI reset as OnResponse, but _lyContent is not cleared,
            // so the last grid stays visible.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aiw02d"));
            ErrorHandler.Log("IuranWajibAct_ServerResultListener_onError", ex.getMessage(), ex);
        }
    }

    // displayNoResult: buat pesan bahwa data yg dikehendaki tidak ada
    private void displayNoResult(String pesan) {
        // The label goes into _lyContent, which OnResponse has already cleared.
        TextView label = new TextView(IuranWajibReportActivity.this);
        label.setText(pesan);
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _lyContent.addView(label);
    }

    // processReportData: membentuk view berdasarkan data yg diterima dari server/cache
    private void processReportData(String jsonData, boolean saveToCache) {
        // cek valid data received
        List<List<String>> list = JsonUtil.parseToStringMatrix(jsonData);
        // A null parse draws nothing and caches nothing.
        if(list == null) {
            return;
        }

        // bila diperlukan simpan data ke cache
        if(saveToCache) {
            // saveClear returns the id that onResumeHandler later uses to read this JSON back, so
            // CACHE_ID_1 must be updated here.
            AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonData);
        }

        // Compact Grid Design Layout
        CompactGridDesignLayout design = new CompactGridDesignLayout();
        design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
        design.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();
        design.SubTitleStyle = CompactGridCellStyle.defaultSubTextStyle();

        // CGDL HeaderList
        design.HeaderList.addHeader("No", Gravity.CENTER, 80);
        // The "No" column is 80 wide and the three amount columns are 300 wide each, all
        // right-aligned to fit currency values.
        design.HeaderList.addHeader("Pembayaran", Gravity.RIGHT, 300);
        design.HeaderList.addHeader("Diskon", Gravity.RIGHT, 300);
        design.HeaderList.addHeader("Dibayarkan", Gravity.RIGHT, 300);

        // CGDL RowNumberStyle
        design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();

        // CGDL ColumnStyleList
        design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle());
        // The three currency styles apply in header order after "No": default, green and blue.
        design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#008000"));
        design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#0000FF"));

        // CGDL ImageViewStyleList: riwayat, dan cartpay
        design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
        // A second image style is added only for the build that also gets a pay icon in each row,
        // so this check and the one in the row loop must match.
        if(AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
            design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
        }

        //region iterate row
        // CompactGridData Row Data
        CompactGridData data = new CompactGridData();
        // Each row needs indexes 0 to 5; indexes 6 to 11 are read only on newer builds. Older
        // builds keep the "0" defaults, so their cart data is never sent because they get no pay
        // icon.
        for(int i = 0; i < list.size(); i++) {
            List<String> row = list.get(i);

            String pembayaran = row.get(1);
            String idbesarjtt = row.get(5);
            String idpenerimaan = "0";
            String tagihan = "0";
            String diskon = "0";
            String dibayar = "0";
            String sisa = "0";
            String islunas = "0";
            if(AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                idpenerimaan = row.get(6);
                tagihan = row.get(7);
                diskon = row.get(8);
                dibayar = row.get(9);
                sisa = row.get(10);
                islunas = row.get(11);
            }

            // json detail key
            List<String> detailKey = new ArrayList<>();
            // DetailTransaksiListener reads this list by position: name at 0 and idbesarjtt at 1.
            detailKey.add(pembayaran);
            detailKey.add(idbesarjtt);
            String jsonDetailKey = _gson.toJson(detailKey);

            // json cart
            List<String> cart = new ArrayList<>();

            // The 14-entry list has a fixed order: "JTT", tagihan, idpenerimaan, "0", "0",
            // idbesarjtt, pembayaran, diskon, dibayar, sisa, "0", dibayar, sisa, "". It becomes
            // the "jsoncart" extra, so its positions are part of what CartPayDialogActivity
            // receives.
            cart.add("JTT");
            cart.add(tagihan);
            cart.add(idpenerimaan);
            cart.add("0");
            cart.add("0");
            cart.add(idbesarjtt);
            cart.add(pembayaran);
            cart.add(diskon);
            cart.add(dibayar);
            cart.add(sisa);
            cart.add("0");
            cart.add(dibayar);
            cart.add(sisa);
            cart.add("");

            String jsonCart = _gson.toJson(cart);

            // add to cart data
            CartData cdata = new CartData();
            // Only Jenis, IdPenerimaan and Nama are set; this object, not the 14-entry list, is
            // serialized for the CheckCartPay query.
            cdata.Jenis = "JTT";
            cdata.IdPenerimaan = idpenerimaan;
            cdata.Nama = pembayaran;

            String lunas = "";
            // Only "1" adds the prefix; any other value, including the "0" default on older
            // builds, leaves the title plain.
            if(islunas.equals("1"))
                lunas = "(LUNAS) ";

            // add a data
            CompactGridData.RowData rowData = data.newRowData();
            // row.get(1) is the same value as pembayaran; the date at index 0 becomes the
            // subtitle.
            rowData.MainTitle = lunas + row.get(1);
            rowData.SubTitle = "tanggal " + row.get(0);

            // Cells (0,0) to (0,2) fill the three amount columns that follow "No", using the row
            // values at indexes 2 to 4.
            rowData.TableData.addData(0, 0, row.get(2));            // pembayaran
            rowData.TableData.addData(0, 1, row.get(3));            // diskon
            rowData.TableData.addData(0, 2, row.get(4));            // dibayarkan

            // sub bitmap: show detail transaction
            rowData.SubBitmapList.addBitmap(
                    ImageUtil.fromResource(this, R.drawable.ic_riwayat),
                    jsonDetailKey,
                    new DetailTransaksiListener()
            );

            // sub bitmap: add to cart
            if(AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum) {
                // Each row gets its own listener holding its own jsonCart, cdata and islunas, so a
                // tap acts on that row rather than on the last row in the loop.
                rowData.SubBitmapList.addBitmap(
                        ImageUtil.fromResource(this, R.drawable.ic_bayar),
                        jsonCart,
                        new AddToCartListener(jsonCart, cdata, islunas)
                );
            }

            // add row to list
            data.addRowData(rowData);
        }

        //endregion

        // generate view compact grid
        new CompactGridContainer(this, _lyContent).show(design, data);
    }

    private void showToast(String msg) {
        // Short toast used by every error and status message in this screen.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region detailtransaksi-listener
    // ##### Begin:detailtransaksilistener #########################

    private class DetailTransaksiListener implements CompactGridCellListener {

        /**
         * Clears the REPORT_IDENTITY_2 cache, then rebuilds [name, idbesarjtt] from jsonData. A
         * malformed or short list throws and is reported by the catch.
         */
        public void OnCellClick(String jsonData, Object object) {
            try {
                CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

                // restore data row
                List<String> r = JsonUtil.parseToStringList(jsonData);

                // show detail
                IuranWajibReportActivity.this.showDetailActivity(
                        r.get(0),   // nama pembayaran
                        r.get(1)    // id BesarJtt
                );
            } catch (Exception ex) {
                ErrorHandler.InformToast(IuranWajibReportActivity.this,
                        "IuranWajibAct_DetailTransaksiListener_OnCellClick",
                        Msg.appErr("aiw06"), ex);
            }
        }
    }
    // ##### End:detailtransaksilistener ###########################
    //endregion

    private void showDetailActivity(String namaPembayaran, String idbesarjtt) {
        // Resets SELECTED_VALUE_2 and the REPORT_IDENTITY_3 cache before the detail screen opens,
        // then passes the name and id as the "pembayaran" and "idbesarjtt" extras.
        AppRuntime.SELECTED_VALUE_2 = "";
        CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

        Intent i = new Intent(getApplicationContext(), IuranWajibDetailReportActivity.class);
        i.putExtra("pembayaran", namaPembayaran);
        i.putExtra("idbesarjtt", idbesarjtt);
        startActivity(i);
    }

    //region add-to-cart
    //### Begin:addtocart ##########################

    private class AddToCartListener implements CompactGridCellListener {
        /**
         * The row's values are captured at construction, because the cell callback only receives
         * the generic jsonData and object.
         */
        private final String _jsonCart;
        private final CartData _cartData;
        private final String _isLunas;

        public AddToCartListener(String jsonCart, CartData cartData, String isLunas) {
            _jsonCart = jsonCart;
            _cartData = cartData;
            _isLunas = isLunas;
        }

        @Override
        public void OnCellClick(String jsonData, Object object) {
            // An unverified account is refused first, then an already paid item ("1"); only then
            // is the row stored as current and the cart checked.
            if(!AppRuntime.JsSession.IsVerified()) {
                showToast("Silahkan verifikasi akun dahulu");
                return;
            }

            if(_isLunas.equals("1")) {
                showToast("Terima kasih, tagihan telah dilunasi");
                return;
            }

            _currCartData = _cartData;
            _currJsonCart = _jsonCart;
            // Sends the CartData JSON, not the 14-entry cart list, which waits in _currJsonCart
            // until the reply comes back.
            fetchCheckCartPay(JsonUtil.toJson(_cartData));
        }

    }

    /**
     * Opens the cart dialog with the pending cart list and an "iddata" of "0"; it relies on
     * _currJsonCart having been set by the last pay-icon tap.
     */
    private void showAddToCartActivity() {
        try {
            Intent i = new Intent(getApplicationContext(), CartPayDialogActivity.class);
            i.putExtra("jsoncart", _currJsonCart);
            i.putExtra("iddata", "0");
            startActivity(i);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranWajibAct.AddToCartListener", Msg.appErr("jrur6"), ex);
        }
    }

    /**
     * Builds an OnlinePayData request with Op "CheckCartPay", the school and user ids from the two
     * sessions and the CartData JSON, then sends it to ApiUrl.JsPayGate_OnlinePay() under the
     * query name "checkcartpay".
     */
    private void fetchCheckCartPay(String jsonCart) {
        try {
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "CheckCartPay";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Data = jsonCart;
            data.JsUserId = AppRuntime.JsSession.UserId;

            String json = JsonUtil.toJson(data);
            String qs = RequestBuilder.CreateSchoolDataQs(json);

            HttpManager connMgr = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
            connMgr.setQueryString("checkcartpay", qs);
            connMgr.execute();
        } catch (Exception ex) {
            // Hides the loading label again if the request could not be started.
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranWajibAct.fetchCheckCartPay", Msg.appErr("ja009"), ex);
        }
    }

    /**
     * Handles the CheckCartPay reply, which has two layers: an outer GenericReturn read with
     * SecureData.DeltaResponse, and an inner GenericReturn parsed from its Data.
     */
    private class SchoolDataResultListener implements HttpManagerListener {

        @Override
        public void OnResponse(String tag, String result) {
            try {
                setGui("ready");

                // parse and decrypt result
                GenericReturn gr = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                // A negative outer Value is an app-side failure and gets a toast; a negative inner
                // Value gets a dialog instead.
                if(gr.Value < 0) {
                    showToast(Msg.appErr("jn4d71"));
                    ErrorHandler.Log("IuranWajibAct_OnResponse", gr.Text, null);
                    return;
                }

                // parse result.data
                GenericReturn ok = GenericReturn.fromJson(gr.Data.toString());
                if(ok.Value < 0) {
                    Box.Sorry(IuranWajibReportActivity.this, MsgBox.connJsErr("jn4d72"));
                    ErrorHandler.Log("IuranWajibAct_OnResponse", ok.Text, null);
                    return;
                }

                // if not found, show dialog
                if(ok.Data.equals("0")) {
                    showAddToCartActivity();
                } else {
                    showToast("Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran");
                }
            } catch (Exception ex) {
                showToast(Msg.appErr("jn4d73"));
                ErrorHandler.Log("IuranWajibAct_OnResponse", ex.getMessage(), null);
            }
        }

        @Override
        public void OnError(String tag, String result, Exception ex) {
            // A transport failure hides the loading label and shows a dialog; the pending cart
            // fields are kept until the next tap replaces them.
            setGui("ready");
            Box.Sorry(IuranWajibReportActivity.this, MsgBox.connJsErr("jn4d74"));
            ErrorHandler.Log("IuranWajibAct_OnError", ex.getMessage(), null);
        }
    }

    //### End:addtocart ##########################
    //endregion

}

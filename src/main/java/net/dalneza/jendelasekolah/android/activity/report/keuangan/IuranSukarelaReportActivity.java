/*
 * Shows a report table for the current student session, fetched from the school gateway with the
 * key chosen in a spinner (5, 10, 15 or 20) as the request parameter. On resume the spinner is
 * filled and the response cached under Tag.REPORT_IDENTITY_1 is drawn, or a request is sent when
 * nothing is cached. Swipe refresh and user spinner changes request again, and
 * ServerResultListener passes valid replies to processReportData, which caches and draws them.
 * Each row has a history icon that opens IuranSukarelaDetailReportActivity and, on builds at or
 * above Const.AppVer20_BuildNum, a pay icon. The pay icon asks the online-pay gateway whether the
 * item is already in the cart before opening CartPayDialogActivity; the spinner-loading flag and
 * the current-cart fields are shared between UI callbacks and these asynchronous listeners.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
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

public class IuranSukarelaReportActivity extends BaseSwipeReportActivity
{
    /**
     * Wraps the spinner built in createCustomView; its selected key is the parameter of every
     * report request, so sendRequestReportToSchool needs it to exist.
     */
    private SpinnerLoader _spJumlah;
    /**
     * Set true by showSpJumlah just before the spinner is filled, so onItemSelected drops the
     * selection event that filling fires instead of sending a second request; that event or a
     * failed fill clears it.
     */
    private boolean _cbJumlahLoading;

    /**
     * Cart of the row whose pay icon was tapped or answered last, as the 14-item JSON list built
     * in processReportData; showAddToCartActivity passes it on.
     */
    private String _currJsonCart;
    /**
     * Same row as _currJsonCart in CartData form, read for the item name in the already-in-cart
     * toast.
     */
    private CartData _currCartData;

    public IuranSukarelaReportActivity()
    {
        super("KEUANGAN", "Iuran Sukarela");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    @Override
    protected void onResumeHandler()
    {
        try
        {
            // Stops here when isStudentSessionAvailable has already redirected to the home screen
            // and finished this activity.
            if(!isStudentSessionAvailable())
                return;

            //selection
            String jsoncb = loadSpJumlah();
            // The spinner is filled before the content, so a request sent below reads the restored
            // selection.
            showSpJumlah(jsoncb);

            //content
            String jsonc = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);

            // A cache miss (null) sends a fresh request; a hit is drawn with savedata false, so
            // the cached text is not written back again.
            if(jsonc == null)
                sendRequestReportToSchool();
            else
                processReportData(jsonc, false);

        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(),"IuranWajibReportAct_onResumeHandler()",
                    Msg.appErr("ais01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // Without a session no request is sent, so the swipe refresh is finished here; otherwise
        // the reply listeners call onDataReceived on both their success and error paths.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestReportToSchool();
    }

    /**
     * Returns true when AppRuntime.StudentSession is set; otherwise starts HomeActivity, finishes
     * this activity and returns false so callers stop. An exception while redirecting is only
     * logged and also yields false.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if(AppRuntime.StudentSession != null)
                return true;

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        catch(Exception ex)
        {
            ErrorHandler.Log("IuranSukarelaReportAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void createCustomView() {

        //spinner jumlah
        LinearLayout layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layout1.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,0));
        layout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The row of label, spinner and trailing label goes into the base class's selection area;
        // the rekap icon goes into its report menu.
        _lySelectionList.addView(layout1);

        TextView tv1 = new TextView(this);
        tv1.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv1.setText("Jumlah: ");
        layout1.addView(tv1);

        Spinner sp = new Spinner(this);
        sp.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        layout1.addView(sp);

        TextView tv2 = new TextView(this);
        tv2.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5,2,2,2));
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv2.setText("pembayaran terakhir");
        layout1.addView(tv2);

        // SpinnerLoader ties the spinner to spJumlahOnChange; it stays empty until showSpJumlah
        // fills it on resume.
        _spJumlah = new SpinnerLoader(this, sp, new spJumlahOnChange());
        //-----------------

        ImageView imgRekap = new ImageView(this);
        imgRekap.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 10, 20, 0, Gravity.END));
        imgRekap.setImageBitmap(ImageUtil.fromResource(this, R.drawable.ic_rekap));
        _lyReportMenu.addView(imgRekap);

        // Tapping the rekap icon empties the cache entry under REPORT_IDENTITY_2 and then opens
        // IuranSukarelaRekapActivity; failures are reported by toast with their own error code.
        imgRekap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

                    Intent i = new Intent(getApplicationContext(), IuranSukarelaRekapActivity.class);
                    startActivity(i);
                }
                catch(Exception ex)
                {
                    ErrorHandler.InformToast(IuranSukarelaReportActivity.this,
                            "IuranSukarelaReportAct.showRekapIuranSukarela",
                            Msg.appErr("jbuhw"), ex);
                }
            }
        });
    }

    //sp jumlah------------------
    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener
    {
        /**
         * Stores the user's chosen key in AppRuntime.SELECTED_VALUE_1, where showSpJumlah looks
         * for it on the next resume, then requests the report again with that key.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // skip the selection event fired while the spinner is being filled
            if (_cbJumlahLoading)
            {
                // The flag is consumed by this single event, so later selections go through.
                _cbJumlahLoading = false;
                return;
            }

            //-------------------
            AppRuntime.SELECTED_VALUE_1 = _spJumlah.getSelectedKey();
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Builds the fixed spinner choices as a JSON matrix of [key, label] pairs, keys 5, 10, 15 and
     * 20 with padded labels; showSpJumlah parses it back.
     */
    private String loadSpJumlah()
    {
        //default value
        List<List<String>> dt = new ArrayList<>();

        List<String> dt1 = new ArrayList<>();
        dt1.add("5"); dt1.add("   5 ");
        dt.add(dt1);

        List<String> dt2 = new ArrayList<>();
        dt2.add("10"); dt2.add("  10  ");
        dt.add(dt2);

        List<String> dt3 = new ArrayList<>();
        dt3.add("15"); dt3.add("  15  ");
        dt.add(dt3);

        List<String> dt4 = new ArrayList<>();
        dt4.add("20"); dt4.add("  20  ");
        dt.add(dt4);

        return JsonUtil.toJson(dt);
    }

    private void showSpJumlah(String jsonc)
    {
        try {
            _cbJumlahLoading = true;
            List<List<String>> lst = JsonUtil.parseToStringMatrix(jsonc);
            // A LinkedHashMap keeps the rows in list order, so spinner position i matches list row
            // i, which is what selInt counts.
            LinkedHashMap<String, String> data = new LinkedHashMap<>();

            int selInt = -1;
            // Finds the row whose key equals the stored selection; for example, with
            // SELECTED_VALUE_1 equal to "15" the loop sets selInt to 2.
            for (int i=0; i < lst.size(); i++) {
                List<String> crow = lst.get(i);
                data.put(crow.get(0), crow.get(1));

                //set SelectedId
                if (crow.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    selInt = i;
            }

            _spJumlah.showData(data);
            // With no stored or matching key (selInt -1) the first choice, key "5", is selected.
            if (selInt == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(selInt);
        }
        catch (Exception ex) {
            // Filling failed, so no selection event is expected; clearing the flag keeps the next
            // real selection from being dropped.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this,"IuranSukarelaAct.showSpJumlah", Msg.appErr("ais22"), ex);
        }
    }
    //---------------------------

    private void processReportData(String jsonc, boolean savedata)
    {
        // Each parsed row is read as: index 0 the id put into click and cart data, index 1 the
        // name, index 2 a sub-text and index 3 the first cell's text.
        try
        {
            List<List<String>> dt = JsonUtil.parseToStringMatrix(jsonc);
            // A null parse ends here without drawing, but the finally block still hides the
            // loading text.
            if (dt == null) //fatal error
                return;

            if (savedata) {
                // Only network replies are saved; the id returned by saveClear goes into
                // AppRuntime.CACHE_ID_1, which onResumeHandler uses to read this entry back.
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonc);
            }

            //Design Layout
            TableGridDesignLayout dl = new TableGridDesignLayout();

            //----------------------------
            dl.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int column) {
                    // Stripes rows by parity: row 0 white, row 1 light blue, row 2 white again.
                    if ((row % 2) == 0)
                        return Color.parseColor("#ffffff");
                    else
                        return Color.parseColor("#eaf6ff");
                }
            };

            //Header
            dl.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Three headers with widths 100, 350 and 600 are followed by three column text styles
            // added in the same order.
            dl.HeaderList.addHeader("No", android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL, 100);
            dl.HeaderList.addHeader("Jumlah", 350);
            dl.HeaderList.addHeader("Iuran Sukarela", 600);

            //Text: Style
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, 3), 1);
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            //ImageView: Style
            dl.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            //cart version 20
            if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                dl.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            //Data
            TableGridData tgd = new TableGridData();
            // One image style is always declared for the history icon, and a second one under the
            // same build test that adds the pay icon below, so the styles match the icons on every
            // row.
            for (int i = 0; i < dt.size(); i++)
            {
                List<String> r = dt.get(i);
                String sipenerimaan = r.get(0);
                String snama = r.get(1);

                //details
                List<String> l = new ArrayList<>();
                l.add(snama);
                l.add(sipenerimaan);
                // clickData holds [name, id] in that order; DetailTransaksiListener reads items 0
                // and 1 back in the same order.
                String clickData = _gson.toJson(l);

                //json cart poses
                List<String> l1 = new ArrayList<>();
                // Positional list of 14 strings passed to CartPayDialogActivity as the "jsoncart"
                // extra; only index 2 (the row id) and index 6 (the row name) change per row, the
                // rest are fixed values.
                l1.add("SKR");
                l1.add("0");
                l1.add(sipenerimaan); //idpenerimaan
                l1.add("0");
                l1.add("0");
                l1.add("0");
                l1.add(snama);
                l1.add("0");
                l1.add("0");
                l1.add("0");
                l1.add("0");
                l1.add("10000");
                l1.add("10000000");
                l1.add("");
                String jsoncart = _gson.toJson(l1);

                //data cart
                CartData cartData = new CartData();
                // CartData carries the same type, id and name; it is what fetchCheckCartPay sends
                // to the pay gateway.
                cartData.Jenis = "SKR";
                cartData.IdPenerimaan = sipenerimaan;
                cartData.Nama = snama;

                TableGridData.RowData rd = tgd.newRowData();
                // The first cell shows index 3 with index 2 attached as sub-text at position 0,
                // and the second shows the name at index 1.
                rd.addText(r.get(3));
                rd.addSubText(0, r.get(2));
                rd.addText(r.get(1));

                //add sub image
                rd.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_riwayat), clickData,
                        new DetailTransaksiListener());

                // Each pay-icon listener receives this row's cart, so a tap acts on the row it
                // belongs to rather than on the last one built.
                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                    rd.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsoncart,
                            new AddToCartListener(jsoncart, cartData));

                tgd.addRowData(rd);
            }

            //add to page
            TableGridContainer tblGrid = new TableGridContainer(this, _lyContent);
            // Draws the grid into _lyContent, which ServerResultListener empties before calling
            // here for network replies.
            tblGrid.show(dl, tgd);

        } catch (Exception e) {
            ErrorHandler.InformToast(getApplicationContext(),"IuranWajibReportAct_processReportData", Msg.appErr("ais08") , e);
        }
        finally {
            // Runs on every path, including a null parse or an exception, so the loading text is
            // hidden.
            setGui("ready");
        }
    }

    /**
     * Shows the loading text, builds a student-session query for
     * UserProtocol.ReportKeuIuranSukarela with the spinner's key as parameter, and sends it to the
     * school gateway as the "report" query; the reply goes to ServerResultListener.
     */
    protected void sendRequestReportToSchool()
    {
        try
        {
            setGui("wait");
            String jumlah = _spJumlah.getSelectedKey();
            String squery = RequestBuilder.CreateWithStudentSession(
                    "",
                    "",
                    UserProtocol.ReportKeuIuranSukarela,
                    jumlah,
                    "");

            String url = JsServer.SchoolGateway.getUrl();
            HttpManager httpReq = new HttpManager(url, new ServerResultListener());
            httpReq.setQueryString("report", squery);
            httpReq.execute();
        }
        catch (Exception ex)
        {
            // A failure before the request starts leaves no listener to hide the loading text, so
            // it is hidden here.
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranSukarelaReport_sendRequestReportToSchool()", Msg.appErr("ais02"),  ex);
        }
    }

    @Override
    protected void setGui(String mode)
    {
        try
        {
            // Only "wait" and "ready" are handled; any other mode is ignored, and exceptions are
            // swallowed.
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
        catch (Exception ex)
        {
        }
    }
    //---------------------------

    private void displayNoResult(String snoresult)
    {
        // Shows the server's Data text as a plain line in the content area that OnResponse has
        // just emptied.
        TextView text = new TextView(this);
        text.setText(snoresult);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(text);
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //private------------------------------------
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String requestName, String serverResult)
        {
            // Loading state is reset and onDataReceived is called before parsing, so both happen
            // even when a check below returns early.
            setGui("ready");
            onDataReceived();
            try
            {
                // Old content is removed first, so an error reply leaves an empty area rather than
                // the previous rows.
                _lyContent.removeAllViews();
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(serverResult);
                // Checks run in order: invalid envelope, negative server status, negative
                // execution code, each with its own message and log; a zero execution code means
                // no rows and shows the server's text; only a positive code reaches
                // processReportData with savedata true.
                if (!responseInfo.Valid) {
                    showToast(Msg.appErr("ais03a"));
                    ErrorHandler.Log("IuranSukarelaAct_OnResponse", responseInfo.Message, null );
                    return;
                }

                if (responseInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("ais03b"));
                    ErrorHandler.Log("IuranSukarelaAct_OnResponse", responseInfo.Message, null );
                    return;
                }

                if (responseInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("ais03c"));
                    ErrorHandler.Log("IuranSukarelaAct_OnResponse", responseInfo.Message, null );
                    return;
                }

                if (responseInfo.ExecCode == 0) {
                    displayNoResult(responseInfo.Data);
                    return;
                }

                processReportData(responseInfo.Data, true);
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(IuranSukarelaReportActivity.this,
                        "IuranSukarela_ServerResult_OnResponse()",
                        Msg.appErr("ais05"),  ex);
            }
        }

        @Override
        public void OnError(String requestName, String serverResult, Exception ex)
        {
            // Same reset as OnResponse, then a connection message and a log of the exception.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("ais03d"));
            ErrorHandler.Log("IuranSukarela_ServerResult_onError()", ex.getMessage(), ex);
        }
    }

    private class DetailTransaksiListener implements TableGridCellListener
    {
        @Override
        public void OnCellClick(String clickData, Object subobject)
        {
            try
            {
                // Parses the [name, id] list built in processReportData and passes both on in that
                // order.
                List<String> items = JsonUtil.parseToStringList(clickData);
                showDetailActivity(items.get(0), items.get(1));
            }
            catch(Exception ex)
            {
                ErrorHandler.InformToast(IuranSukarelaReportActivity.this,
                        "IuranSukarela_showDetail", Msg.appErr("ais06"), ex);
            }
        }
    }

    private void showDetailActivity(String snama, String sipenerimaan)
    {
        // The stored selection and the cache entry under REPORT_IDENTITY_3 are reset before each
        // launch, so values left by a previously opened row are not reused under those keys.
        AppRuntime.SELECTED_VALUE_3 = ""; // reset
        CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

        Intent intent = new Intent(getApplicationContext(),
                IuranSukarelaDetailReportActivity.class);

        // The detail screen receives the name under "iuran" and the id under "idiuran".
        intent.putExtra("iuran", snama);
        intent.putExtra("idiuran", sipenerimaan);
        startActivity(intent);
    }

    //on click listener ---------------------------
    private class AddToCartListener implements TableGridCellListener
    {
        /**
         * Each listener keeps the JSON list and CartData of the row it was created for.
         */
        private final String _jsonCart;
        private final CartData _cartData;
        public AddToCartListener(String jsoncart, CartData cartData)
        {
            _jsonCart = jsoncart;
            _cartData = cartData;
        }

        @Override
        public void OnCellClick(String clickData, Object subobject)
        {
            // A JsSession that is not verified gets a toast and no request.
            if (!AppRuntime.JsSession.IsVerified()) {
                showToast("Silahkan verifikasi akun dahulu");
                return;
            }

            // The tapped row's cart is stored in fields because the reply arrives later, in
            // SchoolDataResultListener. Each listener keeps the row it was created for and
            // restores it when its reply arrives.
            _currCartData = _cartData;
            _currJsonCart = _jsonCart;
            // The CartData, not the 14-item list, is serialized for the check; the fields must be
            // set before this call because SchoolDataResultListener copies them when
            // fetchCheckCartPay constructs it.
            fetchCheckCartPay(JsonUtil.toJson(_cartData));
        }
    }

    private void fetchCheckCartPay(String cartjson)
    {
        /*
         * Check cart pay
         * Check exist cart pay*
         */
        try
        {
            // Builds an OnlinePayData with Op "CheckCartPay", ids from both sessions and the cart
            // JSON, wraps it with RequestBuilder.CreateSchoolDataQs and sends it as the
            // "checkcartpay" query to the online-pay URL; the reply goes to
            // SchoolDataResultListener.
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "CheckCartPay";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Data = cartjson;
            data.JsUserId = AppRuntime.JsSession.UserId;

            String jsonOnlinePay = JsonUtil.toJson(data);
            String qs = RequestBuilder.CreateSchoolDataQs(jsonOnlinePay);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager req = new HttpManager(url, new SchoolDataResultListener());
            req.setQueryString("checkcartpay", qs);
            req.execute();
        }
        catch(Exception ex)
        {
            // A failure before sending leaves no listener to hide the loading text, so it is
            // hidden here.
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranSukarelaReportAct.fetchCheckCartPay", Msg.appErr("ja009"), ex);
        }
    }

    private void showAddToCartActivity()
    {
        try
        {
            Intent myIntent = new Intent(getApplicationContext(), CartPayDialogActivity.class);
            myIntent.putExtra("jsoncart", _currJsonCart);
            // iddata is fixed at "0" here; the row's details travel in the jsoncart extra.
            myIntent.putExtra("iddata", "0");
            startActivity(myIntent);
        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(this,"IuranSukarelaReportAct.AddToCartListener",
                    Msg.appErr("j0agh"), ex);
        }
    }

    //---------------------------------------------------
    private class SchoolDataResultListener implements HttpManagerListener
    {
        /**
         * These initializers run when fetchCheckCartPay constructs the listener, capturing the
         * cart that AddToCartListener set just before.
         */
        private final String _jsonCart = _currJsonCart;
        private final CartData _cartData = _currCartData;

        @Override
        public void OnResponse(String url, String result)
        {
            try
            {
                setGui("ready");
                // Restores this request's cart to the shared fields, so showAddToCartActivity and
                // the toast below use the row this reply belongs to even if another row was tapped
                // meanwhile.
                _currJsonCart = _jsonCart;
                _currCartData = _cartData;

                // Two layers are checked: the outer reply read with SecureData.DeltaResponse, then
                // a GenericReturn parsed from its Data; a negative Value in either aborts with its
                // own message.
                GenericReturn fat = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (fat.Value < 0) {
                    showToast(Msg.appErr("j55te1"));
                    ErrorHandler.Log("IuranSukarelaAct.OnResponse", fat.Text, null);
                    return;
                }

                GenericReturn gr  = GenericReturn.fromJson(fat.Data.toString());
                // A gr.Data of "0" opens the cart dialog; any other value, for example "1", shows
                // the already-in-cart toast with the row's name.
                if (gr.Value < 0) {
                    Box.Sorry(IuranSukarelaReportActivity.this, MsgBox.connJsErr("j55te2"));
                    ErrorHandler.Log("IuranSukarelaAct.OnResponse", gr.Text, null);
                    return;
                } else if (gr.Data.equals("0")) {
                    showAddToCartActivity();
                    return;
                } else
                    showToast("Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran");
            }
            catch(Exception ex)
            {
                // Parse failures are shown by toast and logged; the loading text was already
                // hidden at the top of the try.
                showToast(Msg.appErr("j55te3"));
                ErrorHandler.Log("IuranSukarelaAct.OnResponse", ex.getMessage(), null);
            }

        }

        @Override
        public void OnError(String url, String result, Exception ex)
        {
            // A failed request hides the loading text and shows a message box instead of a toast.
            setGui("ready");
            Box.Sorry(IuranSukarelaReportActivity.this, MsgBox.connJsErr("j55te4"));
            ErrorHandler.Log("IuranSukarelaAct.OnError", ex.getMessage(), null);
        }
    }
}

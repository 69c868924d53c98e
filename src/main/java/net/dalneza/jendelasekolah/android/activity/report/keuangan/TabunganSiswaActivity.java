/*
 * Shows a student's savings report as a grid with one group per savings account and its
 * transaction lines, and lets the user start paying into an account. On resume the activity checks
 * for a student session, then renders the cached report if one exists or else requests it from the
 * school gateway; a swipe-refresh always requests it again. ServerResultListener checks the
 * response in stages, then processReportData caches it and builds the grid: each "header" row
 * opens a new group and the rows after it add transaction lines. On newer app builds each group
 * gets a pay icon; tapping it stores that group's cart data in activity fields, asks the
 * online-pay gateway whether the item is already in the cart, and SchoolDataResultListener opens
 * the cart dialog only when the answer is "0".
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import net.dalneza.jendelasekolah.android.util.func.FontUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TabunganSiswaActivity extends BaseSwipeReportActivity
{
    /**
     * Passes the menu category and screen title to the base report activity.
     */
    public TabunganSiswaActivity()
    {
        super("KEUANGAN", "Tabungan Siswa");
    }

    @Override
    protected void onCreateHandler()
    {

    }

    /**
     * Runs on every resume, so a report already cached under CACHE_ID_1 is shown again without a
     * network call.
     */
    @Override
    protected void onResumeHandler()
    {
        try
        {
            // When there is no session, isStudentSessionAvailable has already opened HomeActivity
            // and finished this one, so nothing more must run.
            if (!isStudentSessionAvailable()) return;

            String data = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (data == null)
                sendRequestReportToSchool();
            else {
                // processReportData only appends views, so old content is removed first to keep
                // repeated resumes from stacking grids; createCache is false because the data came
                // from the cache.
                _lyContent.removeAllViews();
                processReportData(data, false);
            }

        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(this, "TabunganSiswaAct.onResumeHandler", Msg.appErr("atb01"), ex);
        }
    }

    /**
     * Without a session no request is sent, so no response listener will run, and the refresh
     * indicator has to be ended here instead.
     */
    @Override
    protected void onSwipeRefresh()
    {
        if (!isStudentSessionAvailable())
        {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestReportToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set; otherwise it navigates to
     * HomeActivity and finishes this activity, and any exception is logged and treated as no
     * session.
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
        catch(Exception ex)
        {
            ErrorHandler.Log("TabunganSiswaAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Only "wait" and "ready" change anything, and other modes are ignored; exceptions are
     * swallowed so a failed visibility change never interrupts the caller.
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
        catch(Exception ex) {}
    }

    /**
     * Adds a recap icon to the report menu; on click the cache under REPORT_IDENTITY_2 is cleared
     * before RekapTabunganSiswaActivity starts, so that screen cannot show an older cached result.
     */
    @Override
    protected void createCustomView()
    {
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 10, 20, 0, Gravity.END));
        imageView.setImageBitmap(ImageUtil.fromResource(this, R.drawable.ic_rekap));
        _lyReportMenu.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                try
                {
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

                    Intent intent = new Intent(getApplicationContext(), RekapTabunganSiswaActivity.class);
                    startActivity(intent);

                }
                catch(Exception ex)
                {
                    ErrorHandler.InformToast(TabunganSiswaActivity.this, "RekapTabunganSiswaAct.showRekapTabunganSiswa", Msg.appErr("jk23y"), ex);
                }
            }
        });
    }

    /**
     * Shows the loading text and sends the savings report request, built from the student session,
     * as the "report" parameter to the school gateway; the answer arrives asynchronously in
     * ServerResultListener, which resets the GUI.
     */
    private void sendRequestReportToSchool()
    {
        try
        {
            setGui("wait");

            String query = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuTabunganSiswa, "", "");
            HttpManager httpRequest = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpRequest.setQueryString("report", query);
            httpRequest.execute();
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "TabunganSiswaAct_sendRequestReportToSchool()", Msg.appErr("atb03"), ex);
        }
    }

    /**
     * Parses the JSON into rows of strings; a null parse returns silently, and the finally block
     * still restores the ready state.
     */
    private void processReportData(String data, boolean createCache)
    {
        try
        {
            List<List<String>> mdata = JsonUtil.parseToStringMatrix(data);
            if (mdata == null) return;

            // Caches only fresh server data; saveClear returns the new cache id, stored in
            // CACHE_ID_1 so onResumeHandler can read the same entry back.
            if (createCache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            // An empty report is cached too, and only a text message is shown.
            if (mdata.size() == 0)
            {
                displayNoResult("Belum ada data Tabungan Siswa");
                return;
            }

            // Style for each group's "SALDO: ..." subtitle line.
            CompactGridCellStyle style = CompactGridCellStyle.defaultSubTextStyle();
            style.FgColor ="#0000FF";
            style.TextStyle = FontUtil.BI();

            CompactGridDesignLayout layout = new CompactGridDesignLayout();
            layout.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            layout.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();
            layout.SubTitleStyle = style;

            // Five headers with widths; "No" is the row-number column drawn with RowNumberStyle,
            // and the four text styles below match Tanggal, Debet, Kredit and Saldo in order.
            layout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            layout.HeaderList.addHeader("Tanggal", Gravity.CENTER, 320);
            layout.HeaderList.addHeader("Debet", Gravity.CENTER, 320);
            layout.HeaderList.addHeader("Kredit", Gravity.CENTER, 320);
            layout.HeaderList.addHeader("Saldo", Gravity.CENTER, 350);

            layout.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            layout.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(12, Gravity.CENTER));
            layout.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#008000"));
            layout.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#800000"));
            layout.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#595959"));

            // The image column exists only for builds at or above AppVer20_BuildNum; the same
            // check gates the pay icon and the cart data below, so older builds never show an
            // icon.
            if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                layout.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());

            CompactGridData gridData = new CompactGridData();
            CompactGridData.RowData rowData = null;
            // Loop state: rowData is the open group, col its last used table row, and jsonCart and
            // cartData hold the cart payload built from that group's header until the group is
            // added.
            int col = -1;
            String jsonCart = "";
            CartData cartData = null;

            // Each row has its type at index 0; header rows carry the account id at 1, the name at
            // 2, four cells at 3 to 6 and the balance at 7. For rows header A, detail, detail,
            // header B, group A gets table rows 0, 1, 2 and is added when header B arrives, and B
            // is added after the loop.
            for(int i=0; i<mdata.size(); i++)
            {
                List<String> values = mdata.get(i);

                String type = values.get(0);
                if (type.equals("header"))
                {
                    // The open group is finished before the new header is read, so its icon still
                    // uses the jsonCart and cartData built from its own header; building the new
                    // payload first would give it the next account's data.
                    if (rowData != null)
                    {
                        if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                            rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsonCart, new AddToCartListener(jsonCart, cartData));

                        gridData.addRowData(rowData);
                    }

                    rowData = gridData.newRowData();
                    rowData.MainTitle = values.get(2);
                    rowData.SubTitle = "SALDO: " + values.get(7);
                    // The header's own four cells fill table row 0 of the group.
                    rowData.TableData.addData(0, 0, values.get(3));
                    rowData.TableData.addData(0, 1, values.get(4));
                    rowData.TableData.addData(0, 2, values.get(5));
                    rowData.TableData.addData(0, 3, values.get(6));

                    String idtab = values.get(1);
                    String nama = values.get(2);
                    if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                    {
                        // A positional list of fourteen strings with the type "SISTAB", the
                        // account id at index 3 and the name at index 6; it is serialized with
                        // _gson and later handed to CartPayDialogActivity as "jsoncart".
                        List<String> jsoncart = new ArrayList<>();
                        jsoncart.add("SISTAB");
                        jsoncart.add("0");
                        jsoncart.add("0");
                        jsoncart.add(idtab);
                        jsoncart.add("0");
                        jsoncart.add("0");
                        jsoncart.add(nama);
                        jsoncart.add("0");
                        jsoncart.add("0");
                        jsoncart.add("0");
                        jsoncart.add("0");
                        jsoncart.add("10000");
                        jsoncart.add("10000000");
                        jsoncart.add("");

                        jsonCart =  _gson.toJson(jsoncart);
                        // CartData carries only the type, account id and name, and it is what gets
                        // sent to the cart check.
                        cartData = new CartData();
                        cartData.Jenis = "SISTAB";
                        cartData.IdTabungan = idtab;
                        cartData.Nama = nama;
                    }

                    // Resets the row counter because the header filled row 0.
                    col = 0;
                }
                else if (rowData != null)
                {
                    // Each detail row takes the next table row, so the first detail goes to row 1.
                    col++;
                    rowData.TableData.addData(col, 0, values.get(3));
                    rowData.TableData.addData(col, 1, values.get(4));
                    rowData.TableData.addData(col, 2, values.get(5));
                    rowData.TableData.addData(col, 3, values.get(6));
                }
            }

            // The last group has no following header, so it is finished here in the same way.
            if (rowData != null)
            {
                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                    rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsonCart, new AddToCartListener(jsonCart, cartData));

                gridData.addRowData(rowData);
            }

            // Renders the finished layout and data into _lyContent.
            CompactGridContainer gridView = new CompactGridContainer(this, _lyContent);
            gridView.show(layout, gridData);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "TabunganSiswaAct_processReportData", Msg.appErr("atb02"), ex);
        }
        finally
        {
            // Runs on every path, including the early returns for a null or empty report.
            setGui("ready");
        }
    }

    /**
     * Appends a plain text line without clearing, so callers clear _lyContent first when needed.
     */
    private void displayNoResult(String info)
    {
        TextView tv = new TextView(this);
        tv.setText(info);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _lyContent.addView(tv);
    }

    /**
     * One listener per group, which binds each pay icon to its own account's payload.
     */
    private class AddToCartListener implements CompactGridCellListener
    {
        private final String _jsonCart;
        private final CartData _cartData;

        public AddToCartListener(String jsonCart, CartData cartData)
        {
            _jsonCart = jsonCart;
            _cartData = cartData;
        }

        @Override
        public void OnCellClick(String dataName, Object obj)
        {
            // An unverified account only gets a toast, and no request is sent.
            if (!AppRuntime.JsSession.IsVerified())
            {
                showToast("Silahkan verifikasi akun dahulu");
                return;
            }

            // Stored in activity fields because the asynchronous check response needs the name and
            // payload later; a second tap before that response arrives overwrites them.
            _currCartData = _cartData;
            _currJsonCart = _jsonCart;

            // The check sends the serialized CartData, not the positional jsonCart list.
            fetchCheckCartPay(JsonUtil.toJson(_cartData));
        }
    }

    /**
     * Handles the report response; the loading text is hidden and onDataReceived is called before
     * parsing, so both happen whatever the outcome.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String data)
        {
            setGui("ready");
            onDataReceived();

            try
            {
                // Old content is cleared before the checks, so an error leaves the area empty.
                _lyContent.removeAllViews();

                ResponseInfo reader = ResponseReader.ParseResponseInfo(data);
                // Checks run in order: invalid format, negative ServerStatus, then negative
                // ExecCode, each with its own message code; ExecCode 0 shows the server's Data as
                // text, and any positive code renders and caches the report.
                if (!reader.Valid)
                {
                    showToast(Msg.appErr("atb05a"));
                    ErrorHandler.Log("TabungaSiswaAct_OnResponse", reader.Message, null);
                    return;
                }

                if (reader.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("atb05b"));
                    ErrorHandler.Log("TabungaSiswaAct_OnResponse", reader.Message, null);
                    return;
                }

                if (reader.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("atb05c"));
                    ErrorHandler.Log("TabungaSiswaAct_OnResponse", reader.Message, null);
                    return;
                }

                if (reader.ExecCode == 0)
                {
                    displayNoResult(reader.Data);
                    return;
                }

                processReportData(reader.Data, true);
            }
            catch(Exception ex)
            {
                setGui("ready");
                ErrorHandler.InformToast(TabunganSiswaActivity.this, "TabunganSiswaAct_OnResponse", Msg.appErr("atb07"), ex);
            }
        }

        /**
         * A network failure resets the GUI and ends the refresh like a response does, but leaves
         * the current content as it is.
         */
        @Override
        public void OnError(String url, String message, Exception ex)
        {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("atb05d"));
            ErrorHandler.Log("TabunganSiswaAct_onError", ex.getMessage(), ex);
        }
    }

    private void showToast(String info)
    {
        Toast.makeText(TabunganSiswaActivity.this, info, Toast.LENGTH_SHORT).show();
    }

    private CartData _currCartData;
    private String _currJsonCart;
    /**
     * Builds an OnlinePayData request with the "CheckCartPay" op, the school and user ids from
     * both sessions, and the cart JSON, then sends it as "checkcartpay" to the online-pay
     * endpoint.
     */
    private void fetchCheckCartPay(String jsonCart)
    {
        try
        {
            setGui("wait");

            OnlinePayData onlinepay = new OnlinePayData();
            onlinepay.SchoolId = AppRuntime.StudentSession.SchoolId;
            onlinepay.Op = "CheckCartPay";
            onlinepay.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            onlinepay.Data = jsonCart;
            onlinepay.JsUserId = AppRuntime.JsSession.UserId;

            String jsondata = JsonUtil.toJson(onlinepay);
            String httpQuery = RequestBuilder.CreateSchoolDataQs(jsondata);

            HttpManager httpRequest = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
            httpRequest.setQueryString("checkcartpay", httpQuery);
            httpRequest.execute();
        }
        catch(Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "TabunganSiswaAct.fetchCheckCartPay", Msg.appErr("ja009"), ex);
        }
    }

    /**
     * Reads the response in two layers: the outer one is parsed with SecureData.DeltaResponse,
     * then its Data is parsed again as a GenericReturn, and a negative Value at either layer stops
     * with a message.
     */
    private class SchoolDataResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String data)
        {
            try
            {
                setGui("ready");

                GenericReturn reader = ResponseReader.ParseString(data, SecureData.DeltaResponse);
                if (reader.Value < 0)
                {
                    showToast(Msg.appErr("j8zss1"));
                    ErrorHandler.Log("TabunganSiswaAct.OnResponse", reader.Text, null);
                    return;
                }

                reader = GenericReturn.fromJson(reader.Data.toString());
                if (reader.Value < 0)
                {
                    Box.Sorry(TabunganSiswaActivity.this, MsgBox.connJsErr("j8zss2"));
                    ErrorHandler.Log("TabunganSiswaAct.OnResponse", reader.Text, null);
                    return;
                }

                // "0" opens the cart dialog; any other value shows a toast that this item is
                // already in the payment cart, using the name saved by the last tap.
                if (reader.Data.equals("0"))
                    showAddToCartActivity();
                else
                    showToast("Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran");
            }
            catch(Exception ex)
            {
                showToast(Msg.appErr("j8zss3"));
                ErrorHandler.Log("TabunganSiswaAct.OnResponse", ex.getMessage(), null);
            }
        }

        @Override
        public void OnError(String url, String message, Exception ex)
        {
            setGui("ready");
            Box.Sorry(TabunganSiswaActivity.this, MsgBox.connJsErr("j8zss4"));
            ErrorHandler.Log("TabunganSiswaAct.OnError", ex.getMessage(), null);
        }
    }

    /**
     * Opens the cart dialog with the payload saved by the last pay-icon tap and "iddata" set to
     * "0".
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
        catch(Exception ex)
        {
            ErrorHandler.InformToast(this, "TabunganSiswaAct.AddToCartListener", Msg.appErr("jawmd"), ex);
        }
    }
}

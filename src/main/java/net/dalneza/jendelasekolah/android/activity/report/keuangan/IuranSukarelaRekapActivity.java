/*
 * Shows a summary table of contribution items for the logged-in student, taking rows from the
 * local cache on resume or from the school gateway on swipe refresh or an empty cache. Server rows
 * that pass the response checks are cached and drawn as a grid in which each row carries a history
 * icon and, on newer app builds, a pay icon. The history icon opens a detail screen for that item.
 * The pay icon first asks the payment gateway whether the item is already in the cart, and opens
 * the cart dialog only if it is not. The two `_curr` fields carry the tapped row from the pay
 * click to that gateway response.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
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

public class IuranSukarelaRekapActivity extends BaseSwipeReportActivity
{

    //region Constructor
    public IuranSukarelaRekapActivity()
    {
        // Passes the section and title shown by the base report screen; no other setup happens
        // here.
        super("KEUANGAN", "Rekap Iuran Sukarela");
    }
    //endregion

    //region Properties
    private String _currJsonCart;
    /**
     * Together with `_currJsonCart`, holds the row whose pay icon was tapped last, so that
     * `SchoolDataResultListener` can name it or open the cart dialog when the async check returns.
     */
    private CartData _currCartData;
    //endregion

    //region Java Standard
    @Override
    protected void onCreateHandler()
    {
    }

    @Override
    protected void createCustomView()
    {

    }
    //endregion

    //region Override
    @Override
    protected void onResumeHandler()
    {
        try
        {
            // Without a session this screen has already been replaced by `HomeActivity`, so
            // nothing more may run.
            if (!isStudentSessionAvailable()) return;

            // A null result means nothing is cached under the current cache id, so the server must
            // be asked.
            String cache = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (cache == null)
            {
                sendReportRequestToSchool();
            }
            else
            {
                // Passes false because the data came from the cache, so saving it again would only
                // replace it with the same JSON.
                showRekapIuranSukarela(cache, false);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "IuranSukarelaRekap.onResumeHandler", Msg.appErr("aris01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // The refresh spinner must still be stopped when the screen is closing, or it would keep
        // spinning.
        if (!isStudentSessionAvailable())
        {
            onFinishSwipeRefresh();
            return;
        }

        sendReportRequestToSchool();
    }
    //endregion

    //region Private Methods
    private boolean isStudentSessionAvailable()
    {
        try
        {
            // check login
            if (AppRuntime.StudentSession != null) return true;

            // With no student session, the user is sent back to the home screen and this activity
            // is finished; callers see false and stop at once.
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);

            this.finish();
            return false;
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("IuranSukarelaRekapAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    private void showRekapIuranSukarela(String json, boolean cache)
    {
        try
        {
            // Each inner list is one row: the item id at index 0, then the name, count and total
            // at indexes 1 to 3. A null parse leaves the screen as it is, though the finally block
            // still hides the loading text.
            List<List<String>> dataList = JsonUtil.parseToStringMatrix(json);
            if (dataList == null) return;
            // Only fresh server data is saved; the new cache id replaces `CACHE_ID_2`, so the next
            // `onResumeHandler` reads this copy.
            if (cache)
            {
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, json);
            }

            TableGridDesignLayout design = new TableGridDesignLayout();
            design.CustomCellColor = new TableGridCustomCellColor()
            {
                @Override
                public int cellColor(int row, int col)
                {
                    // Alternates the background by row index: row 0 is white, row 1 light blue,
                    // row 2 white again.
                    if (row % 2 == 0)
                        return Color.parseColor("#ffffff");
                    return Color.parseColor("#eaf6ff");
                }
            };

            design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // The headers and the column styles below are added in the same order, so the nth
            // style applies to the nth header column.
            design.HeaderList.addHeader("No", Gravity.CENTER, 100);
            design.HeaderList.addHeader("Iuran Sukarela", 500);
            design.HeaderList.addHeader("Jumlah", Gravity.CENTER, 150);
            design.HeaderList.addHeader("Total", Gravity.RIGHT, 275);

            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(14, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(14, Gravity.RIGHT));

            design.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());
            // Uses the same build check as the pay icon below, so the number of image styles
            // always matches the number of icons added to each row.
            if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                design.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            TableGridData data = new TableGridData();
            for (int i = 0; i < dataList.size(); i++)
            {
                List<String> item = dataList.get(i);

                // Index 0 is the id and is not shown as a cell; it is used only in the JSON passed
                // to the icon listeners.
                String idiuran = item.get(0);
                String iurannama = item.get(1);
                // The order is name, then id, because `DetailTransaksiListener` reads index 0 as
                // the name and index 1 as the id; swapping them would open the detail screen with
                // the values crossed.
                List<String> detailList = new ArrayList<>();
                detailList.add(iurannama);
                detailList.add(idiuran);
                String jsondetail = _gson.toJson(detailList);

                // A fixed 14-entry cart row with "SKR" at index 0, the id at index 2 and the name
                // at index 6. It is handed unchanged to `CartPayDialogActivity` as "jsoncart".
                List<String> cartList = new ArrayList<>();
                cartList.add("SKR");
                cartList.add("0");
                cartList.add(idiuran);
                cartList.add("0");
                cartList.add("0");
                cartList.add("0");
                cartList.add(iurannama);
                cartList.add("0");
                cartList.add("0");
                cartList.add("0");
                cartList.add("0");
                cartList.add("10000");
                cartList.add("10000000");
                cartList.add("");
                String jsoncart = _gson.toJson(cartList);

                // Only these three fields are set; `AddToCartListener` sends this object as JSON
                // to the cart check.
                CartData cartData = new CartData();
                cartData.Jenis = "SKR";
                cartData.IdPenerimaan = idiuran;
                cartData.Nama = iurannama;

                TableGridData.RowData rowData = data.newRowData();
                // Indexes 1 to 3 fill the three text columns after "No"; a row with fewer than
                // four entries throws and ends in the catch below.
                rowData.addText(item.get(1));
                rowData.addText(item.get(2));
                rowData.addText(item.get(3));

                // The JSON given here is the detail pair, which comes back to
                // `DetailTransaksiListener` as its `json` argument.
                rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_riwayat), jsondetail, new DetailTransaksiListener());
                // `AddToCartListener` ignores the JSON it is given on click and uses the cart row
                // and `CartData` it was built with.
                if (AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
                    rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsoncart, new AddToCartListener(jsoncart, cartData));

                data.addRowData(rowData);
            }

            // The grid is drawn into `_lyContent`; `OnResponse` clears that layout first when data
            // comes from the server.
            TableGridContainer container = new TableGridContainer(this, _lyContent);
            container.show(design, data);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "IuranWajibReportAct_processReportData", Msg.appErr("ais08"), ex);
        }
        finally
        {
            // Runs on success, on early return and on error, so the loading text never stays
            // visible after drawing is attempted.
            setGui("ready");
        }
    }

    private void sendReportRequestToSchool()
    {
        try
        {
            // Shows the loading text at once; the listener hides it in both `OnResponse` and
            // `OnError`.
            setGui("wait");

            // The request sends nothing beyond what CreateWithStudentSession adds.
            String reportqs = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuIuranSukarelaRekap, "", "");
            // The request is async; results arrive in `ServerResultListener`, sent to the school
            // gateway with the query under the key "report".
            HttpManager server = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            server.setQueryString("report", reportqs);
            server.execute();
        }
        catch (Exception ex)
        {
            // If building or starting the request throws, no listener callback will run, so the
            // loading text is hidden here.
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranSukarelaRekap.sendReportRequestToSchool()", Msg.appErr("aris02"), ex);
        }
    }

    @Override
    protected void setGui(String mode)
    {
        try
        {
            // Any mode other than "wait" or "ready" leaves the loading text as it is.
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

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void displayNoResult(String msg)
    {
        // Adds the server's message under whatever is already in `_lyContent`; `OnResponse`
        // empties the layout before this call.
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout ly = _lyContent;
        ly.addView(tv);
    }

    private void showDetailActivity(String iuran, String iduran)
    {
        // Resets the shared selection and the detail cache before the detail screen starts.
        AppRuntime.SELECTED_VALUE_3 = "";
        CacheDataManager.clear(Tag.REPORT_IDENTITY_3);  // clear old cache

        // The detail screen gets the item name as "iuran" and the id as "idiuran".
        Intent intent = new Intent(getApplicationContext(), IuranSukarelaDetailReportActivity.class);
        intent.putExtra("iuran", iuran);
        intent.putExtra("idiuran", iduran);
        startActivity(intent);
    }
    //endregion

    //region Private Classes
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String response)
        {
            // The loading text and `onDataReceived` are handled before any parsing, so they also
            // run when the response is rejected or parsing throws.
            setGui("ready");
            onDataReceived();

            try
            {
                // Old rows are removed even if the checks below fail, which leaves the content
                // area empty with only a toast shown.
                _lyContent.removeAllViews();

                // Checks run in order: an invalid envelope, then a negative server status, then a
                // negative exec code. Each logs the response message and shows its own toast.
                ResponseInfo resp = ResponseReader.ParseResponseInfo(response);
                if (!resp.Valid)
                {
                    String msg = Msg.appErr("aris03a");
                    showToast(msg);

                    ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", resp.Message, null);
                    return;
                }
                if (resp.ServerStatus < 0)
                {
                    String msg = Msg.connSchoolErr("aris03b");
                    showToast(msg);

                    ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", resp.Message, null);
                    return;
                }
                if (resp.ExecCode < 0)
                {
                    String msg = Msg.appSchoolErr("aris03c");
                    showToast(msg);

                    ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", resp.Message, null);
                    return;
                }
                // An exec code of 0 means there are no rows; the data field then holds text that
                // is shown as-is.
                if (resp.ExecCode == 0)
                {
                    String msg = resp.Data;
                    displayNoResult(msg);
                    return;
                }

                // Only a positive exec code gets here; the data is drawn and, because of `true`,
                // saved to the cache.
                showRekapIuranSukarela(resp.Data, true);
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(IuranSukarelaRekapActivity.this, "IuranSukarelaRekapAct.OnResponse()", Msg.appErr("aris03d"), ex);
            }
        }

        @Override
        public void OnError(String url, String response, Exception ex)
        {
            setGui("ready");
            onDataReceived();

            // The error may be null in principle, but `ex.getMessage()` below assumes it is not.
            String msg = Msg.connJsErr("aris03e");
            showToast(msg);

            ErrorHandler.Log("IuranSukarelaRekapAct.OnError()", ex.getMessage(), ex);
        }
    }

    private class DetailTransaksiListener implements TableGridCellListener
    {
        @Override
        public void OnCellClick(String json, Object obj)
        {
            try
            {
                // The JSON is the [name, id] pair built in `showRekapIuranSukarela`.
                List<String> infoList = JsonUtil.parseToStringList(json);
                if (infoList == null) return;

                String iuran = infoList.get(0);
                String iduran = infoList.get(1);

                showDetailActivity(iuran, iduran);
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(IuranSukarelaRekapActivity.this, "IuranSukarelaRekap/showDetail", Msg.appErr("aris06"), ex);
            }
        }
    }

    //region Bayar Online
    private void fetchCheckCartPay(String cart)
    {
        try
        {
            // The loading text is hidden again by either callback of `SchoolDataResultListener`,
            // or by the catch if the request cannot be built.
            setGui("wait");

            OnlinePayData data = new OnlinePayData();
            data.SchoolId = AppRuntime.StudentSession.SchoolId;
            data.Op = "CheckCartPay";
            data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            data.Data = cart;
            data.JsUserId = AppRuntime.JsSession.UserId;

            // The payload wraps the tapped row's `CartData` JSON, set as `Data`, together with the
            // school id, the student's id and the JS user id.
            String datajs = JsonUtil.toJson(data);
            String reqjs = RequestBuilder.CreateSchoolDataQs(datajs);
            // The response goes to `SchoolDataResultListener`, which relies on `_currCartData` and
            // `_currJsonCart` having been set before this call.
            HttpManager server = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
            server.setQueryString("checkcartpay", reqjs);
            server.execute();
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranSukarelaRekapAct.fetchCheckCartPay", Msg.appErr("ja009"), ex);
        }
    }

    private class SchoolDataResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String response)
        {
            try
            {
                setGui("ready");

                // Two levels of result: this outer return says whether the gateway call worked,
                // and its `Data` holds a second JSON `GenericReturn` with the cart check result.
                GenericReturn resp = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (resp.Value < 0)
                {
                    String msg = Msg.appErr("jaf001");
                    showToast(msg);

                    ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", resp.Text, null);
                    return;
                }

                GenericReturn data = GenericReturn.fromJson(resp.Data.toString());
                if (data.Value < 0)
                {
                    String msg = MsgBox.connJsErr("jaf002");
                    Box.Sorry(IuranSukarelaRekapActivity.this, msg);

                    ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", data.Text, null);
                    return;
                }

                // "0" opens the cart dialog; any other value is treated as the item already being
                // in the payment cart, and a toast naming `_currCartData.Nama` is shown.
                if (data.Data.equals("0"))
                {
                    showAddToCartActivity();
                }
                else
                {
                    String msg = "Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran";
                    showToast(msg);
                }
            }
            catch (Exception ex)
            {
                String msg = Msg.appErr("jaf003");
                showToast(msg);

                ErrorHandler.Log("IuranSukarelaRekapAct.OnResponse", ex.getMessage(), null);
            }
        }

        @Override
        public void OnError(String url, String response, Exception ex)
        {
            // Unlike the report listener, this path shows a dialog through `Box.Sorry` instead of
            // a toast.
            setGui("ready");

            String msg = MsgBox.connJsErr("jaf004");
            Box.Sorry(IuranSukarelaRekapActivity.this, msg);

            ErrorHandler.Log("IuranSukarelaRekapAct.OnError", ex.getMessage(), null);
        }
    }

    private class AddToCartListener implements TableGridCellListener
    {
        private final String _jsonCart;
        private final CartData _cartData;

        public AddToCartListener(String json, CartData data)
        {
            _jsonCart = json;
            _cartData = data;
        }

        @Override
        public void OnCellClick(String json, Object obj)
        {
            // Unverified accounts get a toast and no request is sent.
            if (!AppRuntime.JsSession.IsVerified())
            {
                showToast("Silahkan verifikasi akun dahulu");
                return;
            }

            // Stored before the request so the async response can see them; a second tap before
            // the reply replaces them with the newer row.
            _currCartData = _cartData;
            _currJsonCart = _jsonCart;
            fetchCheckCartPay(JsonUtil.toJson(_cartData));
        }
    }

    private void showAddToCartActivity()
    {
        try
        {
            // Sends the stored 14-entry cart row, not the `CartData` that was checked.
            Intent intent = new Intent(getApplicationContext(), CartPayDialogActivity.class);
            intent.putExtra("jsoncart", _currJsonCart); // tampilkan data pembayaran
            intent.putExtra("iddata", "0");
            startActivity(intent);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "IuranSukarelaRekapAct.AddToCartListener", Msg.appErr("jg1jz"), ex);
        }
    }
    //endregion
    //endregion
}

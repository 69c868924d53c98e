/*
 * Shows a student's non-cash transaction report as a table, with a spinner for how many recent
 * transactions to fetch (5, 10, 15 or 20). On resume the spinner is refilled, and the report is
 * drawn from the cached JSON if there is one; otherwise it is requested from the school gateway.
 * Swipe refresh and a user's spinner change also send the request. The reply is checked through
 * ResponseInfo, cached, then rendered by processReportData into _lyContent. _spJumlah is only
 * created in createCustomView, so that must run before resume or any request.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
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
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class TransaksiNonTunaiActivity extends BaseSwipeReportActivity {

    /**
     * Wraps the count spinner; its selected key, such as "10", is sent as the report parameter.
     */
    private SpinnerLoader _spJumlah;
    /**
     * Set just before the spinner is filled in code, so the selection callback that filling
     * triggers is swallowed instead of sending a second request; cleared by that callback or by a
     * failed fill.
     */
    private boolean _cbJumlahLoading;



    ///////////////////////////////////////////////////////////////////////////////
    //
    // Class initialization
    //

    public TransaksiNonTunaiActivity() {
        super("KEUANGAN", "Transaksi Non Tunai");
    }



    ///////////////////////////////////////////////////////////////////////////////
    //
    // Activity Handlers
    //

    @Override
    protected void onCreateHandler() {
        // no implementation required
    }

    @Override
    protected void onResumeHandler() {
        // Returns early without a session, because isStudentSessionAvailable has already
        // redirected and finished this activity.
        try {
            if (!isStudentSessionAvailable())
                return;

            // The spinner is refilled first so a following server request reads a populated
            // selected key.
            showSpJumlah(loadSpJumlah());

            String json = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            // A null cache string means nothing was stored under CACHE_ID_1, so data must come
            // from the server.
            if (json == null)
                sendRequestReportToSchool();
            else {
                // Cleared first so the cached table does not stack under the one drawn on an
                // earlier resume; false keeps processReportData from saving the same JSON again.
                _lyContent.removeAllViews();
                processReportData(json, false);
            }
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this,
                "TransaksiNonTunaiAct.onResumeHandler",
                Msg.appErr("atnt01"),
                e);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // No request goes out here, so the refresh indicator is finished directly.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestReportToSchool();
    }




    ///////////////////////////////////////////////////////////////////////////////
    //
    // Report Basic Methods
    //

    private boolean isStudentSessionAvailable() {
        try {
            // Without a student session the report cannot be built, so the user is sent to
            // HomeActivity and this activity is closed; callers must stop when this returns false.
            if (AppRuntime.StudentSession != null)
                return true;

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();

            return false;
        }
        catch (Exception e) {
            // Any failure during the check or redirect is logged and treated as no session.
            ErrorHandler.Log("TransaksiNonTunaiAct.isStudentSessionAvailable",
                e.getMessage(),
                e);
            return false;
        }
    }

    private void displayNoResult(String resultMsg) {
        // Appends the message below whatever is already in _lyContent; callers clear the layout
        // beforehand when a fresh view is needed.
        TextView tv = new TextView(this);
        tv.setText(resultMsg);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tv);
    }


    /* CUSTOM BODY TOP
     * ===========================================*/

    private String loadSpJumlah() {
        // Each row is a [key, label] pair: the key is the count sent to the server and the label
        // is padded display text, e.g. key "10" with label "  10  ". The list is turned into JSON
        // so showSpJumlah reads the same string-matrix format used elsewhere.
        List<List<String>> data = new ArrayList<>();

        List<String> item1 = new ArrayList<>();
        item1.add("5");
        item1.add("   5 ");
        data.add(item1);

        List<String> item2 = new ArrayList<>();
        item2.add("10");
        item2.add("  10  ");
        data.add(item2);

        List<String> item3 = new ArrayList<>();
        item3.add("15");
        item3.add("  15  ");
        data.add(item3);

        List<String> item4 = new ArrayList<>();
        item4.add("20");
        item4.add("  20  ");
        data.add(item4);

        return JsonUtil.toJson(data);
    }

    private void showSpJumlah(String json) {
        try {
            // Raised before showData and setPosition so that onItemSelected consumes the flag
            // instead of starting a request.
            _cbJumlahLoading = true;

            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            LinkedHashMap<String, String> spData = new LinkedHashMap<>();

            // Stays -1 when AppRuntime.SELECTED_VALUE_1 matches no key, such as on first use, and
            // then the first item "5" is selected; if the stored value is "15" the loop sets pos
            // to 2.
            int pos = -1;
            for (int idx=0; idx<data.size(); idx++) {
                List<String> row = data.get(idx);
                // LinkedHashMap keeps rows in insertion order, so the spinner lists counts as
                // built; a repeated key would replace the earlier label.
                spData.put(row.get(0), row.get(1));

                if (row.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    pos = idx;
            }

            _spJumlah.showData(spData);
            if (pos == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(pos);
        }
        catch (Exception e) {
            // Reset so that the user's next real selection is not swallowed after a failed fill.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this,
                "TransaksiNonTunaiAct.showSpJumlah",
                Msg.appErr("atnt22"),
                e);
        }
    }




    /* DATA PROCESSING
     * ===========================================*/

    private void processReportData(String jsonData, boolean isFromServer) {
        try {
            // A null parse result ends processing quietly; the finally block still hides the
            // loading indicator.
            List<List<String>> data = JsonUtil.parseToStringMatrix(jsonData);
            if (data == null)
                return;

            // Only server data is cached, and it is cached even when the list is empty; the
            // returned id is what onResumeHandler later reads back under Tag.REPORT_IDENTITY_1.
            if (isFromServer)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonData);

            // An empty list shows a text notice instead of an empty table.
            if (data.size() == 0) {
                displayNoResult("Belum ada data Transaksi Non Tunai");
                return;
            }


            // Setup Table Design Layout
            //
            TableGridDesignLayout tableLayout = new TableGridDesignLayout();
            // Rows alternate colours by index: row 0 white, row 1 light blue, row 2 white again.
            tableLayout.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int rowIndex, int columnIndex) {
                    if (rowIndex % 2 == 0)
                        return Color.parseColor("#ffffff");
                    else
                        return Color.parseColor("#eaf6ff");
                }
            };
            tableLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Headers and column styles are matched by position, so the No column gets the
            // row-number style and Jumlah gets the currency style with right alignment.
            tableLayout.HeaderList.addHeader("No", Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL,100);
            tableLayout.HeaderList.addHeader("Tanggal", Gravity.LEFT,280);
            tableLayout.HeaderList.addHeader("Jumlah", Gravity.RIGHT, 300);
            tableLayout.HeaderList.addHeader("Vendor", Gravity.LEFT, 375);
            tableLayout.HeaderList.addHeader("Keterangan", Gravity.LEFT, 550);
            tableLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            tableLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            tableLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
            tableLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            tableLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());


            // Create Data
            //
            TableGridData tableData = new TableGridData();
            for (int idx=0; idx<data.size(); idx++) {
                // Each row must hold at least four values; a shorter row throws and is reported by
                // the catch below.
                List<String> row = data.get(idx);
                TableGridData.RowData rowData = tableData.newRowData();

                rowData.addText(row.get(0));
                rowData.addText(row.get(1));
                // Server line breaks in this value arrive as "<br>" and are turned into newlines
                // so the cell shows several lines.
                rowData.addText(row.get(2).replace("<br>", "\n"));
                rowData.addText(row.get(3));

                tableData.addRowData(rowData);
            }

            // The table is added into _lyContent, which the callers have cleared first.
            new TableGridContainer(this, _lyContent).show(tableLayout, tableData);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this,
                "TransaksiNonTunaiAct_processReportData",
                Msg.appErr("atnt02"),
                e);
        }
        finally {
            // Runs on every path, including the early returns, so the loading indicator never
            // stays visible after processing.
            setGui("ready");
        }
    }


    /* SERVER CALL
     * ===========================================*/

    private void sendRequestReportToSchool() {
        try {
            // The indicator stays visible until ServerResultListener, or the catch below on a
            // setup failure, sets it back to ready.
            setGui("wait");

            // The chosen count goes into the request built from the student session.
            String jumlah = _spJumlah.getSelectedKey();
            String reqData = RequestBuilder.CreateWithStudentSession("",
                "",
                UserProtocol.ReportKeuTransaksiNonTunaiSiswa,
                jumlah,
                "");

            HttpManager request = new HttpManager(JsServer.SchoolGateway.getUrl(),
                new ServerResultListener());
            // The whole request payload travels as the "report" query parameter; execute is
            // asynchronous and its answer arrives in ServerResultListener.
            request.setQueryString("report", reqData);
            request.execute();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this,
                "TransaksiNonTunaiAct_sendRequestReportToSchool()",
                Msg.appErr("atnt03"),
                e);
        }
    }

    /**
     * Checks a reply in a fixed order (invalid response, negative server status, negative exec
     * code), shows a toast and logs the message for each failure, then treats exec code 0 as a
     * message to display and anything else as report data to cache and render.
     */
    private class ServerResultListener implements HttpManagerListener {

        @Override
        public void OnResponse(String tag, String result) {
            // Loading and refresh state end before parsing, so they finish whatever the outcome.
            setGui("ready");
            onDataReceived();

            try {
                // Cleared before the checks, so an error reply leaves the content area empty
                // rather than showing stale data.
                _lyContent.removeAllViews();

                ResponseInfo resInfo = ResponseReader.ParseResponseInfo(result);
                if (!resInfo.Valid) {
                    showToast(Msg.appErr("atnt04a"));
                    ErrorHandler.Log("TransaksiNonTunai_OnResponse",
                        resInfo.Message,
                        null);
                    return;
                }

                if (resInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("atnt04b"));
                    ErrorHandler.Log("TransaksiNonTunai_OnResponse",
                        resInfo.Message,
                        null);
                    return;
                }

                if (resInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("atnt04c"));
                    ErrorHandler.Log("TransaksiNonTunai_OnResponse",
                        resInfo.Message,
                        null);
                    return;
                }

                //
                // --- Result Data ---
                //
                if (resInfo.ExecCode == 0) {
                    // With exec code 0 the Data field holds readable text, which is shown instead
                    // of a table.
                    displayNoResult(resInfo.Data);
                    return;
                }

                // true makes processReportData save this JSON to the cache.
                processReportData(resInfo.Data, true);
            }
            catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(TransaksiNonTunaiActivity.this,
                    "TunggakanIuranWajibAct_OnResponse",
                    Msg.appErr("atnt06"),
                    e);
            }
        }

        @Override
        public void OnError(String tag, String result, Exception e) {
            // Transport failures end the loading state the same way as a normal reply, then show a
            // connection toast.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("atnt04d"));
            ErrorHandler.Log("TunggakanIuranWajibAct_onError",
                e.getMessage(),
                e);
        }
    }



    /////////////////////////////////////////////////////////////////////////////
    //
    // GUI and Basic Methods
    //

    @Override
    protected void setGui(String state) {
        try {
            // Only "wait" and "ready" are handled; any other state leaves the indicator unchanged.
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }

    @Override
    protected void createCustomView() {
        // Builds a horizontal row reading "Data: [spinner] transaksi terakhir" inside the
        // selection area above the report.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(cLP(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        container.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(container);

        TextView tvLabel1 = new TextView(this);
        // The label width is passed through AppRuntime.adjustScreenWidth so it scales with the
        // screen.
        LinearLayout.LayoutParams tvLP = cLP(
            AppRuntime.adjustScreenWidth(150),
            LayoutParams.WRAP_CONTENT,
            2, 2, 2, 2);
        tvLabel1.setLayoutParams(tvLP);
        tvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvLabel1.setText("Data: ");
        container.addView(tvLabel1);

        // spinner jumlah transaksi
        Spinner spJumlah = new Spinner(this);
        spJumlah.setLayoutParams(cLP(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            2, 2, 2, 2));
        container.addView(spJumlah);

        TextView tvLabel2 = new TextView(this);
        tvLP = cLP(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            5, 2, 2, 2);
        tvLabel2.setLayoutParams(tvLP);
        tvLabel2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvLabel2.setText("transaksi terakhir");
        container.addView(tvLabel2);

        // The spinner is wrapped only after it is placed in the layout, and the change listener is
        // attached through the wrapper.
        _spJumlah = new SpinnerLoader(this, spJumlah, new spJumlahOnChange());
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long l) {

            // A selection caused by showSpJumlah is ignored once, and the flag is cleared so later
            // user choices go through.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            // The choice is stored in AppRuntime.SELECTED_VALUE_1 so showSpJumlah reselects it on
            // the next resume, then fresh data is requested for the new count.
            AppRuntime.SELECTED_VALUE_1 = _spJumlah.getSelectedKey();
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // do nothing
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}

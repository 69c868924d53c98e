/*
 * Displays one item's payment history as a table, using rows from the school gateway server or
 * JSON cached from an earlier response. The item id and title come from the Intent, and a spinner
 * picks how many recent payments to request (5, 10, 15 or 20). On resume the spinner is refilled
 * and cached JSON is drawn if present, otherwise a request is sent. Swipe refresh and user spinner
 * changes also send a request. ServerResultListener clears the content area, checks the response
 * in stages, then shows either a plain message or a table it also caches.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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

public class IuranSukarelaDetailReportActivity extends BaseSwipeReportActivity  {
    /**
     * Set while showSpJumlah fills the spinner, so the listener skips the first selection callback
     * that follows instead of sending a duplicate request. The listener clears it again.
     */
    private boolean _cbJumlahLoading;
    private SpinnerLoader _spJumlah;

    /**
     * Read from the "idiuran" extra in onCreateHandler; sent as the first criterion of every
     * request.
     */
    private String _idIuran;

    public IuranSukarelaDetailReportActivity() {
        super("KEUANGAN", "Iuran Sukarela");
    }

    @Override
    protected void onCreateHandler() {
        // If the "iuran" extra is missing, string concatenation makes the title end in "null".
        _reportTitle = "Riwayat Pembayaran " + getIntent().getStringExtra("iuran");
        _idIuran = getIntent().getStringExtra("idiuran");
    }

    @Override
    protected void onResumeHandler() {
        try {
            // When no session exists, the check has already opened HomeActivity and finished this
            // activity, so nothing below may run.
            if (!isStudentSessionAvailable()) return;

            // The spinner is refilled before the cache check so that _spJumlah has a selected key
            // when sendRequestReportToSchool builds its criteria.
            String jsonJumlah = loadSpJumlah();
            showSpJumlah(jsonJumlah);

            // buat cek apakah ada json tersimpan
            String json = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);
            // A null means nothing is cached under CACHE_ID_3, so data is fetched. Otherwise the
            // cached JSON is drawn without saving it again.
            if (json == null) {
                sendRequestReportToSchool();
            } else {
                showIuranSukarelaDetail(json, false);
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranSukarelaDetail_onResumeHandler", Msg.appErr("aisd01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // No request is sent here, so no callback will end the refresh. The indicator has to be
        // stopped directly.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }
        sendRequestReportToSchool();
    }

    private boolean isStudentSessionAvailable() {
        try {
            // Returns false both when the session is missing and when anything throws, so callers
            // stop in either case.
            if (AppRuntime.StudentSession == null) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
            return true;
        } catch (Exception ex) {
            ErrorHandler.Log("IuranSukarelaDetailAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void createCustomView() {
        // _spJumlah is only assigned at the end of this method, so showSpJumlah and
        // sendRequestReportToSchool depend on this view having been built first.
        LinearLayout lyJumlah = new LinearLayout(this);
        lyJumlah.setOrientation(LinearLayout.HORIZONTAL);
        lyJumlah.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyJumlah.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyJumlah);

        TextView tvData = new TextView(this);
        // The label width is 175 scaled by AppRuntime.adjustScreenWidth, which keeps the spinner
        // column aligned across screens.
        tvData.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvData.setText("Data: ");
        lyJumlah.addView(tvData);

        Spinner spJumlah = new Spinner(this);
        spJumlah.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyJumlah.addView(spJumlah);

        TextView tvJumlah = new TextView(this);
        tvJumlah.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
        tvJumlah.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvJumlah.setText("pembayaran terakhir");
        lyJumlah.addView(tvJumlah);

        _spJumlah = new SpinnerLoader(this, spJumlah, new spJumlahOnChange());
    }

    /**
     * Builds the fixed options as a JSON matrix of key/label pairs, e.g. [["5","   5 "],["10","
     * 10  "],...]. Keys are plain numbers; labels carry padding spaces.
     */
    private String loadSpJumlah() {
        List<List<String>> rows = new ArrayList<>();

        List<String> row = new ArrayList<>();
        row.add("5"); row.add("   5 ");
        rows.add(row);

        row = new ArrayList<>();
        row.add("10"); row.add("  10  ");
        rows.add(row);

        row = new ArrayList<>();
        row.add("15"); row.add("  15  ");
        rows.add(row);

        row = new ArrayList<>();
        row.add("20"); row.add("  20  ");
        rows.add(row);

        return JsonUtil.toJson(rows);
    }

    /**
     * Maps each key to its label in insertion order and selects the row whose key equals
     * AppRuntime.SELECTED_VALUE_2. A stored "15" selects position 2. With no match, including when
     * nothing is stored, position 0 ("5") is used.
     */
    private void showSpJumlah(String jsonJumlah) {
        try {
            _cbJumlahLoading = true;

            List<List<String>> rows = JsonUtil.parseToStringMatrix(jsonJumlah);

            LinkedHashMap<String,String> cbData = new LinkedHashMap<String, String>();

            int idx = -1;
            for(int i = 0; i < rows.size(); i++) {
                List<String> row = rows.get(i);

                cbData.put(row.get(0), row.get(1));
                if (row.get(0).equals(AppRuntime.SELECTED_VALUE_2))
                    idx = i;
            }

            _spJumlah.showData(cbData);

            if (idx == -1) _spJumlah.setPosition(0);
            else _spJumlah.setPosition(idx);
        } catch(Exception ex) {
            // Clears the flag on failure so the next real user selection is not swallowed.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(IuranSukarelaDetailReportActivity.this, "IuranDetailSukarelaAct.showSpJumlah", Msg.appErr("aisd22"), ex);
        }
    }

    /**
     * Shows the loading indicator and sends criteria as JSON [id, selected key]. For id "7" with
     * "10" chosen, that is ["7","10"]. The answer arrives later on ServerResultListener. If
     * building or sending throws, the indicator is hidden here because no callback will come.
     */
    private void sendRequestReportToSchool() {
        try {
            setGui("wait");

            List<String> crits = new ArrayList<>();
            crits.add(_idIuran);
            crits.add(_spJumlah.getSelectedKey());
            String jsonCriteria = JsonUtil.toJson(crits);

            // build the request
            String report = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuIuranSukarelaDetail, jsonCriteria, "");
            // send to server
            HttpManager conn = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The whole request built by RequestBuilder travels in the "report" query parameter.
            conn.setQueryString("report", report);
            conn.execute();
        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranSukarelaDetail_sendRequestReportToSchool", Msg.appErr("aisd02"), ex);
        }
    }

    @Override
    protected void setGui(String state) {
        // Only "wait" and "ready" change anything. Other states, and any exception such as a null
        // _tvLoading, are ignored.
        try {
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the server's text when it reports no rows. OnResponse has already cleared the content
     * area, so this is the only view.
     */
    private void displayNoResult(String msg) {
        TextView textView = new TextView(this);
        textView.setText(msg);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(textView);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null parse result returns without drawing, and the finally block still hides the
     * indicator. When saveCache is true, the raw JSON is stored and the returned id is kept in
     * AppRuntime.CACHE_ID_3, which onResumeHandler reads on the next resume.
     */
    private void showIuranSukarelaDetail(String json, boolean saveCache) {
        try {
            List<List<String>> rows = JsonUtil.parseToStringMatrix(json);
            if (rows == null) return;

            if (saveCache)
                AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, json);

            TableGridDesignLayout tgdl = new TableGridDesignLayout();
            tgdl.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int col) {
                    // Rows alternate by index: row 0 white, row 1 light blue, row 2 white.
                    if (row % 2 == 0) {
                        return Color.parseColor("#ffffff");
                    }
                    return Color.parseColor("#eaf6ff");
                }
            };
            tgdl.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Three headers with widths 100, 275 and 450, each matched by position to a column
            // style below.
            tgdl.HeaderList.addHeader("No", Gravity.CENTER, 100);
            tgdl.HeaderList.addHeader("Tanggal", 275);
            tgdl.HeaderList.addHeader("Pembayaran", Gravity.RIGHT, 450);

            tgdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            tgdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            tgdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle("#0000FF"));

            TableGridData tgd = new TableGridData();
            for (int i = 0; i < rows.size(); i++) {
                List<String> row = rows.get(i);

                TableGridData.RowData rowData = tgd.newRowData();

                // Each table row receives the first two fields of its JSON row.
                rowData.addText(row.get(0));
                rowData.addText(row.get(1));

                tgd.addRowData(rowData);
            }

            TableGridContainer tgc = new TableGridContainer(this, _lyContent);
            tgc.show(tgdl, tgd);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranSukarelaDetail_showIuranSukarelaDetail", Msg.appErr("aisd06"), ex);
        } finally {
            // Runs on success, on the early null return and after an error, so the loading
            // indicator never stays visible after drawing.
            setGui("ready");
        }
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A selection made by showSpJumlah is skipped once. A user selection is stored in
            // AppRuntime.SELECTED_VALUE_2, so the next showSpJumlah restores it, and then triggers
            // a new request.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }
            AppRuntime.SELECTED_VALUE_2 = _spJumlah.getSelectedKey();
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String url, String response) {
            // The indicator is hidden and onDataReceived is called before any checks, so both
            // happen even when a check below returns early.
            setGui("ready");
            onDataReceived();
            try {
                // The old table or message is removed first. When a check fails, the content area
                // is left empty.
                _lyContent.removeAllViews();

                ResponseInfo info = ResponseReader.ParseResponseInfo(response);
                // Checked in order: an invalid response, then a negative server status, then a
                // negative exec code. Each shows its own toast, logs info.Message and stops.
                if (!info.Valid) {
                    showToast(Msg.appErr("aisd03a"));
                    ErrorHandler.Log("IuranSukarelaDetail_OnResponse", info.Message, null);
                    return;
                }

                if (info.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aisd03b"));
                    ErrorHandler.Log("IuranSukarelaDetail_OnResponse", info.Message, null);
                    return;
                }

                if (info.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aisd03c"));
                    ErrorHandler.Log("IuranSukarelaDetail_OnResponse", info.Message, null);
                    return;
                }

                // Exec code 0 means Data holds a message to display. A positive code means Data
                // holds row JSON, which is drawn and cached.
                if (info.ExecCode == 0) {
                    displayNoResult(info.Data);
                } else {
                    showIuranSukarelaDetail(info.Data, true);
                }
            } catch (Exception ex) {
                ErrorHandler.InformToast(IuranSukarelaDetailReportActivity.this, "IuranSukarelaDetail_ServerResult_OnResponse", Msg.appErr("aisd05"), ex);
            }
        }

        @Override
        public void OnError(String url, String msg, Exception e) {
            // A transport failure gets the same cleanup as a response, but the content area and
            // the cache are left untouched.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aisd03d"));
            ErrorHandler.Log("IuranSukarelaDetail_ServerResult_onError", msg, e);
        }
    }
}

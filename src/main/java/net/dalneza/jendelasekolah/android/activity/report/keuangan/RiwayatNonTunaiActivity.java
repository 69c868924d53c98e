/*
 * Shows a student's latest non-cash transactions for one month as a striped table, with a spinner
 * that sets how many rows to fetch. onCreateHandler caches the intent's JSON, and onResumeHandler
 * reads it back into _tahun and _bulan, then rebuilds the spinner. It then either redraws a
 * previously cached server result or asks the school gateway, whose reply reaches
 * ServerResultListener and is cached for the next resume. State shared across resumes lives in the
 * static AppRuntime fields CACHE_ID_5, CACHE_ID_6 and SELECTED_VALUE_5.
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
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class RiwayatNonTunaiActivity extends BaseSwipeReportActivity {

    /**
     * Set to true just before showSpJumlah positions the spinner, so that the selection event this
     * causes does not start a request; it is cleared by that first event, or straight away if
     * showSpJumlah fails.
     */
    private boolean _cbJumlahLoading;

    private TextView _tvBulan;
    private SpinnerLoader _spJumlah;
    /**
     * Filled only by showInfo; if the cached identity is missing or does not parse, both stay null
     * and are sent as null in the request parameters.
     */
    private String _tahun, _bulan;

    public RiwayatNonTunaiActivity() {
        super("Keuangan", "Riwayat Transaksi Non Tunai");
    }

    @Override
    protected void onCreateHandler() {
        String json = getIntent().getStringExtra("jsontag");
        // The id returned by saveClear is kept in AppRuntime.CACHE_ID_5, and onResumeHandler uses
        // it to read the same JSON back under REPORT_IDENTITY_5.
        AppRuntime.CACHE_ID_5 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_5, json);
    }

    @Override
    protected void onResumeHandler() {
        try {
            // When there is no session, the helper has already started HomeActivity and finished
            // this activity, so nothing further may run.
            if (!isStudentSessionAvailable())
                return;

            String listId = CacheDataManager.getString(Tag.REPORT_IDENTITY_5, AppRuntime.CACHE_ID_5);
            if (listId != null) {
                showInfo(listId);
            }

            // The spinner is rebuilt on every resume; showSpJumlah reselects the key saved in
            // AppRuntime.SELECTED_VALUE_5, so the user's last choice survives.
            String dataJumlah = loadSpJumlah();
            showSpJumlah(dataJumlah);

            // A cached result is redrawn with cache=false so it is not stored a second time; only
            // when no cached result exists does a network request go out.
            String dataId = CacheDataManager.getString(Tag.REPORT_IDENTITY_6, AppRuntime.CACHE_ID_6);
            if (dataId != null) {
                // Clears old views first so a resume does not stack a second table under the
                // first.
                _lyContent.removeAllViews();
                showRiwayatNonTunai(dataId, false);
            } else {
                sendRequestToSchool();
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this,
                    "RiwayatNonTunaiAct.onResumeHandler",
                    Msg.appErr("arwtn02"),
                    ex);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // Pull-to-refresh only ends the refresh animation; it does not reload the data.
        onFinishSwipeRefresh();
    }

    private void showInfo(String data) {
        // The JSON must be a list holding the year at index 0 and the month at index 1; a shorter
        // list throws, and onResumeHandler's catch reports it.
        List<String> listData = JsonUtil.parseToStringList(data);
        if (listData == null) return;

        _tahun = listData.get(0);
        _bulan = listData.get(1);
        // Needs createCustomView to have built _tvBulan first; the label becomes the month name
        // from DateUtil.InaMonthName, a space, then the year.
        _tvBulan.setText(DateUtil.InaMonthName(_bulan) + " " + _tahun);
    }

    private void sendRequestToSchool() {
        try {
            setGui("wait");

            // The order is month, year, then row count; with "10" selected the JSON becomes
            // [_bulan, _tahun, "10"], and the server reads the values in that order.
            List<String> params = new ArrayList<>();
            params.add(_bulan);
            params.add(_tahun);
            params.add(_spJumlah.getSelectedKey());
            String jsonParams = JsonUtil.toJson(params);

            String query = RequestBuilder.CreateWithStudentSession(
                    "", "",
                    UserProtocol.ReportKeuRiwayatTransaksiNonTunaiSiswa,
                    jsonParams,
                    "");

            // The reply arrives through ServerResultListener, which hides the loading indicator
            // and draws either the table or a message.
            HttpManager manager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            manager.setQueryString("detailharian", query);
            manager.execute();
        } catch (Exception ex) {
            // Hides the loading indicator turned on above, because no listener callback will
            // follow once building the request has failed.
            setGui("ready");
            ErrorHandler.InformToast(this,
                    "RiwayatNonTunaiActivity.sendRequestToSchool",
                    Msg.appErr("arwtn03"),
                    ex);
        }
    }

    /**
     * Appends to _lyContent without clearing it; callers remove old views beforehand when needed.
     */
    private void displayNoResult(String Message) {
        TextView tv = new TextView(this);
        tv.setText(Message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tv);
    }

    /**
     * cache is true only for fresh server data, so only that data is saved under REPORT_IDENTITY_6
     * and reused on the next resume.
     */
    private void showRiwayatNonTunai(String dataId, boolean cache) {
        try {
            List<List<String>> riwayat = JsonUtil.parseToStringMatrix(dataId);
            // An unparsable payload returns here with nothing drawn, though the finally block
            // still hides the loading indicator.
            if (riwayat == null) return;

            if (cache) {
                AppRuntime.CACHE_ID_6 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_6, dataId);
            }

            // An empty matrix is a valid answer and shows a fixed "no data" message instead of an
            // empty table.
            if (riwayat.size() != 0) {
                TableGridDesignLayout design = new TableGridDesignLayout();
                design.CustomCellColor = new TableGridCustomCellColor() {
                    @Override
                    public int cellColor(int row, int column) {
                        // Striping by row index: rows 0, 2, 4 are white and rows 1, 3, 5 are light
                        // blue.
                        if (row % 2 == 0)
                            return Color.parseColor("#ffffff");
                        else
                            return Color.parseColor("#eaf6ff");
                    }
                };

                design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
                // Header widths and alignments are paired, in order, with the five column styles
                // added below: row number, text, currency, text, text.
                design.HeaderList.addHeader("No", Gravity.CENTER, 100);
                design.HeaderList.addHeader("Tanggal", Gravity.LEFT, 280);
                design.HeaderList.addHeader("Jumlah", Gravity.RIGHT, 300);
                design.HeaderList.addHeader("Vendor", Gravity.LEFT, 375);
                design.HeaderList.addHeader("Keterangan", Gravity.LEFT, 550);

                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

                TableGridData data = new TableGridData();
                // Each server row must hold at least four fields, or get throws and the catch
                // below shows an error toast.
                for (int i = 0; i < riwayat.size(); i++) {
                    List<String> listData = riwayat.get(i);

                    TableGridData.RowData rowData = data.newRowData();
                    rowData.addText(listData.get(0));
                    rowData.addText(listData.get(1));
                    // Field 2 may contain HTML line breaks; each "<br>" becomes a newline so the
                    // cell wraps onto several lines.
                    rowData.addText(listData.get(2).replace("<br>", "\n"));
                    rowData.addText(listData.get(3));

                    data.addRowData(rowData);
                }

                // The grid is created with _lyContent as its host and draws the table there.
                TableGridContainer tableGrid = new TableGridContainer(this, _lyContent);
                tableGrid.show(design, data);
            } else {
                displayNoResult("Belum ada data Transaksi Non Tunai");
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this,
                    "RiwayatNonTunaiAct",
                    Msg.appErr("arwtn05"),
                    ex);
        } finally {
            // Runs on every path, including the early return on a null parse, so the loading
            // indicator never stays visible.
            setGui("ready");
        }
    }

    /**
     * Returns true when AppRuntime.StudentSession is set; otherwise it opens HomeActivity,
     * finishes this activity and returns false, as it also does when that fails.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null) {
                return true;
            } else {
                // Jika session null maka pindah ke activity home secara otomatis
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
        } catch (Exception ex) {
            ErrorHandler.Log("RiwayatNonTunaiAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks the reply in a fixed order: parse validity, then server status, then a negative
     * ExecCode; zero shows info.Data as a message, and a positive code draws and caches the table.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String URL, String InputStream) {
            // Done before any check so that every early return below leaves the indicator hidden.
            setGui("ready");
            try {
                // Old content is removed before the checks, so any error reply leaves the content
                // area empty.
                _lyContent.removeAllViews();
                ResponseInfo info = ResponseReader.ParseResponseInfo(InputStream);

                if (!info.Valid) {
                    showToast(Msg.appErr("arwtn06a"));
                    ErrorHandler.Log("RiwayatNonTunai.OnResponse", info.Message, null);
                    return;
                }

                if (info.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("arwtn06b"));
                    ErrorHandler.Log("RiwayatNonTunai_OnResponse", info.Message, null);
                    return;
                }

                if (info.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("arwtn06c"));
                    ErrorHandler.Log("RiwayatNonTunai_OnResponse", info.Message, null);
                    return;
                }

                if (info.ExecCode == 0) {
                    // With ExecCode 0 the Data field is shown as plain message text rather than
                    // parsed as a table.
                    displayNoResult(info.Data);
                    return;
                }

                // A positive ExecCode means rows are present; passing true saves them so the next
                // resume can redraw without a request.
                showRiwayatNonTunai(info.Data, true);
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(RiwayatNonTunaiActivity.this,
                        "RiwayatNonTunai_OnResponse",
                        Msg.appErr("arwtn06d"),
                        ex);
            }
        }

        @Override
        public void OnError(String URL, String InputStream, Exception ex) {
            setGui("ready");
            // A transport failure only shows a toast and logs; the content area is left as it was.
            showToast(Msg.connJsErr("arwtn06e"));
            ErrorHandler.Log("RiwayatNonTunai_onError", ex.getMessage(), ex);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showSpJumlah(String data) {
        try {
            // Set before positioning so spJumlahOnChange ignores the selection this method causes.
            _cbJumlahLoading = true;
            List<List<String>> listData = JsonUtil.parseToStringMatrix(data);

            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            int pos = -1;

            // Each entry is [key, label]; the LinkedHashMap keeps insertion order, so spinner
            // positions match list indexes. If SELECTED_VALUE_5 is "15", pos becomes 2.
            for (int i = 0; i < listData.size(); i++) {
                List<String> group = listData.get(i);

                map.put(group.get(0), group.get(1));

                if (group.get(0).equals(AppRuntime.SELECTED_VALUE_5))
                    pos = i;
            }

            _spJumlah.showData(map);
            // A saved key that is null or not in the list falls back to position 0, the first
            // entry.
            if (pos == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(pos);
        } catch (Exception ex) {
            // Cleared on failure so the next real user selection is not swallowed.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this,
                    "RiwayatNonTunaiActivity.showSpJumlah",
                    Msg.appErr("arwtn01"),
                    ex);
        }
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The first call after showSpJumlah comes from the programmatic setPosition, so it
            // only resets the flag and sends no request.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            // Saved in AppRuntime so showSpJumlah can restore this choice on the next resume.
            AppRuntime.SELECTED_VALUE_5 = _spJumlah.getSelectedKey();
            sendRequestToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    @Override
    protected void setGui(String state) {
        try {
            // Only "wait" and "ready" change anything; any other state string leaves the indicator
            // as it is, and errors here are ignored.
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
     * Builds the fixed choices 5, 10, 15 and 20 as [key, label] pairs, with space-padded labels,
     * and returns them as JSON so they go through the same parsing path in showSpJumlah.
     */
    private String loadSpJumlah() {
        List<List<String>> listData = new ArrayList<>();

        List<String> item = new ArrayList<>();
        item.add("5");
        item.add("   5 ");
        listData.add(item);

        item = new ArrayList<>();
        item.add("10");
        item.add("  10  ");
        listData.add(item);

        item = new ArrayList<>();
        item.add("15");
        item.add("  15  ");
        listData.add(item);

        item = new ArrayList<>();
        item.add("20");
        item.add("  20  ");
        listData.add(item);

        return JsonUtil.toJson(listData);
    }

    @Override
    protected void createCustomView() {
        // The first row is added empty, with only its white background.
        LinearLayout ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.HORIZONTAL);
        ly.setLayoutParams(cLP(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, 0));
        ly.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ly);

        // The second row holds the "Bulan" label and _tvBulan, which shows "-" until showInfo
        // fills it.
        ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.HORIZONTAL);
        ly.setLayoutParams(cLP(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, 0));
        ly.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ly);

        TextView tv = new TextView(this);
        tv.setLayoutParams(cLP(
                AppRuntime.adjustScreenWidth(175),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setText("Bulan: ");
        ly.addView(tv);

        _tvBulan = new TextView(this);
        _tvBulan.setLayoutParams(cLP(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        _tvBulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        _tvBulan.setText("-");
        ly.addView(_tvBulan);

        // The third row reads "Data: [spinner] transaksi terakhir", with the spinner choosing how
        // many recent transactions are requested.
        ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.HORIZONTAL);
        ly.setLayoutParams(cLP(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, 0));
        ly.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ly);

        tv = new TextView(this);
        tv.setLayoutParams(cLP(
                AppRuntime.adjustScreenWidth(175),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setText("Data: ");
        ly.addView(tv);

        Spinner sp = new Spinner(this);
        sp.setLayoutParams(cLP(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        ly.addView(sp);

        tv = new TextView(this);
        tv.setLayoutParams(cLP(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                5, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setText("transaksi terakhir");
        ly.addView(tv);

        // _spJumlah must exist before onResumeHandler calls showSpJumlah and before
        // sendRequestToSchool reads its selected key.
        _spJumlah = new SpinnerLoader(this, sp, new spJumlahOnChange());
    }
}

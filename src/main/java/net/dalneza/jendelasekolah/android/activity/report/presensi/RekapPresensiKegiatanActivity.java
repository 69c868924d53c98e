/*
 * Shows a per-activity attendance summary table for the month and year chosen in two spinners. On
 * resume it rebuilds the spinners and the last table from CacheDataManager when all three cached
 * JSON strings exist; otherwise it fills the spinners with built-in month and year lists and
 * leaves the table empty. The table is fetched from the school gateway by the Lihat button or by
 * swipe refresh, then parsed, cached and drawn through the tablegrid library. Selections are kept
 * in AppRuntime.SELECTED_VALUE_2 and SELECTED_VALUE_3, so they survive screen changes. Each row
 * has an icon that opens DetailKegiatanSptActivity with that row's JSON tag.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.common.EDate;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class RekapPresensiKegiatanActivity extends BaseSwipeReportActivity {
    /**
     * Set just before a spinner is filled, so that the next selection callback from that spinner
     * is swallowed instead of clearing the table and overwriting the saved selection.
     */
    private boolean _cbBulanLoading, _cbTahunLoading;

    /**
     * The month and year spinner wrappers. They are created in createCustomView, which has to run
     * before onResumeHandler fills them.
     */
    private SpinnerLoader _spBulan, _spTahun;
    private Button _btShow;

    /**
     * Set on each resume. The year list counts down from its Year, and its Month picks the default
     * month when no saved key matches.
     */
    private EDate _currDate;

    public RekapPresensiKegiatanActivity() { super("PRESENSI","Rekap Presensi Kegiatan"); }

    @Override
    protected void onCreateHandler() {
        // When ClientUsage is "0", month key "9" and year key "2022" are preset. They are selected
        // only if those keys appear in the loaded lists; otherwise the usual defaults apply.
        if (AppRuntime.StudentSession != null && AppRuntime.StudentSession.ClientUsage.equals("0")) {
            AppRuntime.SELECTED_VALUE_2 = "9";
            AppRuntime.SELECTED_VALUE_3 = "2022";
        }
    }

    @Override
    protected void onResumeHandler() {
        // Without a session, isStudentSessionAvailable has already sent the user to HomeActivity,
        // so nothing is loaded.
        if (!isStudentSessionAvailable()) return;

        // Must come before loadSpTahun and showSpBulan, which both read _currDate.
        _currDate = DateUtil.Now();

        String jsonRekap = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
        String jsonBulan = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
        String jsonTahun = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);

        // The cache is used only when all three entries exist. The table is restored with
        // saveCache false, since its JSON is already stored under REPORT_IDENTITY_1.
        if (jsonRekap != null && jsonBulan != null && jsonTahun != null) {
            showSpBulan(jsonBulan);
            showSpTahun(jsonTahun);
            showRekapPresensiKegiatan(jsonRekap, false);
        }
        else {
            showSpBulan(loadSpBulan());
            showSpTahun(loadSpTahun());
        }
    }

    @Override
    protected void onSwipeRefresh() {
        if (!isStudentSessionAvailable()) {
            // The base-class refresh is ended here because no request will go out to end it
            // through onDataReceived.
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. Otherwise it starts HomeActivity,
     * finishes this screen and returns false. A failure while redirecting is only logged, and
     * false is still returned.
     */
    private boolean isStudentSessionAvailable() {
        final String TAG = "RekapPresensiKegiatanAct.isStudentSessionAvailable";

        try {
            if (AppRuntime.StudentSession != null) return true;
            else {
                startActivity(new Intent(this.getApplicationContext(), HomeActivity.class));
                this.finish();
            }
        } catch (Exception e) {
            ErrorHandler.Log(TAG, e.getMessage(), e);
        }

        return false;
    }

    @Override
    protected void setGui(String guiMode) {
        try {

            // "wait" disables the Lihat button so a second request cannot be started from it while
            // one is in flight. Any other mode string leaves the views unchanged.
            switch (guiMode) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);

                    _btShow.setEnabled(false);

                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);

                    _btShow.setEnabled(true);

                    break;
            }
        } catch (Exception e) {}
    }

    @Override
    protected void createCustomView() {
        // Builds one white horizontal row holding a label, the month spinner and the year spinner.
        // The button goes into the separate _lySelectionButton area.
        LinearLayout llRow = new LinearLayout(this);
        llRow.setOrientation(LinearLayout.HORIZONTAL);
        llRow.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        llRow.setBackgroundColor(Color.parseColor("#FFFFFF"));

        _lySelectionList.addView(llRow);

        TextView tvBulan = new TextView(this);
        tvBulan.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), WRAP_CONTENT, 2, 2, 2, 2));
        tvBulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvBulan.setText("Bulan: ");

        llRow.addView(tvBulan);

        Spinner cbBulan = new Spinner(this);
        cbBulan.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        llRow.addView(cbBulan);

        _spBulan = new SpinnerLoader(this, cbBulan, new spBulanOnChange());

        Spinner cbTahun = new Spinner(this);
        cbTahun.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        llRow.addView(cbTahun);

        _spTahun = new SpinnerLoader(this, cbTahun, new spTahunOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));

        // The button sends a request for the current spinner keys. It does not reread the cache.
        _lySelectionButton.addView(_btShow); _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendRequestToSchool(); }
        });

    }

    /**
     * Produces a JSON matrix of 12 [key, label] rows with keys "1" to "12". showSpBulan maps each
     * row to one spinner entry.
     */
    private String loadSpBulan() {
        List<List<String>> rows = new ArrayList<>();
        List<String> items;

        items = new ArrayList<>(); items.add("1"); items.add("Jan"); rows.add(items);
        items = new ArrayList<>(); items.add("2"); items.add("Feb"); rows.add(items);
        items = new ArrayList<>(); items.add("3"); items.add("Mar"); rows.add(items);
        items = new ArrayList<>(); items.add("4"); items.add("Apr"); rows.add(items);
        items = new ArrayList<>(); items.add("5"); items.add("Mei"); rows.add(items);
        items = new ArrayList<>(); items.add("6"); items.add("Jun"); rows.add(items);
        items = new ArrayList<>(); items.add("7"); items.add("Jul"); rows.add(items);
        items = new ArrayList<>(); items.add("8"); items.add("Agt"); rows.add(items);
        items = new ArrayList<>(); items.add("9"); items.add("Sep"); rows.add(items);
        items = new ArrayList<>(); items.add("10"); items.add("Okt"); rows.add(items);
        items = new ArrayList<>(); items.add("11"); items.add("Nop"); rows.add(items);
        items = new ArrayList<>(); items.add("12"); items.add("Des"); rows.add(items);

        return JsonUtil.toJson(rows);
    }

    private String loadSpTahun() {
        List<List<String>> rows = new ArrayList<>();
        List<String> items;

        // Years run from the current year down to Const.StartYear inclusive, newest first, with
        // key and label the same. If StartYear is later than the current year, the list is empty.
        int year = _currDate.Year;
        for (int i=year; i>=Const.StartYear; i--) {
            items = new ArrayList<>();
            items.add(String.valueOf(i));
            items.add(String.valueOf(i));
            rows.add(items);
        }

        return JsonUtil.toJson(rows);
    }

    /**
     * Stores the given JSON under REPORT_IDENTITY_2 every time, so defaults built on a first visit
     * are cached as well. Row order fixes each entry's spinner position.
     */
    private void showSpBulan(String json) {
        final String TAG = "RekapPresensiKegiatanAct.showSpBulan";

        try {
            _cbBulanLoading = true;
            AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, json);

            List<List<String>> rows = JsonUtil.parseToStringMatrix(json);
            List<String> items;
            LinkedHashMap<String, String> ds = new LinkedHashMap<>();
            int selIndex = -1;
            // Looks for the row whose key equals the saved selection. selIndex is a row index,
            // which matches the spinner position because LinkedHashMap keeps insertion order.
            for (int i=0; i<rows.size(); i++) {
                items = rows.get(i);

                ds.put(items.get(0), items.get(1));
                if (items.get(0).equals(AppRuntime.SELECTED_VALUE_2)) selIndex = i;
            }
            _spBulan.showData(ds);

            // The fallback turns the 1-based current month into a 0-based position. For example,
            // Month 9 gives position 8, which is key "9" in the built-in list.
            if (selIndex == -1) _spBulan.setPosition(_currDate.Month-1);
            else _spBulan.setPosition(selIndex);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, TAG, Msg.appErr("arpk01"), e);
        }
    }

    /**
     * Works like showSpBulan but for years, cached under REPORT_IDENTITY_3 and matched against
     * SELECTED_VALUE_3.
     */
    private void showSpTahun(String json) {
        final String TAG = "RekapPresensiKegiatanAct.showSpTahun";

        try {
            _cbTahunLoading = true;
            AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, json);

            List<List<String>> rows = JsonUtil.parseToStringMatrix(json);
            List<String> items;
            LinkedHashMap<String, String> ds = new LinkedHashMap<>();
            int selIndex = -1;
            for (int i=0; i<rows.size(); i++) {
                items = rows.get(i);

                ds.put(items.get(0), items.get(1));
                if (items.get(0).equals(AppRuntime.SELECTED_VALUE_3)) selIndex = i;
            }
            _spTahun.showData(ds);

            // Position 0 is the newest year in the built-in list, so the fallback picks the
            // current year.
            if (selIndex == -1) _spTahun.setPosition(0);
            else _spTahun.setPosition(selIndex);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, TAG, Msg.appErr("arpk02"), e);
        }
    }

    private class spBulanOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Skips the callback caused by loading the spinner, then clears the flag so real user
            // changes get through.
            if (_cbBulanLoading) {_cbBulanLoading = false; return;}

            // The table is cleared because it no longer matches the selected month. This also
            // keeps the detail tags built at render time in step with what is shown.
            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_2 = _spBulan.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    private class spTahunOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Skips the callback caused by loading the spinner, then clears the flag so real user
            // changes get through.
            if (_cbTahunLoading) {_cbTahunLoading = false; return;}

            // The table is cleared because it no longer matches the selected year. This also keeps
            // the detail tags built at render time in step with what is shown.
            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_3 = _spTahun.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    /**
     * Sends the selected keys as a JSON array, for example ["9","2022"], wrapped by RequestBuilder
     * with the student session and the ReportPresensiKegiatanRekap protocol. The request goes to
     * the school gateway URL under the query key "presensiharian". The answer arrives later in
     * ServerResultListener.
     */
    private void sendRequestToSchool() {
        final String TAG = "RekapPresensiKegiatanAct.showRekapPresensiKegiatan";

        try {
            setGui("wait");

            String col1 = _spBulan.getSelectedKey();
            String col2 = _spTahun.getSelectedKey();

            List<String> columns = new ArrayList<>();
            columns.add(col1);
            columns.add(col2);

            int protocol = UserProtocol.ReportPresensiKegiatanRekap;
            String dataStr = JsonUtil.toJson(columns);

            String data = RequestBuilder.CreateWithStudentSession("", "", protocol, dataStr, "");

            String url = JsServer.SchoolGateway.getUrl();
            HttpManager httpManager = new HttpManager(url, new ServerResultListener());
            httpManager.setQueryString("presensiharian", data);

            httpManager.execute();
        } catch (Exception e) {
            // If building or starting the request throws, no listener will ever reset the GUI, so
            // the button is re-enabled here.
            setGui("ready");

            ErrorHandler.InformToast(this, TAG, Msg.appErr("arpk03"), e);
        }
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String data) {
            // Runs on every response, before any checks, so the button and refresh state are
            // restored even when the response is rejected.
            setGui("ready");
            onDataReceived();

            final String TAG = "RekapPresensiKegiatan.OnResponse";

            try {
                // Cleared before validation, so a rejected response leaves an empty content area
                // rather than the old table.
                _lyContent.removeAllViews();

                final ResponseInfo resp = ResponseReader.ParseResponseInfo(data);
                // Three checks run in order: an unreadable envelope, a negative ServerStatus, then
                // a negative ExecCode. Each shows its own toast code and logs the server message.
                if (!resp.Valid) {
                    showToast(Msg.appErr("arpk04a"));
                    ErrorHandler.Log(TAG, resp.Message, null);
                    return;
                }
                if (resp.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("arpk04b"));
                    ErrorHandler.Log(TAG, resp.Message, null);
                    return;
                }
                if (resp.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("arpk04c"));
                    ErrorHandler.Log(TAG, resp.Message, null);
                    return;
                }

                // A passing response is drawn and cached with saveCache true.
                showRekapPresensiKegiatan(resp.Data, true);
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(RekapPresensiKegiatanActivity.this, TAG, Msg.appErr("arpk04d"), e);
            }
        }

        @Override
        public void OnError(String tag, String msg, Exception e) {
            // Transport failures restore the GUI and show the connection message. The current
            // table is left as it is.
            setGui("ready");
            onDataReceived();

            final String TAG = "RekapPresensiKegiatan.OnError";

            showToast(Msg.connJsErr("arpk04e"));
            ErrorHandler.Log(TAG, msg, e);
        }
    }

    private void displayNoResult(String msg) {
        TextView tvPesan = new TextView(this);
        tvPesan.setText(msg);
        tvPesan.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        _lyContent.addView(tvPesan);
    }

    /**
     * Expects a JSON matrix whose rows have at least five columns: 0 is the id, 1 is the name, and
     * 2 to 4 are shown as values. A null parse returns before anything is cached. An empty list is
     * still cached, then the no-data message is shown.
     */
    private void showRekapPresensiKegiatan(String data, boolean saveCache) {
        final String TAG = "RekapPresensiKegiatanAct.showRekapPresensiKegiatan";

        setGui("ready");

        try {
            List<List<String>> rows = JsonUtil.parseToStringMatrix(data);
            if (rows == null) {
                return;
            }

            /************************************************************************************
             * Saving cache
             ***********************************************************************************/
            if (saveCache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            /************************************************************************************
             * Show no data
             ***********************************************************************************/
            if (rows.size() == 0) {
                // Shown when the server returns an empty list, including when the table is
                // restored from a cached empty result.
                displayNoResult("Belum ada data Presensi Kegiatan Siswa dari aplikasi DALNEZA SPT Fingerprint");
                return;
            }

            /************************************************************************************
             * Table Design Layout
             ***********************************************************************************/
            TableGridDesignLayout designLayout = new TableGridDesignLayout();

            // Six headers with their widths. Each row below adds four texts and one icon, matching
            // the columns after No.
            designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            designLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            designLayout.HeaderList.addHeader("Kegiatan", 400);
            designLayout.HeaderList.addHeader("Hari", Gravity.CENTER, 180);
            designLayout.HeaderList.addHeader("Hadir", Gravity.CENTER, 180);
            designLayout.HeaderList.addHeader("Persen", Gravity.CENTER, 180);
            designLayout.HeaderList.addHeader("Riwayat", 150);

            // There are five text styles followed by one image style, in column order. The first
            // one is the row-number style.
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(14, Gravity.LEFT));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, Gravity.CENTER));

            designLayout.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            /************************************************************************************
             * Table Data
             ***********************************************************************************/
            final TableGridData tableGridData = new TableGridData();
            // Example: row ["7","A","20","18","90"] shows "A", "20", "18" and "90%", and gets the
            // tag ["7","A","9","2022","Sep 2022"] when Sep 2022 is selected.
            for (int i=0; i<rows.size(); i++) {
                TableGridData.RowData row = tableGridData.newRowData();

                List<String> list = new ArrayList<>();
                list.add(rows.get(i).get(0));       // idkegiatanspt/idkegiatan
                list.add(rows.get(i).get(1));       // kegiatan
                // The month and year are read from the spinners at render time, not from the
                // request. This holds because any spinner change clears the table.
                list.add(_spBulan.getSelectedKey()); // bulan
                list.add(_spTahun.getSelectedKey()); // tahun
                list.add(_spBulan.getSelectedValue()+" "+_spTahun.getSelectedValue()); // bulan tahun
                String json = JsonUtil.toJson(list);

                row.addText(rows.get(i).get(1));
                row.addText(rows.get(i).get(2));
                row.addText(rows.get(i).get(3));
                row.addText(rows.get(i).get(4)+"%");
                // The row's JSON is registered with the icon, and a click forwards the tag it
                // receives to showDetailKegiatanSpt.
                row.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_rincian), json, new TableGridCellListener() {
                    @Override
                    public void OnCellClick(String tag, Object pTag) {
                        showDetailKegiatanSpt(tag);
                    }
                });

                tableGridData.addRowData(row);
            }

            /************************************************************************************
             * Body Layout
             ***********************************************************************************/
            final TableGridContainer tableGridContainer = new TableGridContainer(this, _lyContent);
            // Draws the grid inside _lyContent, which was emptied in OnResponse or is still empty
            // on a cached resume.
            tableGridContainer.show(designLayout, tableGridData);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, TAG, Msg.appErr("arpk05"), e);
        }
    }

    private void showDetailKegiatanSpt(String params) {
        final String TAG = "RekapPresensiKegiatanAct.showDetailKegiatanSpt";

        try {
            // Reset SELECTED_VALUE
            AppRuntime.SELECTED_VALUE_4 = "";
            // Shared selections and cached entries 5 to 7 are emptied before each detail screen
            // opens, so nothing left from an earlier row is carried into the next one.
            AppRuntime.SELECTED_VALUE_5 = "";
            AppRuntime.SELECTED_VALUE_6 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_5);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_6);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_7);

            Intent intent = new Intent(this.getApplicationContext(), DetailKegiatanSptActivity.class);
            // The detail screen receives the row's JSON array as the "jsontag" extra.
            intent.putExtra("jsontag", params);
            startActivity(intent);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, TAG, Msg.appErr("arpk15"), e);
        }
    }

    private void showToast(String message) {
        // Uses the short toast length for all server and connection messages on this screen.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

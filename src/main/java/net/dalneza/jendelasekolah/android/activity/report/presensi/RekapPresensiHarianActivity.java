/*
 * Shows one student's daily attendance recap for a chosen month and year. createCustomView builds
 * month and year spinners, a "Lihat" button and two panels: a per-day table and a one-row summary
 * list. On resume, the last result and both spinner lists are restored from CacheDataManager, or
 * fresh month and year lists are built when any cached entry is missing. The button or a
 * swipe-refresh sends the selected keys to the school gateway, and ServerResultListener checks the
 * reply before showRekapPresensiHarian caches it and fills both panels. The chosen month and year
 * live in AppRuntime.SELECTED_VALUE_2 and SELECTED_VALUE_3 so they survive reloads.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridCellStyle;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridContainer;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridData;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridDesignLayout;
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
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

/**
 * Fields used here but not declared here (_tvLoading, _lySelectionList, _lySelectionButton,
 * _lyContent) and the helpers cLP and onDataReceived are inherited from BaseSwipeReportActivity.
 */
public class RekapPresensiHarianActivity extends BaseSwipeReportActivity {

    /**
     * Panel for the per-day table or the "no data" message; it is emptied on every display and on
     * every user spinner change.
     */
    private LinearLayout _lyDetail;
    /**
     * Panel for the summary list; it is cleared together with _lyDetail so the two panels never
     * show results for different periods.
     */
    private LinearLayout _lyRekap;
    private SpinnerLoader _spBulan;
    private SpinnerLoader _spTahun;
    private Button _btShow;

    /**
     * Refreshed on every resume; it gives the default month position and the newest year in the
     * year list.
     */
    private EDate _currDate;
    /**
     * Set just before the month list is loaded so that the next selection event is ignored and
     * does not clear the panels or overwrite SELECTED_VALUE_2.
     */
    private boolean _cbBulanLoading;
    /**
     * Same role as _cbBulanLoading, for the year spinner and SELECTED_VALUE_3.
     */
    private boolean _cbTahunLoading;

    public RekapPresensiHarianActivity() {
        // Passes the section label and the screen title to the base report activity.
        super("PRESENSI", "Rekap Presensi Harian");
    }

    @Override
    protected void onCreateHandler() {
        // When ClientUsage is "0", month key "8" and year key "2012" are preselected; showSpBulan
        // and showSpTahun use these keys only if they appear in the loaded lists.
        if ((AppRuntime.StudentSession != null) && AppRuntime.StudentSession.ClientUsage.equals("0")) {
            AppRuntime.SELECTED_VALUE_2 = "8";
            AppRuntime.SELECTED_VALUE_3 = "2012";
        }
    }

    @Override
    protected void onResumeHandler() {
        if (!isStudentSessionAvailable())
            return;

        _currDate = DateUtil.Now();

        // j1 is the last server result, j2 the month list JSON and j3 the year list JSON, each
        // looked up by the cache id kept in AppRuntime.
        String j1 = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
        String j2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
        String j3 = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);

        // If any of the three entries is missing, both lists are rebuilt and no result is shown;
        // otherwise everything is restored, and addToCache is false because the result is already
        // stored under CACHE_ID_1.
        if ((j1 == null) || (j2 == null) || (j3 == null)) {
            showSpBulan(loadSpBulan());
            showSpTahun(loadSpTahun());
        } else {
            showSpBulan(j2);
            showSpTahun(j3);
            showRekapPresensiHarian(j1, false);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // The swipe indicator still has to be ended even though no request is sent.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true when a student session exists; otherwise it opens HomeActivity, finishes this
     * screen and returns false. An exception is logged and also gives false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        } catch (Exception e) {
            ErrorHandler.Log("RekapPresensiHarianAct.isStudentSessionAvailable", e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void setGui(String mode) {
        try {
            switch (mode) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void createCustomView() {
        LinearLayout ly1 = new LinearLayout(this);
        ly1.setOrientation(LinearLayout.HORIZONTAL);
        // The month label, both spinners and the button sit in one horizontal row on a white
        // background.
        LinearLayout.LayoutParams ly1LP = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
        ly1.setLayoutParams(ly1LP);
        ly1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ly1);

        TextView tvSelJam = new TextView(this);
        // The label width is 120 units scaled by AppRuntime to the screen width.
        LinearLayout.LayoutParams tvSelJamLP = cLP(AppRuntime.adjustScreenWidth(120), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2);
        tvSelJam.setLayoutParams(tvSelJamLP);
        tvSelJam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvSelJam.setText("Bulan: ");
        ly1.addView(tvSelJam);

        Spinner spBulan = new Spinner(this);
        LinearLayout.LayoutParams spBulanLP = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2);
        spBulan.setLayoutParams(spBulanLP);
        ly1.addView(spBulan);
        // SpinnerLoader wraps the raw spinner; the listener defined below reacts to user
        // selections.
        _spBulan = new SpinnerLoader(this, spBulan, new spBulanOnChange());

        Spinner spTahun = new Spinner(this);
        LinearLayout.LayoutParams spTahunLP = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2);
        spTahun.setLayoutParams(spTahunLP);
        ly1.addView(spTahun);
        _spTahun = new SpinnerLoader(this, spTahun, new spTahunOnChange());

        _btShow = new Button(this);
        LinearLayout.LayoutParams btShowLP = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2);
        _btShow.setLayoutParams(btShowLP);
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#ffffff"));
        // The button goes into the separate selection-button container, not into the spinner row.
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestToSchool();
            }
        });

        _lyDetail = new LinearLayout(this);
        _lyDetail.setOrientation(LinearLayout.VERTICAL);
        // Both panels get fixed heights scaled to the screen: 800 units for the detail table and
        // 500 for the summary.
        LinearLayout.LayoutParams lyDetailLP = cLP(ViewGroup.LayoutParams.MATCH_PARENT, AppRuntime.adjustScreenHeight(800), 0, 0, 0, 0);
        _lyDetail.setLayoutParams(lyDetailLP);
        _lyDetail.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lyContent.addView(_lyDetail);

        _lyRekap = new LinearLayout(this);
        _lyRekap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lyRekapLP = cLP(ViewGroup.LayoutParams.MATCH_PARENT, AppRuntime.adjustScreenHeight(500), 0, 20, 0, 0);
        _lyRekap.setLayoutParams(lyRekapLP);
        _lyRekap.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lyContent.addView(_lyRekap);
    }

    /**
     * Builds twelve [key, label] rows with keys "1" to "12" in calendar order, so row index equals
     * month minus one; showSpBulan relies on this for its default position.
     */
    private String loadSpBulan() {
        List<List<String>> jData = new ArrayList<>();
        List<String> jRow;

        jRow = new ArrayList<>();
        jRow.add("1"); jRow.add("Jan");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("2"); jRow.add("Feb");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("3"); jRow.add("Mar");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("4"); jRow.add("Apr");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("5"); jRow.add("Mei");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("6"); jRow.add("Jun");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("7"); jRow.add("Jul");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("8"); jRow.add("Agt");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("9"); jRow.add("Sep");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("10"); jRow.add("Okt");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("11"); jRow.add("Nop");
        jData.add(jRow);

        jRow = new ArrayList<>();
        jRow.add("12"); jRow.add("Des");
        jData.add(jRow);

        //result
        return JsonUtil.toJson(jData);
    }

    /**
     * Lists years from the current year down to Const.StartYear, newest first, with the same text
     * as key and label. For example, current year 2024 and StartYear 2020 give five rows, 2024 to
     * 2020; a StartYear after the current year gives an empty list.
     */
    private String loadSpTahun() {
        List<List<String>> jData = new ArrayList<>();

        //data
        for (int i = _currDate.Year; i >= Const.StartYear; i--) {
            List<String> jRow = new ArrayList<>();
            jRow.add(String.valueOf(i));
            jRow.add(String.valueOf(i));
            jData.add(jRow);
        }

        //result
        return JsonUtil.toJson(jData);
    }

    /**
     * Caches the list JSON, fills the spinner in list order, and selects the row whose key equals
     * SELECTED_VALUE_2, or else current month minus one. For example, key "8" gives position 7;
     * with no match in March, position 2 is used.
     */
    private void showSpBulan(String data) {
        try {
            _cbBulanLoading = true;
            // saveClear returns the new cache id, stored in CACHE_ID_2 so onResumeHandler can find
            // the list again.
            AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);

            List<List<String>> jData = JsonUtil.parseToStringMatrix(data);
            // The LinkedHashMap keeps row order so spinner positions match row indexes i. This
            // holds only while keys are unique, because a repeated key would replace the earlier
            // entry while i keeps counting.
            LinkedHashMap<String, String> listItems = new LinkedHashMap<>();
            int selected = -1;

            for (int i = 0; i < jData.size(); i++) {
                List<String> jRow = jData.get(i);
                listItems.put(jRow.get(0), jRow.get(1));
                if (jRow.get(0).equals(AppRuntime.SELECTED_VALUE_2))
                    selected = i;
            }

            _spBulan.showData(listItems);
            if (selected == -1)
                _spBulan.setPosition((_currDate.Month - 1));
            else
                _spBulan.setPosition(selected);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RekapPresensiHarianAct.showSpBulan", Msg.appErr("arph01"), e);
        }
    }

    /**
     * Same steps as showSpBulan, for the year list. With no match for SELECTED_VALUE_3, position 0
     * is chosen, which is the newest year in the list built by loadSpTahun.
     */
    private void showSpTahun(String data) {
        try {
            _cbTahunLoading = true;
            AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, data);

            List<List<String>> jData = JsonUtil.parseToStringMatrix(data);
            LinkedHashMap<String, String> listItems = new LinkedHashMap<>();
            int selected = -1;

            for (int i = 0; i < jData.size(); i++) {
                List<String> jRow = jData.get(i);
                listItems.put(jRow.get(0), jRow.get(1));
                if (jRow.get(0).equals(AppRuntime.SELECTED_VALUE_3))
                    selected = i;
            }

            _spTahun.showData(listItems);
            if (selected == -1)
                _spTahun.setPosition(0);
            else
                _spTahun.setPosition(selected);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RekapPresensiHarianAct.showSpTahun", Msg.appErr("arph02"), e);
        }
    }

    /**
     * Sends the selected month and year keys as a two-element JSON array, for example
     * ["8","2012"], under the ReportPresensiHarianRekap protocol. The HTTP call runs
     * asynchronously and its outcome arrives in ServerResultListener, which restores the UI.
     */
    private void sendRequestToSchool() {
        try {
            setGui("wait");

            String bulan = _spBulan.getSelectedKey();
            String tahun = _spTahun.getSelectedKey();

            //data
            List<String> jData = new ArrayList<>();
            jData.add(bulan);
            jData.add(tahun);

            //request
            String data = JsonUtil.toJson(jData);
            String request = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportPresensiHarianRekap, data, "");

            //http server
            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl() , new ServerResultListener());
            // The request is sent in the query string under the parameter name "presensiharian".
            http.setQueryString("presensiharian", request);
            http.execute();
        } catch (Exception e) {
            // If building or starting the request throws, the button is enabled again and
            // onDataReceived is called, because no listener callback will come.
            setGui("ready");
            onDataReceived();
            ErrorHandler.InformToast(this, "RekapPresensiHarianAct.showRekapPresensiHarian",
                    Msg.appErr("arph03"), e);
        }
    }

    /**
     * Adds a wrap-content text line to the detail panel; callers clear the panel first.
     */
    private void displayNoResult(String text) {
        TextView tvNoResult = new TextView(this);
        tvNoResult.setText(text);
        LinearLayout.LayoutParams lyNoResultLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvNoResult.setLayoutParams(lyNoResultLP);
        _lyDetail.addView(tvNoResult);
    }

    /**
     * Expects a JSON list whose element 0 is the matrix of per-day rows and element 1 is the
     * summary list. A null parse at either level leaves both panels empty. An empty detail matrix
     * shows only the message, without a summary.
     */
    private void showRekapPresensiHarian(String jdata, boolean addToCache) {
        // The UI is set to ready first, so the button is enabled again even when parsing fails or
        // returns early.
        setGui("ready");
        try {
            _lyRekap.removeAllViews();
            _lyDetail.removeAllViews();

            List<String> jRow = JsonUtil.parseToStringList(jdata);
            if (jRow == null)
                return;

            // Only results from the server are cached; the outer JSON is saved before the inner
            // parts are parsed, so a reply with unusable inner parts is still cached.
            if (addToCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jdata);

            List<List<String>> jDetailPresensi = JsonUtil.parseToStringMatrix(jRow.get(0));
            List<String> jRekap = JsonUtil.parseToStringList(jRow.get(1));
            if ((jDetailPresensi == null) || (jRekap == null))
                return;

            if (jDetailPresensi.size() == 0) {
                displayNoResult("Belum ada data Presensi Harian Siswa");
                return;
            }

            showTableDetail(jDetailPresensi);
            showTableRekap(jRekap);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RekapPresensiHarianAct.showRekapPresensiHarian", Msg.appErr("arph05"), e);
        }
    }

    /**
     * Builds one list row titled "Rekapitulasi" with five label and value pairs. jData must hold
     * at least five values, in the order Hadir, Ijin, Sakit, Cuti, Alpa.
     */
    private void showTableRekap(List<String> jData) {
        ListGridCellStyle standartTextStyle = new ListGridCellStyle();
        standartTextStyle.setTextStyle(15, Typeface.BOLD, 17);

        ListGridDesignLayout designLayout = new ListGridDesignLayout();
        designLayout.MainTitleStyle = standartTextStyle;
        designLayout.IsUsingCheckBox = false;
        designLayout.IsUsingImage = false;
        designLayout.setAlternateColor("#f1fbff", "#FFFFFF");

        // The instance-initializer blocks set the left margin and text style at construction; the
        // widths are set afterwards.
        ListGridCellStyle textStyle1 = new ListGridCellStyle() {
            {
                MarginStart = 10;
                setTextStyle(13, Typeface.NORMAL, 3);
            }
        };
        textStyle1.setWidth(350);

        ListGridCellStyle textStyle2 = new ListGridCellStyle() {
            {
                MarginStart = 10;
                setTextStyle(13, Typeface.BOLD, 5);
            }
        };
        textStyle2.setWidth(200);

        // A single textStyle2 object is changed between addStyle calls, so the colour each sub-row
        // ends up with depends on how SubTextStyleTable keeps the style it is given.
        textStyle2.FgColor = "#228B22";
        designLayout.SubTextStyleTable.addStyle(0, 0, textStyle1);
        designLayout.SubTextStyleTable.addStyle(0, 1, textStyle2);

        textStyle2.FgColor = "#666666";
        designLayout.SubTextStyleTable.addStyle(1, 0, textStyle1);
        designLayout.SubTextStyleTable.addStyle(1, 1, textStyle2);
        designLayout.SubTextStyleTable.addStyle(2, 0, textStyle1);
        designLayout.SubTextStyleTable.addStyle(2, 1, textStyle2);
        designLayout.SubTextStyleTable.addStyle(3, 0, textStyle1);
        designLayout.SubTextStyleTable.addStyle(3, 1, textStyle2);

        textStyle2.FgColor = "#ff3300";
        designLayout.SubTextStyleTable.addStyle(4, 0, textStyle1);
        designLayout.SubTextStyleTable.addStyle(4, 1, textStyle2);

        ListGridData gridData = new ListGridData();
        ListGridData.RowData row = gridData.newRowData();
        row.MainText = "Rekapitulasi";
        row.SubTextTable.addSubText(0, 0, "Hadir: ");
        row.SubTextTable.addSubText(0, 1, jData.get(0));
        row.SubTextTable.addSubText(1, 0, "Ijin: ");
        row.SubTextTable.addSubText(1, 1, jData.get(1));
        row.SubTextTable.addSubText(2, 0, "Sakit: ");
        row.SubTextTable.addSubText(2, 1, jData.get(2));
        row.SubTextTable.addSubText(3, 0, "Cuti: ");
        row.SubTextTable.addSubText(3, 1, jData.get(3));
        row.SubTextTable.addSubText(4, 0, "Alpa: ");
        row.SubTextTable.addSubText(4, 1, jData.get(4));

        gridData.add(row);

        //show listgrid
        ListGridContainer listGrid = new ListGridContainer(this, _lyRekap);
        listGrid.show(designLayout, gridData);
    }

    /**
     * The table has eight header columns. The first is a row-number column, so each data row
     * supplies seven values in header order: date, Hadir, Ijin, Cuti, Sakit, Alpa, Keterangan.
     * This order differs from the summary list, where Sakit comes before Cuti.
     */
    private void showTableDetail(List<List<String>> jData) {
        //designLayout
        TableGridDesignLayout designLayout = new TableGridDesignLayout();
        designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
        designLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
        designLayout.HeaderList.addHeader("Tanggal", 350);
        designLayout.HeaderList.addHeader("Hadir", Gravity.CENTER, 160);
        designLayout.HeaderList.addHeader("Ijin", Gravity.CENTER, 160);
        designLayout.HeaderList.addHeader("Cuti", Gravity.CENTER, 160);
        designLayout.HeaderList.addHeader("Sakit", Gravity.CENTER, 160);
        designLayout.HeaderList.addHeader("Alpa", Gravity.CENTER, 160);
        designLayout.HeaderList.addHeader("Keterangan", 350);

        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT)); //0-tgl
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER)); //1-hadir
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER)); //2-ijin
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER)); //3-cuti
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER)); //4-sakit
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER)); //5-alpa
        designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT)); //6-ket

        //data
        TableGridData gridData = new TableGridData();
        for (int i = 0; i < jData.size(); i++) {
            TableGridData.RowData row = gridData.newRowData();
            // Rows with fewer than seven elements throw here, and the exception is reported by the
            // catch in showRekapPresensiHarian.
            row.addText(jData.get(i).get(0));
            row.addText(jData.get(i).get(1));
            row.addText(jData.get(i).get(2));
            row.addText(jData.get(i).get(3));
            row.addText(jData.get(i).get(4));
            row.addText(jData.get(i).get(5));
            row.addText(jData.get(i).get(6));
            gridData.addRowData(row);
        }

        //show table grid
        TableGridContainer tableGrid = new TableGridContainer(this, _lyDetail);
        tableGrid.show(designLayout, gridData);
    }

    /**
     * The first event after a list load only resets the flag. Later selections clear both panels
     * and store the key, but they do not send a request; the user has to press the button or
     * refresh.
     */
    private class spBulanOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (_cbBulanLoading) {
                _cbBulanLoading = false;
                return;
            }

            _lyDetail.removeAllViews();
            _lyRekap.removeAllViews();
            AppRuntime.SELECTED_VALUE_2 = _spBulan.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    private class spTahunOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (_cbTahunLoading) {
                _cbTahunLoading = false;
                return;
            }

            _lyDetail.removeAllViews();
            _lyRekap.removeAllViews();
            AppRuntime.SELECTED_VALUE_3 = _spTahun.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Each path through OnResponse restores the UI and calls onDataReceived before inspecting the
     * reply.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String httpResult) {
            setGui("ready");
            onDataReceived();
            try {
                // The checks run in this order: an invalid envelope, then a negative server
                // status, then a negative exec code. Each shows its own error code and logs the
                // server message before any data is used.
                ResponseInfo resInfo = ResponseReader.ParseResponseInfo(httpResult);
                if (!resInfo.Valid) {
                    showToast(Msg.appErr("arph04a"));
                    ErrorHandler.Log("RekapPresensiHarian.OnResponse", resInfo.Message, null);
                    return;
                }
                if (resInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("arph04b"));
                    ErrorHandler.Log("RekapPresensiHarian.OnResponse", resInfo.Message, null);
                    return;
                }
                if (resInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("arph04c"));
                    ErrorHandler.Log("RekapPresensiHarian.OnResponse", resInfo.Message, null);
                    return;
                }
                /* script berhasil dieksekusi */
                showRekapPresensiHarian(resInfo.Data, true);
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(RekapPresensiHarianActivity.this, "RekapPresensiHarian.OnResponse",
                        Msg.appErr("arph04d"), e);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception e) {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("arph04e"));
            ErrorHandler.Log("RekapPresensiHarian.OnError", message, e);
        }
    }

    /**
     * Short-duration toast used for server-side error messages.
     */
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}

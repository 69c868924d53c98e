/*
 * Shows the current student's attendance rows for one activity in a table, with the activity name,
 * month and a 5/10/15 selector above it. onCreateHandler saves the intent's "jsontag" JSON to
 * cache slot 4, and onResumeHandler reads it back to fill the labels and the request fields.
 * onResumeHandler then fills the spinner and either draws the table from cache slot 6 or requests
 * it from the school gateway. ServerResultListener checks each reply before caching and drawing
 * it. Spinner changes and swipe-refresh both send a new request, and _cbJumlahLoading makes the
 * listener skip the selection event caused by refilling the spinner.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class DetailKegiatanSptActivity extends BaseSwipeReportActivity {
    /**
     * Filled by showInfoKegiatan from positions 0, 2 and 3 of the cached info list and sent as the
     * first three request parameters; they stay null if no info was cached.
     */
    private String _idKegiatan;
    private String _bulan;
    private String _tahun;

    private TextView _tvKegiatan;
    private TextView _tvBulan;
    private SpinnerLoader _spJumlah;

    /**
     * Set true just before the spinner is refilled so that spJumlahOnChange ignores the next
     * selection event; cleared by that event or by a failed refill.
     */
    private boolean _cbJumlahLoading;

    public DetailKegiatanSptActivity() {
        super("PRESENSI", "Daftar Presensi Kegiatan");
    }

    @Override
    protected void onCreateHandler() {
        // The id returned by saveClear is kept in AppRuntime.CACHE_ID_4 so onResumeHandler can
        // read the same entry back.
        String idReportKegiatan = getIntent().getStringExtra("jsontag");
        AppRuntime.CACHE_ID_4 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_4, idReportKegiatan);
    }

    @Override
    protected void onResumeHandler() {
        try {
            // When there is no session, isStudentSessionAvailable has already opened HomeActivity
            // and finished this one, so nothing else runs.
            if (!isStudentSessionAvailable())
                return;

            // Info Kegiatan
            String json = CacheDataManager.getString(Tag.REPORT_IDENTITY_4, AppRuntime.CACHE_ID_4);
            // With nothing cached the labels keep "-" and the three request fields stay null.
            if (json != null)
                showInfoKegiatan(json);

            // Data
            json = loadSpJumlah();
            // The spinner is refilled on every resume, and its selection is restored from
            // AppRuntime.SELECTED_VALUE_5.
            showSpJumlah(json);

            // presensi kegiatan
            json = CacheDataManager.getString(Tag.REPORT_IDENTITY_6, AppRuntime.CACHE_ID_6);
            // A cached table is drawn with cache=false so it is not saved again; the network is
            // used only when slot 6 holds nothing.
            if (json != null)
                showPresensiKegiatanSpt(json, false);
            else
                sendRequestToSchool();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DetailKegiatanSptAct.onResumeHandler", Msg.appErr("adpk01"), ex);
        }
    }

    /**
     * Receives "wait" and "ready" around requests; the body is empty, so those calls change
     * nothing in this class.
     */
    @Override
    protected void setGui(String action) {
    }

    @Override
    protected void onSwipeRefresh() {
        // Ends the refresh indicator here because no request will be sent.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is non-null; a missing session also
     * redirects to HomeActivity, and an exception during the check is logged and counts as no
     * session.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession == null) {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                finish();
                return false;
            }
        } catch (Exception ex) {
            ErrorHandler.Log("DetailKegiatanSptAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * Expects at least five strings: 0 is the activity id, 1 the activity name shown, 2 and 3 the
     * month and year kept for the request, 4 the month text shown. A shorter list throws and ends
     * in the error toast.
     */
    private void showInfoKegiatan(String json) {
        try {
            List<String> infoKegiatan = JsonUtil.parseToStringList(json);
            if (infoKegiatan == null)
                return;

            _idKegiatan = infoKegiatan.get(0);
            _tvKegiatan.setText(infoKegiatan.get(1));
            _bulan = infoKegiatan.get(2);
            _tahun = infoKegiatan.get(3);
            _tvBulan.setText(infoKegiatan.get(4));
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DetailKegiatanSptAct.onResumeHandler", Msg.appErr("adpk03"), ex);
        }
    }

    /**
     * Builds three white rows in _lySelectionList: activity label and value, month label and
     * value, and the "Data" label with the spinner and a trailing text. Each left label uses the
     * width AppRuntime.adjustScreenWidth(175), so the values line up. _tvKegiatan, _tvBulan and
     * _spJumlah are created here and must exist before onResumeHandler uses them.
     */
    @Override
    protected void createCustomView() {
        // kegiatan
        LinearLayout lyKegiatan = new LinearLayout(this);
        lyKegiatan.setOrientation(LinearLayout.HORIZONTAL);
        lyKegiatan.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyKegiatan.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyKegiatan);

        TextView tvKegiatan = new TextView(this);
        tvKegiatan.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvKegiatan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvKegiatan.setText("Kegiatan: ");
        lyKegiatan.addView(tvKegiatan);

        _tvKegiatan = new TextView(this);
        _tvKegiatan.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _tvKegiatan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        _tvKegiatan.setText("-");
        lyKegiatan.addView(_tvKegiatan);

        // bulan
        LinearLayout lyBulan = new LinearLayout(this);
        lyBulan.setOrientation(LinearLayout.HORIZONTAL);
        lyBulan.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyBulan.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyBulan);

        TextView tvBulan = new TextView(this);
        tvBulan.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvBulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvBulan.setText("Bulan: ");
        lyBulan.addView(tvBulan);

        _tvBulan = new TextView(this);
        _tvBulan.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _tvBulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        _tvBulan.setText("-");
        lyBulan.addView(_tvBulan);

        // jumlah
        LinearLayout lyJumlah = new LinearLayout(this);
        lyJumlah.setOrientation(LinearLayout.HORIZONTAL);
        lyJumlah.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyJumlah.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyJumlah);

        TextView tvData = new TextView(this);
        tvData.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvData.setText("Data: ");
        lyJumlah.addView(tvData);

        Spinner spJumlah = new Spinner(this);
        spJumlah.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyJumlah.addView(spJumlah);

        TextView tvPresensiTerakhir = new TextView(this);
        tvPresensiTerakhir.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
        tvPresensiTerakhir.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvPresensiTerakhir.setText("presensi terakhir");
        lyJumlah.addView(tvPresensiTerakhir);


        // SpinnerLoader links the spinner to spJumlahOnChange; sendRequestToSchool reads the
        // selected key through it.
        _spJumlah = new SpinnerLoader(this, spJumlah, new spJumlahOnChange());
    }

    /**
     * Sends the list [idKegiatan, bulan, tahun, selected key], for example [id, bulan, tahun,
     * "10"], as JSON together with the student session and protocol
     * ReportPresensiKegiatanDetailSpt. It goes to the school gateway under the query name
     * "presensikegiatan". The reply arrives later in ServerResultListener.
     */
    private void sendRequestToSchool() {
        try {
            setGui("wait");

            // protocol
            int protocol = UserProtocol.ReportPresensiKegiatanDetailSpt;

            // parameter
            String jsonTag = _spJumlah.getSelectedKey();
            List<String> jsonData = new ArrayList<String>();
            jsonData.add(_idKegiatan);
            jsonData.add(_bulan);
            jsonData.add(_tahun);
            jsonData.add(jsonTag);

            String parameter = JsonUtil.toJson(jsonData);
            String queryValue = RequestBuilder.CreateWithStudentSession("", "", protocol, parameter, "");
            HttpManager httpMgr = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpMgr.setQueryString("presensikegiatan", queryValue);
            httpMgr.execute();
        } catch (Exception ex) {
            // Setup failed before anything was sent, so no listener callback will reset the GUI.
            setGui("ready");
            ErrorHandler.InformToast(this, "DetailKegiatanSptAct.showPresensiKegiatanSpt", Msg.appErr("adpk05"), ex);
        }
    }

    /**
     * cache is true only for fresh server data, so only a reply is saved into slot 6 and its id
     * kept in CACHE_ID_6. A null parse returns early, but the finally block still calls
     * setGui("ready").
     */
    private void showPresensiKegiatanSpt(String json, boolean cache) {
        try {
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            if (data == null)
                return;

            if (cache)
                AppRuntime.CACHE_ID_6 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_6, json);

            // table design layout
            TableGridDesignLayout dsLayout = new TableGridDesignLayout();
            // Rows alternate by index: even rows are white and odd rows light blue.
            dsLayout.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int column) {
                    if (row % 2 == 0)
                        return Color.parseColor("#ffffff");
                    return Color.parseColor("#eaf6ff");
                }
            };

            dsLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Six headers with widths in grid units, followed by six column styles in the same
            // order; the first column uses the row-number style.
            dsLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            dsLayout.HeaderList.addHeader("Tanggal", 250);
            dsLayout.HeaderList.addHeader("Masuk", Gravity.CENTER, 180);
            dsLayout.HeaderList.addHeader("Pulang", Gravity.CENTER, 180);
            dsLayout.HeaderList.addHeader("Telat", Gravity.CENTER, 200);
            dsLayout.HeaderList.addHeader("Keterangan", 350);

            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            dsLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));

            // table data
            TableGridData dataGrid = new TableGridData();
            // Each server row must have at least five fields. Fields 1 and 2 are cut to hour and
            // minute with DateUtil.onlyHourMinute, and fields 0, 3 and 4 are passed as they are.
            // Five texts are added per row against the six headers.
            for (int i = 0; i < data.size(); i++) {
                TableGridData.RowData rowData = dataGrid.newRowData();
                rowData.addText(data.get(i).get(0));
                rowData.addText(DateUtil.onlyHourMinute(data.get(i).get(1)));
                rowData.addText(DateUtil.onlyHourMinute(data.get(i).get(2)));
                rowData.addText(data.get(i).get(3));
                rowData.addText(data.get(i).get(4));

                dataGrid.addRowData(rowData);
            }

            // A new container is built on _lyContent for each draw; the spinner handler empties
            // _lyContent before it sends a request.
            TableGridContainer tableContainer = new TableGridContainer(this, _lyContent);
            tableContainer.show(dsLayout, dataGrid);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DetailKegiatanSptAct.showPresensiKegiatanSpt", Msg.appErr("adpk09"), ex);
        } finally {
            setGui("ready");
        }
    }

    /**
     * Returns the fixed options as a JSON matrix of [key, label] pairs: "5"/"   5 ", "10"/"  10 ",
     * "15"/"  15 ". showSpJumlah parses this back.
     */
    private String loadSpJumlah() {
        List<List<String>> dsValues = new ArrayList<List<String>>();
        List<String> dValues;

        dValues = new ArrayList<String>();
        dValues.add("5");
        dValues.add("   5 ");
        dsValues.add(dValues);

        dValues = new ArrayList<String>();
        dValues.add("10");
        dValues.add("  10 ");
        dsValues.add(dValues);

        dValues = new ArrayList<String>();
        dValues.add("15");
        dValues.add("  15 ");
        dsValues.add(dValues);

        return JsonUtil.toJson(dsValues);
    }

    /**
     * Keys map to labels in a LinkedHashMap, so the spinner keeps the list order. The position to
     * select is the one whose key equals AppRuntime.SELECTED_VALUE_5. For example "10" selects
     * index 1, and a null or unknown value selects index 0.
     */
    private void showSpJumlah(String json) {
        try {
            // init
            _cbJumlahLoading = true;

            // show
            List<List<String>> spdata = JsonUtil.parseToStringMatrix(json);
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            int selectedIndex = -1;

            int size = spdata.size();
            for (int i = 0; i < size; i++) {
                List<String> item = spdata.get(i);
                values.put(item.get(0), item.get(1));

                String selectedValue = AppRuntime.SELECTED_VALUE_5;
                if (item.get(0).equals(selectedValue))
                    selectedIndex = i;
            }

            _spJumlah.showData(values);
            // With no saved match, the first option ("5") is selected.
            if (selectedIndex == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(selectedIndex);
        } catch (Exception ex) {
            // Clears the flag so that the next real user selection is not swallowed after a failed
            // refill.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "DetailKegiatanSptAct.showSpJumlah", Msg.appErr("adpk02"), ex);
        }
    }

    /*==== Region: Callback ====*/

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The first event after showSpJumlah set the flag comes from filling the spinner, not
            // from the user, so it is consumed without sending a request.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            // Removes the old table and saves the new key, so the next resume restores this choice
            // before the request is sent.
            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_5 = _spJumlah.getSelectedKey();
            sendRequestToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /*==== End Region: Callback ====*/

    /*==== Begin Region: Web Service Listener ====*/

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the reply to sendRequestToSchool. Both callbacks reset the GUI and call
     * onDataReceived before doing anything else.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result, String detailResult) {
            // enable GUI
            setGui("ready");
            onDataReceived();

            // proses hasil
            try {
                // Three checks run in order: an invalid response gives an app error, a negative
                // ServerStatus gives a school-connection error, and a negative ExecCode gives a
                // school-app error. Each one toasts, logs info.Message and returns without
                // caching. Only when all three pass is info.Data cached and drawn.
                ResponseInfo info = ResponseReader.ParseResponseInfo(detailResult);

                if (!info.Valid) {
                    showToast(Msg.appErr("adpk06a"));
                    ErrorHandler.Log("DetailKegiatanSptAct.OnResponse", info.Message, null);
                    return;
                }

                if (info.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("adpk06b"));
                    ErrorHandler.Log("DetailKegiatanSptAct.OnResponse", info.Message, null);
                    return;
                }

                if (info.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("adpk06c"));
                    ErrorHandler.Log("DetailKegiatanSptAct.OnResponse", info.Message, null);
                    return;
                }

                showPresensiKegiatanSpt(info.Data, true);
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(DetailKegiatanSptActivity.this, "DetailKegiatanSptAct.OnResponse", Msg.appErr("apk04d"), ex);
            }
        }

        @Override
        public void OnError(String result, String resultDesc, Exception ex) {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("apk04e"));
            ErrorHandler.Log("DetailKegiatanSptAct.OnError", resultDesc, ex);
        }
    }

    /*==== End Region: Web Service Listener ====*/
}

/*
 * Shows the current student's most recent daily attendance records as a table, with a spinner that
 * picks how many records to request (5, 10 or 15). On resume it refills the spinner and then draws
 * the cached response if one exists, or asks the school gateway if not. Swipe refresh and user
 * spinner changes send a new request. A response must pass validity, server status and exec code
 * checks before it is cached and drawn with the table grid classes. setGui switches the loading
 * label and show button, and _cbJumlahLoading makes the listener skip the selection event raised
 * while the spinner is filled.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import android.content.Intent;
import android.graphics.Color;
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

public class PresensiHarianSptActivity extends BaseSwipeReportActivity {
    public PresensiHarianSptActivity() {
        super("PRESENSI", "Presensi Harian Terakhir");
    }

    @Override
    protected void onCreateHandler() {
    }

    @Override
    protected void onResumeHandler() {
        // Without a student session the check has already started HomeActivity and finished this
        // activity, so nothing else may run here.
        if (!isStudentSessionAvailable())
            return;

        // The spinner is rebuilt on every resume from the fixed list. showSpJumlah sets
        // _cbJumlahLoading first, so the selection event that filling causes does not start a
        // request.
        showSpJumlah(loadSpJumlah());
        _lyContent.removeAllViews();
        // A null cached string means no earlier response was saved under CACHE_ID_1, so the
        // gateway is asked. A cached string is drawn with saveToCache false, so it is not written
        // again.
        String prevRes = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
        if (prevRes == null)
            sendRequestToSchool();
        else
            showPresensiHarianSpt(prevRes, false);
    }

    @Override
    protected void onSwipeRefresh() {
        if (!isStudentSessionAvailable()) {
            // Called before the early return so the base class's refresh cycle is closed even
            // though no request is sent.
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    private boolean isStudentSessionAvailable() {
        //make sure user has student session, otherwise redirect to home activity
        try {
            // Returns false after redirecting, and also when any exception is thrown, in which
            // case no redirect takes place.
            if (AppRuntime.StudentSession != null)
                return true;

            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        } catch (Exception ex) {
            ErrorHandler.Log("PresensiHarianSptAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }


    @Override
    protected void setGui(String state) {
        try {
            // States other than "wait" and "ready" change nothing. Exceptions are swallowed, so a
            // missing view never ends a request path here.
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private Button _btShow;

    @Override
    protected void createCustomView() {
        // Builds one horizontal row that reads "Data: [spinner] presensi terakhir". _spJumlah is
        // created at the end of this method, and showSpJumlah and sendRequestToSchool rely on it
        // existing.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(linearLayout);

        TextView tvTitle = new TextView(this);
        tvTitle.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTitle.setText("Data: ");
        linearLayout.addView(tvTitle);

        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        linearLayout.addView(spinner);

        TextView tvInfo = new TextView(this);
        tvInfo.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvInfo.setText("presensi terakhir");
        linearLayout.addView(tvInfo);

        _spJumlah = new SpinnerLoader(this, spinner, new spJumlahOnChange());
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // ignore the selection event raised while the spinner is being filled
            if (_cbJumlahLoading) {
                // The flag is cleared after one skipped event, so every later user selection
                // clears the table and sends a request.
                _cbJumlahLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            // Keeps the chosen key in SELECTED_VALUE_1 so the next showSpJumlah puts the spinner
            // back on the same entry.
            AppRuntime.SELECTED_VALUE_1 = _spJumlah.getSelectedKey();
            sendRequestToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void sendRequestToSchool() {
        try {
            setGui("wait");

            // The selected key, for example "10", is passed as the record limit. The request goes
            // to the school gateway URL as query parameter "presensiharian", and the answer comes
            // back through ServerResultListener.
            String limit = _spJumlah.getSelectedKey();
            String data = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPresensiHarianSpt, limit, "");
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("presensiharian", data);
            httpManager.execute();
        } catch (Exception ex) {
            // Re-enables the GUI when building or starting the request fails, because no listener
            // callback will do it.
            setGui("ready");
            ErrorHandler.InformToast(this, "PresensiHarianSptAct.showPresensiHarianSpt", Msg.appErr("aph01"), ex);
        }

    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String requestId, String res) {
            // The GUI is unlocked before parsing, so a malformed response cannot leave the loading
            // label showing.
            setGui("ready");
            onDataReceived();
            try {
                _lyContent.removeAllViews();

                // The checks run in order: invalid response, then negative server status, then
                // negative exec code. Each shows its own message code and logs ri.Message, and the
                // content area, already cleared above, stays empty.
                ResponseInfo ri = ResponseReader.ParseResponseInfo(res);
                if (!ri.Valid) {
                    showToast(Msg.appErr("aph03a"));
                    ErrorHandler.Log("PresensiHarianAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aph03b"));
                    ErrorHandler.Log("PresensiHarianAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aph03c"));
                    ErrorHandler.Log("PresensiHarianAct_OnResponse", ri.Message, null);
                    return;
                }

                // Only data that passed all three checks is cached, through saveToCache true.
                showPresensiHarianSpt(ri.Data, true);
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(PresensiHarianSptActivity.this, "PresensiHarianAct_OnResponse", Msg.appErr("aph05"), ex);
            }
        }

        @Override
        public void OnError(String requestId, String error, Exception ex) {
            // Network-level failure: the GUI and the data-received hook are reset the same way as
            // on a response, and then a connection error is shown.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aph03d"));
            ErrorHandler.Log("PresensiHarianAct_OnError", error, ex);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //region show data
    private SpinnerLoader _spJumlah;
    private boolean _cbJumlahLoading;

    private String loadSpJumlah() {
        // Each inner list is a [key, label] pair, and the labels carry padding spaces. The result
        // is JSON like [["5","   5 "],["10","  10  "],["15","  15  "]].
        List<String> ls1 = new ArrayList<>();
        ls1.add("5");
        ls1.add("   5 ");
        List<String> ls2 = new ArrayList<>();
        ls2.add("10");
        ls2.add("  10  ");
        List<String> ls3 = new ArrayList<>();
        ls3.add("15");
        ls3.add("  15  ");

        List<List<String>> sls = new ArrayList<>();
        sls.add(ls1);
        sls.add(ls2);
        sls.add(ls3);

        return JsonUtil.toJson(sls);
    }

    private void showSpJumlah(String data) {
        try {
            _cbJumlahLoading = true;

            // Saves the spinner JSON under REPORT_IDENTITY_2 and keeps the id that is returned in
            // CACHE_ID_2.
            AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);

            List<List<String>> arrayList = JsonUtil.parseToStringMatrix(data);
            // A LinkedHashMap keeps insertion order, so loop index i matches the spinner position
            // passed to setPosition.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            int pos = -1;
            for (int i = 0; i < arrayList.size(); i++) {
                List<String> in = arrayList.get(i);
                map.put(in.get(0), in.get(1));
                if (in.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    pos = i;
            }
            _spJumlah.showData(map);
            // pos stays -1 when SELECTED_VALUE_1 matches no key, for example when nothing has been
            // chosen yet, and the spinner then falls back to the first entry, "5".
            if (pos == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(pos);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "PresensiHarianSptAct_showSpJumlah", Msg.appErr("aph02"), ex);
        }
    }

    private void displayNoResult(String message) {
        TextView tvNoResult = new TextView(this);
        tvNoResult.setText(message);
        tvNoResult.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        _lyContent.addView(tvNoResult);
    }
    //endregion

    //region show presensi harian
    private void showPresensiHarianSpt(String resData, boolean saveToCache) {
        try {
            // A null parse result returns without drawing anything, and the finally block still
            // resets the GUI.
            List<List<String>> arrayList = JsonUtil.parseToStringMatrix(resData);
            if (arrayList == null)
                return;

            // The cache is written before the empty check, so an empty result is cached too, and
            // the next resume shows the no-data message without a request.
            if (saveToCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, resData);

            if (arrayList.size() == 0) {
                displayNoResult("Belum ada data Presensi Harian Siswa dari DALNEZA SPT Fingerprint");
                return;
            }


            TableGridDesignLayout designLayout = new TableGridDesignLayout();
            designLayout.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int rowIndex, int colIndex) {
                    // Rows alternate in colour: row 0 is white, row 1 light blue, row 2 white
                    // again.
                    if (rowIndex % 2 == 0)
                        return Color.parseColor("#ffffff");
                    else
                        return Color.parseColor("#eaf6ff");
                }
            };

            //style header cell
            designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Six headers and six column styles are declared, with widths in the units addHeader
            // takes, and each row supplies five texts. The first column uses the row-number style.
            designLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            designLayout.HeaderList.addHeader("Tanggal", 280);
            designLayout.HeaderList.addHeader("Masuk", Gravity.CENTER, 200);
            designLayout.HeaderList.addHeader("Pulang", Gravity.CENTER, 200);
            designLayout.HeaderList.addHeader("Telat", Gravity.CENTER, 220);
            designLayout.HeaderList.addHeader("Keterangan", 350);

            //style column cell
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));

            TableGridData tableGridData = new TableGridData();
            for (int i = 0; i < arrayList.size(); i++) {
                TableGridData.RowData rowData = tableGridData.newRowData();
                rowData.addText(arrayList.get(i).get(0));
                // Fields 1 and 2 are cut to hour and minute through DateUtil.onlyHourMinute, and
                // fields 0, 3 and 4 go in as received. Every inner list needs at least five
                // entries, or get throws and the aph06 message is shown.
                rowData.addText(DateUtil.onlyHourMinute(arrayList.get(i).get(1)));
                rowData.addText(DateUtil.onlyHourMinute(arrayList.get(i).get(2)));
                rowData.addText(arrayList.get(i).get(3));
                rowData.addText(arrayList.get(i).get(4));
                tableGridData.addRowData(rowData);
            }

            // The container renders the grid into _lyContent, which callers have already cleared.
            TableGridContainer tableGridContainer = new TableGridContainer(this, _lyContent);
            tableGridContainer.show(designLayout, tableGridData);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "JadwalKelasAct_showPresensiHarianSpt", Msg.appErr("aph06"), ex);
        } finally {
            // Runs on every path, including the early returns above, so the show button is
            // re-enabled after cached or network data is drawn.
            setGui("ready");
        }
    }
    //endregion
}

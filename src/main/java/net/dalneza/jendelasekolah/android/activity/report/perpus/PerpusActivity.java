/*
 * Shows the current student's library borrowing history as a table, with a spinner for how many
 * recent loans (5, 10 or 15) to ask for. On resume it fills the spinner from a fixed list, then
 * draws cached loan JSON if there is any, or else requests fresh data from the school gateway.
 * Swipe refresh, a spinner change and the server reply all pass through showPerpusPinjam: the
 * no-argument form sends the request, and the listener hands the reply data to the two-argument
 * form, which caches it and builds the grid. setGui switches the loading label and Show button
 * around each request, and a missing student session sends the user back to the home screen.
 */
package net.dalneza.jendelasekolah.android.activity.report.perpus;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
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
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class PerpusActivity extends BaseSwipeReportActivity {
    private Button _btShow;
    private boolean _cbJumlahLoading;
    /**
     * Set while showSpJumlah fills the spinner from code, so that the first selection event this
     * fires is swallowed instead of sending a request.
     */
    private SpinnerLoader _spJumlah;

    public PerpusActivity() {
        super("PERPUSTAKAAN", "Riwayat Peminjaman");
    }

    @Override
    protected void onResumeHandler() {
        try {
            // After a redirect to the home screen this activity is already finishing, so nothing
            // else may run.
            if (!isStudentSessionAvailable()) {
                return;
            }

            // The spinner is rebuilt on every resume; AppRuntime.SELECTED_VALUE_2 keeps the user's
            // earlier choice across these rebuilds.
            showSpJumlah(loadSpJumlah());

            // Cached JSON is drawn with fromServer false, so it is not saved again; the network is
            // used only when nothing is cached.
            String json = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (json == null) showPerpusPinjam();
            else showPerpusPinjam(json, false);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "PerpusAct.onResumeHandler",
                    Msg.appErr("app01"), e);
        }
    }

    @Override
    protected void onCreateHandler() {
        // handled in onResumeHandler
    }

    @Override
    protected void onSwipeRefresh() {
        // The refresh indicator must still be stopped here, because no request will come back to
        // stop it.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        showPerpusPinjam();
    }

    /**
     * Returns true when a student session exists; otherwise it opens HomeActivity, finishes this
     * activity and returns false. Any exception is logged and also gives false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null) return true;

            Intent reg = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(reg);
            finish();

            return false;
        } catch (Exception e) {
            ErrorHandler.Log("PerpusAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void setGui(String gui) {
        try {
            // Only "wait" and "ready" change the UI; any other value does nothing, and exceptions
            // are swallowed so a UI toggle never aborts the caller.
            switch (gui) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void createCustomView() {
        // Builds one row, "Jumlah: [spinner] peminjaman terakhir", and adds it to the selection
        // area above the content.
        LinearLayout lyJumlah = new LinearLayout(this);
        lyJumlah.setOrientation(LinearLayout.HORIZONTAL);
        lyJumlah.setLayoutParams(cLP(MP, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyJumlah.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyJumlah);

        TextView label = new TextView(this);
        // The 150 width is scaled by AppRuntime.adjustScreenWidth to fit the device.
        label.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setText("Jumlah: ");
        lyJumlah.addView(label);

        Spinner spJmlh = new Spinner(this);
        spJmlh.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2, 2, 2, 2));
        lyJumlah.addView(spJmlh);
        label = new TextView(this);
        label.setLayoutParams(cLP(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                5, 2, 2, 2));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setText("peminjaman terakhir");
        lyJumlah.addView(label);

        _spJumlah = new SpinnerLoader(this, spJmlh, new spJumlahOnChange());
    }

    /**
     * Each entry is a [key, label] pair; the label is padded with spaces for display, and the key
     * is what gets sent to the server. The result looks like [["5","   5 "],["10","  10
     * "],["15","  15  "]].
     */
    private String loadSpJumlah() {
        List<List<String>> items = new ArrayList<>();

        List<String> item0 = new ArrayList<>();
        item0.add("5");
        item0.add("   5 ");
        items.add(item0);

        List<String> item1 = new ArrayList<>();
        item1.add("10");
        item1.add("  10  ");
        items.add(item1);

        List<String> item2 = new ArrayList<>();
        item2.add("15");
        item2.add("  15  ");
        items.add(item2);

        return JsonUtil.toJson(items);
    }

    private void showSpJumlah(String json) {
        try {
            _cbJumlahLoading = true;

            // The option JSON is stored under REPORT_IDENTITY_2, and the returned cache id is kept
            // in AppRuntime.CACHE_ID_2.
            AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, json);
            List<List<String>> items = JsonUtil.parseToStringMatrix(json);

            // Stays -1 when no key matches SELECTED_VALUE_2, for example on first use, and the
            // spinner then falls back to position 0 ("5"). A saved "10" gives position 1.
            int selectedPos = -1;
            // LinkedHashMap keeps insertion order, so the spinner lists the options in list order;
            // a repeated key would replace the earlier entry.
            LinkedHashMap<String, String> cbfItems = new LinkedHashMap<String, String>();
            for (int i = 0; i < items.size(); i++) {
                List<String> item = items.get(i);

                cbfItems.put(item.get(0), item.get(1));
                if (item.get(0).equals(AppRuntime.SELECTED_VALUE_2)) selectedPos = i;
            }

            _spJumlah.showData(cbfItems);
            if (selectedPos == -1) _spJumlah.setPosition(0);
            else _spJumlah.setPosition(selectedPos);
        } catch (Exception e) {
            // Cleared on failure so that the next real selection by the user is not ignored.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "PerpusAct_showSpJumlah",
                    Msg.appErr("app02"), e);
        }
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Consumes the one callback caused by the fill in showSpJumlah.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            // The old table is removed before the request, and the chosen key is stored globally
            // so the next resume selects it again.
            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_2 = _spJumlah.getSelectedKey();
            showPerpusPinjam();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    ////// showPerpusPinjam

    private void showPerpusPinjam() {
        try {
            setGui("wait");

            // The selected key, such as "10", becomes the data argument of a ReportPerpusPinjam
            // request built from the student session.
            String data = _spJumlah.getSelectedKey();
            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusPinjam,
                    data, "");

            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The request goes under the "perpuspinjam" query parameter, and the reply arrives
            // asynchronously in ServerResultListener.
            hm.setQueryString("perpuspinjam", request);
            hm.execute();
        } catch (Exception e) {
            // If the request cannot be built or started, the UI is turned back on so the user can
            // try again.
            setGui("ready");
            ErrorHandler.InformToast(this, "PerpusAct_showPerpusPinjam",
                    Msg.appErr("app03"), e);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String url, String response) {
            // These run first for every reply, so the loading state and swipe refresh end even
            // when the reply is rejected below.
            setGui("ready");
            onDataReceived();

            try {
                _lyContent.removeAllViews();

                ResponseInfo respInfo = ResponseReader.ParseResponseInfo(response);
                // Three checks in order: a malformed reply, a negative server status and a
                // negative execution code. Each shows its own toast, logs the reply message and
                // leaves the content area empty.
                if (!respInfo.Valid) {
                    showToast(Msg.appErr("app04a"));
                    ErrorHandler.Log("PerpusAct_OnResponse", respInfo.Message, null);
                    return;
                }

                if (respInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("app04b"));
                    ErrorHandler.Log("PerpusAct_OnResponse", respInfo.Message, null);
                    return;
                }

                if (respInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("app04c"));
                    ErrorHandler.Log("PerpusAct_OnResponse", respInfo.Message, null);
                    return;
                }

                // Only a reply that passes all checks is drawn, with fromServer true so that it
                // also replaces the cache.
                showPerpusPinjam(respInfo.Data, true);
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(PerpusActivity.this,
                        "PerpusAct_OnResponse", Msg.appErr("app06"), e);
            }
        }

        @Override
        public void OnError(String url, String message, Exception ex) {
            // Transport failures end the loading state the same way as replies do, but draw
            // nothing.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("app04d"));
            ErrorHandler.Log("PerpustAct_OnError", message, ex);
        }
    }

    private void displayNoResult(String message) {
        TextView tvNoResult = new TextView(this);
        tvNoResult.setText(message);
        tvNoResult.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tvNoResult);
    }

    private void showPerpusPinjam(String json, boolean fromServer) {
        try {
            // A null parse result returns without drawing; the finally block still turns the UI
            // back on.
            List<List<String>> items = JsonUtil.parseToStringMatrix(json);
            if (items == null) return;

            if (fromServer) {
                // Server data is cached before the empty check, so an empty result is cached too
                // and is shown again as "no data" on the next resume.
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, json);
            }

            if (items.size() == 0) {
                displayNoResult("Belum ada data Peminjaman Perpustakaan");
                return;
            }

            TableGridDesignLayout designLayout = new TableGridDesignLayout();
            designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // There are four headers with widths 100, 520, 275 and 275, and four column styles in
            // the same order; the first column uses the row-number style.
            designLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            designLayout.HeaderList.addHeader("Pustaka", 520);
            designLayout.HeaderList.addHeader("Tgl Pinjam", Gravity.CENTER, 275);
            designLayout.HeaderList.addHeader("Tgl Kembali", Gravity.CENTER, 275);

            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(11, Gravity.LEFT));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(11, Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(11, Gravity.CENTER));

            TableGridData content = new TableGridData();
            for (int i = 0; i < items.size(); i++) {
                TableGridData.RowData row = content.newRowData();
                // Each row needs at least four entries: entry 1 and entry 0 share one cell, split
                // by a line break, and entries 2 and 3 fill the two date columns. A shorter row
                // throws, and the catch below shows the app09 toast.
                row.addText(items.get(i).get(1) + "\n" + items.get(i).get(0));
                row.addText(items.get(i).get(2));
                row.addText(items.get(i).get(3));

                content.addRowData(row);
            }

            // The grid is drawn inside _lyContent, which was cleared when the request was sent or
            // the reply arrived.
            TableGridContainer tableContainer = new TableGridContainer(this, _lyContent);
            tableContainer.show(designLayout, content);
        } catch (Exception e) {
            ErrorHandler.InformToast(PerpusActivity.this,
                    "PerpusAct_showPerpusPinjam", Msg.appErr("app09"), e);
        } finally {
            // The finally block makes sure the UI always ends in the ready state, whether the data
            // was drawn, was empty or failed.
            setGui("ready");
        }
    }
}

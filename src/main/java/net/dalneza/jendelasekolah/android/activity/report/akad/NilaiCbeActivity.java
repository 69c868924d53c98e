/*
 * Shows a student's exam result table for a chosen subject and row count, with a per-row image
 * that can open a question view screen. A subject spinner is filled from a cached JSON list or
 * from a school-gateway request. A fixed count spinner offers 5/10/15/20. The button or a swipe
 * refresh sends both choices to the gateway, and one listener routes each reply by its query key
 * into the spinner or the grid. Cache ids, the last chosen spinner keys and two loading flags are
 * shared across these steps. createCustomView must have built the spinners and button before
 * onResumeHandler, setGui or sendRequestToSchool run.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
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
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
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
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class NilaiCbeActivity extends BaseSwipeReportActivity {
    private SpinnerLoader _spPelajaran;
    private SpinnerLoader _spJumlah;
    private Button _btShow;

    /**
     * Each flag is set just before the code fills its spinner, so the spinner's listener ignores
     * the selection event that the fill causes. The listener clears the flag on the first event it
     * receives.
     */
    private boolean _cbPelajaranLoading;
    private boolean _cbJumlahLoading;

    public NilaiCbeActivity() {
        super("AKADEMIK", "Nilai & Soal Ujian CBE");
    }

    @Override
    protected void onCreateHandler() {

    }

    /**
     * Runs on every resume. It checks the session, then rebuilds the count spinner from the fixed
     * list. The subject spinner comes from cache or, on a cache miss, from the server. A cached
     * result table is redrawn with saveCache false, so it is not written back.
     */
    @Override
    protected void onResumeHandler() {
        try {
            if (!isStudentSessionAvailable()) return;

            String jsonJumlah = loadSpJumlah();
            showSpJumlah(jsonJumlah);

            String jsonPelajaran = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (jsonPelajaran == null) {
                sendRequest_getPelajaranUjianCbe();
            }
            else {
                loadSpPelajaran(jsonPelajaran, false);
            }

            String jsonNilai = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (jsonNilai != null) {
                displayNilaiCbe(jsonNilai, false);
            }
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(this, "NilaiCbeAct_onResumeHandler()", Msg.appErr("anc01"), ex);
        }
    }

    /**
     * The refresh indicator must be stopped on the early exit here. On the normal path,
     * sendRequestToSchool and the response listener handle it.
     */
    @Override
    protected void onSwipeRefresh() {
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity and
     * finishes this screen so none of the later steps run. An exception returns false without
     * navigating.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null) return true;

            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        }
        catch (Exception ex) {
            ErrorHandler.Log("NilaiCbeAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Requests the subject list. The query key "daftarpelajaran" also comes back as the from
     * argument, which ServerResultListener uses to send the reply to loadSpPelajaran.
     */
    private void sendRequest_getPelajaranUjianCbe() {
        try {
            setGui("wait");

            String requestData = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportAkadDaftarPelajaranCbe, "", "");

            HttpManager client = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            client.setQueryString("daftarpelajaran", requestData);
            client.execute();
        }
        catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiCbeAct_sendRequest_getPelajaranUjianCbe", Msg.appErr("anc02"), ex);
        }
    }

    /**
     * Only "wait" and "ready" have an effect; any other mode does nothing. Exceptions are
     * swallowed, so a call made before _btShow exists (it is null until createCustomView) throws
     * nothing.
     */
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
        }
        catch (Exception ex) { /* ignored */ }
    }

    /**
     * Adds two label-plus-spinner rows to the selection area, with labels scaled by
     * adjustScreenWidth(175), and one "Lihat" button in the button area that calls
     * sendRequestToSchool.
     */
    @Override
    protected void createCustomView() {
        LinearLayout lyP = new LinearLayout(this);
        lyP.setOrientation(LinearLayout.HORIZONTAL);
        lyP.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyP.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyP);

        TextView tvP = new TextView(this);
        tvP.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvP.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvP.setText("Pelajaran: ");
        lyP.addView(tvP);

        Spinner spP = new Spinner(this);
        spP.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyP.addView(spP);

        LinearLayout lyJ = new LinearLayout(this);
        lyJ.setOrientation(LinearLayout.HORIZONTAL);
        lyJ.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyJ.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyJ);

        TextView tvJ = new TextView(this);
        tvJ.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvJ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvJ.setText("Data: ");
        lyJ.addView(tvJ);

        Spinner spJ = new Spinner(this);
        spJ.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyJ.addView(spJ);

        TextView tvJ2 = new TextView(this);
        tvJ2.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
        tvJ2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvJ2.setText("nilai terakhir");
        lyJ.addView(tvJ2);

        // The SpinnerLoader wrappers are created only after both Spinner views are attached. Their
        // listeners read the loading flags declared above.
        _spJumlah = new SpinnerLoader(this, spJ, new spJumlahOnChange());
        _spPelajaran = new SpinnerLoader(this, spP, new spPelajaranOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestToSchool();
            }
        });
    }

    /**
     * Shared by the button and swipe refresh. With no subjects loaded it only ends the refresh and
     * sends nothing.
     */
    private void sendRequestToSchool() {
        try {
            if (_spPelajaran.count() == 0) {
                onFinishSwipeRefresh();
                return;
            }

            setGui("wait");

            // The payload is a two-element JSON array: the subject spinner's selected key, then
            // the count spinner's selected value. It uses the value, not the key that
            // spJumlahOnChange stores.
            List<String> data = new ArrayList<String>();
            data.add(_spPelajaran.getSelectedKey());
            data.add(_spJumlah.getSelectedValue());

            String jsonHariData = JsonUtil.toJson(data);
            String requestData = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportAkadNilaiCbe, jsonHariData, "");

            HttpManager client = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            client.setQueryString("nilaicbe", requestData);
            client.execute();
        } catch (Exception ex) {
            // The request failed before it was sent, so both the busy state and the refresh
            // indicator are cleared here; no response listener call will do it.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "NilaiCbeAct_sendRequest_showNilaiCbe", Msg.appErr("anc03"), ex);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the whole content area with one text view. It is used when the server reports
     * ExecCode 0 and sends a message in place of data.
     */
    private void displayNoResult(String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _lyContent.removeAllViews();
        _lyContent.addView(tv);
    }

    /**
     * Parses the reply into rows and draws a grid. A null parse draws nothing, but the finally
     * block still re-enables the UI. Only server replies pass saveCache true. That stores the raw
     * JSON and keeps the new cache id in AppRuntime.CACHE_ID_2 for the next onResumeHandler.
     */
    private void displayNilaiCbe(String jsonNilaiCbe, boolean saveCache) {
        try {
            List<List<String>> matrix = JsonUtil.parseToStringMatrix(jsonNilaiCbe);
            if (matrix != null) {
                if (saveCache) {
                    AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, jsonNilaiCbe);
                }

                TableGridDesignLayout layout = new TableGridDesignLayout();
                layout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
                layout.HeaderList.addHeader("No", 17, 90);
                layout.HeaderList.addHeader("Pelajaran", 500);
                layout.HeaderList.addHeader("Nilai", 250);
                layout.HeaderList.addHeader("Status", 450);
                layout.HeaderList.addHeader("Soal Ujian", 200);
                layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
                layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                layout.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());
                TableGridData data = new TableGridData();

                // Each row must have at least five fields, or get throws and the catch shows a
                // toast with no grid. Fields 0 to 2 become text cells, field 3 is a JSON string,
                // and field 4 is the background colour.
                for (int i = 0; i < matrix.size(); i++) {
                    List<String> row = matrix.get(i);

                    String jsonIdUr = row.get(3);
                    String bgColor = row.get(4);

                    // A fresh style per row, so field 1 of each row gets white text on that row's
                    // own field-4 background without affecting other rows.
                    TableGridCellStyle style = TableGridCellStyle.defaultTextStyle();
                    style.setColor("#FFFFFF", bgColor);

                    TableGridData.RowData newRow = data.newRowData();
                    newRow.addText(row.get(0));
                    newRow.addText(row.get(1), style);
                    newRow.addText(row.get(2));
                    // Field 3 rides along as the image cell's message, and a tap hands it back to
                    // showSoalUjian unchanged.
                    newRow.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_lihatsoal), jsonIdUr, new TableGridCellListener() {
                        @Override
                        public void OnCellClick(String message, Object object) {
                            showSoalUjian(message);
                        }
                    });
                    data.addRowData(newRow);
                }

                TableGridContainer grid = new TableGridContainer(this, _lyContent);
                grid.show(layout, data);
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "NilaiCbeAct_displayNilaiCbe", Msg.appErr("anc09"), ex);
        } finally {
            setGui("ready");
        }
    }

    /**
     * Reads fourteen fields in fixed order by advancing sc. The first eleven are forwarded to the
     * next screen, and the last three are integers that gate access. Too few fields, or a
     * non-numeric gate field, throws and ends in the toast below.
     */
    private void showSoalUjian(String jsonInfoUjian) {
        try {
            List<String> data = JsonUtil.parseToStringList(jsonInfoUjian);
            if (data == null) return;

            int sc = 0;
            String idpengajar = data.get(sc++);
            String idpelajaran = data.get(sc++);
            String idsesi = data.get(sc++);
            String idws = data.get(sc++);

            String tgl = data.get(sc++);
            String jam = data.get(sc++);

            String durasi = data.get(sc++);
            String tglexp = data.get(sc++);
            String status = data.get(sc++);

            String nip = data.get(sc++);
            String kelas = data.get(sc++);

            int belanjut = Integer.parseInt(data.get(sc++));
            int sedelaytgl = Integer.parseInt(data.get(sc++));
            int selisihhari = Integer.parseInt(data.get(sc++));

            // If the twelfth field is 0, the question view is refused outright.
            if (belanjut == 0) {
                showToast("Maaf, ujian ini tidak diperkenankan untuk melihat soal ujian");
                return;
            }

            // A non-zero thirteenth field is a required day count that the fourteenth field must
            // reach. For example, 3 and 1 gives the toast "3 hari", while 3 and 3 passes. A
            // thirteenth field of 0 skips this check.
            if (sedelaytgl != 0 && selisihhari < sedelaytgl) {
                showToast("Soal ujian dapat dilihat " + sedelaytgl + " hari setelah tanggal ujian");
                return;
            }

            // Rebuilds the list in the same order as received but without the three gate integers.
            // It is passed as JSON under the "jsoninfoujian" extra.
            List<String> infoUjian = new ArrayList<String>();
            infoUjian.add(idpengajar);
            infoUjian.add(idpelajaran);
            infoUjian.add(idsesi);
            infoUjian.add(idws);
            infoUjian.add(tgl);
            infoUjian.add(jam);
            infoUjian.add(durasi);
            infoUjian.add(tglexp);
            infoUjian.add(status);
            infoUjian.add(nip);
            infoUjian.add(kelas);
            String jsonInf = JsonUtil.toJson(infoUjian);

            Intent intent = new Intent(getApplicationContext(), CbeSoalUjianActivity.class);
            intent.putExtra("jsoninfoujian", jsonInf);
            startActivity(intent);
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(this, "NilaiCbeAct_loadSpPelajaran", Msg.appErr("anc13"), ex);
        }
    }

    /**
     * Fills the subject spinner from rows of [key, label]. Server replies (saveCache true) are
     * also cached, and the id is stored in AppRuntime.CACHE_ID_1 so onResumeHandler can skip the
     * request next time.
     */
    private void loadSpPelajaran(String jsonPelajaran, boolean saveCache) {
        try {
            // Raised before clear, so any selection event from clearing or refilling is swallowed
            // instead of wiping the content area and overwriting SELECTED_VALUE_1.
            _cbPelajaranLoading = true;
            _spPelajaran.clear();

            List<List<String>> matrix = JsonUtil.parseToStringMatrix(jsonPelajaran);
            if (matrix != null) {
                if (saveCache) {
                    AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonPelajaran);
                }

                // LinkedHashMap keeps server order, so row index i matches the spinner position
                // used for sel only while the keys are unique.
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                // Restores the subject last picked by the user, which spPelajaranOnChange stores.
                // If it is absent from the new list, position 0 is chosen.
                String selKey = AppRuntime.SELECTED_VALUE_1;
                int sel = -1;

                for (int i = 0; i < matrix.size(); i++) {
                    List<String> row = matrix.get(i);
                    String key = row.get(0);
                    String value = row.get(1);

                    map.put(key, value);
                    if (key.equals(selKey)) sel = i;
                }
                if (map.size() > 0) {
                    _spPelajaran.showData(map);

                    if (sel == -1) _spPelajaran.setPosition(0);
                    else _spPelajaran.setPosition(sel);
                } else {
                    // With no items no selection event will arrive to clear the flag, so it is
                    // cleared here.
                    _cbPelajaranLoading = false;
                }
            }
        } catch (Exception ex) {
            _cbPelajaranLoading = false;
            ErrorHandler.InformToast(this, "NilaiCbeAct_loadSpPelajaran", Msg.appErr("anc08"), ex);
        } finally {
            setGui("ready");
        }
    }

    /**
     * Builds the count options in the same JSON matrix shape the server uses, so showSpJumlah can
     * parse it the same way. Keys are plain numbers; labels are the numbers padded with spaces for
     * display.
     */
    private String loadSpJumlah() {
        List<List<String>> matrix = new ArrayList<>();

        List<String> row1 = new ArrayList<>();
        row1.add("5");
        row1.add("  5  ");
        matrix.add(row1);

        List<String> row2 = new ArrayList<>();
        row2.add("10");
        row2.add("  10  ");
        matrix.add(row2);

        List<String> row3 = new ArrayList<>();
        row3.add("15");
        row3.add("  15  ");
        matrix.add(row3);

        List<String> row4 = new ArrayList<>();
        row4.add("20");
        row4.add("  20  ");
        matrix.add(row4);

        return JsonUtil.toJson(matrix);
    }

    /**
     * Fills the count spinner, restoring the key saved in AppRuntime.SELECTED_VALUE_2, or position
     * 0 when there is none or it is not in the list. Nothing here is cached, because the list is
     * rebuilt on each resume.
     */
    private void showSpJumlah(String jsonJumlah) {
        try {
            _cbJumlahLoading = true;

            List<List<String>> matrix = JsonUtil.parseToStringMatrix(jsonJumlah);

            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            String selKey = AppRuntime.SELECTED_VALUE_2;
            int sel = -1;

            for (int i = 0; i < matrix.size(); i++) {
                List<String> row = matrix.get(i);
                map.put(row.get(0), row.get(1));

                if (row.get(0).equals(selKey)) sel = i;
            }

            _spJumlah.showData(map);

            if (sel == -1) _spJumlah.setPosition(0);
            else _spJumlah.setPosition(sel);
        }
        catch (Exception ex) {
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "NilaiCbeAct.showSpJumlah", Msg.appErr("anc22"), ex);
        }
    }

    /**
     * One listener serves both requests. from is the query key given to setQueryString, and it
     * picks the handler.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String from, String responseData) {
            // The busy state is released before any checks, so every outcome below, including
            // early returns, leaves the button enabled.
            setGui("ready");
            onDataReceived();
            try {
                ResponseInfo info = ResponseReader.ParseResponseInfo(responseData);
                // Checks go in a fixed order: unreadable reply, then negative server status, then
                // negative exec code. Each shows its own toast, logs info.Message and stops.
                if (!info.Valid) {
                    showToast(Msg.appErr("anc04a"));
                    ErrorHandler.Log("NilaiCbeAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("anc04b"));
                    ErrorHandler.Log("NilaiCbeAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("anc04c"));
                    ErrorHandler.Log("NilaiCbeAct_OnResponse", info.Message, null);
                    return;
                }
                // For either request, ExecCode 0 replaces the content area with the server's
                // message. For the subject request, the spinner keeps its previous items.
                if (info.ExecCode == 0) {
                    displayNoResult(info.Data);
                    return;
                }

                if (from.equals("daftarpelajaran")) {
                    loadSpPelajaran(info.Data, true);
                }
                else if (from.equals("nilaicbe")) {
                    displayNilaiCbe(info.Data, true);
                }
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(NilaiCbeActivity.this, "NilaiCbe_ServerResult_OnResponse", Msg.appErr("anc06"), ex);
            }
        }

        /**
         * Transport failure. It unlocks the UI the same way OnResponse does, then shows a
         * connection toast and logs the cause.
         */
        @Override
        public void OnError(String from, String message, Exception ex) {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("anc04d"));
            ErrorHandler.Log("NilaiCbe_ServerResult_OnError", message, ex);
        }
    }

    /**
     * The first event after a programmatic fill is consumed by the flag. A later user change
     * clears the displayed table, which no longer matches the choice, and remembers the key in
     * AppRuntime so the next fill restores it.
     */
    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_2 = _spJumlah.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Same pattern as the count spinner. A user change empties the content area and saves the
     * subject key in SELECTED_VALUE_1, which loadSpPelajaran reads to restore the position.
     */
    private class spPelajaranOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (_cbPelajaranLoading) {
                _cbPelajaranLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_1 = _spPelajaran.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}

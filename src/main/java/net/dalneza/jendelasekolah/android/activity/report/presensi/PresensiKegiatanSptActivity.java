/*
 * Shows a student's latest activity-attendance records as a table chosen by two spinners: one for
 * the activity and one for how many recent records to show. On resume, both spinners and the last
 * table are rebuilt from cache. Only a missing activity list triggers a request to the school
 * gateway. The Lihat button and swipe-refresh send the current selection, and ServerResultListener
 * routes each reply by its identity string to either showSpKegiatan or showPresensiKegiatanSpt,
 * each of which caches the raw JSON it receives from the server. The two loading flags and the
 * AppRuntime.SELECTED_VALUE_1/2 fields let a programmatic refill restore the earlier choice
 * without being mistaken for a user selection.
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

public class PresensiKegiatanSptActivity  extends BaseSwipeReportActivity {
    private SpinnerLoader _spKegiatan;
    private SpinnerLoader _spJumlah;
    private Button _btShow;
    /**
     * Both flags are set to true just before a spinner is filled from code, so the next
     * onItemSelected call only clears the flag. That stops a refill from wiping the table and
     * overwriting the stored selection.
     */
    private boolean _cbKegiatanLoading;
    private boolean _cbJumlahLoading;

    public PresensiKegiatanSptActivity() {
        super("PRESENSI", "Presensi Kegiatan Terakhir");
    }

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {
        try {
            // When there is no session, isStudentSessionAvailable has already opened HomeActivity
            // and finished this one, so nothing is loaded.
            if (!isStudentSessionAvailable()) return;

            //Spinner Kegiatan diisi
            String kegiatan = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            // A null cache entry means the activity list was never fetched, so it is requested
            // from the server. A cached list is shown with savecache false, because it is already
            // stored.
            if (kegiatan == null) sendRequest_InfoKegiatan();
            else showSpKegiatan(kegiatan, false);

            //Spinner Jumlah diisi
            String jumlah = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            // The count choices have no server source and are built locally on first use.
            // showSpJumlah writes them back to cache on every call, including when they came from
            // the cache.
            if (jumlah == null) showSpJumlah(loadSpJumlah());
            else showSpJumlah(jumlah);

            //Content ditampilkan dari data di cache
            String presensi = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);
            // Only a previously cached table is redrawn here. New data is fetched only when the
            // user presses Lihat or swipes.
            if (presensi != null) showPresensiKegiatanSpt(presensi, false);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "PresensiKegiatanSptAct.onResumeHandler", Msg.appErr("apk01"), e);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // No request is sent on this path, so the refresh indicator has to be ended here.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is non-null. A null session redirects to
     * HomeActivity, and an exception is logged; both return false.
     */
    private boolean isStudentSessionAvailable() {
        boolean available = true;

        try {
            if (AppRuntime.StudentSession == null) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                // finish() removes this report screen so it is not left behind the home screen.
                finish();

                return false;
            }
        } catch (Exception e) {
            ErrorHandler.Log("PresensiKegiatanSptAct.isStudentSessionAvailable", e.getMessage(), e);
            available = false;
        }

        return available;
    }

    @Override
    protected void createCustomView() {
        LinearLayout lyKegiatan = new LinearLayout(this);
        lyKegiatan.setOrientation(LinearLayout.HORIZONTAL);
        lyKegiatan.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        lyKegiatan.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyKegiatan);

        TextView tvKegiatan = new TextView(this);
        // Both label columns use the same adjusted width of 175, so the two spinners start at the
        // same horizontal offset.
        tvKegiatan.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), WRAP_CONTENT, 2,2,2,2));
        tvKegiatan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvKegiatan.setText("Kegiatan: ");
        lyKegiatan.addView(tvKegiatan);

        Spinner spKegiatan = new Spinner(this);
        spKegiatan.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2,2,2,2));
        lyKegiatan.addView(spKegiatan);

        // SpinnerLoader supplies the selected key that is sent to the server; spKegiatanOnChange
        // reacts to changes in the selection.
        _spKegiatan = new SpinnerLoader(this, spKegiatan, new spKegiatanOnChange());

        LinearLayout lyJumlah = new LinearLayout(this);
        lyJumlah.setOrientation(LinearLayout.HORIZONTAL);
        lyJumlah.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        lyJumlah.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyJumlah);

        TextView tvJumlah = new TextView(this);
        tvJumlah.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), WRAP_CONTENT, 2,2,2,2));
        tvJumlah.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvJumlah.setText("Data: ");
        lyJumlah.addView(tvJumlah);

        Spinner spJumlah = new Spinner(this);
        spJumlah.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2,2,2,2));
        lyJumlah.addView(spJumlah);

        TextView tvJumlah2 = new TextView(this);
        tvJumlah2.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 5,2,2,2));
        tvJumlah2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvJumlah2.setText("presensi terakhir");
        lyJumlah.addView(tvJumlah2);

        _spJumlah = new SpinnerLoader(this, spJumlah, new spJumlahOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2,2,2,2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        // The button sends the same request as swipe-refresh, using whatever both spinners
        // currently hold.
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestToSchool();
            }
        });
    }

    //region Connections
    private void sendRequest_InfoKegiatan()
    {
        // Requests the activity list with an empty selection. The "daftarkegiatan" query name is
        // the identity OnResponse checks to route the reply to showSpKegiatan.
        try {
            //set gui
            setGui("wait");

            //set parameter
            String param = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportPresensiDaftarKegiatanSpt, "", "");

            //kirim request daftar kegiatan
            HttpManager httpRequest = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpRequest.setQueryString("daftarkegiatan", param);
            httpRequest.execute();
        } catch (Exception e) {
            setGui("ready");
            // setGui("ready") runs before the toast so a failed send does not leave the button
            // disabled.
            ErrorHandler.InformToast(this, "PresensiHarianSptAct_sendRequest_InfoKegiatan", Msg.appErr("apk03"), e);
        }
    }

    private void sendRequestToSchool()
    {
        try {
            //set gui
            setGui("wait");

            //ambil selection
            String kegiatan = _spKegiatan.getSelectedKey();
            String jumlah = _spJumlah.getSelectedKey();

            List<String> paramlist = new ArrayList<>();
            paramlist.add(kegiatan);
            paramlist.add(jumlah);
            String selection = JsonUtil.toJson(paramlist);

            //set parameter
            String param = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPresensiKegiatanSpt, selection, "");

            //kirim request aksi
            HttpManager httpRequest = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpRequest.setQueryString("presensikegiatan", param);
            httpRequest.execute();
        } catch (Exception e) {
            setGui("ready");
            // Both the button and the swipe indicator are reset here, because a failed send means
            // no listener callback will reset them.
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "PresensiKegiatanSptAct_showPresensiKegiatanSpt", e.getMessage(), e);
        }
    }

    /**
     * One listener instance type serves both requests and tells the replies apart only by the
     * identity string.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String identity, String data) {
            PresensiKegiatanSptActivity.this.setGui("ready");
            // The GUI reset runs before parsing, so it also happens for invalid replies and for
            // replies whose handling throws.
            PresensiKegiatanSptActivity.this.onDataReceived();

            try {
                // The content is cleared for every reply, so an activity-list reply also empties
                // the table.
                _lyContent.removeAllViews();

                ResponseInfo info = ResponseReader.ParseResponseInfo(data);

                //Bagian ini mengunakan ServerStatus dan ExecCode
                if (!info.Valid) {
                    showToast(Msg.appErr("apk04a"));
                    ErrorHandler.Log("PresensiKegiatanSptAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("apk04b"));
                    ErrorHandler.Log("PresensiKegiatanSptAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("apk04c"));
                    ErrorHandler.Log("PresensiKegiatanSptAct_OnResponse", info.Message, null);
                    return;
                }

                // The identities must match the query names passed to setQueryString. Any other
                // identity is ignored after the content has been cleared.
                if (identity.equals("daftarkegiatan")) {
                    showSpKegiatan(info.Data, true);
                } else if (identity.equals("presensikegiatan")) {
                    showPresensiKegiatanSpt(info.Data, true);
                }
            }
            catch (Exception e) {
                PresensiKegiatanSptActivity.this.setGui("ready");
                ErrorHandler.InformToast(PresensiKegiatanSptActivity.this, "PresensiKegiatanSptAct_OnResponse", e.getMessage(), e);
            }
        }

        @Override
        public void OnError(String identity, String status, Exception e) {
            // A connection failure resets the GUI like a reply does, but leaves the current
            // content in place.
            PresensiKegiatanSptActivity.this.setGui("ready");
            PresensiKegiatanSptActivity.this.onDataReceived();

            showToast(Msg.connJsErr("apk04d"));
            ErrorHandler.Log("PresensiKegiatanSptAct_OnError", status, e);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //endregion

    @Override
    protected void setGui(String type) {
        try {
            // Only "wait" and "ready" change anything, and any other string is ignored.
            // Exceptions, for example from a view that has not been created yet, are discarded.
            switch (type) {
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
        catch (Exception ex) { }
    }

    private class spKegiatanOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // This swallows the one callback caused by a programmatic fill. Later user choices
            // clear the table, because it no longer matches the selection, and store the key so
            // the next fill can restore it.
            if (_cbKegiatanLoading) {
                _cbKegiatanLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            // set selected value
            AppRuntime.SELECTED_VALUE_1 = _spKegiatan.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // This works the same way as the activity spinner, but uses the count flag and
            // SELECTED_VALUE_2.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            // set selected value
            AppRuntime.SELECTED_VALUE_2 = _spJumlah.getSelectedKey();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Adds a message below any existing content without clearing it first.
     */
    private void displayNoResult(String message) {
        TextView tvNoRow = new TextView(this);
        tvNoRow.setText(message);
        LinearLayout.LayoutParams lp_ = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvNoRow.setLayoutParams(lp_);
        _lyContent.addView(tvNoRow);
    }

    //region Load Spinner
    private String loadSpJumlah() {
        // Each entry is a [key, label] pair. The keys "5", "10" and "15" are the counts sent to
        // the server, and the labels are padded copies. The result uses the same matrix JSON shape
        // that parseToStringMatrix reads.
        List<List<String>> jumlahlist = new ArrayList<>();

        List<String> master = new ArrayList<>();
        master.add("5");
        master.add("   5 ");
        jumlahlist.add(master);

        master = new ArrayList<>();
        master.add("10");
        master.add("  10  ");
        jumlahlist.add(master);

        master = new ArrayList<>();
        master.add("15");
        master.add("  15  ");
        jumlahlist.add(master);

        return JsonUtil.toJson(jumlahlist);
    }

    private void showSpJumlah(String data) {
        try {
            // The flag is reset in the catch, so that a failed fill does not swallow the user's
            // next real selection.
            _cbJumlahLoading = true;

            //Save to cache
            AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);

            List<List<String>> jumlahlist = JsonUtil.parseToStringMatrix(data);
            LinkedHashMap<String, String> LiHa = new LinkedHashMap<>();
            int cursor = -1;
            for (int i = 0; i<jumlahlist.size(); i++) {
                List<String> jumlah = jumlahlist.get(i);
                // A LinkedHashMap keeps insertion order, so map positions equal list indices. A
                // repeated key would keep only its first position, and later indices would then no
                // longer line up.
                LiHa.put(jumlah.get(0), jumlah.get(1));
                // The cursor is the index of the entry whose key equals the stored selection. For
                // example, a stored "10" matches at i = 1 and selects the second entry. A null or
                // unknown value never matches, so position 0, "5", is used.
                if (jumlah.get(0).equals(AppRuntime.SELECTED_VALUE_2)) cursor = i;
            }
            _spJumlah.showData(LiHa);

            if (cursor == -1) _spJumlah.setPosition(0);
            else _spJumlah.setPosition(cursor);
        }
        catch (Exception e) {
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "PresensiKegiatanSptAct_showSpJumlah", Msg.appErr("apk02"), e);
        }
    }

    private void showSpKegiatan(String data, boolean savecache) {
        try {
            _cbKegiatanLoading = true;
            // The spinner is cleared first, so an unparseable list leaves it empty instead of
            // showing stale entries.
            _spKegiatan.clear();

            List<List<String>> kegiatanlist = JsonUtil.parseToStringMatrix(data);
            // On a null parse, nothing is cached, and the finally block still restores the GUI.
            if (kegiatanlist == null) return;

            //Save to cache
            if (savecache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            LinkedHashMap<String, String> LiHa = new LinkedHashMap<>();
            int cursor = -1;
            for (int i = 0; i<kegiatanlist.size(); i++) {
                LiHa.put(kegiatanlist.get(i).get(0), kegiatanlist.get(i).get(1));
                // The activity previously chosen by the user is restored the same way the count
                // spinner restores its position, falling back to the first activity.
                if (kegiatanlist.get(i).get(0).equals(AppRuntime.SELECTED_VALUE_1)) cursor = i;
            }
            _spKegiatan.showData(LiHa);
            if (cursor == -1) _spKegiatan.setPosition(0);
            else _spKegiatan.setPosition(cursor);
        }
        catch (Exception e) {
            _cbKegiatanLoading = false;
            ErrorHandler.InformToast(this, "PresensiKegiatanSptAct_loadSpKegiatan", Msg.appErr("apk06"), e);
        }
        finally {
            // This method ends the activity-list request path, so it re-enables the GUI even on
            // early return or error.
            setGui("ready");
        }
    }

    private void showPresensiKegiatanSpt(String data, boolean savedata) {
        try {
            List<List<String>> rows = JsonUtil.parseToStringMatrix(data);
            // A null parse draws nothing and caches nothing. An empty list is still cached and
            // shown as a no-data message.
            if (rows == null) return;

            //Save to cache
            if (savedata)
                AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, data);

            if (rows.size() == 0) {
                displayNoResult("Belum ada data Presensi Kegiatan Siswa dari aplikasi DALNEZA SPT Fingerprint");
            }
            else {
                TableGridDesignLayout tgDesLayout =  new TableGridDesignLayout();
                tgDesLayout.CustomCellColor = new TableGridCustomCellColor() {
                    @Override
                    public int cellColor(int row, int col) {
                        int color;
                        // Background colour alternates by row parity: even rows are white and odd
                        // rows are light blue.
                        if (row % 2 == 0) color = Color.parseColor("#ffffff");
                        else color = Color.parseColor("#eaf6ff");
                        return color;
                    }
                };
                tgDesLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
                // There are seven headers, and each header's width is its last argument. The first
                // header, "No", pairs with the row-number style, and the other six match the six
                // texts added per row.
                tgDesLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
                tgDesLayout.HeaderList.addHeader("Tanggal", 270);
                tgDesLayout.HeaderList.addHeader("Kegiatan", 400);
                tgDesLayout.HeaderList.addHeader("Masuk", Gravity.CENTER, 180);
                tgDesLayout.HeaderList.addHeader("Pulang", Gravity.CENTER, 180);
                tgDesLayout.HeaderList.addHeader("Telat", Gravity.CENTER, 220);
                tgDesLayout.HeaderList.addHeader("Keterangan", 350);

                // Column styles are matched to headers by position, so their order must stay
                // aligned with the addHeader calls above.
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
                tgDesLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));

                TableGridData tgData = new TableGridData();
                for (int i = 0; i < rows.size(); i++) {
                    TableGridData.RowData r = tgData.newRowData();
                    // Each row from the server needs at least six elements, in this order: date,
                    // activity, check-in, check-out, lateness and notes. A shorter row throws, and
                    // the error is reported through the catch below.
                    r.addText(rows.get(i).get(0)); //Tanggal
                    r.addText(rows.get(i).get(1)); //Kegiatan
                    // Only the two time columns are passed through DateUtil.onlyHourMinute; the
                    // other values are shown exactly as received.
                    r.addText(DateUtil.onlyHourMinute(rows.get(i).get(2))); //Masuk
                    r.addText(DateUtil.onlyHourMinute(rows.get(i).get(3))); //Pulang
                    r.addText(rows.get(i).get(4)); //Telat
                    r.addText(rows.get(i).get(5)); //Keterangan
                    tgData.addRowData(r);
                }
                new TableGridContainer(this, _lyContent)
                        .show(tgDesLayout, tgData);
            }
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "PresensiKegiatanSptAct_showPresensiKegiatanSpt", Msg.appErr("apk09"), e);
        }
        finally {
            // The GUI is restored whether the table was drawn, skipped or failed.
            setGui("ready");
        }
    }
    //endregion
}

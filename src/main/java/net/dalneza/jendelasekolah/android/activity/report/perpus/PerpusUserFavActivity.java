/*
 * Android report screen that lets a student pick a school library and see a grid of the members
 * who borrowed most, shown with an italic note label. On resume it fills the library spinner from
 * cache or asks the school gateway for the list, and redraws any cached result. The "Lihat" button
 * and swipe refresh both send the report request for the selected key. ServerResultListener routes
 * each reply by its request name to loadSpPerpus or showPerpusUserFav, which save the JSON to
 * cache and draw it. The spinner key is kept in AppRuntime.SELECTED_VALUE_1, cache ids in
 * AppRuntime.CACHE_ID_1 and CACHE_ID_2, and _isCbLoading links the spinner refill to its selection
 * callback.
 */
package net.dalneza.jendelasekolah.android.activity.report.perpus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class PerpusUserFavActivity extends BaseSwipeReportActivity {

    /**
     * Passes the section title and report title to the base report screen.
     */
    public PerpusUserFavActivity() {
        super("PERPUSTAKAAN", "Peminjam Terbanyak");
    }

    private SpinnerLoader _spPerpus;
    private Button _btShow;
    /**
     * Set just before the spinner is refilled, so that the one selection event the refill triggers
     * is skipped in onItemSelected. Without it, that event would overwrite the saved key and clear
     * the grid.
     */
    private boolean _isCbLoading;


    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {
        try {
            // Without a student session the screen has already been replaced by HomeActivity, so
            // nothing more is loaded.
            if (!isStudentSessionAvailable())
                return;

            //load list dari cache, barangkali ada
            String listPerpus = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            // A null cache entry means the library list was never stored, so it is fetched.
            // Otherwise the cached JSON is loaded with saveInCache false, so the cache is not
            // written back to itself.
            if (listPerpus == null)
                sendRequest_InfoPerpus();
            else
                loadSpPerpus(listPerpus, false);

            //jika ada pop user fav, tampilkan
            String userFav = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            // The last saved report is redrawn, so the screen shows data before any refresh.
            if (userFav != null)
                showPerpusUserFav(userFav, false);

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "PerpusUserFavAct.onResumeHandler()", Msg.appErr("apsuf01"), ex);
        }
    }


    @Override
    protected void onSwipeRefresh() {
        // The swipe indicator must be ended on this early return, or it keeps spinning.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        //ambil data dari server
        sendRequestToSchool();
    }

    //==========================================

    private boolean isStudentSessionAvailable() {
        try {

            // Returns true only when a session exists; otherwise it opens HomeActivity and
            // finishes this screen, so callers must stop on false.
            if (AppRuntime.StudentSession != null)
                return true;

            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
            return false;

        } catch (Exception ex) {
            // Any failure is treated as no session.
            ErrorHandler.Log("PerpusUserFavAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void setGui(String guiState) {

        // Only "wait" and "ready" change anything; other strings are ignored. Any exception,
        // including the NullPointerException a null guiState gives the string switch, is
        // swallowed.
        try {
            switch (guiState) {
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

    @Override
    protected void createCustomView() {

        _tvUserInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _tvUserInfo.setTypeface(_tvUserInfo.getTypeface(), Typeface.ITALIC);
        _tvUserInfo.setText("* 3 bulan terakhir");


        //------------

        //deklarasikan semua
        LinearLayout lyRow1 = new LinearLayout(this);
        lyRow1.setOrientation(LinearLayout.HORIZONTAL);
        lyRow1.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        lyRow1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyRow1);

        TextView tvKategori1Title = new TextView(this);
        // The label width is scaled by AppRuntime.adjustScreenWidth, so the spinners line up
        // across screen sizes.
        tvKategori1Title.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), WRAP_CONTENT, 2, 2, 2, 2));
        tvKategori1Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvKategori1Title.setText("Perpus: ");
        lyRow1.addView(tvKategori1Title);

        Spinner spPerpus = new Spinner(this);
        spPerpus.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        lyRow1.addView(spPerpus);
        // SpinnerLoader wraps the spinner's key/label data and reports selections to
        // spPerpusOnChange.
        _spPerpus = new SpinnerLoader(this, spPerpus, new spPerpusOnChange());


        // button proses
        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        // The button runs the same request as a swipe refresh.
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestToSchool();
            }
        });

    }

    //==============================

    private class spPerpusOnChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // Consumes the single event raised by loadSpPerpus's refill and resets the flag, so
            // only real user picks go further.
            if (_isCbLoading) {
                _isCbLoading = false;
                return;
            }

            // Stores the chosen key globally, so a later loadSpPerpus can reselect it. The old
            // grid is cleared because it belonged to the previous library.
            AppRuntime.SELECTED_VALUE_1 = _spPerpus.getSelectedKey();
            _lyContent.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void displayNoResult(String message) {
        _lyContent.removeAllViews();
        TextView tvNoResult = new TextView(this);
        tvNoResult.setText(message);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvNoResult.setLayoutParams(lp);
        _lyContent.addView(tvNoResult);
    }

    //==========================================

    private void showPerpusUserFav(String json, boolean saveInCache) {

        try {
            List<List<String>> jenisData = JsonUtil.parseToStringMatrix(json);
            // On null the method just returns, but the finally block still sets the GUI to ready.
            if (jenisData == null)
                return;


            // An empty result shows a message and is not cached, so the earlier cached report
            // stays in the cache.
            if (jenisData.size() == 0) {
                displayNoResult("belum ada data peminjaman pustaka");
                return;
            }

            // Only server replies are cached; the id returned by saveClear is what onResumeHandler
            // reads back.
            if (saveInCache)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, json);

            //---------------- show grid

            TableGridDesignLayout layoutGrid = new TableGridDesignLayout();

            layoutGrid.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Relative column widths 100, 700 and 200 give the member column most of the row.
            layoutGrid.HeaderList.addHeader("No", Gravity.CENTER, 100);
            layoutGrid.HeaderList.addHeader("Anggota", Gravity.LEFT, 700);
            layoutGrid.HeaderList.addHeader("Pinjam", Gravity.CENTER, 200);

            // Three column styles match the three headers, while each row below adds only two
            // texts; the first column uses the row-number style.
            layoutGrid.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            layoutGrid.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            layoutGrid.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));

            TableGridData dgData = new TableGridData();
            for (int i = 0; i < jenisData.size(); i++) {
                TableGridData.RowData row = dgData.newRowData();
                // Each row needs at least four fields: field 2 and field 0 are joined by a
                // newline, and field 3 is the count. For example, ["m01", "x", "Name", "12"] gives
                // "Name\nm01" and "12 kali". A shorter row throws, and the catch shows a toast.
                row.addText(jenisData.get(i).get(2) + "\n" + jenisData.get(i).get(0));
                row.addText(jenisData.get(i).get(3) + " kali");
                dgData.addRowData(row);
            }

            TableGridContainer gridStudent = new TableGridContainer(this, _lyContent);
            gridStudent.show(layoutGrid, dgData);


        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "PerpusUserFavAct.showPerpusPopuler", Msg.appErr("apsuf06"), ex);
        } finally {
            // Runs on every exit, including the early returns, so the button is always enabled
            // again.
            setGui("ready");
        }
    }

    private void loadSpPerpus(String json, boolean saveInCache) {
        try {

            // Must be set before clear and showData, because those can fire the selection
            // callback.
            _isCbLoading = true;
            _spPerpus.clear();

            //------------- parse json daftar perpus

            List<List<String>> jenisData = JsonUtil.parseToStringMatrix(json);
            if (jenisData == null)
                return;

            //memory cache id
            if (saveInCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, json);

            //isi datanya ke spinner class
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            // Stays -1 when no entry matches the saved key; the spinner then falls back to
            // position 0.
            int selectedIdx = -1;
            for (int i = 0; i < jenisData.size(); i++) {
                List<String> item = jenisData.get(i);
                // LinkedHashMap keeps the server's order, so loop index i matches the spinner
                // position that setPosition uses.
                data.put(item.get(0), item.get(1));
                if (item.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    selectedIdx = i;
            }

            // An empty list leaves the spinner cleared; sendRequestToSchool then stops because
            // count() is 0.
            if (data.size() > 0) {
                _spPerpus.showData(data);

                if (selectedIdx == -1)
                    _spPerpus.setPosition(0);
                else
                    _spPerpus.setPosition(selectedIdx);

            }

        } catch (Exception ex) {
            // Cleared on failure, so the next real user selection is not skipped.
            _isCbLoading = false;
            ErrorHandler.InformToast(this, "PerpusUserFavAct.loadSpPerpus", Msg.appErr("apsuf04"), ex);
        } finally {
            setGui("ready");
        }
    }

    private void sendRequest_InfoPerpus() {
        try {
            setGui("wait");

            // Requests the library list; only the protocol code is filled in, with no key.
            String data = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusDaftarPerpus, "", "");
            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The listener dispatches on this same name, "daftarperpus".
            http.setQueryString("daftarperpus", data);
            http.execute();

        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "PerpusUserFavAct.sendRequest_InfoPerpus", Msg.appErr("apsuf02"), ex);
        }
    }

    private void sendRequestToSchool() {
        try {

            // With no libraries loaded there is no key to send, so only a running swipe refresh is
            // ended and the GUI stays as it is.
            if (_spPerpus.count() == 0) {
                onFinishSwipeRefresh();
                return;
            }

            setGui("wait");

            String perpusId = _spPerpus.getSelectedKey();

            // The selected library key is the request parameter.
            String data = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusUserFav, perpusId, "");
            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The name "daftaruserfav" routes the reply to showPerpusUserFav.
            http.setQueryString("daftaruserfav", data);
            http.execute();

        } catch (Exception ex) {
            setGui("ready");
            // Both the GUI and the swipe indicator are reset, because no response will arrive to
            // do it.
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "PerpusUserFavrAct.sendRequestToSchool", Msg.appErr("apsuf05"), ex);
        }
    }

    //----------------------

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private class ServerResultListener implements HttpManagerListener {

        @Override
        public void OnResponse(String requestId, String result) {
            // The GUI and the base class are reset before parsing, so any failure below still
            // leaves the screen usable.
            setGui("ready");

            onDataReceived();

            try {
                ResponseInfo ri = ResponseReader.ParseResponseInfo(result);

                // Three checks run in order: an unreadable envelope, a negative server status,
                // then a negative execution code. Each shows its own toast, logs the message and
                // stops before the data is used.
                if (!ri.Valid) {
                    showToast(Msg.appErr("apsuf03a"));
                    ErrorHandler.Log("PerpusUserFavAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("apsuf03b"));
                    ErrorHandler.Log("PerpusUserFavAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("apsuf03c"));
                    ErrorHandler.Log("PerpusUserFavAct_OnResponse", ri.Message, null);
                    return;
                }

                //-----

                if (requestId.equals("daftarperpus"))
                    loadSpPerpus(ri.Data, true);

                else if (requestId.equals("daftaruserfav"))
                    showPerpusUserFav(ri.Data, true);


            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(PerpusUserFavActivity.this, "ServerResultListener_OnResponse", Msg.appErr("apsuf03d"), ex);
            }
        }

        @Override
        public void OnError(String requestId, String message, Exception ex) {
            setGui("ready");

            // Network errors reset the GUI the same way as a response does, then show a connection
            // toast.
            onDataReceived();

            showToast(Msg.connJsErr("apsuf03e"));
        }
    }
}

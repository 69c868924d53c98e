/*
 * Shows a student's report card, either per-subject grades or teachers' comments, for a chosen
 * class and semester. Three spinners (class history, semester, section) are filled from server
 * replies or from cached copies, and the "Lihat" button sends the selected combination to the
 * school gateway. Every request uses one ServerResultListener, which routes each reply by its
 * query tag to a loader or renderer. Loaders and renderers save the raw reply in the cache and the
 * chosen keys in AppRuntime fields, so onResumeHandler can rebuild the spinners and the last table
 * without network calls. Each spinner has a loading flag that makes its listener skip the
 * selection event caused by filling it.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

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
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellStyle;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridContainer;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridData;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridDesignLayout;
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

public class RaporActivity extends BaseSwipeReportActivity
{
    /**
     * Set just before a spinner is filled. Its listener clears the flag on the next selection
     * event and ignores that event, so filling the spinner is not treated as a user choice.
     */
    private boolean _cbKelasLoading;
    private boolean _cbSemesterLoading;
    private boolean _cbBagianLoading;

    /**
     * Each loader is filled from a LinkedHashMap of key to label, so spinner positions follow the
     * source row order.
     */
    private SpinnerLoader _spKelas;
    private SpinnerLoader _spSemester;
    private SpinnerLoader _spBagian;

    /**
     * Disabled by setGui("wait") and enabled again by setGui("ready"), so only one report request
     * runs from the button at a time.
     */
    private Button _btShow;

    public RaporActivity() { super("AKADEMIK", "Nilai Rapor"); }

    @Override
    protected void onCreateHandler()
    {
    }

    @Override
    protected void onResumeHandler()
    {
        try
        {
            // If the session is missing, that method has already opened HomeActivity and finished
            // this activity.
            if (!isStudentSessionAvailable()) return;

            // Both cached lists must exist for the spinners to be rebuilt offline. The class
            // spinner is loaded without a semester request because the semester list comes from
            // its own cache entry.
            String data_1 = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            String data_2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (data_1 != null && data_2 != null)
            {
                loadSpKelas(data_1, false, false);
                loadSpSemester(data_2, false);
            }
            else
            {
                // With no cache, a fresh class history is requested, and its reply then chains a
                // semester-list request (see loadSpKelas with bGetSemester true).
                sendRequest_RiwayatKelas();
            }

            // The section list has no server source. The first time, a fixed two-item list is
            // built and cached.
            String data_3 = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);
            if (data_3 == null)
                prepareSpBagian();
            else
                loadSpBagian(data_3);

            // SELECTED_VALUE_4 is set by whichever renderer ran last ("nilai" or "komentar"). An
            // empty value means nothing has been shown yet, so no table is rebuilt.
            String selectedTipe = AppRuntime.SELECTED_VALUE_4;
            String data_4 = CacheDataManager.getString(Tag.REPORT_IDENTITY_4, AppRuntime.CACHE_ID_4);

            if (!selectedTipe.equals("") && data_4 != null)
            {
                // bSaveCache is false because this data was just read from the cache.
                if (selectedTipe.equals("nilai"))
                    processNilaiRapor(data_4, false);
                else
                    processKomentarRapor(data_4, false);
            }
        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_onResumeHandler()", Msg.appErr("arp01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // The pull-to-refresh indicator must be stopped on every early exit, or it keeps spinning.
        if (!isStudentSessionAvailable())
        {
            onFinishSwipeRefresh();
            return;
        }

        // Refresh re-sends the current report request. It does not reload the class or semester
        // lists.
        sendRequestToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity and
     * finishes this activity. If an exception occurs, it only logs it and returns false, without
     * navigating.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession == null)
            {
                // Data siswa masih belum tersedia, kembali ke HomeActivity
                this.startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(Exception ex)
        {
            ErrorHandler.Log("RaporAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }
    
    private void sendRequest_RiwayatKelas()
    {
        try
        {
            setGui("wait");

            // Class history needs no parameters beyond the student session, so the data argument
            // is empty.
            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadRiwayatKelasSiswa, "", "");
            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The query key "riwayatkelas" comes back as _rtag in OnResponse, which uses it to
            // pick loadSpKelas.
            hm.setQueryString("riwayatkelas", request); hm.execute();
        }
        catch(Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_sendRequest_RiwayatKelas()", Msg.appErr("arp02"), ex);
        }
    }

    /**
     * Only "wait" and "ready" change anything, and any other mode is ignored. Exceptions from the
     * views are swallowed, so a call made before the views exist has no effect.
     */
    @Override
    protected void setGui(String mode)
    {
        try
        {
            switch(mode)
            {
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
        catch(Exception ex) { }
    }

    /**
     * Builds three rows of label plus spinner in _lySelectionList and puts the button in
     * _lySelectionButton. Each spinner is wrapped in a SpinnerLoader together with its change
     * listener.
     */
    @Override
    protected void createCustomView()
    {
        /* Spinner Kelas */

        /* Title Panel */
        LinearLayout panelTitle = new LinearLayout(this);
        panelTitle.setOrientation(LinearLayout.HORIZONTAL);
        panelTitle.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        panelTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(panelTitle);

        TextView tvKelas = new TextView(this);
        // All three labels share the same scaled width, so the spinners beside them line up in one
        // column.
        tvKelas.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvKelas.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvKelas.setText("Kelas: ");
        panelTitle.addView(tvKelas);

        /* Data Panel */
        Spinner cbKelas = new Spinner(this);
        cbKelas.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        panelTitle.addView(cbKelas);
        _spKelas = new SpinnerLoader(this, cbKelas, new spKelasOnChange());

        /* ================== */

        /* Spinner Semester */

        /* Title Panel */
        panelTitle = new LinearLayout(this);
        panelTitle.setOrientation(LinearLayout.HORIZONTAL);
        panelTitle.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        panelTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(panelTitle);

        TextView tvSemester = new TextView(this);
        tvSemester.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvSemester.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvSemester.setText("Semester: ");
        panelTitle.addView(tvSemester);

        /* Data Panel */
        Spinner cbSemester = new Spinner(this);
        cbSemester.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        panelTitle.addView(cbSemester);
        _spSemester = new SpinnerLoader(this, cbSemester, new spSemesterOnChange());

        /* ================== */

        /* Spinner Bagian */

        /* Title Panel */
        panelTitle = new LinearLayout(this);
        panelTitle.setOrientation(LinearLayout.HORIZONTAL);
        panelTitle.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        panelTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(panelTitle);

        TextView tvBagian = new TextView(this);
        tvBagian.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvBagian.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvBagian.setText("Bagian: ");
        panelTitle.addView(tvBagian);

        /* Data Panel */
        Spinner cbBagian = new Spinner(this);
        cbBagian.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        panelTitle.addView(cbBagian);
        _spBagian = new SpinnerLoader(this, cbBagian, new spBagianOnChange());

        /* ================== */

        // Tombol Lihat
        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(RaporActivity.this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        // The button takes the same path as pull-to-refresh, sending the currently selected class,
        // semester and section.
        _btShow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { sendRequestToSchool(); } });
    }

    /**
     * The keys "nilai" and "komentar" matter: sendRequestToSchool sends "nilai" as a grade request
     * and any other key as a comment request.
     */
    private void prepareSpBagian()
    {
        List<List<String>> dt = new ArrayList<>();

        List<String> dtItemNilai = new ArrayList<>();
        dtItemNilai.add("nilai"); dtItemNilai.add("Nilai");
        dt.add(dtItemNilai);

        List<String> dtItemKomentar = new ArrayList<>();
        dtItemKomentar.add("komentar"); dtItemKomentar.add("Komentar");
        dt.add(dtItemKomentar);

        // Encoded as a JSON matrix so it goes through the same loadSpBagian path, and is cached in
        // the same form, as a list read back from the cache.
        String data = JsonUtil.toJson(dt);
        loadSpBagian(data);
    }

    /**
     * Expects a JSON matrix whose rows are [key, label]. It always re-caches the data and
     * reselects the key stored in SELECTED_VALUE_3, or position 0 if that key is absent.
     */
    private void loadSpBagian(String data)
    {
        _cbBagianLoading = true;
        AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, data);

        List<List<String>> bagian = JsonUtil.parseToStringMatrix(data);

        int selectedIndex = -1;
        LinkedHashMap<String,String> cb_bagian = new LinkedHashMap<>();
        for (int i = 0; i < bagian.size(); i++)
        {
            List<String> dt_bagian = bagian.get(i);
            cb_bagian.put(dt_bagian.get(0), dt_bagian.get(1));

            if (dt_bagian.get(0).equals(AppRuntime.SELECTED_VALUE_3))
                selectedIndex = i;
        }

        // An empty list leaves the spinner unfilled, and the loading flag then stays set until the
        // next selection event.
        if (cb_bagian.size() > 0)
        {
            _spBagian.showData(cb_bagian);
            if (selectedIndex == -1)
                _spBagian.setPosition(0);
            else
                _spBagian.setPosition(selectedIndex);
        }
    }

    /**
     * Sends a grade or comment request for the selected class and semester. With either list empty
     * it only stops the refresh indicator, since no key could be sent.
     */
    private void sendRequestToSchool()
    {
        try
        {
            if (_spKelas.count() == 0 || _spSemester.count() == 0)
            {
                onFinishSwipeRefresh();
                return;
            }

            setGui("wait");

            String data_kelas_1 = _spKelas.getSelectedKey();

            // The class key is the whole source row as JSON. Element 0 of that row is what the
            // report request needs.
            List<String> listKelas = JsonUtil.parseToStringList(data_kelas_1);
            String kelas_id = listKelas.get(0);
            String mode = _spBagian.getSelectedKey();

            String data_semester = _spSemester.getSelectedKey();

            // The payload is a two-item JSON list [class id, semester key]. Example: with class id
            // "7" and semester key "2", the payload is ["7","2"].
            List<String> params = new ArrayList<>();
            params.add(kelas_id);
            params.add(data_semester);
            String data = JsonUtil.toJson(params);

            // Any section key other than "nilai" falls through to the comment request. The query
            // tags here must match the ones OnResponse checks.
            if (mode.equals("nilai"))
            {
                String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadNilaiRaporSiswa, data, "");
                HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
                hm.setQueryString("nilairapor", request); hm.execute();
            }
            else
            {
                String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadKomentarRaporSiswa, data, "");
                HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
                hm.setQueryString("komentarrapor", request); hm.execute();
            }
        }
        catch(Exception ex)
        {
            // On failure both the button and the refresh indicator are restored, because no reply
            // will arrive to do it.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_showNilaiRapor", Msg.appErr("arp11"), ex);
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(RaporActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects a JSON list of two JSON strings: a semester matrix and a data matrix. Each data row
     * is [title, comment for semester 1, comment for semester 2, ...]. It renders one grid entry
     * per data row, with one line per semester.
     */
    private void processKomentarRapor(String data, boolean bSaveCache)
    {
        try
        {
            _lyContent.removeAllViews();
            // Recorded before parsing, so onResumeHandler picks this renderer for the cached data
            // even if this render fails.
            AppRuntime.SELECTED_VALUE_4 = "komentar";

            if (bSaveCache)
                AppRuntime.CACHE_ID_4 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_4, data);

            List<String> str_komentar = JsonUtil.parseToStringList(data);
            // A null parse result ends the method silently. The content was already cleared and
            // finally still re-enables the button.
            if (str_komentar == null) return;

            String str_semester = str_komentar.get(0);
            String str_data = str_komentar.get(1);

            List<List<String>> dtSemester = JsonUtil.parseToStringMatrix(str_semester);
            if (dtSemester == null) return;

            List<List<String>> dtData = JsonUtil.parseToStringMatrix(str_data);
            if (dtData == null) return;

            // displayNoResult adds its message to the content area that was just cleared.
            if (dtSemester.size() == 0 || dtData.size() == 0)
            {
                displayNoResult("Belum ada data Nilai dan Komentar Rapor Siswa");
                return;
            }

            CompactGridDesignLayout design = new CompactGridDesignLayout();
            design.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();

            design.HeaderStyle = CompactGridCellStyle.defaultHeaderStyle();
            design.HeaderList.addHeader("No", Gravity.CENTER, 100);
            design.HeaderList.addHeader("Komentar", 1000);

            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());

            // Menambahkan Data pada container
            CompactGridData data_grid = new CompactGridData();
            for (int i = 0; i < dtData.size(); i++)
            {
                List<String> dtItem = dtData.get(i);
                String script_guru = dtItem.get(0);

                CompactGridData.RowData rowItem = data_grid.newRowData();
                rowItem.MainTitle = script_guru;

                int data_idx = 0;
                for (int j = 0; j < dtSemester.size(); j++)
                {
                    // The semester label comes from element 1 of each semester row. Example:
                    // semester rows [["1","Ganjil"],["2","Genap"]] and data row ["T","a","b"] give
                    // the lines "Ganjil:\na" and "Genap:\nb".
                    String _nilai = dtSemester.get(j).get(1) + ":\n";
                    // The pre-increment starts reading at element 1, because element 0 is the row
                    // title.
                    _nilai += dtItem.get(++data_idx);
                    // Each semester goes into its own table row (j) in column 0.
                    rowItem.TableData.addData(j, 0, _nilai);
                }

                data_grid.addRowData(rowItem);
            }

            CompactGridContainer cgc = new CompactGridContainer(RaporActivity.this, _lyContent);
            cgc.show(design, data_grid);
        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_processKomentarRapor", Msg.appErr("arp10"), ex);
        }
        finally
        {
            // Runs on every exit, including the early returns, so the button is always re-enabled
            // after rendering.
            setGui("ready");
        }
    }

    /**
     * Adds a plain text line to _lyContent. It does not clear it first, so callers clear it
     * beforehand.
     */
    private void displayNoResult(String msg)
    {
        TextView tvResult = new TextView(this);
        tvResult.setText(msg);
        tvResult.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tvResult);
    }

    /**
     * Same two-part payload as processKomentarRapor. Here each data row is [title, subject, KKM,
     * value 1, letter 1, value 2, letter 2, ...], with one value/letter pair per semester row.
     * Consecutive rows that share a title are merged into one grid entry with several table lines.
     */
    private void processNilaiRapor(String data, boolean bSaveCache)
    {
        try
        {
            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_4 = "nilai";

            if (bSaveCache)
                AppRuntime.CACHE_ID_4 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_4, data);

            List<String> str_nilai = JsonUtil.parseToStringList(data);
            if (str_nilai == null) return;

            String str_semester = str_nilai.get(0);
            String str_data = str_nilai.get(1);

            List<List<String>> dtSemester = JsonUtil.parseToStringMatrix(str_semester);
            if (dtSemester == null) return;

            List<List<String>> dtData = JsonUtil.parseToStringMatrix(str_data);
            if (dtData == null) return;

            if (dtSemester.size() == 0 || dtData.size() == 0)
            {
                displayNoResult("Belum ada data Nilai dan Komentar Rapor Siswa");
                return;
            }

            CompactGridDesignLayout design = new CompactGridDesignLayout();

            design.CustomCellColor = new CompactGridCustomCellColor() {
                @Override public int cellColor(int field, int index)
                {
                    // The index values line up with the data column numbers used below: 1 is the
                    // KKM column, 2–3 hold the first semester's pair and 4–5 the second's. Any
                    // further columns stay white.
                    if (index == 2 || index == 3) return Color.parseColor("#d9eeff");
                    else if (index == 4 || index == 5) return Color.parseColor("#eaf6ff");
                    else if (index == 1) return Color.parseColor("#efefef");
                    else return Color.parseColor("#FFFFFF");
                }
            };

            design.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();

            design.HeaderStyle = CompactGridCellStyle.defaultHeaderStyle();
            // The "No" header has no entry in ColumnStyleList. The two styles added next belong to
            // the subject and KKM columns.
            design.HeaderList.addHeader("No\n", Gravity.CENTER, 100);
            design.HeaderList.addHeader("Pelajaran\n.", 550);
            design.HeaderList.addHeader("KKM\n.", Gravity.CENTER, 200);

            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();

            design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());
            design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));

            // Each semester adds two headers, labelled with element 0 of its semester row, and two
            // centered column styles, so headers and styles stay in step with the data columns.
            // Example: semesters "1" and "2" give seven headers in total.
            for (int i = 0; i < dtSemester.size(); i++)
            {
                String _semester = dtSemester.get(i).get(0);
                design.HeaderList.addHeader("Nilai\n(" + _semester + ")", Gravity.CENTER, 200);
                design.HeaderList.addHeader("Huruf\n(" + _semester + ")", Gravity.CENTER, 200);

                design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));
                design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));
            }

            // Menambahkan Data pada container
            CompactGridData data_grid = new CompactGridData();
            // These track the entry being built. An entry is added to data_grid only when a row
            // with a different title arrives, or after the loop ends.
            String guru_lama = "";
            CompactGridData.RowData rowItem = null;
            int row_index = -1;
            for (int i = 0; i < dtData.size(); i++)
            {
                List<String> dtItem = dtData.get(i);
                String guru_baru = dtItem.get(0);
                String nilai_nama = dtItem.get(1);
                String nilai_kkm = dtItem.get(2);

                // guru_lama starts as "". The first row always opens a new entry, even when its
                // element 0 is also "".
                if (rowItem == null || !guru_lama.equals(guru_baru))
                {
                    // Adds the entry that was open before starting the next one.
                    if (rowItem != null)
                    {
                        data_grid.addRowData(rowItem);
                    }

                    guru_lama = guru_baru;
                    // row_index is the line number inside the current entry. It restarts at 0 for
                    // each new title.
                    row_index = 0;

                    rowItem = data_grid.newRowData();
                    rowItem.MainTitle = guru_baru;

                    rowItem.TableData.addData(row_index, 0, nilai_nama);
                    rowItem.TableData.addData(row_index, 1, nilai_kkm);

                    // For semester a the value is at element 3+2a and the letter at 4+2a, going to
                    // columns 2+2a and 3+2a. Example: with two semesters, elements 3,4 go to
                    // columns 2,3 and elements 5,6 to columns 4,5. A row shorter than 3+2n
                    // elements throws, and the catch below reports it.
                    int idx_dtItem = 3;
                    int dt_col_index = 2;
                    for (int a = 0; a < dtSemester.size(); a++)
                    {
                        String _nilai = dtItem.get(idx_dtItem);
                        String _huruf = dtItem.get(++idx_dtItem);

                        rowItem.TableData.addData(row_index, dt_col_index, _nilai);
                        rowItem.TableData.addData(row_index, ++dt_col_index, _huruf);

                        idx_dtItem++;
                        dt_col_index++;
                    }
                }
                else if (rowItem != null)
                {
                    // Same title as the previous row: the subject becomes another line in the open
                    // entry. Only adjacent rows are merged, so a title that reappears later opens
                    // a separate entry.
                    row_index++;

                    rowItem.TableData.addData(row_index, 0, nilai_nama);
                    rowItem.TableData.addData(row_index, 1, nilai_kkm);

                    int idx_dtItem = 3;
                    int dt_col_index = 2;
                    for (int a = 0; a < dtSemester.size(); a++)
                    {
                        String _nilai = dtItem.get(idx_dtItem);
                        String _huruf = dtItem.get(++idx_dtItem);

                        rowItem.TableData.addData(row_index, dt_col_index, _nilai);
                        rowItem.TableData.addData(row_index, ++dt_col_index, _huruf);

                        idx_dtItem++;
                        dt_col_index++;
                    }
                }
            }

            // The last group is never added inside the loop, so it is added here.
            if (rowItem != null)
            {
                data_grid.addRowData(rowItem);
            }

            CompactGridContainer cgc = new CompactGridContainer(RaporActivity.this, _lyContent);
            cgc.show(design, data_grid);
        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_processNilaiRapor", Msg.appErr("arp09"), ex);
        }
        finally
        {
            setGui("ready");
        }
    }

    /**
     * Expects a JSON matrix of [semester key, label] rows. It reselects the key stored in
     * SELECTED_VALUE_2, or position 0 if that key is absent. The spinner is cleared first, so a
     * failed parse leaves it empty.
     */
    private void loadSpSemester(String data, boolean bSaveCache)
    {
        try
        {
            _cbSemesterLoading = true;
            _spSemester.clear();

            List<List<String>> riwayat = JsonUtil.parseToStringMatrix(data);
            // Returning here leaves _cbSemesterLoading set, and the next semester selection event
            // is then skipped. Only the catch block resets the flag.
            if (riwayat == null) return;

            // Saved only after a successful parse, so unreadable data never replaces the cached
            // list.
            if (bSaveCache)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);

            int selectedIndex = -1;
            LinkedHashMap<String,String> cb_semester = new LinkedHashMap<>();
            for (int i = 0; i < riwayat.size(); i++)
            {
                List<String> data_semester = riwayat.get(i);
                String semester_id = data_semester.get(0);
                cb_semester.put(semester_id, data_semester.get(1));

                if (semester_id.equals(AppRuntime.SELECTED_VALUE_2))
                    selectedIndex = i;
            }

            if (cb_semester.size() > 0)
            {
                _spSemester.showData(cb_semester);

                if (selectedIndex == -1)
                    _spSemester.setPosition(0);
                else
                    _spSemester.setPosition(selectedIndex);
            }
        }
        catch(Exception ex)
        {
            _cbSemesterLoading = false;
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_loadSpSemester", Msg.appErr("arp08"), ex);
        }
        finally
        {
            setGui("ready");
        }
    }

    private class spSemesterOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override public void onNothingSelected(AdapterView<?> parent) { }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Skips exactly one event, the one caused by filling the spinner in loadSpSemester.
            if (_cbSemesterLoading)
            {
                _cbSemesterLoading = false;
                return;
            }

            // Remembering the key lets loadSpSemester reselect it after a reload. Clearing the
            // content keeps a table for the old semester from staying on screen.
            AppRuntime.SELECTED_VALUE_2 = _spSemester.getSelectedKey();
            _lyContent.removeAllViews();
        }
    }

    /**
     * Expects a JSON matrix of class rows. Each row is used whole as the spinner key, and its
     * label is element 1 plus element 5 in brackets. With bGetSemester it also requests the
     * semester list for the selected row.
     */
    private void loadSpKelas(String data, boolean bGetSemester, boolean bSaveCache)
    {
        try
        {
            _cbKelasLoading = true;
            _spKelas.clear();

            List<List<String>> riwayat = JsonUtil.parseToStringMatrix(data);
            if (riwayat == null) return;

            if (bSaveCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            int selectedIndex = -1;
            LinkedHashMap<String,String> cb_kelas = new LinkedHashMap<>();
            for (int i = 0; i < riwayat.size(); i++)
            {
                List<String> data_kelas = riwayat.get(i);

                // The key is the entire row re-serialized, so SELECTED_VALUE_1 only matches when
                // every element of the row is unchanged.
                String kelas_id = JsonUtil.toJson(data_kelas);

                // Example: a row with element 1 "A" and element 5 "B" is shown as "A (B)".
                String val_kelas = data_kelas.get(1) + " (" + data_kelas.get(5) + ")";

                cb_kelas.put(kelas_id, val_kelas);
                if (kelas_id.equals(AppRuntime.SELECTED_VALUE_1))
                    selectedIndex = i;
            }

            if (cb_kelas.size() > 0)
            {
                _spKelas.showData(cb_kelas);

                if (selectedIndex == -1)
                    _spKelas.setPosition(0);
                else
                    _spKelas.setPosition(selectedIndex);

                // Element 7 of the selected row is sent as the parameter of the semester-list
                // request. The class list from the server is therefore always followed by a fresh
                // semester list.
                if (bGetSemester)
                {
                    List<String> listKelas = JsonUtil.parseToStringList(_spKelas.getSelectedKey());
                    String tahun_ajaran_id = listKelas.get(7);
                    sendRequest_DaftarSemester(tahun_ajaran_id);
                }
            }
        }
        catch(Exception ex)
        {
            // Reset here so the next real selection is not swallowed after a failed load.
            _cbKelasLoading = false;
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_loadSpKelas", Msg.appErr("arp05"), ex);
        }
        finally
        {
            setGui("ready");
        }
    }

    private class spKelasOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override public void onNothingSelected(AdapterView<?> parent) { }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // Skips the selection event caused by loadSpKelas filling the spinner.
                if (_cbKelasLoading)
                {
                    _cbKelasLoading = false;
                    return;
                }

                String data_kelas = _spKelas.getSelectedKey();

                List<String> listKelas = JsonUtil.parseToStringList(data_kelas);
                String tahun_ajaran_id = listKelas.get(7);
                // A new class needs its own semester list. The request's reply reloads the
                // semester spinner, which keeps SELECTED_VALUE_2 if that key still exists.
                sendRequest_DaftarSemester(tahun_ajaran_id);

                AppRuntime.SELECTED_VALUE_1 = data_kelas;
                _lyContent.removeAllViews();
            }
            catch(Exception ex)
            {
                ErrorHandler.InformToast(RaporActivity.this, "RaporAct_spKelasOnChange", Msg.appErr("arp07"), ex);
            }
        }
    }

    private class spBagianOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override public void onNothingSelected(AdapterView<?> parent) { }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Skips the selection event caused by loadSpBagian filling the spinner.
            if (_cbBagianLoading)
            {
                _cbBagianLoading = false;
                return;
            }

            // The stored key is what loadSpBagian reselects on the next resume. The new section
            // only takes effect when a report is requested again.
            AppRuntime.SELECTED_VALUE_3 = _spBagian.getSelectedKey();
            _lyContent.removeAllViews();
        }
    }

    private void sendRequest_DaftarSemester(String tahun_ajaran_id)
    {
        try
        {
            setGui("wait");

            // The id taken from the class row is passed as the request's data argument.
            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadDaftarSemesterSiswa, tahun_ajaran_id, "");
            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            hm.setQueryString("daftarsemester", request); hm.execute();
        }
        catch(Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(RaporActivity.this, "RaporAct_sendRequest_DaftarSemester", Msg.appErr("arp06"), ex);
        }
    }

    /**
     * Handles replies to all four query tags. Each callback restores the button and calls
     * onDataReceived before doing anything else, so the UI is released even when the reply is
     * rejected.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String _rtag, String _resp)
        {
            setGui("ready");
            onDataReceived();

            try
            {
                ResponseInfo ri = ResponseReader.ParseResponseInfo(_resp);

                // Checks run in order: a reply that cannot be parsed, then a server status below
                // zero, then an execution code below zero. Only when all pass is ri.Data handed
                // on.
                if (!ri.Valid) showToast(Msg.appErr("arp04a"));
                else if (ri.ServerStatus < 0) showToast(Msg.connSchoolErr("arp04b"));
                else if (ri.ExecCode < 0) showToast(Msg.appSchoolErr("arp04b"));
                else
                {
                    // Replies from the server are always cached (bSaveCache true). A tag not
                    // listed here is ignored.
                    if (_rtag.equals("riwayatkelas")) loadSpKelas(ri.Data, true, true);
                    else if (_rtag.equals("daftarsemester")) loadSpSemester(ri.Data, true);
                    else if (_rtag.equals("nilairapor")) processNilaiRapor(ri.Data, true);
                    else if (_rtag.equals("komentarrapor")) processKomentarRapor(ri.Data, true);
                }
            }
            catch(Exception ex)
            {
                setGui("ready");
                ErrorHandler.InformToast(RaporActivity.this, "ServerResultListener_OnResponse", Msg.appErr("arp03"), ex);
            }
        }

        @Override
        public void OnError(String _rtag, String _output, Exception _ex)
        {
            // Network failures only release the UI and show a toast. The spinners and the content
            // area keep whatever they already had.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("arp04d"));
            ErrorHandler.Log("RaporAct_ServerResult_OnError", _output, _ex);
        }
    }
}

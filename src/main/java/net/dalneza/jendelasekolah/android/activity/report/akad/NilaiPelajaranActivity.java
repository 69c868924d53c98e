/*
 * Builds a screen where a student picks a class, a subject and a semester from three spinners,
 * then views a grid of grades fetched from the school gateway. On resume it restores the three
 * spinner lists and the last report from the cache, or requests the class history when any list is
 * missing from the cache. Every request goes through HttpManager with a ServerResultListener,
 * whose OnResponse routes each reply by request name. The class reply fills its spinner and then
 * triggers the subject and semester requests, while the grade reply is drawn by
 * displayNilaiPelajaran. Replies are cached under Tag.REPORT_IDENTITY_1 to _4, and the chosen keys
 * are kept in AppRuntime.SELECTED_VALUE_1 to _3 so a reload can restore the selection; the loading
 * flags stop the selection event caused by filling a spinner from acting like a user choice.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Intent;
import android.content.res.ColorStateList;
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

/**
 * The layouts _lyContent, _lySelectionList and _lySelectionButton, the _tvLoading view, the cLP
 * helper, the MP and WC sizes and the swipe-refresh hooks are not declared here and come from
 * BaseSwipeReportActivity.
 */
public final class NilaiPelajaranActivity extends BaseSwipeReportActivity
{
    /**
     * Filled by the loadSp methods with key-to-label maps; the selected key is what the requests
     * send and what AppRuntime.SELECTED_VALUE_1 to _3 remember.
     */
    private SpinnerLoader _spKelas, _spPelajaran, _spSemester;
    /**
     * Disabled by setGui("wait") so the report cannot be requested again from the button while a
     * request is pending.
     */
    private Button _btShow;

    // Set while a spinner is being filled, so the first selection event is ignored
    private boolean _cbKelasLoading, _cbPelajaranLoading, _cbSemesterLoading;

    /**
     * Passes two fixed strings to the base report activity.
     */
    public NilaiPelajaranActivity () { super("AKADEMIK", "Nilai Pelajaran");}

    /**
     * Left empty; the spinners and button are built in createCustomView and data loading happens
     * in onResumeHandler.
     */
    @Override
    protected void onCreateHandler () { }

    @Override
    protected void onResumeHandler ()
    {
        try
        {
            // Without a student session the check has already opened HomeActivity and finished
            // this activity, so nothing is loaded.
            if (!isStudentSessionAvailable()) return;

            // Each cached string is looked up by its tag together with the id that the matching
            // loader stored in AppRuntime.CACHE_ID_n when it saved the last server reply.
            String ls_kelas = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            String ls_pelajaran = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            String ls_semester = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);
            // All three lists must be cached to skip the network; loading them with false flags
            // restores the spinners without sending follow-up requests and without writing the
            // cache again. If any one is missing, the chain restarts from the class history, which
            // refetches the subject and semester lists as well.
            if (ls_kelas != null && ls_pelajaran != null && ls_semester != null)
            {
                loadSpKelas(ls_kelas, false, false);
                loadSpPelajaran(ls_pelajaran, false);
                loadSpSemester(ls_semester, false);
            }
            else
                sendRequest_RiwayatKelas();

            // The last grade reply is restored whichever branch ran above, so a cached report
            // appears even while fresh lists are being requested.
            String ls_data = CacheDataManager.getString(Tag.REPORT_IDENTITY_4, AppRuntime.CACHE_ID_4);
            if (ls_data != null)
            {
                // Cleared first so the cached grid replaces the views already in the content area;
                // if the cached text does not parse, the area stays empty.
                _lyContent.removeAllViews();
                displayNilaiPelajaran(ls_data, false);
            }
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_onResumeHandler()", Msg.appErr("anp01"), e);
        }
    }

    @Override
    protected void onSwipeRefresh ()
    {
        // No request is sent on this path, so the refresh is ended here rather than by a response.
        if (!isStudentSessionAvailable())
        {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    /**
     * Returns true when AppRuntime.StudentSession is set; otherwise it opens HomeActivity,
     * finishes this activity and returns false. A failure while doing so is logged and also
     * returns false, so callers stop.
     */
    private boolean isStudentSessionAvailable ()
    {
        try
        {
            if (AppRuntime.StudentSession == null)
            {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();

                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.Log("NilaiPelajaranAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Requests the student's class history; the reply is handled by OnResponse under
     * "riwayatkelas" and fills _spKelas.
     */
    private void sendRequest_RiwayatKelas ()
    {
        try
        {
            setGui("wait");

            // Build Request
            String ls_request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadRiwayatKelasSiswa, "", "");

            // Send Request
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // OnResponse dispatches on this same string, so the two must stay identical.
            httpManager.setQueryString("riwayatkelas", ls_request);
            httpManager.execute();
        }
        catch (Exception e)
        {
            // Restores the idle state here because no response will arrive to do it.
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_sendRequest_RiwayatKelas()", Msg.appErr("anp02"), e);
        }
    }

    /**
     * Requests the subject list for one class code, taken from field 0 of the selected class row;
     * the reply fills _spPelajaran.
     */
    private void sendRequest_DaftarPelajaranUjian (String as_kodekelas)
    {
        try
        {
            setGui("wait");

            // Build Request
            String ls_request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadDaftarPelajaranSiswa, as_kodekelas, "");

            // Send Request
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("daftarpelajaran", ls_request);
            httpManager.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_sendRequest_DaftarPelajaranUjian()", Msg.appErr("anp08"), e);
        }
    }

    /**
     * Requests the semester list using field 7 of the selected class row; the reply fills
     * _spSemester.
     */
    private void sendRequest_DaftarSemester (String as_semester)
    {
        try
        {
            setGui("wait");

            // Build Request
            String ls_request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadDaftarSemesterSiswa, as_semester, "");

            // Send Request
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("daftarsemester", ls_request);
            httpManager.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_sendRequest_DaftarPelajaranUjian()", Msg.appErr("anp09"), e);
        }
    }

    /**
     * Switches between the busy state, with the loading text shown and the button disabled, and
     * the idle state; any other value does nothing. Exceptions are swallowed so a UI toggle never
     * interrupts the caller's own error handling.
     */
    @Override
    protected void setGui (String as_value)
    {
        try
        {
            switch (as_value)
            {
                case "wait" :
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                break;

                case "ready" :
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                break;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds three label-plus-spinner rows in _lySelectionList, in the order class, subject,
     * semester, and puts the show button in _lySelectionButton. Each spinner is wrapped in a
     * SpinnerLoader bound to its own change listener, which links user selection to the
     * AppRuntime.SELECTED_VALUE fields.
     */
    @Override
    protected void createCustomView ()
    {
        // Kelas
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
        ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ll);

        TextView tv = new TextView(this);
        // All three labels pass the same value through AppRuntime.adjustScreenWidth, so they share
        // one width and the spinners line up.
        LinearLayout.LayoutParams lp = cLP(AppRuntime.adjustScreenWidth(175), -2, 2, 2, 2, 2);
        tv.setLayoutParams(lp);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tv.setText("Kelas: ");
        ll.addView(tv);

        Spinner sp = new Spinner(this);
        sp.setLayoutParams(cLP(WC, WC, 2, 2, 2, 2));
        ll.addView(sp);

        _spKelas = new SpinnerLoader(this, sp, new spKelasOnChange());

        // Pelajaran
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
        ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ll);

        tv = new TextView(this);
        tv.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), -2, 2, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tv.setText("Pelajaran: ");
        ll.addView(tv);

        sp = new Spinner(this);
        sp.setLayoutParams(cLP(WC, WC, 2, 2, 2, 2));
        ll.addView(sp);

        _spPelajaran = new SpinnerLoader(this, sp, new spPelajaranOnChange());

        // Semester
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
        ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ll);

        tv = new TextView(this);
        tv.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(175), -2, 2, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tv.setText("Semester: ");
        ll.addView(tv);

        sp = new Spinner(this);
        sp.setLayoutParams(cLP(WC, WC, 2, 2, 2, 2));
        ll.addView(sp);

        _spSemester = new SpinnerLoader(this, sp, new spSemesterOnChange());

        // Show Button
        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(WC, WC, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);

        // Tapping the button takes the same path as a swipe refresh.
        _btShow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                sendRequestToSchool();
            }
        });
    }

    /**
     * Sends the grade request for the current three selections. The payload is a JSON list of the
     * class code, the subject key and the semester key in that order; for example class code K1,
     * subject key P2 and semester key 1 become a three-string list, and the reply is handled under
     * "nilaipelajaran".
     */
    private void sendRequestToSchool ()
    {
        try
        {
            // An empty spinner means its list has not loaded, so no request is sent and the swipe
            // indicator is stopped directly.
            if (_spKelas.count() == 0 || _spPelajaran.count() == 0 || _spSemester.count() == 0)
            {
                onFinishSwipeRefresh();
                return;
            }

            setGui("wait");

            // The class spinner's key is a whole server row serialized as JSON, so it is parsed
            // back and only field 0, the class code, is sent.
            String ls_kodekelas = JsonUtil.parseToStringList(_spKelas.getSelectedKey()).get(0);
            String ls_idpel = _spPelajaran.getSelectedKey();
            String ls_semester = _spSemester.getSelectedKey();

            List<String> data = new ArrayList<String>();
            data.add(ls_kodekelas);
            data.add(ls_idpel);
            data.add(ls_semester);

            String ls_data = JsonUtil.toJson(data);
            String ls_request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadNilaiPelajaranSiswa, ls_data, "");

            // Send Request
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("nilaipelajaran", ls_request);
            httpManager.execute();
        }
        catch (Exception e)
        {
            // Restores the idle state and stops the swipe indicator, since no response will do it
            // after a failure here.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_showNilaiPelajaran()", Msg.appErr("anp20"), e);
        }
    }

    /**
     * Receives the replies of all four request kinds and routes each by request name. Only the
     * class reply is loaded with requests enabled, so it alone triggers the subject and semester
     * requests; a name matching none of the four is ignored.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse (String as_requestName, String as_responseValue)
        {
            // The busy state ends before parsing, so even a rejected or unparsable reply leaves
            // the button usable.
            setGui("ready");
            onDataReceived();

            try
            {
                // Parse Response Information
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(as_responseValue);

                // Response Checking
                if (!responseInfo.Valid)
                {
                    // The checks run in order: an invalid reply, a negative ServerStatus and a
                    // negative ExecCode each show their own kind of message, log the server
                    // message and load no data.
                    showToast(Msg.appErr("anp06a"));
                    ErrorHandler.Log("NilaiPelajaranAct_OnResponse", responseInfo.Message, null);
                    return;
                }

                if (responseInfo.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("anp06b"));
                    ErrorHandler.Log("NilaiPelajaranAct_OnResponse", responseInfo.Message, null);
                    return;
                }

                if (responseInfo.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("anp06c"));
                    ErrorHandler.Log("NilaiPelajaranAct_OnResponse", responseInfo.Message, null);
                    return;
                }

                // Load Data
                if (as_requestName.equals("riwayatkelas"))
                    loadSpKelas(responseInfo.Data, true, true);
                else
                if (as_requestName.equals("daftarpelajaran"))
                    loadSpPelajaran(responseInfo.Data, true);
                else
                if (as_requestName.equals("daftarsemester"))
                    loadSpSemester(responseInfo.Data, true);
                else
                if (as_requestName.equals("nilaipelajaran"))
                    displayNilaiPelajaran(responseInfo.Data, true);
            }
            catch (Exception e)
            {
                // Any exception from parsing or from a loader lands here.
                setGui("ready");
                ErrorHandler.InformToast(NilaiPelajaranActivity.this, "ServerResultListener_OnResponse", Msg.appErr("anp05"), e);
            }
        }

        @Override
        public void OnError (String as_requestName, String as_errorValue, Exception e)
        {
            // A transport failure also ends the busy state and calls onDataReceived as a
            // successful reply does, then shows a connection message and logs the error; nothing
            // is retried.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("anp06d"));

            ErrorHandler.Log("NilaiPel_ServerResult_OnError", as_errorValue, e);
        }
    }


    /**
     * Fills _spKelas from a JSON matrix of class rows. Each key is the whole row re-serialized to
     * JSON and each label is field 1 followed by field 5 in brackets, so a row needs six fields
     * for the label and eight when field 7 is read for the follow-up requests. ab_requestData
     * decides whether the subject and semester lists are fetched; ab_createCache whether the raw
     * reply is stored for the next resume.
     */
    private void loadSpKelas (String as_data, boolean ab_requestData, boolean ab_createCache)
    {
        try
        {
            // Raised before the spinner is touched so that spKelasOnChange ignores the selection
            // event that filling produces.
            _cbKelasLoading = true;
            _spKelas.clear();

            List<List<String>> data = JsonUtil.parseToStringMatrix(as_data);
            // An unparsable reply leaves the spinner cleared and stops here.
            if (data == null) return;

            // The id returned by saveClear is what onResumeHandler later uses to read this reply
            // back.
            if (ab_createCache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, as_data);

            // pos counts entries added so far, so it equals each row's index; selpos keeps the
            // index of the row whose key equals the remembered selection. For three rows where the
            // second matches, pos runs 0, 1, 2 and selpos ends at 1.
            int pos = -1, selpos = -1;
            String keysel = null;

            LinkedHashMap<String, String> ds = new LinkedHashMap<String, String>();
            for (List<String> item : data)
            {
                String key = JsonUtil.toJson(item);

                ds.put(key, item.get(1) + " (" + item.get(5) + ")");
                pos++;

                // Because the key is the full row, a change in any field of the remembered class
                // row makes the match fail and the first row is selected instead.
                if (key.equals(AppRuntime.SELECTED_VALUE_1))
                    selpos = pos;
            }

            if (ds.size() > 0)
            {
                _spKelas.showData(ds);
                if (selpos == -1)
                    _spKelas.setPosition(0);
                else
                    _spKelas.setPosition(selpos);
            }
            else
            {
                // With no rows there is nothing to select and no follow-up request, so the busy
                // state and the flag are reset here.
                setGui("ready");
                _cbKelasLoading = false;

                return;
            }

            // The key is read back from the spinner, so it reflects the position just set; field 0
            // is the class code and field 7 goes to the semester request.
            List<String> kelas = JsonUtil.parseToStringList(_spKelas.getSelectedKey());
            if (ab_requestData)
            {
                sendRequest_DaftarPelajaranUjian(kelas.get(0));
                sendRequest_DaftarSemester(kelas.get(7));
            }
        }
        catch (Exception e)
        {
            setGui("ready");
            _cbKelasLoading = false;
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_loadSpPelajaran", Msg.appErr("anp18"), e);
        }
    }

    /**
     * Fills _spPelajaran with field 0 of each row as key and field 1 as label, restoring the
     * subject remembered in AppRuntime.SELECTED_VALUE_2 when it is present and otherwise selecting
     * the first entry. Unlike the class loader it sends no request.
     */
    private void loadSpPelajaran (String as_data, boolean ab_createCache)
    {
        try
        {
            _cbPelajaranLoading = true;
            _spPelajaran.clear();

            List<List<String>> data = JsonUtil.parseToStringMatrix(as_data);
            if (data == null) return;

            if (ab_createCache) AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, as_data);

            int pos = -1, selpos = -1;
            String keysel = null;

            LinkedHashMap<String, String> ds = new LinkedHashMap<String, String>();
            for (List<String> item : data)
            {
                keysel = item.get(0);

                ds.put(keysel, item.get(1));
                pos++;

                if (keysel.equals(AppRuntime.SELECTED_VALUE_2))
                    selpos = pos;
            }

            if (ds.size() > 0)
            {
                _spPelajaran.showData(ds);
                if (selpos == -1)
                    _spPelajaran.setPosition(0);
                else
                    _spPelajaran.setPosition(selpos);
            }
            else
            {
                // An empty list ends the busy state here because no later step will.
                setGui("ready");
                _cbPelajaranLoading = false;
            }
        }
        catch (Exception e)
        {
            setGui("ready");
            _cbPelajaranLoading = false;
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_loadSpPelajaran", Msg.appErr("anp10"), e);
        }
    }

    /**
     * Follows the subject loader for the semester list, keyed by field 0, labeled by field 1 and
     * restored from AppRuntime.SELECTED_VALUE_3.
     */
    private void loadSpSemester (String as_data, boolean ab_createCache)
    {
        try
        {
            _cbSemesterLoading = true;
            _spSemester.clear();

            List<List<String>> data = JsonUtil.parseToStringMatrix(as_data);
            if (data == null) return;

            if (ab_createCache) AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, as_data);

            int pos = -1, selpos = -1;
            String keysel = null;

            LinkedHashMap<String, String> ds = new LinkedHashMap<String, String>();
            for (List<String> item : data)
            {
                keysel = item.get(0);


                ds.put(keysel, item.get(1));
                pos++;

                if (keysel.equals(AppRuntime.SELECTED_VALUE_3))
                    selpos = pos;
            }

            if (ds.size() > 0)
            {
                _spSemester.showData(ds);
                if (selpos == -1)
                    _spSemester.setPosition(0);
                else
                    _spSemester.setPosition(selpos);
            }
            else
            {
                _cbSemesterLoading = false;
                setGui("ready");
            }
        }
        catch (Exception e)
        {
            _cbSemesterLoading = false;
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_loadSpSemester", Msg.appErr("anp11"), e);
        }
        finally
        {
            // The finally block ends the busy state on every path, including an unparsable reply
            // and a successful fill.
            setGui("ready");
        }
    }

    /**
     * Short toast used for the response error messages.
     */
    private void showToast (String as_msg)
    {
        Toast t = Toast.makeText(this, as_msg, Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Replaces the whole content area with a single line of text.
     */
    private void displayNoResult (String as_msg)
    {
        TextView tv = new TextView(NilaiPelajaranActivity.this);
        tv.setText(as_msg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);

        _lyContent.removeAllViews();
        _lyContent.addView(tv);
    }

    /**
     * Draws the grade reply as a compact grid. Each reply row carries at least seven fields: a
     * title, the date, score, class average and percent in fields 1 to 4, and the remark in field
     * 6. Consecutive rows with the same title are merged into one grid entry whose sub-rows are
     * written at col 0, 1, 2 and onward.
     */
    private void displayNilaiPelajaran (String as_data, boolean ab_createCache)
    {
        try
        {
            List<List<String>> data = JsonUtil.parseToStringMatrix(as_data);
            if (data == null) return;

            // The reply is cached before the empty check, so an empty result is also restored on
            // the next resume and shows the no-data text again.
            if (ab_createCache) AppRuntime.CACHE_ID_4 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_4, as_data);

            if (data.size() == 0)
            {
                // An empty list gives a notice instead of an empty grid; a reply that does not
                // parse at all leaves the current content untouched.
                displayNoResult("Belum ada data nilai pelajaran");
                return;
            }

            // Display data
            CompactGridDesignLayout cg = new CompactGridDesignLayout();
            // Columns 1 to 3 get their own background tints and every other column, column 0
            // included, is white.
            cg.CustomCellColor = new CompactGridCustomCellColor() {
                @Override
                public int cellColor (int rownum, int colnum)
                {
                    if (colnum == 1)
                        return (Color.parseColor("#d9eeff"));
                    else
                    if (colnum == 2)
                        return (Color.parseColor("#efefef"));
                    else
                    if (colnum == 3)
                        return (Color.parseColor("#eaeaea"));

                    return (Color.parseColor("#FFFFFF"));
                }
            };

            cg.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            cg.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();

            // After "No", the header order matches the order of the slots written with addData
            // below: date, score, average, percent, remark.
            cg.HeaderList.addHeader("No", Gravity.CENTER, 100);
            cg.HeaderList.addHeader("Tanggal", Gravity.CENTER, 300);
            cg.HeaderList.addHeader("Nilai", Gravity.CENTER, 200);
            cg.HeaderList.addHeader("Rata Kelas", Gravity.CENTER, 200);
            cg.HeaderList.addHeader("Persen", Gravity.CENTER, 200);
            cg.HeaderList.addHeader("Keterangan", 500);

            cg.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();

            cg.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());
            cg.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));
            cg.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));
            cg.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle(13, Gravity.CENTER));
            cg.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());

            // Main Data
            String oldtitle="";
            // oldtitle starts empty, so rows with an empty title that come before any non-empty
            // title find no open entry and are skipped by the null check below.
            int col = -1;

            String title, tanggal, nilai, rata, persen, idpel, keterangan;
            CompactGridData cgData = new CompactGridData();
            CompactGridData.RowData row = null;

            for (int i = 0; i < data.size(); i++)
            {
                List<String> curRow = data.get(i);

                title = curRow.get(0);
                tanggal = curRow.get(1);
                nilai = curRow.get(2);
                rata = curRow.get(3);
                persen = curRow.get(4);
                idpel = curRow.get(5);
                keterangan = curRow.get(6);

                // A new title closes the previous entry and opens another. Only the previous title
                // is compared, so titles A, A, B, A give three entries: A with two sub-rows, then
                // B, then A again with one.
                if (!oldtitle.equals(title))
                {
                    if (row != null) cgData.addRowData(row);

                    row = cgData.newRowData();
                    row.MainTitle = title;

                    col = 0;
                    row.TableData.addData(col, 0, tanggal);
                    row.TableData.addData(col, 1, nilai);
                    row.TableData.addData(col, 2, rata);
                    row.TableData.addData(col, 3, persen);
                    row.TableData.addData(col, 4, keterangan);

                    oldtitle = title;
                }
                else
                {
                    if (row != null)
                    {
                        // Each further row with the same title goes into the next index of the
                        // open entry.
                        col++;
                        row.TableData.addData(col, 0, tanggal);
                        row.TableData.addData(col, 1, nilai);
                        row.TableData.addData(col, 2, rata);
                        row.TableData.addData(col, 3, persen);
                        row.TableData.addData(col, 4, keterangan);
                    }
                }
            }
            // The last open entry is never closed inside the loop, so it is added here.
            if (row != null) cgData.addRowData(row);

            new CompactGridContainer(this, _lyContent).show(cg, cgData);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "NilaiPelajaranAct_displayNilaiPelajaran", Msg.appErr("anp21"), e);
        }
    }

    /**
     * On a user-made class change it clears the shown report, remembers the whole class row key in
     * AppRuntime.SELECTED_VALUE_1 and refetches the subject and semester lists for that class.
     */
    private class spKelasOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected (AdapterView<?> as_adapter, View as_view, int ai_pos, long l_id)
        {
            // The first event after a fill only lowers the flag, so a selection made by
            // loadSpKelas neither clears the report nor repeats the follow-up requests that the
            // loader itself decides on.
            if (_cbKelasLoading)
            {
                _cbKelasLoading = false;
                return;
            }

            try
            {
                // The old grid belongs to the previous class, so it is removed before the new
                // lists arrive.
                _lyContent.removeAllViews();

                String keysel = _spKelas.getSelectedKey();
                List<String> item = JsonUtil.parseToStringList(keysel);

                AppRuntime.SELECTED_VALUE_1 = keysel;

                String kodekelas = item.get(0);
                sendRequest_DaftarPelajaranUjian(kodekelas);

                String semester = item.get(7);
                sendRequest_DaftarSemester(semester);
            }
            catch (Exception e)
            {
                ErrorHandler.InformToast(NilaiPelajaranActivity.this, "NilaiPelajaranAct_spKelasOnChange", Msg.appErr("anp12"), e);
            }
        }

        @Override
        public void onNothingSelected (AdapterView<?> as_adapter) {}
    }

    /**
     * Clears the report because it no longer matches the selection and remembers the subject key
     * for the next load; no request is sent until the button or a swipe refresh.
     */
    private class spPelajaranOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected (AdapterView<?> as_adapter, View as_view, int ai_pos, long l_id)
        {
            if (_cbPelajaranLoading)
            {
                _cbPelajaranLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_2 = _spPelajaran.getSelectedKey();
        }

        @Override
        public void onNothingSelected (AdapterView<?> as_adapter) {}
    }

    /**
     * Clears the report and remembers the semester key, with the same skip of the first event
     * after a fill as the other two listeners.
     */
    private class spSemesterOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected (AdapterView<?> as_adapter, View as_view, int ai_pos, long l_id)
        {
            if (_cbSemesterLoading)
            {
                _cbSemesterLoading = false;
                return;
            }

            _lyContent.removeAllViews();
            AppRuntime.SELECTED_VALUE_3 = _spSemester.getSelectedKey();
        }

        @Override
        public void onNothingSelected (AdapterView<?> as_adapter) {}
    }
}

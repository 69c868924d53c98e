/*
 * Shows a teacher list for a chosen department as HTML in a WebView. On resume it fills the
 * department spinner from cache, or requests the departments from the school gateway, and shows
 * any cached list. The "Lihat" button and a swipe request the list for the selected department.
 * Both requests report to ServerResultListener, which tells them apart by tag ("departemen" or
 * "daftar"), checks validity, server status and exec code, and passes the data to
 * loadSpDaftarDepartemen or showDaftarGuru, each of which caches it. The chosen department is kept
 * in AppRuntime.SELECTED_VALUE_1 so that it is reselected when the spinner is refilled.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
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

public class DaftarGuruActivity extends BaseSwipeReportActivity
{
    private WebView _wvDaftar;
    private Button _btShow;
    private SpinnerLoader _spInfoDept;
    /**
     * Set to true before the spinner is filled. The next onItemSelected clears it and returns
     * early, so a position set by code neither overwrites SELECTED_VALUE_1 nor blanks the WebView.
     */
    private boolean _isCbLoading;

    public DaftarGuruActivity()
    {
        super("INFORMASI", "Daftar Guru");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    @Override
    protected void onResumeHandler()
    {
        try {
            if (!isStudentSessionAvailable()) return;

            // A null result means no department list is cached, so it is requested; otherwise the
            // cached copy is loaded without being saved again.
            String data1 = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (data1 == null) sendRequest_DaftarDepartemen();
            else {
                loadSpDaftarDepartemen(data1, false);
            }

            String data2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            // Only a cached teacher list is shown here; resuming never requests a new list.
            if (data2 != null) showDaftarGuru(data2, false);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "DaftarGuruAct.onResumeHandler", Msg.appErr("adg00"), e);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        if (!isStudentSessionAvailable()){
            onFinishSwipeRefresh();
            return;
        }

        // A swipe refreshes only the teacher list, not the department list.
        sendRequest_DaftarGuru();
    }

    private boolean isStudentSessionAvailable()
    {
        try {
            if (AppRuntime.StudentSession != null) return true;
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        } catch (Exception e) {
            ErrorHandler.Log("DaftarGuruAct.isStudentSessionAvailable", e.getMessage(),e);
            return false;
        }
    }

    private void loadSpDaftarDepartemen(String data, boolean setCache)
    {
        try {
            _isCbLoading = true;

            // saveClear returns the cache id, which is kept in AppRuntime so onResumeHandler can
            // read the data back.
            if (setCache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            _spInfoDept.clear();
            // Each row maps column 0 (the key) to column 1 (the label); a row with fewer than two
            // cells throws and ends up in the catch.
            List<List<String>> table = JsonUtil.parseToStringMatrix(data);
            if (table != null) {
                LinkedHashMap<String, String> lmap = new LinkedHashMap<>();
                int position = -1;
                for (int i = 0; i < table.size(); i++) {
                    List<String> row = table.get(i);
                    lmap.put(row.get(0), row.get(1));
                    // Records the row of the previously chosen key; for example, if it is in the
                    // third row, position becomes 2. If it is not found, the first entry is
                    // selected.
                    if (row.get(0).equals(AppRuntime.SELECTED_VALUE_1)) position = i;
                }

                // A null or empty matrix leaves the spinner empty, which makes
                // sendRequest_DaftarGuru return early.
                if (lmap.size() > 0) {
                    _spInfoDept.showData(lmap);
                    if (position == -1) _spInfoDept.setPosition(0);
                    else _spInfoDept.setPosition(position);
                }
            }
        } catch (Exception e) {
            // The flag is reset so the next real selection is not skipped.
            _isCbLoading = false;
            ErrorHandler.InformToast(this, "DaftarGuruAct.loadSpDaftarDepartemen", Msg.appErr("adg03"), e);
        } finally {
            // Always restores the ready state, since this also runs from cache without a prior
            // "wait".
            setGui("ready");
        }
    }

    private void sendRequest_DaftarDepartemen()
    {
        try {
            setGui("wait");

            // The "departemen" query name is the tag ServerResultListener uses to route the answer
            // to loadSpDaftarDepartemen.
            String qsData = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportInfoDepartemenDaftarGuru, "", "");
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("departemen", qsData);
            httpManager.execute();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarGuruAct.sendRequest_DaftarDepartemen", Msg.appErr("adg01"), e);
        }
    }

    @Override
    protected void setGui(String layout) {
        try {
            switch (layout) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    // The button is disabled while a request is pending, so it cannot start
                    // another one.
                    _btShow.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        }
        catch (Exception ignored){
        }
    }

    @Override
    protected void createCustomView() {
        _tvUserInfo.setVisibility(View.GONE);

        _wvDaftar = new WebView(this);
        _wvDaftar.setLayoutParams(cLP(MATCH_PARENT, MATCH_PARENT, 2, 2, 2, 2));
        // Pinch zoom works through gestures, while the on-screen zoom buttons stay hidden.
        _wvDaftar.getSettings().setSupportZoom(true);
        _wvDaftar.getSettings().setBuiltInZoomControls(true);
        _wvDaftar.getSettings().setDisplayZoomControls(false);
        _lyContent.addView(_wvDaftar);

        // INFO SPINNER
        LinearLayout lyInfo = new LinearLayout(this);
        lyInfo.setOrientation(LinearLayout.HORIZONTAL);
        lyInfo.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        lyInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyInfo);
        {
            TextView textView1 = new TextView(this);
            textView1.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(220), WRAP_CONTENT, 2, 2, 2, 2));
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setText("Departemen: ");
            lyInfo.addView(textView1);

            Spinner info = new Spinner(this);
            info.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
            lyInfo.addView(info);
            // SpinnerLoader wraps the spinner and reports its selection changes to
            // spInfoDeptOnChange.
            _spInfoDept = new SpinnerLoader(this, info, new spInfoDeptOnChange());
        }

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest_DaftarGuru();
            }
        });

        // WORKAROUND AGAR SWIPE DAN SCROLL DAPAT BERJALAN BERDAMPINGAN
        _lyReportSwipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout swipeRefreshLayout, @Nullable View view) {
                // A swipe refresh starts only when the WebView is scrolled to its top; otherwise
                // pulling down scrolls the page.
                return _wvDaftar.canScrollVertically(-1); // -1 to check if we can scroll upwards
            }
        });
    }

    private class spInfoDeptOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                if (_isCbLoading){
                    _isCbLoading = false;
                    return;
                }

                // Stored globally so that loadSpDaftarDepartemen can reselect this key after a
                // refill.
                AppRuntime.SELECTED_VALUE_1 = _spInfoDept.getSelectedKey();

                // Blanks the shown list, which belongs to the previous department, until "Lihat"
                // or a swipe fetches the new one.
                _wvDaftar.loadData("&nbsp;", "text/html", "utf-8");
            } catch (Exception e) {
                ErrorHandler.InformToast(DaftarGuruActivity.this, "DaftarGuruAct.spInfoDeptOnChange", Msg.appErr("adg19"), e);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    private void sendRequest_DaftarGuru()
    {
        try {
            // With no departments there is nothing to request, so only the swipe is ended.
            if (_spInfoDept.count() == 0) {
                onFinishSwipeRefresh();
                return;
            }

            setGui("wait");

            String departemen = _spInfoDept.getSelectedKey();
            // The selected department key is sent as a parameter; the "daftar" tag routes the
            // answer to showDaftarGuru.
            String qsData = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportInfoDaftarGuru, departemen, "");
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpManager.setQueryString("daftar", qsData);
            httpManager.execute();
        } catch (Exception e) {
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "DaftarGuruAct.showDaftarGuru", Msg.appErr("adg06"), e);
        }
    }

    private void showDaftarGuru(String data, boolean setCache)
    {
        try {
            if (setCache) AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);
            // The server data is a full HTML page, loaded with no base URL.
            _wvDaftar.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "ServerResultListener_OnResponse", Msg.appErr("adg09"), e);
        }
    }

    ///////// HTTP EVENT
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String result) {
            setGui("ready");
            onDataReceived();

            try {
                // Three checks run in order (parse validity, server status, exec code); the first
                // that fails shows its own toast, logs the message and stops.
                ResponseInfo ri = ResponseReader.ParseResponseInfo(result);
                if (!ri.Valid) {
                    showToast(Msg.appErr("adg04a"));
                    ErrorHandler.Log("DaftarGuruAct.OnResponse", ri.Message,null);
                    return;
                }

                if (ri.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("adg04b"));
                    ErrorHandler.Log("DaftarGuruAct.OnResponse", ri.Message,null);
                    return;
                }

                if (ri.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("adg04c"));
                    ErrorHandler.Log("DaftarGuruAct.OnResponse", ri.Message,null);
                    return;
                }

                // A tag other than these two is ignored.
                if (tag.equals("departemen")) loadSpDaftarDepartemen(ri.Data, true);
                else if (tag.equals("daftar")) showDaftarGuru(ri.Data, true);

            } catch (Exception e) {
                ErrorHandler.InformToast(DaftarGuruActivity.this, "ServerResultListener_OnResponse", Msg.appErr("adg02"), e);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception exception) {
            setGui("ready");
            onDataReceived();

            // A network error only shows a toast; any content already on screen stays.
            showToast(Msg.connJsErr("adg04d"));
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

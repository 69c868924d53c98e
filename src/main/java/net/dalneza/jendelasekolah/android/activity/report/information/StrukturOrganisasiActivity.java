/*
 * Shows the school's organisation-structure HTML in a zoomable WebView inside the base
 * swipe-report screen. On resume it shows the cached HTML if any exists, otherwise it asks the
 * school gateway; a swipe refresh always asks the gateway. Both paths first require a student
 * session; without one the screen opens HomeActivity and closes itself. A reply must pass three
 * status checks before its HTML is cached and loaded. createCustomView must have built the WebView
 * before any HTML can be shown.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class StrukturOrganisasiActivity extends BaseSwipeReportActivity {

    public StrukturOrganisasiActivity() {
        super("INFORMASI", "Struktur Jabatan");
    }

    @Override
    protected void onResumeHandler() {
        try
        {
            if(! isStudentSessionAvailable())
                return;

            String content = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if(content == null)
                sendRequest_StrukturJabatan();
            else
                showStrukturJabatan(content, false);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "StrukturOrganisasiAct.onResumeHandler", Msg.appErr("asj00"), ex);
        }
    }

    @Override
    protected void onCreateHandler() {}

    @Override
    protected void onSwipeRefresh() {
        // Without a session no request is sent, so onFinishSwipeRefresh is called here directly.
        if(! isStudentSessionAvailable())
        {
            this.onFinishSwipeRefresh();
            return;
        }

        sendRequest_StrukturJabatan();
    }

    /**
     * Returns true when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity,
     * finishes this screen and returns false, so callers must stop on false. An exception is only
     * logged and also gives false.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if(AppRuntime.StudentSession != null)
                return true;
            else
            {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                this.finish();
                return false;
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("StrukturJabatanAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Created in createCustomView and null until then. If HTML arrives before that,
     * showStrukturJabatan fails into its catch.
     */
    private WebView _wvDaftar;

    private void showStrukturJabatan(String html, boolean saveToCache)
    {
        try
        {
            // Only fresh server HTML is saved. The new id goes to AppRuntime.CACHE_ID_1, the id
            // onResumeHandler reads back.
            if(saveToCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, html);

            // The null base URL loads the HTML as a standalone document.
            this._wvDaftar.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "StrukturOrganisasiAct.showStrukturJabatan", Msg.appErr("asj09"), ex);
        }
    }

    private void sendRequest_StrukturJabatan()
    {
        try
        {
            setGui("wait");
            // The request is identified by UserProtocol.ReportInfoStrukturJabatan and built with
            // the student session; the other fields are empty strings.
            String secureQs = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportInfoStrukturJabatan, "", "");
            HttpManager managerRequest = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            managerRequest.setQueryString("jabatan", secureQs);
            managerRequest.execute();
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "StrukturOrganisasiAct.sendRequest_DaftarDepartemen", Msg.appErr("asj01"), ex);
        }
    }

    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String response)
        {
            // The label and refresh state are reset before parsing, so they clear on every
            // outcome.
            setGui("ready");
            onDataReceived();

            try
            {
                // Three checks run in order, each with its own toast and a log of ri.Message: an
                // invalid reply, then a negative server status, then a negative execution code.
                // Only a reply that passes all three is cached and shown.
                ResponseInfo ri = ResponseReader.ParseResponseInfo(response);
                if(! ri.Valid)
                {
                    showToast(Msg.appErr("asj04a"));
                    ErrorHandler.Log("StrukturOrganisasiAct.OnResponse", ri.Message, null);
                    return;
                }
                if(ri.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("asj04b"));
                    ErrorHandler.Log("StrukturOrganisasiAct.OnResponse", ri.Message, null);
                    return;
                }
                if(ri.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("asj04c"));
                    ErrorHandler.Log("StrukturOrganisasiAct.OnResponse", ri.Message, null);
                    return;
                }

                showStrukturJabatan(ri.Data, true);
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(StrukturOrganisasiActivity.this, "ServerResultListener_OnResponse", Msg.appErr("asj03"), ex);
            }
        }

        @Override
        public void OnError(String url, String response, Exception ex)
        {
            setGui("ready");
            onDataReceived();

            showToast(Msg.connJsErr("asj04d"));
        }
    }

    @Override
    protected void setGui(String action)
    {
        try
        {
            switch (action)
            {
                case "ready":
                    this._tvLoading.setVisibility(View.GONE);
                    break;

                case "wait":
                    this._tvLoading.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch (Exception ignored) {}
    }

    @Override
    protected void createCustomView() {
        this._tvUserInfo.setVisibility(View.GONE);

        this._wvDaftar = new WebView(this);
        this._wvDaftar.setLayoutParams(cLP(MP,MP,2,2,2,2));
        this._wvDaftar.getSettings().setSupportZoom(true);
        this._wvDaftar.getSettings().setBuiltInZoomControls(true);
        this._wvDaftar.getSettings().setDisplayZoomControls(false);
        this._lyContent.addView(this._wvDaftar);

        // Returns true while the page can still scroll up (-1 is upward). A pull then scrolls the
        // page instead of starting a refresh until the page reaches its top.
        this._lyReportSwipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return _wvDaftar.canScrollVertically(-1);
            }
        });
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows the school's "about" HTML in a zoomable WebView, fetching it from the help-about endpoint
 * on every resume and every swipe refresh. Both paths need a student session, whose school ID goes
 * into the request. A good reply is loaded and then stored through SchoolDataManager. A rejected
 * reply, a parse error or a transport error loads the stored copy instead.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.HelpAboutData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TentangSekolah2Activity extends BaseSwipeReportActivity {

    public TentangSekolah2Activity() {
        super("INFORMASI", "Tentang Sekolah");
    }

    @Override
    protected void onResumeHandler() {
        // There is no cache check here: each resume fetches again, and the stored copy serves only
        // as a fallback.
        if (!isStudentSessionAvailable())
            return;

        fetchTentangSekolah();
    }

    @Override
    protected void onCreateHandler() {
    }

    @Override
    protected void onSwipeRefresh() {
        if (!isStudentSessionAvailable()) {
            this.onFinishSwipeRefresh();
            return;
        }

        fetchTentangSekolah();
    }

    /**
     * Returns false after opening HomeActivity and finishing when no session exists. An exception
     * is logged and also gives false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            else {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                this.finish();
                return false;
            }
        } catch (Exception ex) {
            ErrorHandler.Log("TentangSekolahAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    private WebView _wvContent;

    private class FetchSchoolDataListener implements HttpManagerListener {
        @Override
        public void OnResponse(String url, String response) {
            setGui("ready");
            onDataReceived();

            try {
                // The outer decode with SecureData.DeltaResponse yields JSON for an inner
                // GenericReturn. A negative Value at either layer falls back to the stored copy
                // without a toast.
                GenericReturn gr = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (gr.Value < 0) {
                    loadShowTentangSekolah();
                    return;
                }

                gr = GenericReturn.fromJson(gr.Data.toString());
                if (gr.Value < 0) {
                    loadShowTentangSekolah();
                    return;
                }

                String html = gr.Data.toString();
                // The page is loaded before caching. If cacheTentangSekolah throws, the catch
                // replaces this page with the stored copy.
                _wvContent.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                SchoolDataManager.cacheTentangSekolah(html);
            } catch (Exception ex) {
                ErrorHandler.InformToast(TentangSekolah2Activity.this, "TentangSekolahAct.onCreate", Msg.appErr("ats02"), ex);
                loadShowTentangSekolah();
            }
        }

        @Override
        public void OnError(String url, String response, Exception ex) {
            setGui("ready");
            onDataReceived();

            // A transport error shows a toast as well as falling back, unlike a rejected reply.
            ErrorHandler.InformToast(TentangSekolah2Activity.this, "TentangSekolahAct.onCreate", Msg.connSchoolErr("ats03"), ex);
            loadShowTentangSekolah();
        }
    }

    @Override
    protected void setGui(String action) {
        try {
            switch (action) {
                case "ready":
                    this._tvLoading.setVisibility(View.GONE);
                    break;

                case "wait":
                    this._tvLoading.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void createCustomView() {
        this._tvUserInfo.setVisibility(View.GONE);

        this._wvContent = new WebView(this);
        this._wvContent.setLayoutParams(cLP(MP, MP, 2, 2, 2, 2));
        this._wvContent.getSettings().setSupportZoom(true);
        this._wvContent.getSettings().setBuiltInZoomControls(true);
        this._wvContent.getSettings().setDisplayZoomControls(false);
        this._lyContent.addView(this._wvContent);

        this._lyReportSwipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // Lets a pull start a refresh only once the page is scrolled to its top.
                return _wvContent.canScrollVertically(-1);
            }
        });
    }

    /**
     * Called from every failure path of the listener. It shows whatever SchoolDataManager returns
     * as the stored page.
     */
    private void loadShowTentangSekolah() {
        String htmlData = SchoolDataManager.loadTentangSekolah();
        _wvContent.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
    }

    /**
     * Dereferences AppRuntime.StudentSession, so both callers check the session first. Sends Op
     * "FetchAbout" and the school ID as JSON in the "help" query parameter. If this throws, the
     * label is hidden and a toast shown, but the stored copy is not loaded.
     */
    private void fetchTentangSekolah() {
        try {
            this.setGui("wait");

            HelpAboutData hd = new HelpAboutData();
            hd.SchoolId = AppRuntime.StudentSession.SchoolId;
            hd.Op = "FetchAbout";
            String json = JsonUtil.toJson(hd);

            String qs = RequestBuilder.CreateSchoolDataQs(json);
            HttpManager managerRequest = new HttpManager(ApiUrl.JsSchoolData_HelpAbout(), new FetchSchoolDataListener());
            managerRequest.setQueryString("help", qs);
            managerRequest.execute();
        } catch (Exception ex) {
            this.setGui("ready");
            ErrorHandler.InformToast(this, "TentangSekolahAct.fetchTentangSekolah", Msg.appErr("ats01"), ex);
        }
    }
}

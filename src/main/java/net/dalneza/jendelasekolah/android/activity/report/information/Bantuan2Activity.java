/*
 * Shows a school's help text for the current student session on a report screen that can be
 * refreshed by swiping. The text is fetched from the server on each resume and each swipe, as long
 * as a student session exists. fetchBantuan builds a FetchHelp request for the session's school
 * and passes it to HttpManager with FetchSchoolDataListener. The listener unwraps two nested
 * GenericReturn layers, shows the text, enables pinch zoom on it and caches it through
 * SchoolDataManager. On a negative return value, a parse exception or a network error, the
 * listener shows the cached text from loadShowBantuan instead.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.HelpAboutData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.library.actionhandler.TextViewPinchListener;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class Bantuan2Activity extends BaseSwipeReportActivity
{
    private TextView _tvBantuan;

    public Bantuan2Activity()
    {
        super("INFORMASI", "Bantuan Sekolah");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    @Override
    protected void onResumeHandler() {
        if (!isStudentSessionAvailable()) return;
        fetchBantuan();
    }

    @Override
    protected void onSwipeRefresh()
    {
        // No request is sent on this path, so the swipe refresh is ended here.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        fetchBantuan();
    }

    /**
     * Returns true when a session exists; otherwise it opens HomeActivity, finishes this screen
     * and returns false so callers skip the fetch. An exception also yields false.
     */
    private boolean isStudentSessionAvailable()
    {
        try {
            if (AppRuntime.StudentSession != null) return true;
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        } catch (Exception e) {
            ErrorHandler.Log("BantuanAct.isStudentSessionAvailable", e.getMessage(),e);
            return false;
        }
    }

    @Override
    protected void setGui(String layout) {
        try {
            // Only "wait" and "ready" are handled; any other string changes nothing, and
            // exceptions, such as a view not yet created, are swallowed.
            switch (layout) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception ignored){
        }
    }

    @Override
    protected void createCustomView() {
        _tvUserInfo.setVisibility(View.GONE);

        _tvBantuan = new TextView(this);
        _tvBantuan.setLayoutParams(cLP(MATCH_PARENT, MATCH_PARENT, 2, 2, 2, 2));
        _lyContent.addView(_tvBantuan);
    }

    private void fetchBantuan() {
        try {
            setGui("wait");

            HelpAboutData helpAboutData = new HelpAboutData();
            // Relies on StudentSession being non-null, which both callers check first.
            helpAboutData.SchoolId = AppRuntime.StudentSession.SchoolId;
            helpAboutData.Op = "FetchHelp";
            String qsData = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(helpAboutData));

            HttpManager httpManager = new HttpManager(ApiUrl.JsSchoolData_HelpAbout(), new FetchSchoolDataListener());
            httpManager.setQueryString("help", qsData);
            httpManager.execute();
        } catch (Exception e) {
            // After a failure here no listener callback will restore the screen, so the loading
            // text is hidden and the swipe is ended directly.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "BantuanAct_fetchBantuan", Msg.appErr("abn01"), e);
        }
    }

    private void loadShowBantuan()
    {
        String bantuan = SchoolDataManager.loadBantuan();
        _tvBantuan.setText(bantuan);
    }

    ////////// HTTP LISTENER
    private class FetchSchoolDataListener implements HttpManagerListener {

        @Override
        public void OnResponse(String tag, String result) {
            // The loading text is hidden before parsing, so it is cleared on every path, including
            // failures.
            setGui("ready");
            onDataReceived();

            try {
                // The outer envelope is decoded with SecureData.DeltaResponse; a negative Value
                // means the request failed, so the cached text is shown.
                GenericReturn gr = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (gr.Value < 0) {
                    loadShowBantuan();
                    return;
                }

                // The outer Data holds a second GenericReturn as JSON; its Data is the help text
                // itself.
                gr = GenericReturn.fromJson(gr.Data.toString());
                if (gr.Value < 0) {
                    loadShowBantuan();
                    return;
                }

                String bantuan = gr.Data.toString();
                _tvBantuan.setText(bantuan);
                // Pinch zoom is attached only after a successful fetch, so cached fallback text
                // gets none. The size is offset by 13: a reported size of 2 gives 15.
                _tvBantuan.setOnTouchListener(new TextViewPinchListener() {
                    @Override
                    protected void applyTextSize(float size) {
                        _tvBantuan.setTextSize(size + 13);
                    }
                });

                // Cached after display so that a later failed fetch can still show this text.
                SchoolDataManager.cacheBantuan(bantuan);

            } catch (Exception e) {
                ErrorHandler.Log("BantuanAct.FetchSchoolDataListener.OnResponse", e.getMessage(),e);
                loadShowBantuan();
            }
        }

        @Override
        public void OnError(String tag, String message, Exception exception) {
            onDataReceived();
            setGui("ready");

            ErrorHandler.Log("BantuanAct.FetchRunTextListener.OnError", message, exception);
            loadShowBantuan();
        }

    }
}

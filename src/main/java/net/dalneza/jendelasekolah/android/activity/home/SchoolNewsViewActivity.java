/*
 * Shows one school news item, identified by the "idBerita" intent extra, using the row returned by
 * SchoolDataManager.loadSchoolNewsView. onCreate initializes config and the database, wires the
 * views and zoom buttons, reads the id and renders the item. Refresh calls
 * SchoolDataFactory.refreshSchoolNews only when ApiUrl reports a server connection and the
 * throttle allows it. A positive callback renders again from local storage, and a negative one
 * only clears the loading label. Zoom changes the news and description text together between 16
 * and 24 sp.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.common.EDate;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataFactory;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class SchoolNewsViewActivity extends AppCompatActivity
{
    private String _idBerita;
    /**
     * Text size in sp for both body views, kept between 16 and 24 by the zoom buttons and reset to
     * 16 by each showNews.
     */
    private float _fontSize = 16f;
    private TextView _tvLoading, _tvNews, _tvDescription;
    /**
     * The layout's loading text, kept so that "wait" can restore it after OnNegative has blanked
     * the label.
     */
    private CharSequence _loadingText;
    /**
     * Written by every showNews call, including the one after a successful refresh, and checked by
     * AppRuntime.IsAllowedFetchData before each refresh.
     */
    public long LastTimeFetch_SchoolNews;

    /**
     * Prefixes a local code, so "02" becomes "asnv02".
     */
    private static String appErrorCode(String code) { return "asnv" + code; }

    private void setGui(String state)
    {
        try
        {
            switch (state)
            {
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
                case "wait":
                    _tvLoading.setText(_loadingText);
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch (Exception ignore) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            initSettings();
            initComponents();
            // The id must be read before showNews, which uses it, and initComponents must run
            // first because showNews writes into _tvNews and _tvDescription.
            loadIntentData();
            showNews();
        } catch (Exception e)
        {
            ErrorHandler.InformToast(this, "SchoolNewsViewAct.onCreate", Msg.appErr(appErrorCode("01")), e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isStudentSessionAvailable();
    }

    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession != null)
                return true;

            startActivity(new Intent(getApplicationContext(),
                    HomeActivity.class));
            finish();
        }
        catch (Exception e)
        {
            ErrorHandler.Log("SchoolNewsViewAct.isStudentSessionAvailable", e.getMessage(), e);
        }

        return false;
    }

    private void initComponents()
    {
        setContentView(R.layout.school_news_view_activity);

        _tvNews = findViewById(R.id.tvNews);
        // LinkMovementMethod makes links in the HTML from StringUtil.prepareHtml clickable.
        _tvNews.setMovementMethod(LinkMovementMethod.getInstance());

        _tvDescription = findViewById(R.id.tvDescription);
        _tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView btZoomIn = findViewById(R.id.btZoomIn);
        btZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each press adds 1 sp up to the cap, so eight presses take 16 to 24 and further
                // presses do nothing.
                if (_fontSize < 24f)
                {
                    _fontSize += 1;
                    _tvNews.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
                    _tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
                }
            }
        });

        ImageView btZoomOut = findViewById(R.id.btZoomOut);
        btZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (_fontSize > 16f)
                {
                    _fontSize -= 1;
                    _tvNews.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
                    _tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
                }
            }
        });

        _tvLoading = findViewById(R.id.tvLoading);
        _loadingText = _tvLoading.getText();

        TextView tvRefresh = findViewById(R.id.tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { refreshSchoolNews(); }
        });
    }

    private void refreshSchoolNews()
    {
        try
        {
            // Either guard returns before the GUI changes, so the loading label stays hidden.
            if (!ApiUrl.JsServerConnected()) { return; }
            if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_SchoolNews)) { return; }

            setGui("wait");

            SchoolDataFactory schoolDataFactory = new SchoolDataFactory(this);
            schoolDataFactory.refreshSchoolNews(_idBerita, new RefreshSchoolNewsCallback());
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "SchoolNewsViewAct_refreshSchoolNews", Msg.appErr(appErrorCode("03")), e);
        }
    }

    private void initSettings() {
        Config.initialize(getApplicationContext());
        DbManager.connect(getApplicationContext());
    }

    private void loadIntentData() { _idBerita = getIntent().getStringExtra("idBerita"); }

    public void showNews()
    {
        try
        {
            LastTimeFetch_SchoolNews = System.currentTimeMillis() + 5000 + 1; // to avoid refresh

            List<String> row = SchoolDataManager.loadSchoolNewsView(_idBerita);
            // Without a row the views keep their layout text, and the font size is not reset.
            if (row == null) { return; }

            TextView tvTitle = findViewById(R.id.tvTitle);
            TextView tvTarget = findViewById(R.id.tvTarget);
            TextView tvDateTime = findViewById(R.id.tvDateTime);
            TextView tvSubTitle = findViewById(R.id.tvSubTitle);

            // Each render starts at 16 sp, the zoom-out lower bound, dropping any earlier zoom.
            _fontSize = 16;

            // Columns used here: 0 title, 5 target, 4 subtitle, 3 date parsed by EDate, 2 news
            // body and 1 description, with both bodies passed through StringUtil.prepareHtml.
            tvTitle.setText(row.get(0));
            tvTarget.setText(row.get(5));
            tvSubTitle.setText(row.get(4));

            EDate today = EDate.parseDate(row.get(3));
            tvDateTime.setText(today.toTextLong());

            String news;
            news = row.get(2);

            String description;
            description = row.get(1);

            _tvNews.setText(StringUtil.prepareHtml(news));
            _tvNews.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);

            _tvDescription.setText(StringUtil.prepareHtml(description));
            _tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "SchoolNewsViewAct.showNews", Msg.appErr(appErrorCode("02")), e);
        }
    }

    /**
     * OnPositive hides the label and renders the refreshed row; OnNegative hides and blanks the
     * label, and the next "wait" puts _loadingText back.
     */
    private class RefreshSchoolNewsCallback extends GenericCallback
    {
        @Override
        public void OnPositive(Object result)
        {
            setGui("ready");
            showNews();
        }

        @Override
        public void OnNegative(Object result)
        {
            setGui("ready");
            _tvLoading.setText("");
        }
    }
}

/*
 * Shows the app's information screen: a live school counter, a rotating featured school, the
 * latest news items, and links to other screens and external pages. Startup first resolves the API
 * base path, and only its success callback starts the stats requests, the news fetch and the
 * periodic random-school timer. Both stats requests go to one endpoint and share one response
 * listener, which tells them apart by tag. News is fetched remotely but always rendered from the
 * local database, so stored rows still show when the fetch fails. The timer lives between onResume
 * and onPause and is rebuilt on each resume.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.login.TermCondActivity;
import net.dalneza.jendelasekolah.android.activity.setting.AlurInteraksiActivity;
import net.dalneza.jendelasekolah.android.data.api.SchoolStatData;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class JsInfoActivity extends AppCompatActivity
{
    /**
     * Null means no periodic refresh is scheduled; autoRefreshSchoolRand creates a timer only in
     * that state, so repeated calls never stack timers.
     */
    private Timer _autoFetchSchoolStat;

    private SwipeRefreshLayout _lyContentSwipe;

    /**
     * Single loading label shared by the count, random-school and news requests, so whichever
     * reply arrives first hides it even if others are still pending.
     */
    private TextView _tvLoading;
    private TextView _tvSchoolStatCounter;
    private ImageView _ivSchoolStatRandImage;
    private TextView _tvSchoolStatRandName;
    private TextView _tvSchoolStatRandLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initComponents must run before initSettings because the base-path callback touches
        // _lyContentSwipe, which is only assigned during view setup.
        super.onCreate(savedInstanceState);

        try
        {
            initComponents();
            initSettings();
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this,"JsInfoAct.onCreate", Msg.appErr("ajsi01"), e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the base path is not known yet, the timer is instead started by
        // FetchBasePathCallback.OnPositive once the path arrives.
        if (ApiUrl.HaveBasePath())
            autoRefreshSchoolRand();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {
            if (_autoFetchSchoolStat != null)
            {
                // A cancelled Timer cannot be scheduled again, so the field is cleared to let the
                // next onResume build a fresh one.
                _autoFetchSchoolStat.cancel();
                _autoFetchSchoolStat = null;
            }
        }
        catch (Exception e) {}
    }



    /**
     * Accepts only "wait" and "ready"; any other string leaves the label unchanged.
     */
    private void setGui(String state)
    {
        try {
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception e)
        {

        }
    }

    private void initComponents()
    {
        setContentView(R.layout.jsinfo_activity);

        _tvLoading = findViewById(R.id.tvLoading);

        _tvSchoolStatCounter = findViewById(R.id.tvSchoolStatCounter);
        _ivSchoolStatRandImage = findViewById(R.id.ivSchoolStatRandImage);
        _tvSchoolStatRandName = findViewById(R.id.tvSchoolStatRandName);
        _tvSchoolStatRandLocation = findViewById(R.id.tvSchoolStatRandLocation);

        LinearLayout lyInfoJs = findViewById(R.id.lyInfoJs);
        lyInfoJs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoJs();
            }
        });

        LinearLayout lyInfoDalneza = findViewById(R.id.lyInfoDalneza);
        lyInfoDalneza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDalneza();
            }
        });

        LinearLayout lyInfoPg = findViewById(R.id.lyInfoPg);
        lyInfoPg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoPg();
            }
        });

        TextView tvListJsSchool = findViewById(R.id.tvListJsSchool);
        tvListJsSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListJsSchool();
            }
        });

        TextView tvAppVer = findViewById(R.id.tvAppVer);
        // Builds a label such as "v2.1.45   |   " followed by the build date, from a version "2.1"
        // and build number 45.
        String appver = "v" + AppInfo.AppVer + "." + AppInfo.BuildNumber + "   |   " + AppInfo.BuildDate;
        tvAppVer.setText(appver);

        _lyContentSwipe = findViewById(R.id.lyContentSwipe);
        _lyContentSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a base path the swipe retries path resolution and FetchBasePathCallback
                // stops the spinner in both outcomes; with a path the spinner stops at once and
                // only the stats are refetched, not the news.
                if (!ApiUrl.HaveBasePath()) {
                    ApiUrl.fetchBasePath(new FetchBasePathCallback());
                }
                else
                {
                    _lyContentSwipe.setRefreshing(false);
                    fetchSchoolStat();
                }
            }
        });



        LinearLayout lyAlurInteraksi2 = findViewById(R.id.lyAlurInteraksi2);
        lyAlurInteraksi2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlurInteraksi();
            }
        });

        LinearLayout lyTermCond2 = findViewById(R.id.lyTermCond2);
        lyTermCond2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermCond();
            }
        });
    }

    private void showAlurInteraksi()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), AlurInteraksiActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "JsInfoAct.showAlurInteraksi", Msg.appErr("ajsi58"), e);
        }
    }

    private void showTermCond()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), TermCondActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "JsInfoAct.showTermCond", Msg.appErr("ajsi59"), e);
        }
    }

    private void showListJsSchool()
    {
        try
        {
            // Resets the selection value and both report-identity caches before opening the city
            // list, so that screen starts with no earlier choice.
            AppRuntime.SELECTED_VALUE_1 = "";
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), JsInfoListCityActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JsInfoAct.showListJsSchool", Msg.appErr("ajsi08"), e);
        }
    }

    private void showInfoDalneza()
    {
        try
        {
            // Opens the page in whatever app handles ACTION_VIEW; if none does, startActivity
            // throws and the catch shows a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
            startActivity(intent);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JsInfoAct.showInfoDalneza", Msg.appErr("ajsi07"), e);
        }
    }

    private void showInfoPg()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/content/paygate/paygate.php"));
            startActivity(intent);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JsInfoAct.showInfoPg", Msg.appErr("j8ppn"), e);
        }
    }

    private void showInfoJs()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/content/portal/portal.php"));
            startActivity(intent);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JsInfoAct.showInfoJs", Msg.appErr("ajsi06"), e);
        }
    }

    private void initSettings()
    {
        // Everything network-bound waits for this lookup; the callback triggers the first stats
        // and news fetches.
        ApiUrl.fetchBasePath(new FetchBasePathCallback());
    }

    /**
     * The counter request is issued before the random-school request, but replies may come back in
     * either order since each HttpManager runs independently.
     */
    private void fetchSchoolStat()
    {
        try
        {
            fetchSchoolCount();
            fetchSchoolRand();
        }
        catch (Exception e)
        {
            ErrorHandler.Log("JsInfoAct.fetchSchoolStat", Msg.appErr("ajsi02"), e);
        }
    }

    private void fetchJsNews()
    {
        setGui("wait");
        // The news list is redrawn from the database in both callback outcomes, so the loading
        // label is hidden and local rows shown even on failure.
        AppRuntime.JsService.fetchJsNews(new FetchJsNewsCallback());
    }

    private void fetchSchoolCount()
    {
        try
        {
            setGui("wait");

            // Only Op is set; the object is serialised to JSON and wrapped by RequestBuilder into
            // the query-string payload.
            SchoolStatData d = new SchoolStatData();
            d.Op = "SchoolCount";

            String payload = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(d));

            HttpManager http = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new FetchSchoolStatListener());
            // The listener handles a reply tagged "count" as the counter; any other tag is handled
            // as a random-school reply.
            http.setQueryString("count", payload);
            http.execute();
        }
        catch (Exception e)
        {
            // Restores the label when the request cannot even be built, since no listener callback
            // would otherwise hide it.
            setGui("ready");
            ErrorHandler.Log("JsInfoAct.fetchSchoolCount", Msg.appErr("ajsi03"), e);
        }
    }

    private void fetchSchoolRand()
    {
        try
        {
            setGui("wait");

            SchoolStatData d = new SchoolStatData();
            d.Op = "SchoolRand";

            String payload = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(d));

            HttpManager http = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new FetchSchoolStatListener());
            http.setQueryString("rand", payload);
            http.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.Log("JsInfoAct.fetchSchoolRand", Msg.appErr("ajsi04"), e);
        }
    }

    /**
     * Called from both onResume and the base-path callback; the null check keeps a single timer
     * when both run.
     */
    private void autoRefreshSchoolRand()
    {
        try
        {
            if (_autoFetchSchoolStat == null) {
                // Refresh the random school after 10 s, then every 15 s
                _autoFetchSchoolStat = new Timer();
                _autoFetchSchoolStat.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, not the activity's main thread.
                        fetchSchoolRand();
                    }
                }, 10000, Const.AutoFetchSchoolStatTime);
            }
        }
        catch (Exception e)
        {
            ErrorHandler.Log("JsInfoAct.autoRefreshSchoolRand", Msg.appErr("ajsi05"), e);
        }
    }

    private void loadShowJsNewsList()
    {
        try
        {
            LinearLayout lyJsNewsList = findViewById(R.id.lyJsNewsList);
            // Clearing first means each call replaces the list rather than appending, so repeated
            // refreshes show no duplicates.
            lyJsNewsList.removeAllViews();

            // Reads at most the 10 newest rows ordered by tanggal; an empty table leaves the
            // container empty.
            Cursor cur = DbManager.getConnection().rawQuery("SELECT berita, tanggal FROM opjsnews ORDER BY tanggal DESC LIMIT 10", null);
            DbCursorReader dbr = new DbCursorReader(cur);

            if (dbr.moveToFirst())
            {
                do
                {
                   String jsNewsText = dbr.getString("berita");
                   String dateStr = dbr.getString("tanggal");

                   LayoutInflater inflater = LayoutInflater.from(this);
                   // Inflated without a parent and then added explicitly below, one view per row.
                   View ly = inflater.inflate(R.layout.layout_jsnews_item, null);

                   TextView tvjsNewsDate = ly.findViewById(R.id.tvjsNewsDate);
                   // The stored value is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; the same
                   // raw string is also passed to timeToText for the time field.
                   tvjsNewsDate.setText(DateUtil.dateStringToInaFormat(dateStr, "yyyy-MM-dd HH:mm:ss"));

                   TextView tvJsNewsTime = ly.findViewById(R.id.tvJsNewsTime);
                   tvJsNewsTime.setText(DateUtil.timeToText(dateStr));

                   TextView tvJsNewsText = ly.findViewById(R.id.tvJsNewsText);
                   tvJsNewsText.setText(jsNewsText);

                   lyJsNewsList.addView(ly);
                }
                while (dbr.moveToNext());
            }

            dbr.close();
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JsInfoAct.loadShowJsNewsList", Msg.appErr("ajsi05"), e);
        }
    }






    private class FetchSchoolStatListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String Tag, String Response)
        {
            // Hidden before parsing so the label clears even when the reply is rejected or parsing
            // throws.
            setGui("ready");
            try
            {
                // The reply is wrapped twice: the outer result is decoded with
                // SecureData.DeltaResponse, and its Data holds JSON for an inner GenericReturn. A
                // negative Value at either level ends handling silently, leaving the last shown
                // values on screen.
                GenericReturn r = ResponseReader.ParseString(Response, SecureData.DeltaResponse);
                if (r.Value < 0) {
                    return;
                }

                GenericReturn rx = GenericReturn.fromJson(r.Data.toString());
                if (rx.Value < 0) {
                    return;
                }

                if (Tag.equals("count")) {
                    String v = rx.Data.toString();
                    // A non-numeric value falls back to 0, so the counter shows "0" rather than
                    // failing.
                    int count = TryConvert.toInt(v, 0);
                    _tvSchoolStatCounter.setText(String.valueOf(count));
                }
                else {
                    String rd = rx.Data.toString();
                    // The list is read by position: index 0 is shown as the name, index 2 as a
                    // Base64 photo, and indices 4 and 3 joined as the location. For example
                    // ["A","x","img","P","Q"] shows "Q, P". A list shorter than five items throws
                    // inside the try and is only logged.
                    List<String> data = JsonUtil.parseToStringList(rd);
                    if (data == null)
                        return;

                    _tvSchoolStatRandName.setText(data.get(0));
                    _tvSchoolStatRandLocation.setText(data.get(4) + ", " + data.get(3));

                    Bitmap photo = ImageUtil.fromBase64(data.get(2));
                    _ivSchoolStatRandImage.setImageBitmap(photo);
                }
            }
            catch (Exception e)
            {
                ErrorHandler.Log("JsInfoAct.FetchSchoolStatListener_OnResponse", e.getMessage(), e);
            }
        }

        @Override
        public void OnError(String Tag, String Message, Exception e)
        {
            // Errors only restore the label; existing counter and featured-school values stay
            // unchanged.
            setGui("ready");
        }
    }

    private class FetchBasePathCallback extends GenericCallback
    {
        @Override
        public void OnPositive(Object result)
        {
            // On a resolved base path, starts stats and news fetches and the periodic timer, then
            // stops any swipe spinner begun by a pull-to-refresh.
            fetchSchoolStat();
            fetchJsNews();
            autoRefreshSchoolRand();

            _lyContentSwipe.setRefreshing(false);
        }

        @Override
        public void OnNegative(Object result)
        {
            // Failure only stops the spinner; nothing is fetched, and the user can swipe again to
            // retry path resolution.
            _lyContentSwipe.setRefreshing(false);
        }
    }

    private class FetchJsNewsCallback extends GenericCallback
    {
        @Override
        public void OnPositive(Object result)
        {
            setGui("ready");
            // Both outcomes render the same way, so a failed fetch still shows whatever news rows
            // were stored earlier.
            loadShowJsNewsList();
        }

        @Override
        public void OnNegative(Object result)
        {
            setGui("ready");
            loadShowJsNewsList();
        }
    }
}

/*
 * Shows a paged, filterable list of school news read from local storage and refreshes that storage
 * from the server. onCreate initializes config and the database, builds the views and the filter
 * spinner, loads page 0 into _lsNews, attaches RcAdapter and then starts a remote fetch through
 * SchoolDataFactory. FetchSchoolDataCallback reloads the list from local storage whether the fetch
 * succeeds or fails. Scrolling to the bottom appends the next page, and changing the filter starts
 * again at page 0. Tapping a row opens SchoolNewsViewActivity, and every resume sends the user to
 * HomeActivity when AppRuntime has no student session.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataFactory;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class SchoolNewsListActivity extends AppCompatActivity
{
    private RecyclerView _rvDaftarBerita;
    private RcAdapter _rcAdapter;
    private SpinnerLoader _spFilter;
    private TextView _tvSchoolNewsRefresh;
    private TextView _tvLoading;

    /**
     * Set true just before the spinner is filled so that spFilterOnChange swallows the first
     * selection event that follows; the handler clears it on that first event, so later picks
     * reload the list normally.
     */
    private boolean _isCbLoading;
    /**
     * Zero-based page index passed with _itemPerPage to SchoolDataManager; after two
     * bottom-of-list loads it is 2, asking for the third block of 5 rows.
     */
    private int _page = 0;
    private final int _itemPerPage = 5;
    /**
     * Accumulated rows for every page loaded so far; onBindViewHolder reads column 0 as the news
     * id, 1 as title, 2 and 4 as description parts, 3 as the date-time string and 5 as the target.
     */
    private final List<List<String>> _lsNews = new ArrayList<>();
    /**
     * Time of the last successful fetch, checked by AppRuntime.IsAllowedFetchData; starting at 0
     * lets the fetch in onCreate through the throttle check.
     */
    public long LastTimeFetch_SchoolNewsList = 0;

    public void showToast(String message) { Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); }

    /**
     * "wait" shows the loading label and disables the refresh button so it cannot start a second
     * fetch; any other string changes nothing, and exceptions are ignored.
     */
    private void setGui(String state)
    {
        try
        {
            switch (state)
            {
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvSchoolNewsRefresh.setEnabled(true);
                    break;
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _tvSchoolNewsRefresh.setEnabled(false);
                    break;
            }
        }
        catch (Exception ignore) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Order matters: the spinner must exist before loadSchoolNewsList reads its key, and
            // the first page is loaded before the adapter is attached and before the remote fetch
            // starts.
            initSettings();
            initComponents();
            loadSchoolNewsList();
            showSchoolNewsList();
            refreshSchoolNews();
        }
        catch (Exception e) { ErrorHandler.InformToast(this, "SchoolNewsListAct.onCreate", Msg.appErr("snl01"), e); }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The result is ignored; the call is made only so that a missing session redirects and
        // finishes this activity.
        isStudentSessionAvailable();
    }

    /**
     * Returns true when a session exists; otherwise starts HomeActivity, finishes this activity
     * and returns false, which is also returned if that throws.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession != null) { return true; }

            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }
        catch (Exception e) { ErrorHandler.Log("SchoolNewsListAct.isStudentSessionAvailable", e.getMessage(), e); }

        return false;
    }

    private void initSettings()
    {
        Config.initialize(getApplicationContext());
        DbManager.connect(getApplicationContext());
    }

    private void initComponents()
    {
        setContentView(R.layout.school_news_list_activity);

        LinearLayoutManager llManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        _rvDaftarBerita = findViewById(R.id.rvDaftarBerita);
        _rvDaftarBerita.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        _rvDaftarBerita.setLayoutManager(llManager);
        _rvDaftarBerita.setItemAnimator(new DefaultItemAnimator());
        _rvDaftarBerita.setNestedScrollingEnabled(false);
        _rvDaftarBerita.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom of the list, and waiting for
                // SCROLL_STATE_IDLE means one settled scroll requests one page rather than one per
                // state change.
                if (!_rvDaftarBerita.canScrollVertically(1))
                {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) { loadNextSchoolNewsList(); }
                }
            }
        });

        _tvLoading = findViewById(R.id.tvLoading);

        _tvSchoolNewsRefresh = findViewById(R.id.tvSchoolNewsRefresh);
        _tvSchoolNewsRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { refreshSchoolNews(); }
        });

        Spinner spinner = findViewById(R.id.spFilter);
        _spFilter = new SpinnerLoader(this, spinner, new spFilterOnChange());

        loadSpFilter();
    }

    private void loadSpFilter()
    {
        try
        {
            _isCbLoading = true;

            // LinkedHashMap keeps insertion order so spinner positions follow this list; the empty
            // key is first, so setPosition(0) selects it.
            LinkedHashMap<String, String> MapScope = new LinkedHashMap<>();
            MapScope.put("", "(semua berita)");
            MapScope.put("BS00", "Berita Sekolah");
            MapScope.put("BS01", "Berita Departemen");
            MapScope.put("BS02", "Berita Tingkat");
            MapScope.put("BS03", "Berita Kelas");
            MapScope.put("BS04", "Berita Kelompok");

            _spFilter.showData(MapScope);
            _spFilter.setPosition(0);
        }
        catch (Exception e) { ErrorHandler.InformToast(this, "SchoolNewsListAct.loadSpFilter", Msg.appErr("snl132"), e); }
    }

    private void refreshSchoolNews()
    {
        try
        {
            // When the throttle refuses, the method returns before touching the GUI, so the
            // refresh button stays enabled.
            if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_SchoolNewsList)) { return; }

            setGui("wait");

            SchoolDataFactory schoolDataFactory = new SchoolDataFactory(this);
            // Throttled above; a throttled factory call gives no callback and would leave "wait" on.
            schoolDataFactory.fetchSchoolNews(new FetchSchoolDataCallback(), false);
        }
        catch (Exception e)
        {
            // Restores the ready state so a failed call does not leave the refresh button
            // disabled.
            setGui("ready");
            ErrorHandler.InformToast(this, "SchoolNewsListAct.refreshSchoolNews", Msg.appErr("snl02"), e);
        }
    }

    /**
     * Appends one page for the current filter key and _page to _lsNews without notifying the
     * adapter, so callers must do that; a null parse result leaves the list as it was.
     */
    private void loadSchoolNewsList()
    {
        String key = _spFilter.getSelectedKey();
        String JsonData = SchoolDataManager.loadSchoolNewsList(key, _page, _itemPerPage);
        List<List<String>> ls = JsonUtil.parseToStringMatrix(JsonData);

        if (ls == null) { return; }

        _lsNews.addAll(ls);
    }

    private void showSchoolNewsList()
    {
        _rcAdapter = new RcAdapter();
        _rvDaftarBerita.setAdapter(_rcAdapter);
    }

    /**
     * Returns to page 0 with no rows; every caller then loads page 0 again and notifies the
     * adapter.
     */
    private void resetSchoolNewsList()
    {
        _page = 0;
        _lsNews.clear();
        _rvDaftarBerita.removeAllViews();
    }

    private void loadNextSchoolNewsList()
    {
        try
        {
            // The page advances before loading, so rows from page n+1 are appended after the rows
            // already shown.
            _page++;
            loadSchoolNewsList();
            _rcAdapter.notifyDataSetChanged();
        }
        catch (Exception e) { ErrorHandler.InformToast(this, "ShowNewsListAct.loadNextSchoolNewsList", Msg.appErr("snl03"), e); }
    }

    /**
     * The id goes in the "idBerita" extra, which SchoolNewsViewActivity reads in loadIntentData.
     */
    public void showNewsView(String idberita)
    {
        try
        {
            Intent goTo = new Intent(getApplicationContext(), SchoolNewsViewActivity.class);
            goTo.putExtra("idBerita", idberita);
            startActivity(goTo);
        }
        catch (Exception e) { ErrorHandler.InformToast(this, "ShowNewsListAct.showNewsView", Msg.appErr("snl04"), e); }
    }

    /**
     * Both handlers set the ready state first so that an exception while reloading cannot leave
     * the loading label visible.
     */
    private class FetchSchoolDataCallback extends GenericCallback
    {
        @Override
        public void OnPositive(Object result)
        {
            setGui("ready");
            try
            {
                // Only success records the fetch time; a failure leaves the old time, so a failed
                // fetch does not push back the next allowed refresh.
                LastTimeFetch_SchoolNewsList = System.currentTimeMillis();
                resetSchoolNewsList();
                // Rebuilding the spinner returns the filter to position 0 and sets _isCbLoading,
                // so the selection event it causes does not trigger a second reload.
                loadSpFilter();
                loadSchoolNewsList();
                _rcAdapter.notifyDataSetChanged();
            }
            catch (Exception e) { ErrorHandler.InformToast(SchoolNewsListActivity.this, "ShowNewsListAct.FetchSchoolDataCallback.OnPositive", Msg.appErr("snl05"), e); }

        }

        @Override
        public void OnNegative(Object result)
        {
            setGui("ready");
            try
            {
                resetSchoolNewsList();
                loadSchoolNewsList();
                _rcAdapter.notifyDataSetChanged();
            }
            catch (Exception e) { ErrorHandler.InformToast(SchoolNewsListActivity.this, "ShowNewsListAct.FetchSchoolDataCallback.OnNegative", Msg.appErr("snl06"), e); }
        }
    }

    private class spFilterOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // The swallowed event is the one caused by loadSpFilter; each later pick clears
                // the list and loads page 0 for the new key.
                if (_isCbLoading) { _isCbLoading = false; return; }

                resetSchoolNewsList();
                loadSchoolNewsList();
                // Guards against a selection event arriving before showSchoolNewsList has created
                // the adapter.
                if (_rcAdapter != null) { _rcAdapter.notifyDataSetChanged(); }
            }
            catch (Exception e) { ErrorHandler.InformToast(SchoolNewsListActivity.this, "ShowNewsListAct.onItemSelected", Msg.appErr("snl316"), e); }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Reads _lsNews directly, so its item count always equals the number of rows loaded so far.
     */
    class RcAdapter extends RecyclerView.Adapter<RcViewHolder>
    {
        @NonNull
        @Override
        public RcViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(SchoolNewsListActivity.this);
            View view = layoutInflater.inflate(R.layout.layout_news_item, null);

            final LinearLayout linearLayout = view.findViewById(R.id.lyNewsRow);

            // The holder's itemView is the inner lyNewsRow, while ViewLayout keeps the whole
            // inflated view; binding looks up the child views through ViewLayout.
            RcViewHolder rcViewHolder = new RcViewHolder(linearLayout);
            rcViewHolder.setViewLayout(view);

            return rcViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RcViewHolder rcViewHolder, int i)
        {
            try
            {
                List<String> row = _lsNews.get(i);
                View rowView = rcViewHolder.ViewLayout;

                TextView tvNewsTitle = rowView.findViewById(R.id.tvNewsTitle);
                tvNewsTitle.setText(row.get(1));
                tvNewsTitle.setTextSize(14);

                TextView tvNewsTarget = rowView.findViewById(R.id.tvNewsTarget);
                tvNewsTarget.setText(row.get(5));
                tvNewsTarget.setTextSize(13);

                // With column 2 "A" and column 4 "B" the text becomes "A - " followed by B in a
                // green span, parsed in legacy HTML mode.
                String text = row.get(2) + " - <span style='color: #008000; text-style: italic'>" + row.get(4) + "</span>";
                Spanned html = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);

                TextView tvNewsDesc = rowView.findViewById(R.id.tvNewsDescription);
                tvNewsDesc.setText(html);
                tvNewsDesc.setTextSize(13);

                // Column 3 is formatted twice, once as time text and once as date and month.
                String textTime = DateUtil.timeToText(row.get(3));
                TextView tvNewsDate = rowView.findViewById(R.id.tvNewsDate);
                tvNewsDate.setText(textTime);

                String newsDateMonth = DateUtil.onlyDateMonth(row.get(3));
                TextView tvNewsDateMonth = rowView.findViewById(R.id.tvNewsDateMonth);
                tvNewsDateMonth.setText(newsDateMonth);

                // Each bind sets a new click listener holding this row's id, replacing the one on
                // a recycled view.
                final String Tag = row.get(0);
                LinearLayout lyNewsRow = rowView.findViewById(R.id.lyNewsRow);
                lyNewsRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) { showNewsView(Tag); }
                });
            }
            catch (Exception e) { ErrorHandler.Log("SchoolNewsListAct.onBindViewHolder", e.getMessage(), e); }
        }

        @Override
        public int getItemCount() { return _lsNews.size(); }
    }

    /**
     * Holds the full inflated row layout in ViewLayout alongside the itemView passed to the
     * superclass.
     */
    static class RcViewHolder extends RecyclerView.ViewHolder
    {
        public View ViewLayout;

        public RcViewHolder(@NonNull View itemView) { super(itemView); }

        public void setViewLayout(View view) { ViewLayout = view; }
    }
}

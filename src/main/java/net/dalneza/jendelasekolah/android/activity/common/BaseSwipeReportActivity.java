/*
 * Provides a shared base for report screens that sit inside a pull-to-refresh layout. onCreate
 * runs the subclass's onCreateHandler first, then inflates the common layout, binds its views and
 * wires the refresh and logo listeners, calls createCustomView, and finally connects the database.
 * Subclasses do their report-specific work through the abstract hooks and call onDataReceived when
 * a fetch completes, which records the fetch time and stops the spinner. A swipe reaches
 * onSwipeRefresh only when AppRuntime.IsAllowedFetchData accepts that recorded time. Exceptions
 * thrown during creation or resume are caught and shown as toasts instead of propagating.
 */
package net.dalneza.jendelasekolah.android.activity.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public abstract class BaseSwipeReportActivity extends AppCompatActivity {
    /**
     * One Gson instance is created per activity and is available to subclasses.
     */
    protected final Gson _gson = new Gson();

    protected LinearLayout _lyReportMenu;
    protected LinearLayout _lySelection;
    protected LinearLayout _lySelectionList;
    protected LinearLayout _lySelectionButton;
    protected LinearLayout _lyContent;
    protected TextView _tvLoading;
    protected TextView _tvPageTitle;
    protected TextView _tvReportTitle;
    protected TextView _tvUserInfo;
    protected SwipeRefreshLayout _lyReportSwipeRefresh;

    /**
     * WC and MP are shorthands for the layout-param constants, for passing as width or height to
     * cLP.
     */
    protected final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    protected final int MP = LinearLayout.LayoutParams.MATCH_PARENT;

    protected String _pageTitle;
    protected String _reportTitle;

    /**
     * Holds the wall-clock milliseconds of the last data delivery, as set by onDataReceived. It
     * starts at 0, and the swipe listener passes it to AppRuntime.IsAllowedFetchData to decide
     * whether a new fetch may start.
     */
    protected long LastTimeFetchData;


    /**
     * The titles are only stored here and are written to their views in initComponents. Because
     * Android creates activities through a no-argument constructor, each subclass needs one that
     * calls this with fixed titles.
     */
    public BaseSwipeReportActivity(String pageTitle, String reportTitle) {
        _pageTitle = pageTitle;
        _reportTitle = reportTitle;
    }

    /**
     * Builds wrap-content params with a 5-pixel margin on every side, since setMargins takes
     * pixels rather than dp.
     */
    protected LinearLayout.LayoutParams dLP() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        return lp;
    }

    abstract protected void onCreateHandler();
    abstract protected void onSwipeRefresh();
    abstract protected void onResumeHandler();
    abstract protected void createCustomView();
    abstract protected void setGui(final String flag);

    /**
     * Subclasses call this after a successful fetch, so the refresh throttle measures from that
     * moment.
     */
    protected void onDataReceived() {
        LastTimeFetchData = System.currentTimeMillis();
        _lyReportSwipeRefresh.setRefreshing(false);
    }

    /**
     * Stops the spinner without touching LastTimeFetchData, so a refresh that ends this way does
     * not delay the next allowed fetch.
     */
    protected void onFinishSwipeRefresh() {
        _lyReportSwipeRefresh.setRefreshing(false);
    }

    /**
     * This overload always uses left gravity; the overload below takes the gravity as an argument.
     */
    protected LinearLayout.LayoutParams cLP(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        lp.gravity = Gravity.LEFT;

        return lp;
    }

    protected LinearLayout.LayoutParams cLP(int width, int height, int left, int top, int right, int bottom, int gravity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        lp.gravity = gravity;

        return lp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The order matters: onCreateHandler runs before the layout is set, so the view fields
            // are still null inside it. The database connection is made last, after
            // createCustomView has already run.
            onCreateHandler();
            initComponents();
            initSettings();
        } catch (Exception ex) {
            // If onCreateHandler throws, initComponents and initSettings are skipped, which leaves
            // every view field null for the later hooks.
            ErrorHandler.InformToast(getApplicationContext(), "BaseReportAct_onCreate()", Msg.appErr("j9h9m"), ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            onResumeHandler();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "BaseReportAct_onResume()", Msg.appErr("j9h9m"), ex);
        }
    }

    private void initSettings() {
        DbManager.connect(getApplicationContext());
    }

    private void initComponents() {
        setContentView(R.layout.base_swipe_report_activity);

        _lyReportMenu = findViewById(R.id.lyReportMenu);
        _lySelection = findViewById(R.id.lySelection);
        _lySelectionList = findViewById(R.id.lySelectionList);
        _lySelectionButton = findViewById(R.id.lySelectionButton);

        _lyContent = findViewById(R.id.lyContent);

        _tvLoading = findViewById(R.id.tvLoading);
        // The loading label starts hidden, and subclasses show it themselves.
        _tvLoading.setVisibility(View.GONE);

        _tvPageTitle = findViewById(R.id.tvPageTitle);
        _tvPageTitle.setText(_pageTitle);

        _tvReportTitle = findViewById(R.id.tvReportTitle);
        _tvReportTitle.setText(_reportTitle);

        _tvUserInfo = findViewById(R.id.tvUserInfo);
        // When there is no student session, the label is blanked rather than left with the
        // layout's default text.
        if (AppRuntime.StudentSession != null)
            _tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");
        else
            _tvUserInfo.setText("");

        ImageView ivLogoJendelaSekolah = findViewById(R.id.ivLogoJendelaSekolah);
        ivLogoJendelaSekolah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHomeActivity();
            }
        });

        _lyReportSwipeRefresh = findViewById(R.id.lyReportSwipeRefresh);
        _lyReportSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refused swipe must clear the spinner itself, because onSwipeRefresh,
                        // which would normally end it, is never called.
                        if (!AppRuntime.IsAllowedFetchData(LastTimeFetchData)) {
                            _lyReportSwipeRefresh.setRefreshing(false);
                            return;
                        }

                        onSwipeRefresh();
                    }
                }
        );

        // This runs after every base view is bound, so subclasses can fill _lyContent and the
        // selection layouts here.
        createCustomView();
    }

    protected void showHomeActivity() {
        try {
            // Going home means popping this screen off the back stack, not starting a new
            // activity.
            onBackPressed();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "BaseReportAct_showHomeActivity", Msg.appErr("jhyr8"), ex);
        }
    }
}

/*
 * Provides a base screen for reports shown as a vertical RecyclerView list. onCreate runs the
 * subclass's onCreateHandler first, then inflates the layout, binds the shared views and sets up
 * the list, then connects the database. Any exception in that chain goes to
 * ErrorHandler.InformToast instead of escaping, and the steps after the failing one are skipped.
 * The inner RcAdapter forwards every adapter callback to abstract methods, so subclasses own the
 * row count, the holders and the binding. Settling the list at its bottom calls
 * RecycleView_onScrollListener, and onDataReceived stamps LastTimeFetchData.
 */
package net.dalneza.jendelasekolah.android.activity.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public abstract class BaseRcReportActivity extends AppCompatActivity
{
    protected final Gson _gson = new Gson();
    /**
     * WC and MP are short aliases for the layout size constants, meant as the width and height
     * arguments of cLP.
     */
    protected final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    
    protected String _pageTitle;
    protected String _reportTitle;
    
    protected LinearLayout _lyReportMenu;
    protected LinearLayout _lySelection;
    protected LinearLayout _lySelectionList;
    protected LinearLayout _lySelectionButton;
    protected TextView _tvUserInfo;
    protected RecyclerView _rcContent;
    protected TextView _tvLoading;
    
    /**
     * Assigned in initComponents, so it stays null if onCreateHandler throws first.
     */
    protected BaseRcReportActivity.RcAdapter _rcAdapter;
    /**
     * Epoch milliseconds of the last onDataReceived call; it stays 0 until a subclass calls it.
     */
    protected long LastTimeFetchData;
    
    public BaseRcReportActivity(String pageTitle, String reportTitle)
    {
        _pageTitle = pageTitle;
        _reportTitle = reportTitle;
    }
    
    /**
     * If onCreate failed before initComponents, _rcAdapter is null and the resulting exception is
     * logged here rather than thrown to the caller.
     */
    protected void RcAdapter_notifyDataSetChanged()
    {
        try
        {
            _rcAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("BaseRcReportAct.RcAdapter_notifyDataSetChanged", ex.getMessage(), ex);
        }
    }
    
    /**
     * Wrap content both ways, with a 5 px margin on every side; setMargins takes raw pixels, so
     * the gap shrinks on dense screens.
     */
    protected LinearLayout.LayoutParams dLP()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WC, WC);
        lp.setMargins(5, 5, 5, 5);
        return lp;
    }
    
    /**
     * This overload leaves gravity unset, so the parent's gravity decides placement.
     */
    protected LinearLayout.LayoutParams cLP(int width, int height, int ml, int mt, int mr, int mb)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(ml, mt, mr, mb);
        return lp;
    }
    
    protected LinearLayout.LayoutParams cLP(int width, int height, int ml, int mt, int mr, int mb, int gravity)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(ml, mt, mr, mb);
        lp.gravity = gravity;
        return lp;
    }
    
    /**
     * Subclasses call this after a load so they can later compare LastTimeFetchData with the
     * current time.
     */
    protected void onDataReceived()
    {
        LastTimeFetchData = System.currentTimeMillis();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // onCreateHandler runs before initComponents, so the view fields are still null inside it,
        // and createCustomView runs before DbManager.connect.
        try {
            onCreateHandler();
            initComponents();
            initSettings();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(),
                    "BaseRcReportAct.onCreate()",
                Msg.appErr("jrnja"), ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        try {
            onResumeHandler();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(),
                    "BaseRcReportAct.onResume()",
                Msg.appErr("ja4jc"), ex);
        }
    }

    private void initSettings()
    {
        // Runs last in onCreate, after every view exists and createCustomView has run.
        DbManager.connect(getApplicationContext());
    }
    
    private void initComponents()
    {
        setContentView(R.layout.base_rc_report_activity);
        
        _lyReportMenu = findViewById(R.id.lyReportMenu);
        _lySelection = findViewById(R.id.lySelection);
        _lySelectionList = findViewById(R.id.lySelectionList);
        _lySelectionButton = findViewById(R.id.lySelectionButton);

        _rcContent = findViewById(R.id.rcContent);
        // Vertical and not reversed, so position 0 is at the top.
        LinearLayoutManager linearLayout = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL,
                false);
        _rcContent.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        _rcContent.setLayoutManager(linearLayout);
        _rcContent.setItemAnimator(new DefaultItemAnimator());
        _rcContent.setNestedScrollingEnabled(false);
        _rcContent.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once no content remains below. Requiring
                // SCROLL_STATE_IDLE makes the hook fire once per settle at the bottom instead of
                // on every scroll frame, but it fires again each time the user drags and releases
                // at the bottom.
                if (!_rcContent.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecycleView_onScrollListener();
                }
            }
        });

        // The adapter reads its count through RcAdapter_getItemCount, so the subclass's data must
        // be ready before the first layout pass.
        _rcAdapter = new BaseRcReportActivity.RcAdapter();
        _rcContent.setAdapter(_rcAdapter);
        
        _tvLoading = findViewById(R.id.tvLoading);
        _tvLoading.setVisibility(View.GONE);

        TextView tvPageTitle = findViewById(R.id.tvPageTitle);
        tvPageTitle.setText(_pageTitle);
        
        TextView tvReportTitle = findViewById(R.id.tvReportTitle);
        tvReportTitle.setText(_reportTitle);

        _tvUserInfo = findViewById(R.id.tvUserInfo);
         // Shows "name (id)" for the current session, or an empty string when there is none.
         if (AppRuntime.StudentSession != null) {
             _tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" +
                     AppRuntime.StudentSession.UserId + ")");
        } else {
             _tvUserInfo.setText("");
        }
        
        // ATUR LOGO UNTUK KEMBALI
        ImageView ivLogo = findViewById(R.id.ivLogoJendelaSekolah);
        // The logo acts as a back button through showHomeActivity.
        ivLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showHomeActivity();
            }
        });
        
        // Called last, so every base view field is already bound when the subclass builds its own
        // views.
        createCustomView();

    }

    protected void showHomeActivity()
    {
        try {
            // Goes back with onBackPressed rather than starting a new home screen.
            onBackPressed();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this,
                    "BaseRcReportAct.showHomeActivity",
                    Msg.appErr("jcmn8"), ex);
        }
    }
    
    protected abstract void onCreateHandler();
    protected abstract void onResumeHandler();

    protected abstract void createCustomView();
    
    /**
     * The adapter drops parent and viewType, so the subclass returns a single kind of holder and
     * must inflate its row without the parent.
     */
    protected abstract RcViewHolder RcAdapter_onCreateViewHolder();
    protected abstract void RcAdapter_onBindViewHolder(RcViewHolder viewHolder, int position);
    protected abstract int RcAdapter_getItemCount();
    
    /**
     * The name is used as it stands; this is the bottom-of-list hook fired from the scroll
     * listener.
     */
    protected abstract void RecycleView_onScrollListener();
    
    /**
     * Never called here; subclasses choose the state strings and call it themselves.
     */
    protected abstract void setGui(String guiState);
    
    /**
     * ANDROID ADAPTER
     */
    protected class RcAdapter extends RecyclerView.Adapter<RcViewHolder>
    {
        public RcAdapter() { }
    
        @NonNull
        @Override
        public RcViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // parent and viewType are ignored, and every row type is built by the same subclass
            // method.
            return RcAdapter_onCreateViewHolder();
        }
    
        @Override
        public void onBindViewHolder(@NonNull RcViewHolder holder, int position)
        {
            RcAdapter_onBindViewHolder(holder, position);
        }
    
        @Override
        public int getItemCount()
        {
            return RcAdapter_getItemCount();
        }
    }
    
    public static class RcViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Not set by the constructor; it stays null until a subclass calls setViewLayout.
         */
        public View ViewLayout;
    
        public RcViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    
        public void setViewLayout(View view)
        {
            ViewLayout = view;
        }
    }
}

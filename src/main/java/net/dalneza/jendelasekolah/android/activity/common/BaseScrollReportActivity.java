/*
 * Provides a base screen for reports whose content sits in a plain LinearLayout, _lyContent, with
 * no adapter or recycling. The lifecycle matches the list-based base: onCreateHandler runs, then
 * the layout is inflated and the shared views are bound, ending with createCustomView, then
 * DbManager.connect. Any exception goes to ErrorHandler.InformToast, and the remaining steps are
 * skipped. The title views are kept as fields so subclasses can change them after creation.
 */
package net.dalneza.jendelasekolah.android.activity.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public abstract class BaseScrollReportActivity extends AppCompatActivity
{
    protected final Gson _gson = new Gson();
    /**
     * Taken from LinearLayout.LayoutParams, which inherits the same values as
     * ViewGroup.LayoutParams.
     */
    protected final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    protected final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
    
    protected String _pageTitle;
    protected String _reportTitle;
    
    protected LinearLayout _lyReportMenu;
    protected LinearLayout _lySelection;
    protected LinearLayout _lySelectionList;
    protected LinearLayout _lySelectionButton;
    protected TextView _tvUserInfo;
    protected LinearLayout _lyContent;
    protected TextView _tvLoading;

    protected TextView _tvPageTitle;
    protected TextView _tvReportTitle;
    
    /**
     * Epoch milliseconds from the last onDataReceived call; it stays 0 until then.
     */
    protected long LastTimeFetchData;
    
    public BaseScrollReportActivity(String pageTitle, String reportTitle)
    {
        _pageTitle = pageTitle;
        _reportTitle = reportTitle;
    }
    
    /**
     * Wrap content both ways with a 5 px margin on each side, in raw pixels rather than dp.
     */
    protected LinearLayout.LayoutParams dLP()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WC, WC);
        lp.setMargins(5, 5, 5, 5);
        return lp;
    }
    
    protected void onDataReceived()
    {
        LastTimeFetchData = System.currentTimeMillis();
    }
    
    /**
     * Unlike the six-argument cLP in the list-based base, this one forces Gravity.LEFT.
     */
    protected LinearLayout.LayoutParams cLP(int width, int height, int ml, int mt, int mr, int mb)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(ml, mt, mr, mb);
        lp.gravity = Gravity.LEFT;
        return lp;
    }
    
    protected LinearLayout.LayoutParams cLP(int width, int height, int ml, int mt, int mr, int mb, int gravity)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(ml, mt, mr, mb);
        lp.gravity = gravity;
        return lp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Order matters: view fields are still null inside onCreateHandler, and the database
        // connects only after createCustomView.
        try
        {
            onCreateHandler();
            initComponents();
            initSettings();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(),
                    "BaseScrollReportAct.onCreate()",
                Msg.appErr("j9xbh"), ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            // The subclass resume hook; a failure is reported and does not stop the activity.
            onResumeHandler();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(),
                    "BaseScrollReportAct.onResume()",
                Msg.appErr("jw1x1"), ex);
        }
    }

    private void initSettings()
    {
        DbManager.connect(getApplicationContext());
    }

    private void initComponents()
    {
        // Must come before any findViewById, or every lookup below returns null.
        setContentView(R.layout.base_scroll_report_activity);
        
        _lyReportMenu = findViewById(R.id.lyReportMenu);
        _lySelection = findViewById(R.id.lySelection);
        _lySelectionList = findViewById(R.id.lySelectionList);
        _lySelectionButton = findViewById(R.id.lySelectionButton);

        _lyContent = findViewById(R.id.lyContent);

        _tvLoading = findViewById(R.id.tvLoading);
        // Starts hidden; subclasses show it themselves while loading.
        _tvLoading.setVisibility(View.GONE);

        // Kept as fields, unlike the list-based base, so the titles can be changed later.
        _tvPageTitle = findViewById(R.id.tvPageTitle);
        _tvPageTitle.setText(_pageTitle);
        
        _tvReportTitle = findViewById(R.id.tvReportTitle);
        _tvReportTitle.setText(_reportTitle);

        _tvUserInfo = findViewById(R.id.tvUserInfo);
         // Shows "name (id)" when a student session exists, or an empty string otherwise.
         if (AppRuntime.StudentSession != null) {
             _tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" +
                     AppRuntime.StudentSession.UserId + ")");
        } else {
             _tvUserInfo.setText("");
        }
        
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
        
        // Runs last, so the subclass sees every base view already bound.
        createCustomView();
    }

    protected void showHomeActivity()
    {
        try {
            // Goes back with onBackPressed instead of opening a new screen.
            onBackPressed();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this,
                    "BaseScrollReportAct.showHomeActivity",
                Msg.appErr("jn6ms"), ex);
        }
    }

    protected abstract void createCustomView();
    
    protected abstract void onCreateHandler();
    protected abstract void onResumeHandler();
    
    /**
     * Never called here; subclasses define the states and trigger them.
     */
    protected abstract void setGui(String guiState);
}

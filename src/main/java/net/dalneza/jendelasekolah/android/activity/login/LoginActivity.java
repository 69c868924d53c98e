/*
 * Runs the student login screen: it finds the server base path, shows school statistics, checks
 * the entered school ID, checks the school's gateway server version, checks the student's NIS and
 * PIN, and then opens the home screen. Login is a chain of asynchronous HTTP requests, each
 * started from the previous one's listener: doLogin, CheckSchoolIdListener,
 * FetchAppServerInfoListener, then CheckUserListener. Fields set at one step and read at a later
 * one (_schoolId, _jsGwSchoolAddr, _qsLoginData) carry the data between them. Every failing step
 * calls setGui("ready") so the form can be used again. The school statistics come from separate
 * requests, and a Timer refreshes the random school while the screen is resumed.
 */
package net.dalneza.jendelasekolah.android.activity.login;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.TermCondFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.JsInfoListCityActivity;
import net.dalneza.jendelasekolah.android.data.api.SchoolStatData;
import net.dalneza.jendelasekolah.android.data.api.UserFcmInfoData;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.include.UserRight;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.Logger;

/**
 * Besides its own fields, the screen reads and writes shared static state in Config, AppRuntime
 * and ApiUrl, and writes the opschoollist, opuserlist and opappconf tables through DbManager.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    /**
     * Query string for the user check. CheckSchoolIdListener builds it and
     * FetchAppServerInfoListener sends it, so it is empty until the school ID has been accepted.
     */
    private String _qsLoginData = "";
    /**
     * Gateway URL built from the address and port the school check returns; the version check and
     * the user check both go to it.
     */
    private String _jsGwSchoolAddr = "";

    private SwipeRefreshLayout _lyLoginContentSwipe;

    private EditText _etSchoolId;
    private EditText _etNis;
    private EditText _etPin;
    private TextView _tvLoginStatus;
    private Button _btLogin;

    private TextView _tvSchoolStatCounter;
    private ImageView _ivSchoolStatRandImage;
    private TextView _tvSchoolStatRandName;
    private TextView _tvSchoolStatRandLocation;

    /**
     * Repeating fetch of the random school; null means no timer is running. onPause cancels it and
     * sets it back to null, so the next onResume can create a new one.
     */
    private Timer _autoFetchSchoolStat;

    /**
     * School ID as trimmed in doLogin. The response listeners use this copy, not the text field,
     * so edits made while a request runs do not change what is saved.
     */
    private String _schoolId;

    /**
     * Views are set up before settings because initSettings starts the base-path fetch, and its
     * callback uses _lyLoginContentSwipe. Any exception here only shows a toast; the activity
     * stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initComponents();
            initSettings();
            initPermission();
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "LoginAct_onCreate",
                    Msg.appErr("alg01"), e);
        }
    }
    /**
     * When the base path is not known yet, the timer is not started here; FetchBasePathCallback
     * starts it once the path arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ApiUrl.HaveBasePath()) {
            autoRefreshSchoolRand();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // autoRefreshSchoolRand will create a fresh timer on resume.
            if (null != _autoFetchSchoolStat) {
                _autoFetchSchoolStat.cancel();
                _autoFetchSchoolStat = null;
            }
        } catch (Exception e) { }
    }

    private void initComponents() {
        setContentView(R.layout.login_act);

        _etSchoolId = findViewById(R.id.etSchoolId);
        _etNis = findViewById(R.id.etNis);
        _etPin = findViewById(R.id.etPin);
        _tvLoginStatus = findViewById(R.id.tvLoginStatus);

        _btLogin = findViewById(R.id.btLogin);
        _btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btLoginClick();
            }
        });

        TextView tv = findViewById(R.id.tvHowSignUp);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowToLogin();
            }
        });

        tv = findViewById(R.id.tvTermCond);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermCondAct();
            }
        });

        tv = findViewById(R.id.tvAppVer);
        // Version label joined as "v" + version + "." + build number + " " + build date.
        tv.setText("v" + AppInfo.AppVer + "." + AppInfo.BuildNumber + " " + AppInfo.BuildDate);

        _tvSchoolStatCounter = findViewById(R.id.tvSchoolStatCounter);
        _ivSchoolStatRandImage = findViewById(R.id.ivSchoolStatRandImage);
        _tvSchoolStatRandName = findViewById(R.id.tvSchoolStatRandName);
        _tvSchoolStatRandLocation = findViewById(R.id.tvSchoolStatRandLocation);

        tv = findViewById(R.id.tvListJsSchool);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListJsSchool();
            }
        });

        _lyLoginContentSwipe = findViewById(R.id.lyLoginContentSwipe);
        // Pull-to-refresh has two cases. With a known base path it stops the spinner at once and
        // reloads both statistics. Without one it fetches the path again, and
        // FetchBasePathCallback stops the spinner on success or failure.
        _lyLoginContentSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ApiUrl.HaveBasePath()) {
                    _lyLoginContentSwipe.setRefreshing(false);
                    fetchSchoolStat();
                } else {
                    ApiUrl.fetchBasePath(new FetchBasePathCallback());
                }
            }
        });
    }
    /**
     * Receives the result of ApiUrl.fetchBasePath, from both the initial fetch in initSettings and
     * from pull-to-refresh.
     */
    private class FetchBasePathCallback extends GenericCallback {
        /**
         * The statistics, the version check and the timer all need the base path, so they start
         * only here.
         */
        @Override
        public void OnPositive(Object data) {
            fetchSchoolStat();
            checkAppVersion();
            // The result can arrive while the activity is paused. Starting the timer then would
            // leave it running, because onPause has already passed and would not cancel it.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                autoRefreshSchoolRand();
            }
            _lyLoginContentSwipe.setRefreshing(false);
        }

        /**
         * A failed fetch leaves the base path empty, so btLoginClick keeps refusing to log in
         * until a refresh succeeds.
         */
        @Override
        public void OnNegative(Object data) {
            _lyLoginContentSwipe.setRefreshing(false);
            showToast("Maaf, koneksi ke Jendela Sekolah belum terhubung. Silahkan muat ulang koneksinya");
        }
    }

    /**
     * Checks three runtime permissions and records the outcome in Config flags that other screens
     * read.
     */
    private void initPermission() {
        // Flags start false, so a denial, or a permission result that is never handled, leaves
        // them false.
        Config.CameraAccess = false;
        Config.ExternalStorageAccess = false;
        Config.PostNotificationAccess = false;

        int cameraAccess = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA);
        int readStorageAccess = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

        int postNotificationAccess = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. The sum is 0 only when all three
        // are granted; for example, camera denied alone gives -1 + 0 + 0 = -1, which triggers the
        // request.
        int totalAccess = cameraAccess + readStorageAccess + postNotificationAccess;

        // The request always asks for all three permissions, even ones already granted, and the
        // flags are then set from the result callback.
        if (totalAccess != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    LoginActivity.this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    MY_PERMISSIONS_REQUEST);
        } else {
            Config.CameraAccess = true;
            Config.ExternalStorageAccess = true;
            Config.PostNotificationAccess = true;
        }
    }
    /**
     * Results are read by position, in the same order as the array passed to requestPermissions:
     * camera, storage, notifications.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                try {
                    // If the array does not hold exactly three results (for example an empty array
                    // when the request is interrupted), the flags stay false as set in
                    // initPermission.
                    if (grantResults.length == 3) {
                        Config.CameraAccess = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                        Config.ExternalStorageAccess = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                        Config.PostNotificationAccess = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                    }
                } catch (Exception e) {
                    ErrorHandler.InformToast(getApplicationContext(), "LoginAct.onRequestPermissionsResult",
                            e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Opens the school list by city after resetting the shared selection value and two cached
     * report entries.
     */
    private void showListJsSchool() {
        try {
            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            startActivity(new Intent(getApplicationContext(), JsInfoListCityActivity.class));
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "LoginAct.showListJsSchool",
                    Msg.appErr("alg78"), e);
        }
    }
    private void showTermCondAct() {
        try {
            startActivity(new Intent(getApplicationContext(), TermCondActivity.class));
        } catch (Exception e) {
            // The form is re-enabled in case it was left disabled, and the error is reported as a
            // toast.
            setGui("ready");
            ErrorHandler.InformToast(this, "LoginAct.showTermCondAct",
                    Msg.appErr("alg18"), e);
        }
    }
    private void showHowToLogin() {
        try {
            startActivity(new Intent(getApplicationContext(), HowLoginActivity.class));
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "LoginAct_showHowToLogin",
                    Msg.appErr("alg17"), e);
        }
    }

    /**
     * Config and the database connection are set up before anything reads them; isReadTermCond and
     * the save methods later depend on DbManager being connected.
     */
    private void initSettings() {
        Config.initialize(getApplicationContext());
        DbManager.connect(getApplicationContext());
        AppRuntime.initialize(this);

        // The whole data cache is emptied each time the login screen is created.
        CacheDataManager.clearAll();

        // Asynchronous; the result arrives in FetchBasePathCallback.
        ApiUrl.fetchBasePath(new FetchBasePathCallback());
    }
    /**
     * Only "ready" enables the inputs. Any other string, such as "wait", disables them and shows
     * the status text while a request is running.
     */
    private void setGui(String s) {
        boolean ready = s.equals("ready");

        _etSchoolId.setEnabled(ready);
        _etNis.setEnabled(ready);
        _etPin.setEnabled(ready);
        _btLogin.setEnabled(ready);

        if (!ready) {
            _tvLoginStatus.setVisibility(View.VISIBLE);
        } else {
            _tvLoginStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, so only one error mark appears
     * at a time. Whitespace alone counts as empty because each value is trimmed.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(_etSchoolId.getText().toString().trim())) {
            _etSchoolId.setError("Id Sekolah belum ditentukan!");
            return false;
        }
        if (TextUtils.isEmpty(_etNis.getText().toString().trim())) {
            _etNis.setError("NIS belum ditentukan!");
            return false;
        }
        if (TextUtils.isEmpty(_etPin.getText().toString().trim())) {
            _etPin.setError("PIN belum ditentukan!");
            return false;
        }
        return true;
    }
    /**
     * The gates run in order: base path loaded, inputs filled, terms accepted. Only then is the
     * form disabled and the request chain started.
     */
    private void btLoginClick() {
        try {
            // An empty base path list means FetchBasePathCallback has not yet succeeded.
            if (ApiUrl.LsBasePath.size() == 0) {
                showToast("Maaf, koneksi ke Jendela Sekolah belum terhubung. Silahkan muat ulang koneksinya");
                return;
            }

            if (!validateInput()) {
                return;
            }

            // When the terms are not yet accepted, the dialog is shown instead and no request is
            // sent; acceptTermCond later starts the login.
            if (!isReadTermCond()) {
                showTermCond();
                return;
            }

            setGui("wait");
            doLogin();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "LoginAct_btLoginClick",
                    Msg.appErr("alg02"), e);
        }
    }

    /**
     * Shows the terms dialog and hands it this activity along with the application context.
     */
    private void showTermCond() {
        FragmentManager fm = getFragmentManager();
        TermCondFragment termCond = new TermCondFragment();
        termCond.setData(this, getApplicationContext());
        termCond.show(fm, "TermCond");
    }
    /**
     * Acceptance is the presence of any opappconf row with config 'readtermcond'; acceptTermCond
     * inserts that row.
     */
    private boolean isReadTermCond() {
        try {
            String query = "SELECT COUNT(*) " +
                    "FROM opappconf " +
                    "WHERE config = 'readtermcond'";
            int iCount = DbManager.execScalarInt(query);
            return iCount > 0;
        } catch (Exception e) { }

        // A failed lookup is treated as already read
        return true;
    }

    /**
     * First step of the login chain: asks the control server whether the school ID exists. The
     * response goes to CheckSchoolIdListener.
     */
    private void doLogin() throws UnsupportedEncodingException {
        _schoolId = _etSchoolId.getText().toString().trim();

        // The list is positional, so the server reads each field by its index. The school ID is
        // entry 5, counting from 0.
        List<String> listCheckSchoolDomain = new ArrayList<>();
        listCheckSchoolDomain.add(AppInfo.AppType);
        listCheckSchoolDomain.add(AppInfo.AppVer);
        listCheckSchoolDomain.add(AppInfo.CompatibilityVer);
        listCheckSchoolDomain.add(AppInfo.AppPassword);
        listCheckSchoolDomain.add("LicenseInfo");
        listCheckSchoolDomain.add(_schoolId);
        listCheckSchoolDomain.add("complete");
        listCheckSchoolDomain.add(StringUtil.randomAlfaNumeric(10));
        listCheckSchoolDomain.add(StringUtil.randomAlfaNumeric(10));
        listCheckSchoolDomain.add(StringUtil.randomAlfaNumeric(10));
        String jsonContent = JsonUtil.toJson(listCheckSchoolDomain);

        // Secure returns a key and a value that are sent together as one key=value pair.
        Pair<String, String> jsContent = SecureData.Secure(jsonContent, SecureData.DeltaInfo, 10000);
        String key = jsContent.first;
        String value = jsContent.second;
        // The value is URL-encoded because it is placed in a query string. UTF-8 is always
        // supported, so the declared exception is not expected here.
        value = URLEncoder.encode(value, "UTF-8");

        HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_SchoolInfo(), new CheckSchoolIdListener());
        // The name "checkschoolid" labels this query for HttpManager.
        httpManager.setQueryString("checkschoolid", key + "=" + value);

        httpManager.execute();
    }
    /**
     * Second step: stores the school details, prepares the user-check query and asks the school's
     * gateway for its version.
     */
    private class CheckSchoolIdListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result_key, String result_data) {
            try {
                // There are two error levels. A negative outer Value means the reply could not be
                // read, and a generic error is shown. A negative inner Value is a refusal from the
                // server, and its own text is shown.
                GenericReturn m = ResponseReader.ParseString(result_data, SecureData.DeltaInfo);
                if (m.Value < 0) {
                    setGui("ready");
                    showToast(Msg.appErr("alg003"));
                    return;
                }

                GenericReturn info = GenericReturn.fromJson(m.Data.toString());
                if (info.Value < 0) {
                    setGui("ready");
                    showToast(info.Text);
                    return;
                }

                // The school details come as a positional list of 17 strings. A shorter list makes
                // a get() below throw, which reaches the catch, re-enables the form and shows a
                // toast.
                List<String> ListSchoolInfo = JsonUtil.parseToStringList(info.Data.toString());
                if (null == ListSchoolInfo) {
                    setGui("ready");
                    showToast(Msg.appErr("alg073"));
                    return;
                }

                String schoolName = ListSchoolInfo.get(0);
                String groupId = ListSchoolInfo.get(1);
                String groupName = ListSchoolInfo.get(2);
                String jsServerAddr = ListSchoolInfo.get(3);
                String jsServerPort = ListSchoolInfo.get(4);
                String logoSquare = ListSchoolInfo.get(5);
                String logoBox = ListSchoolInfo.get(6);
                String location = ListSchoolInfo.get(7);
                String jsSchoolDataAddr = ListSchoolInfo.get(8);
                String jsSchoolDataPort = ListSchoolInfo.get(9);
                String schoolFullName = ListSchoolInfo.get(10);
                String city = ListSchoolInfo.get(11);
                String province = ListSchoolInfo.get(12);
                String clientType = ListSchoolInfo.get(13);
                String clientUsage = ListSchoolInfo.get(14);
                String jsPgServerAddr = ListSchoolInfo.get(15);
                String jsPgServerPort = ListSchoolInfo.get(16);

                // The school row is written before the user check, so it stays stored even if a
                // later step fails.
                saveSchoolInfo(
                        _schoolId, schoolName,  schoolFullName, groupId, groupName,
                        jsServerAddr, jsServerPort, logoSquare, logoBox, location,
                        jsSchoolDataAddr, jsSchoolDataPort,
                        city, province, clientType, clientUsage,
                        jsPgServerAddr, jsPgServerPort);

                // NIS is trimmed and upper-cased before it is sent; the PIN is only trimmed, so
                // its case is kept.
                String nis = _etNis.getText().toString().trim().toUpperCase();
                String pin = _etPin.getText().toString().trim();

                List<String> list = new ArrayList<>();
                list.add(nis);
                list.add(pin);
                // The push registration token is sent together with the credentials; it may be an
                // empty string.
                list.add(AppRuntime.FcmRegToken);
                String extraData = JsonUtil.toJson(list);

                // The gateway address and the login query are kept in fields because the next
                // listener sends the user check only after the version check has passed.
                _jsGwSchoolAddr = JsServer.SchoolGateway.getUrl(jsServerAddr, jsServerPort);
                _qsLoginData = RequestBuilder.Create(
                        "", "", UserProtocol.StudentRegistration, "",
                        _schoolId, schoolName, nis, "", "", extraData, "");

                // The version query carries the same school and NIS values as the login query but
                // no extra data.
                String qs = RequestBuilder.Create(
                        "", "", UserProtocol.FetchAppServerInfoVersion, "",
                        _schoolId, schoolName, nis, "", "", "", "");
                HttpManager httpManager = new HttpManager(_jsGwSchoolAddr, new FetchAppServerInfoListener());
                httpManager.setQueryString("serverinfo", qs);
                httpManager.execute();
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(LoginActivity.this, "LoginAct_CheckSchoolIdListener",
                        Msg.appErr("alg05"), e);
            }
        }
        @Override
        public void OnError(String result_key, String result_data, Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(LoginActivity.this, "LoginAct_CheckSchoolIdListener",
                    Msg.connJsErr("alg06"), e);
        }
    }
    /**
     * Third step: refuses to continue when the gateway reports itself offline or is older than the
     * minimum build this app supports.
     */
    private class FetchAppServerInfoListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result_key, String result_data) {
            try {
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(result_data);
                // A negative server status or a negative execution code both mean offline, and a
                // dialog is shown instead of a toast.
                if (responseInfo.ServerStatus < 0 || responseInfo.ExecCode < 0) {
                    setGui("ready");
                    Box.Sorry(LoginActivity.this,
                            "Server sekolah OFFLINE. Hubungi manajemen sekolah nya.\n\n" +
                                    "Periksa apakah aplikasi Sinkronisasi Jendela Sekolah nya sudah aktif dan up to date /eua52/");
                    return;
                }

                String sInfo = responseInfo.Data;
                Logger.Log(sInfo);
                List<String> listInfo = JsonUtil.parseToStringList(sInfo);
                if (null == listInfo) {
                    setGui("ready");
                    showToast(Msg.appErr("ezbgt"));
                    return;
                }

                // Versi Aplikasi Server Gateway
                int appMinDevelBuild = AppInfo.MinAppServerDevelBuildNumber;
                // Entry 3 of the info list is the gateway build number. A value that is not a
                // number throws NumberFormatException, which reaches the catch.
                int appServerDevelBuild = Integer.parseInt(listInfo.get(3));
                // An equal build passes. For example, with a minimum of 120, a gateway build of
                // 120 continues and a build of 118 is refused.
                if (appMinDevelBuild > appServerDevelBuild) {
                    setGui("ready");
                    Box.Sorry(LoginActivity.this,
                            "Hubungi manajamen sekolah. Mohon update aplikasi Sinkronisasi Jendela Sekolah nya /em4ua/");
                    return;
                }

                // Periksa User
                HttpManager httpManager = new HttpManager(_jsGwSchoolAddr, new CheckUserListener());
                // Sends the query prepared in CheckSchoolIdListener to the same gateway.
                httpManager.setQueryString("checkuser", _qsLoginData);
                httpManager.execute();
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(LoginActivity.this, "LoginAct.FetchAppServerInfoListener",
                        Msg.appErr("eptpz"), e);
            }
        }
        @Override
        public void OnError(String result_key, String result_data, Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(LoginActivity.this, "LoginAct.FetchAppServerInfoListener",
                    Msg.connSchoolErr("e0r8k"), e);
        }
    }
    /**
     * Final step: stores the user profile and role, registers the push token and opens the home
     * screen.
     */
    private class CheckUserListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result_key, String result_data) {
            try {
                // A failed user check shows the server's own message, for example for a wrong NIS
                // or PIN.
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(result_data);
                if (responseInfo.ServerStatus < 0 || responseInfo.ExecCode < 0) {
                    setGui("ready");
                    showToast(responseInfo.Message);
                    return;
                }

                // The user record is a positional list of at least 20 strings; entries 18 and 19
                // are themselves JSON lists.
                List<String> ListUserInfo = JsonUtil.parseToStringList(responseInfo.Data);
                if (null == ListUserInfo) {
                    setGui("ready");
                    showToast(Msg.appErr("alg17"));
                    return;
                }

                String dalnezaId = ListUserInfo.get(0);
                String userId = ListUserInfo.get(1);
                String userPin = ListUserInfo.get(2);
                String userName = ListUserInfo.get(3);
                String userCol = ListUserInfo.get(4);
                String userType = ListUserInfo.get(5);
                String foto = ListUserInfo.get(6);
                String idKelas = ListUserInfo.get(7);
                String Kelas = ListUserInfo.get(8);
                String idTingkat = ListUserInfo.get(9);
                String Tingkat = ListUserInfo.get(10);
                String idAngkatan = ListUserInfo.get(11);
                String Angkatan = ListUserInfo.get(12);
                String idDepartemen = ListUserInfo.get(13);
                String Departemen = ListUserInfo.get(14);
                String fotoMd5 = ListUserInfo.get(15);
                String userActive = ListUserInfo.get(16);
                String regTs = ListUserInfo.get(17);

                String appVer = "";
                String appVerName = "";
                String appBuildNum = "";

                // Entry 18 should hold [version, version name, build number]. If it cannot be
                // parsed, all three are stored as empty strings.
                List<String> sAppVer = JsonUtil.parseToStringList(ListUserInfo.get(18));
                if (null != sAppVer) {
                    appVer = sAppVer.get(0);
                    appVerName = sAppVer.get(1);
                    appBuildNum = sAppVer.get(2);
                }

                List<String> roleInfo = JsonUtil.parseToStringList(ListUserInfo.get(19));
                if (roleInfo != null) {
                    // Role rights are cached only when entry 19 has exactly three items; otherwise
                    // nothing is cached and login still continues.
                    if (roleInfo.size() == 3) {
                        UserRight.SaveToCache(dalnezaId, roleInfo.get(0), roleInfo.get(1), roleInfo.get(2));
                    }
                }

                saveUserInfo(
                        dalnezaId, userId, userPin, userName, userCol, userType, userActive, foto, fotoMd5, idKelas, Kelas,
                        idTingkat, Tingkat, idAngkatan, Angkatan, idDepartemen, Departemen, _schoolId, regTs,
                        appVer, appVerName, appBuildNum);
                // The token upload runs in the background, and its result is ignored by
                // SendUserInfoListener, so the home screen opens without waiting for it.
                sendUserFcmInfoToJsControl(dalnezaId, userId, _schoolId);
                // This is reached only when both saves succeeded; an exception in either goes to
                // the catch and keeps the user on this screen.
                showHomeActivity();
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(LoginActivity.this, "LoginAct_CheckUserListener",
                        Msg.appErr("alg07"), e);
            }
        }
        @Override
        public void OnError(String result_key, String result_data, Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(LoginActivity.this, "LoginAct_CheckUserListener",
                    Msg.connSchoolErr("alg08"), e);
        }
    }
    /**
     * Registers the device's push token with the control server. Nothing is sent when no token is
     * known.
     */
    private void sendUserFcmInfoToJsControl(String dalnezaId, String userId, String schoolId) throws UnsupportedEncodingException {
        if (AppRuntime.FcmRegToken.equals("")) {
            // Cancel operation
            return;
        }

        UserFcmInfoData requestData = new UserFcmInfoData();
        requestData.SchoolId = schoolId;
        requestData.Op = "SaveUserFcmInfo";
        requestData.DalnezaId = dalnezaId;
        requestData.UserId = userId;
        requestData.UserType = "2"; // Siswa
        requestData.DeviceId = AppRuntime.DeviceId;
        requestData.DeviceName = Env.GetDeviceName();
        requestData.AppType = AppInfo.AppType;
        requestData.AppVer = AppInfo.AppVer;
        requestData.CompVer = AppInfo.CompatibilityVer;
        requestData.SysVer = Env.GetAndroidVersion();
        requestData.FcmToken = AppRuntime.FcmRegToken;

        // The request object is serialized to JSON and then sent through the same Secure and
        // URL-encode steps as doLogin.
        String jsonContent = JsonUtil.toJson(requestData);

        Pair<String, String> jsContent = SecureData.Secure(jsonContent, SecureData.DeltaInfo, 10000);
        String key = jsContent.first;
        String value = jsContent.second;
        value = URLEncoder.encode(value, "UTF-8");

        HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_UserFcmInfo(), new SendUserInfoListener());
        httpManager.setQueryString("saveuserfcminfo", key + "=" + value);

        httpManager.execute();
    }
    /**
     * Both callbacks are empty, so a failed token upload is silent and does not affect login.
     */
    private class SendUserInfoListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result_key, String result_data) {

        }
        @Override
        public void OnError(String result_key, String result_data, Exception e) {

        }
    }
    private void showHomeActivity() {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        // finish removes the login screen from the back stack, so pressing back in the home screen
        // does not return here.
        finish();
    }

    /**
     * Upserts the school row keyed by schoolid: it counts matches, then inserts when none exist or
     * updates otherwise. bindString throws IllegalArgumentException on a null value, and that
     * exception reaches the calling listener's catch.
     */
    private void saveSchoolInfo(
            String schoolId, String schoolName, String schoolFullName, String groupId, String groupName,
            String jsServerAddr, String jsServerPort,
            String logoSquare, String logoBox, String location,
            String jsSchoolDataAddr, String jsSchoolDataPort,
            String city, String province, String clientType, String clientUsage,
            String jsPgServerAddr, String jsPgServerPort) {

        SQLiteDatabase db = DbManager.getConnection();

        String query = "SELECT COUNT(*) as cnt FROM opschoollist WHERE schoolid = ?";
        SQLiteStatement stmt = db.compileStatement(query);
        stmt.bindString(1, schoolId);
        long schoolListExist = stmt.simpleQueryForLong();
        stmt.close();

        // The insert binds 18 values in column order, with schoolid first.
        if (schoolListExist == 0) {
            query = "INSERT INTO opschoollist " +
                    "(schoolid, schoolname, groupid, groupname, jsserveraddr, jsserverport, " +
                    "logosquare, logobox, " +
                    "location, jsschooldataaddr, jsschooldataport, " +
                    "schoolfullname, city, province, clienttype, clientusage, " +
                    "jspgserveraddr, jspgserverport) " +
                    "VALUES " +
                    "(?, ?, ?, ?," +
                    " ?, ?, " +
                    " ?, ?, " +
                    " ?, ?, ?, " +
                    " ?, ?, ?, ?, ?, " +
                    " ?, ?)";

            stmt = db.compileStatement(query);
            stmt.bindString(1, schoolId);
            stmt.bindString(2, schoolName);
            stmt.bindString(3, groupId);
            stmt.bindString(4, groupName);

            stmt.bindString(5, jsServerAddr);
            stmt.bindString(6, jsServerPort);

            stmt.bindString(7, logoSquare);
            stmt.bindString(8, logoBox);

            stmt.bindString(9, location);
            stmt.bindString(10, jsSchoolDataAddr);
            stmt.bindString(11, jsSchoolDataPort);

            stmt.bindString(12, schoolFullName);
            stmt.bindString(13, city);
            stmt.bindString(14, province);
            stmt.bindString(15, clientType);
            stmt.bindString(16, clientUsage);

            stmt.bindString(17, jsPgServerAddr);
            stmt.bindString(18, jsPgServerPort);

            stmt.executeInsert();
            stmt.close();
        } else {
            // The update binds the 17 data columns first, and schoolId last as parameter 18 for
            // the WHERE clause.
            query = "UPDATE opschoollist " +
                    "SET schoolname=?, groupid=?, groupname=?, jsserveraddr=?, jsserverport=?, " +
                    "logosquare=?, logobox=?, " +
                    "location=?, jsschooldataaddr=?, jsschooldataport=?, " +
                    "schoolfullname=?, city=?, province=?, clienttype=?, clientusage=?, " +
                    "jspgserveraddr=?, jspgserverport=? " +
                    " WHERE schoolid=?";

            stmt = db.compileStatement(query);

            stmt.bindString(1, schoolName);
            stmt.bindString(2, groupId);
            stmt.bindString(3, groupName);

            stmt.bindString(4, jsServerAddr);
            stmt.bindString(5, jsServerPort);

            stmt.bindString(6, logoSquare);
            stmt.bindString(7, logoBox);

            stmt.bindString(8, location);
            stmt.bindString(9, jsSchoolDataAddr);
            stmt.bindString(10, jsSchoolDataPort);

            stmt.bindString(11, schoolFullName);
            stmt.bindString(12, city);
            stmt.bindString(13, province);
            stmt.bindString(14, clientType);
            stmt.bindString(15, clientUsage);

            stmt.bindString(16, jsPgServerAddr);
            stmt.bindString(17, jsPgServerPort);

            stmt.bindString(18, schoolId);
            stmt.executeUpdateDelete();
            stmt.close();
        }
    }
    /**
     * Upserts the user row keyed by jibasid, which receives dalnezaId, and makes that row the only
     * selected user.
     */
    private void saveUserInfo(String dalnezaId, String userId, String userPin, String userName, String userCol, String userType, String userActive, String foto, String fotoMd5,
                              String idKelas, String Kelas,
                              String idTingkat, String Tingkat,
                              String idAngkatan, String Angkatan,
                              String idDepartemen, String Departemen, String schoolId, String regTs, String appVer, String appVerName, String appBuildNum) {

        SQLiteDatabase db = DbManager.getConnection();

        String query = "SELECT COUNT(*) as cnt FROM opuserlist WHERE jibasid = ?";
        SQLiteStatement stmt = db.compileStatement(query);

        stmt.bindString(1, dalnezaId);

        long userListExist = stmt.simpleQueryForLong();
        stmt.close();

        // Every row is cleared before the insert or update sets selected=1, so after this call
        // only the row for dalnezaId is selected.
        query = "UPDATE opuserlist SET selected = 0";
        stmt = db.compileStatement(query);
        stmt.executeUpdateDelete();
        stmt.close();

        if (userListExist == 0) {
            // selected and loggedin are written as the literal 1, so those columns take no
            // parameter; that is why the insert has 24 columns and 22 bound values.
            query = "INSERT INTO opuserlist " +
                    "(jibasid, userid, userpin, username, usercol, usertype, foto, " +
                    "idkelas, kelas, " +
                    " idtingkat, tingkat, " +
                    " idangkatan, angkatan, " +
                    " departemen, schoolid, " +
                    " selected, iddepartemen, fotomd5, userActive, regts, loggedin, " +
                    " appver, appvername, appbuildnum) " +
                    " VALUES " +
                    " (?, ?, ?, ?, ?, ?, ?," +
                    " ?, ?," +
                    " ?, ?," +
                    " ?, ?," +
                    " ?, ?," +
                    " 1, ?, ?, ?, ?, 1," +
                    " ?, ?, ?)";

            // Bind order follows the column list: departemen at 14 and schoolid at 15 come before
            // iddepartemen at 16.
            stmt = db.compileStatement(query);

            stmt.bindString(1, dalnezaId);
            stmt.bindString(2, userId);
            stmt.bindString(3, userPin);
            stmt.bindString(4, userName);
            stmt.bindString(5, userCol);
            stmt.bindString(6, userType);
            stmt.bindString(7, foto);

            stmt.bindString(8, idKelas);
            stmt.bindString(9, Kelas);
            stmt.bindString(10, idTingkat);
            stmt.bindString(11, Tingkat);
            stmt.bindString(12, idAngkatan);
            stmt.bindString(13, Angkatan);
            stmt.bindString(14, Departemen);
            stmt.bindString(15, schoolId);
            stmt.bindString(16, idDepartemen);
            stmt.bindString(17, fotoMd5);
            stmt.bindString(18, userActive);
            stmt.bindString(19, regTs);

            stmt.bindString(20, appVer);
            stmt.bindString(21, appVerName);
            stmt.bindString(22, appBuildNum);

            stmt.executeInsert();
            stmt.close();
        } else {
            // The update writes the same columns as the insert except regts, which keeps its
            // stored value.
            query = "UPDATE opuserlist SET " +
                    "userid=?, userpin=?, username=?, usercol=?, usertype=?, " +
                    "foto=?, " +
                    "idkelas=?, kelas=?, " +
                    " idtingkat=?, tingkat=?, " +
                    " idangkatan=?, angkatan=?, " +
                    " departemen=?, schoolid=?, " +
                    " selected=1, iddepartemen=?, fotomd5=?, " +
                    " useractive=?, loggedin=1, " +
                    " appver=?, appvername=?, appbuildnum=? " +
                    "WHERE jibasid=?";

            stmt = db.compileStatement(query);

            stmt.bindString(1, userId);
            stmt.bindString(2, userPin);
            stmt.bindString(3, userName);
            stmt.bindString(4, userCol);
            stmt.bindString(5, userType);
            stmt.bindString(6, foto);

            stmt.bindString(7, idKelas);
            stmt.bindString(8, Kelas);
            stmt.bindString(9, idTingkat);
            stmt.bindString(10, Tingkat);
            stmt.bindString(11, idAngkatan);
            stmt.bindString(12, Angkatan);
            stmt.bindString(13, Departemen);
            stmt.bindString(14, schoolId);
            stmt.bindString(15, idDepartemen);
            stmt.bindString(16, fotoMd5);
            stmt.bindString(17, userActive);

            stmt.bindString(18, appVer);
            stmt.bindString(19, appVerName);
            stmt.bindString(20, appBuildNum);

            // The key comes last, as parameter 21, matching the WHERE clause.
            stmt.bindString(21, dalnezaId);

            stmt.executeUpdateDelete();
            stmt.close();
        }
    }

    /**
     * Public, so the terms dialog can call it. It stores acceptance in opappconf and then starts
     * the same login that btLoginClick would have started.
     */
    public void acceptTermCond() {
        try {
            SQLiteDatabase db = DbManager.getConnection();
            // This inserts a new row on each call; isReadTermCond only needs the count to be above
            // 0.
            String query = "INSERT INTO opappconf (config, value) VALUES (?, ?)";

            SQLiteStatement stmt = db.compileStatement(query);
            stmt.bindString(1, "readtermcond");
            stmt.bindString(2, "1");

            stmt.executeInsert();
            stmt.close();

            setGui("wait");
            doLogin();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "LoginAct_acceptTermCond",
                    Msg.appErr("alg72"), e);
        }
    }

    /**
     * Short toast; showToastLong is used only for the version-check message.
     */
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    private void showToastLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the control server for the number of schools. The request is labelled "count", which
     * FetchSchoolStatListener uses to pick its branch.
     */
    private void fetchSchoolCount() {
        try {
            SchoolStatData schoolStat = new SchoolStatData();
            schoolStat.Op = "SchoolCount";
            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(schoolStat));
            // A failure here is only logged, and no message is shown to the user.
            HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new FetchSchoolStatListener());
            httpManager.setQueryString("count", qs);
            httpManager.execute();
        } catch (Exception e) {
            ErrorHandler.Log("BantuanAct_fetchSchoolCount", Msg.appErr("alg76"), e);
        }
    }
    /**
     * Asks for one random school to display. The timer calls this repeatedly, and fetchSchoolStat
     * calls it once.
     */
    private void fetchSchoolRand() {
        try {
            SchoolStatData schoolStat = new SchoolStatData();
            schoolStat.Op = "SchoolRand";
            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(schoolStat));
            HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new FetchSchoolStatListener());
            httpManager.setQueryString("rand", qs);
            httpManager.execute();
        } catch (Exception e) {
            ErrorHandler.Log("BantuanAct_fetchSchoolRand", Msg.appErr("alg77"), e);
        }
    }
    /**
     * Handles both statistics replies. A key of "count" updates the counter; any other key is
     * treated as a random-school record. Errors are logged or ignored, so the form stays usable.
     */
    private class FetchSchoolStatListener implements HttpManagerListener {
        @Override
        public void OnResponse(String result_key, String result_data) {
            try {
                // Unlike the login replies, these are read with DeltaResponse.
                GenericReturn m = ResponseReader.ParseString(result_data, SecureData.DeltaResponse);
                if (m.Value < 0) {
                    return;
                }

                GenericReturn info = GenericReturn.fromJson(m.Data.toString());
                if (info.Value < 0) {
                    return;
                }

                if (result_key.equals("count")) {
                    // A count that cannot be converted is shown as 0, the fallback passed to
                    // toInt.
                    int schoolCount = TryConvert.toInt(info.Data.toString(), 0);

                    _tvSchoolStatCounter.setText(String.valueOf(schoolCount));
                } else {
                    List<String> listJsInfo = JsonUtil.parseToStringList(info.Data.toString());
                    if (null == listJsInfo) {
                        return;
                    }

                    _tvSchoolStatRandName.setText(listJsInfo.get(0));
                    // Location is shown as entry 4, a comma, then entry 3; for example ["A", ...,
                    // "X", "Y"] shows "Y, X". Entry 2 holds the logo as Base64.
                    _tvSchoolStatRandLocation.setText(listJsInfo.get(4) + ", " + listJsInfo.get(3));
                    _ivSchoolStatRandImage.setImageBitmap(ImageUtil.fromBase64(listJsInfo.get(2)));
                }
            } catch (Exception e) {
                ErrorHandler.Log("LoginAct_FetchSchoolStatListener_OnResponse", e.getMessage(), e);
            }
        }

        @Override
        public void OnError(String result_key, String result_data, Exception e) { }
    }
    /**
     * Starts two independent requests. Their replies can arrive in either order because each
     * updates different views.
     */
    private void fetchSchoolStat() {
        try {
            fetchSchoolCount();
            fetchSchoolRand();
        } catch (Exception e) {
            ErrorHandler.Log("LoginAct_getSchoolStat", Msg.appErr("alg75"), e);
        }
    }
    /**
     * Creates the timer only when none exists, so repeated calls from onResume and
     * FetchBasePathCallback do not stack timers.
     */
    private void autoRefreshSchoolRand() {
        try {
            if (null == _autoFetchSchoolStat) {
                _autoFetchSchoolStat = new java.util.Timer();
                // Delays are in milliseconds: the first run is after 10 seconds, then every
                // Const.AutoFetchSchoolStatTime. Only the random school is refreshed, not the
                // count.
                _autoFetchSchoolStat.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchSchoolRand();
                    }
                }, 10000, Const.AutoFetchSchoolStatTime);
            }
        } catch (Exception e) {
            ErrorHandler.Log("LoginAct_getSchoolStat", Msg.appErr("alg85"), e);
        }
    }

    /**
     * Runs the version check once per app run. AppRuntime.AlreadyCheckVersion is shared static
     * state, so later login screens skip the check.
     */
    private void checkAppVersion() {
        try {
            if (AppRuntime.AlreadyCheckVersion) {
                return;
            }

            AppRuntime.JsService.checkVersion(new CheckVersionCallback());
        } catch (Exception e) {
            ErrorHandler.Log("LoginAct_checkAppVersion", Msg.appErr("alg887"), e);
        }
    }
    private class CheckVersionCallback extends GenericCallback {
        @Override
        public void OnPositive(Object data) {
            // The flag is set only on success, so a failed check is tried again after the next
            // successful base-path fetch.
            AppRuntime.AlreadyCheckVersion = true;

            String result = data.toString().trim();
            // A blank reply shows nothing; any other text is shown as a long toast.
            if (result.length() > 0) {
                showToastLong(result);
            }
        }
        @Override
        public void OnNegative(Object data) { }
    }
}

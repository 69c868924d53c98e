/*
 * Shows the settings menu for the current student session: each row opens another screen, and the
 * account screens are gated by the demo usage flag, the verification state and the active state.
 * On create it loads config and binds the views. Unless the JsSession is already verified or the
 * fetch throttle refuses, it then asks the school gateway for the registration status, and
 * swipe-to-refresh repeats that check under the same two guards. CheckJsRegistrationListener
 * updates the status label and the fields _veriFailed, _veriFailedMessage and _veriOnProcess,
 * which showVerifikasiAkun later reads to pick a dialog. Logout posts to the gateway and, on a
 * parsed response or a network error, marks the local user row logged out and opens the login
 * screen.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.activity.login.TermCondActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class SettingMenuActivity extends AppCompatActivity {

    /**
     * Loading label, shown and hidden only through setGui while a gateway request is pending.
     */
    private TextView _tvLoading;
    /**
     * Swipe container whose spinner has to be stopped on every path that ends a registration
     * check, including the early returns in onRefresh.
     */
    private SwipeRefreshLayout _lySwipeSettingMenu;

    /**
     * Verification status label: red for not verified or failed, green for in progress, blue for
     * verified, grey while loading.
     */
    private TextView _tvStatusVerifikasi;
    /**
     * Set to true by CheckJsRegistrationListener when the server status is -1 or the verification
     * code is non-zero; this class never sets it back to false.
     */
    public Boolean _veriFailed = false;
    /**
     * Failure text placed into the failure dialog of showVerifikasiAkun; null until a failure is
     * recorded, and read only while _veriFailed is true.
     */
    private String _veriFailedMessage;
    /**
     * Set when the server reports verification code 0; together with
     * AppRuntime.SmsVerificationSent it makes showVerifikasiAkun ask before reopening
     * verification.
     */
    public Boolean _veriOnProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views must be bound by initComponents before initSettings starts a check,
        // because that check and its listener write to _tvLoading and _tvStatusVerifikasi. Any
        // exception is shown as a toast, and the screen keeps whatever was set up before it.
        try{
            Config.initialize(getApplicationContext());
            initComponents();
            initSettings();
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_onCreate", Msg.appErr("asm01"), e);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs after onCreate and again on every return to this screen. If the student session
        // became null while another screen was on top, this screen closes and goes home. The
        // returned flag is not used here.
        isStudentSessionAvailable();
    }

    // ==================================================================================================================
    // SUBROUTINES
    // ==================================================================================================================

    private boolean isStudentSessionAvailable(){
        // Returns true when a student session exists; otherwise it redirects and returns false.
        try{
            if(AppRuntime.StudentSession==null){
                Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(myIntent);
                // finish removes this screen from the back stack, so Back from the home screen
                // does not return to a menu with no session.
                finish();
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            // On an exception the method only logs and returns false; no redirect takes place.
            ErrorHandler.Log("SettingMenuAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    private void initSettings(){
        checkJsRegistration();
    }

    /**
     * Starts an asynchronous status request whose result arrives in CheckJsRegistrationListener.
     * On either guard it returns silently without touching the spinner, which is why onRefresh
     * repeats both guards itself.
     */
    private void checkJsRegistration(){
        if(AppRuntime.JsSession.IsVerified()){
            return;
        }

        // The throttle is fed by LastTimeFetch_VerificationStatus, which only the listener's
        // OnResponse updates, so a failed request does not count toward it.
        if(!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_VerificationStatus)){
            return;
        }

        try{
            // The loading label stays visible and the status reads grey "memuat .. " until the
            // listener replaces both.
            setGui("wait");

            // info user masih 'loading'
            _tvStatusVerifikasi.setText("memuat .. ");
            _tvStatusVerifikasi.setTextColor(Color.parseColor("#999999"));

            // The request carries the student session and the CheckJsRegistration protocol, with
            // every other argument empty.
            String checkuser = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.CheckJsRegistration,
                    "",
                    "");

            // Callbacks go to a non-static inner listener, so it can update this instance's label,
            // flags and spinner.
            HttpManager httpManager = new HttpManager(
                    JsServer.SchoolGateway.getUrl(),
                    new CheckJsRegistrationListener()
            );
            httpManager.setQueryString("report", checkuser);
            httpManager.execute();
        }catch (UnsupportedEncodingException e){
            // Only this exception type is handled here; it resets the loading label and the
            // spinner. Any other exception propagates to the caller, which on first load is
            // onCreate's catch.
            setGui("ready");
            _lySwipeSettingMenu.setRefreshing(false);
        }
    }

    /**
     * Inflates the layout, wires each menu row to its handler, and fills the version and
     * verification labels from AppRuntime before any network answer arrives.
     */
    private void initComponents(){
        setContentView(R.layout.setting_01_menu_activity);
        _tvLoading = findViewById(R.id.tvLoading);

        LinearLayout lyTestConn = findViewById(R.id.lyTestConn);
        lyTestConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTestConn();
            }
        });

        LinearLayout lyErrorLog = findViewById(R.id.lyErrorLog);
        lyErrorLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showErrorLog();
            }
        });

        LinearLayout lyTambahAkunSiswa = findViewById(R.id.lyTambahAkunSiswa);
        lyTambahAkunSiswa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTambahAkun();
            }
        });

        LinearLayout lyKelolaAkunSiswa = findViewById(R.id.lyKelolaAkunSiswa);
        lyKelolaAkunSiswa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKelolaAkun();
            }
        });

        LinearLayout lyDaftarAksesAkunSiswa = findViewById(R.id.lyDaftarAksesAkunSiswa);
        lyDaftarAksesAkunSiswa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaftarAkses();
            }
        });

        LinearLayout lyVerifikasiAkun = findViewById(R.id.lyVerifikasiAkun);
        lyVerifikasiAkun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVerifikasiAkun();
            }
        });

        LinearLayout lyLogout = findViewById(R.id.lyLogout);
        lyLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmLogout();
            }
        });

        // get versions
        TextView tvAppVers = findViewById(R.id.tvAppVer);
        // For example, AppVer "1.2" and BuildNumber "34" give "v1.2.34", followed by a bar and the
        // build date.
        String sVerText = String.format("v%s.%s   |   %s", AppInfo.AppVer, AppInfo.BuildNumber, AppInfo.BuildDate);
        tvAppVers.setText(sVerText);

        // verification status
        this._tvStatusVerifikasi = findViewById(R.id.tvStatusVerifikasi);
        this._tvStatusVerifikasi.setText("");
        // Local starting state: verified gives blue; not verified gives red, unless an SMS
        // verification has been sent, in which case the green in-progress text overrides it. A
        // later server answer replaces this.
        if(!AppRuntime.JsSession.IsVerified()){
            this._tvStatusVerifikasi.setText("belum terverifikasi");
            this._tvStatusVerifikasi.setTextColor(Color.parseColor("#FF0000"));
            if(AppRuntime.SmsVerificationSent){
                this._tvStatusVerifikasi.setText("proses verifikasi sedang berlangsung.");
                this._tvStatusVerifikasi.setTextColor(Color.parseColor("#228B22"));
            }
        }else{
            this._tvStatusVerifikasi.setText("sudah terverifikasi");
            this._tvStatusVerifikasi.setTextColor(Color.parseColor("#0000FF"));
        }

        // swipe refresh layout
        _lySwipeSettingMenu = findViewById(R.id.lySwipeSettingMenu);
        // Repeats checkJsRegistration's guards here so the spinner is stopped when no request will
        // be made; otherwise the spinner would keep turning with no listener to stop it.
        _lySwipeSettingMenu.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // check firstly, is the verification already OK?
                if(AppRuntime.JsSession.IsVerified()){
                    _lySwipeSettingMenu.setRefreshing(false);
                    return;
                }

                if(!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_VerificationStatus)){
                    _lySwipeSettingMenu.setRefreshing(false);
                    return;
                }

                checkJsRegistration();
            }
        });

        LinearLayout lyTermCond = findViewById(R.id.lyTermCond);
        lyTermCond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermCond();
            }
        });

        LinearLayout lyAlurInteraksi = findViewById(R.id.lyAlurInteraksi);
        lyAlurInteraksi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlurInteraksi();
            }
        });
    }

    private void showErrorLog(){
        try{
            // Uses the activity as context, while the other navigation helpers use the application
            // context.
            Intent intent = new Intent(this, ErrorLogActivity.class);
            startActivity(intent);
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct.showErrorLog", Msg.appErr("jw0zd"), e);
        }
    }

    private void showAlurInteraksi(){
        try{
            Intent myIntent = new Intent(getApplicationContext(), AlurInteraksiActivity.class);
            startActivity(myIntent);
        }catch (Exception e){
            // Hides the loading label in case a failure happened while it was shown.
            setGui("ready");
            ErrorHandler.InformToast(SettingMenuActivity.this, "LoginAct.showAlurInteraksi", Msg.appErr("asm57"), e);
        }
    }

    private void showTermCond(){
        try{
            Intent myIntent = new Intent(getApplicationContext(), TermCondActivity.class);
            startActivity(myIntent);
        }catch (Exception e){
            setGui("ready");
            ErrorHandler.InformToast(SettingMenuActivity.this, "LoginAct.showTermCond", Msg.appErr("asm53"), e);
        }
    }

    private void showConfirmLogout(){
        try{
            // Only the positive button leads to doLogout; the negative button does nothing and the
            // user stays here.
            SimpleDialog sd = new SimpleDialog(SettingMenuActivity.this,
                    "KONFIRMASI",
                    "Keluar dari DALNEZA Jendela Sekolah? Setelah Logout, anda tidak lagi menerima notifikas",
                    new SimpleDialogListener() {
                        @Override
                        public void onPositive() {
                            doLogout();
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
            sd.showYesNo();
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showConfirmLogout", Msg.appErr("asm13"), e);
        }
    }

    /**
     * "wait" shows the loading label and "ready" hides it; any other string changes nothing.
     * Exceptions are swallowed, so error paths and callbacks can call it without a nested try.
     */
    private void setGui(String status){
        try{
            switch (status){
                case "wait":
                    this._tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    this._tvLoading.setVisibility(View.GONE);
                    break;
            }
        }catch (Exception e){
            // ignore
        }
    }

    /**
     * Sends the logout request under the query key "checkuser". The local logout happens later in
     * LogoutJsAndroidListener, not here.
     */
    private void doLogout(){
        try {
            setGui("wait");

            String logoutClient = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.LogoutJsAndroid,
                    "",
                    "");

            HttpManager httpManager = new HttpManager(
                    JsServer.SchoolGateway.getUrl(),
                    new LogoutJsAndroidListener()
            );
            httpManager.setQueryString("checkuser", logoutClient);
            httpManager.execute();
        }catch(Exception e){
            // Reached only if building or starting the request throws; the local login state is
            // then left unchanged.
            setGui("ready");
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_doLogout", Msg.appErr("asm14"), e);
        }
    }

    /**
     * Checks run in a fixed order: demo account, already verified, pending verification, recorded
     * failure, and then a direct open. When a verification is pending and a failure is also
     * recorded, the pending dialog wins.
     */
    private void showVerifikasiAkun(){
        try{
            // menu ini tidak tersedia untuk akun 'demo'
            if(AppRuntime.StudentSession.ClientUsage.equals("0")){
                showToast("Menu ini tidak tersedia untuk akun demo");
                return;
            }

            if(AppRuntime.JsSession.IsVerified()){
                showToast("Verifikasi akun sudah dilakukan");
                return;
            }

            // Pending means either that an SMS was sent locally or that the server reported code
            // 0; the Yes button still lets the user restart verification.
            if(AppRuntime.SmsVerificationSent || this._veriOnProcess){
                SimpleDialog sd = new SimpleDialog(SettingMenuActivity.this,
                        "KONFIRMASI",
                        "Proses verifikasi sebelumnya sedang berlangsung, silahkan tunggu beberapa saat lagi. " +
                                "Apakah anda akan mengulangi kembali verifikasi?",
                        new SimpleDialogListener() {
                            @Override
                            public void onPositive() {
                                Intent myIntent = new Intent(getApplicationContext(), VerifikasiAkunActivity.class);
                                startActivity(myIntent);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                sd.showYesNo();
                return;
            }

            if(this._veriFailed){
                // The dialog text puts the stored server message into the sentence, for example
                // "...tidak berhasil karena <message>.".
                SimpleDialog sd = new SimpleDialog(SettingMenuActivity.this,
                        "KONFIRMASI",
                        "Proses verifikasi sebelumnya tidak berhasil karena "+this._veriFailedMessage+". " +
                                "Silahkan ulangi kembali proses verifikasi.",
                        new SimpleDialogListener() {
                            @Override
                            public void onPositive() {
                                Intent myIntent = new Intent(getApplicationContext(), VerifikasiAkunActivity.class);
                                startActivity(myIntent);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                sd.showOk();
                return;
            }

            Intent myIntent = new Intent(getApplicationContext(), VerifikasiAkunActivity.class);
            startActivity(myIntent);

        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showVerifikasiAkun", Msg.appErr("asm02"), e);
        }
    }

    /**
     * Only demo accounts are blocked here; unlike the account management screens, this one has no
     * verification or active check.
     */
    private void showDaftarAkses(){
        try{
            // menu ini tidak tersedia untuk akun 'demo'
            if(AppRuntime.StudentSession.ClientUsage.equals("0")){
                showToast("Menu ini tidak tersedia untuk akun demo");
                return;
            }

            Intent myIntent = new Intent(getApplicationContext(), DaftarAksesActivity.class);
            startActivity(myIntent);
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showDaftarAkses", Msg.appErr("asm03"), e);
        }
    }

    /**
     * A user reaches account management only when all three checks pass: not a demo account,
     * verified, and active.
     */
    private void showKelolaAkun(){
        try{
            // menu ini tidak tersedia untuk akun 'demo'
            if(AppRuntime.StudentSession.ClientUsage.equals("0")){
                showToast("Menu ini tidak tersedia untuk akun demo");
                return;
            }

            if(!AppRuntime.JsSession.IsVerified()){
                showToast("Akun belum terverifikasi. Silahkan verifikasi akun dahulu!");
                return;
            }

            if(!AppRuntime.JsSession.UserActive){
                showToast("Status pengguna tidak aktif");
                return;
            }

            Intent myIntent = new Intent(getApplicationContext(), KelolaAkunActivity.class);
            startActivity(myIntent);
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showKelolaAkun", Msg.appErr("asm06"), e);
        }
    }

    private void showTambahAkun(){
        try{
            // akun 'demo' langsung diizinkan, tanpa pemeriksaan verifikasi
            if(AppRuntime.StudentSession.ClientUsage.equals("0")){
                Intent myIntent = new Intent(getApplicationContext(), TambahAkunActivity.class);
                startActivity(myIntent);
                return;
            }

            if(!AppRuntime.JsSession.IsVerified()){
                showToast("Akun belum terverifikasi. Silahkan verifikasi akun dahulu!");
                return;
            }

            if(!AppRuntime.JsSession.UserActive){
                showToast("Status pengguna tidak aktif");
                return;
            }

            Intent myIntent = new Intent(getApplicationContext(), TambahAkunActivity.class);
            startActivity(myIntent);
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showTambahAkun", Msg.appErr("asm09"), e);
        }
    }

    private void showToast(String message){
        // Short toast attached to this activity, used for the menu gating messages and server
        // errors.
        Toast.makeText(SettingMenuActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private void showTestConn(){
        try{
            Intent intent = new Intent(getApplicationContext(), TestConnActivity.class);
            startActivity(intent);
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showTestConn", Msg.appErr("asm10"), e);
        }
    }

    /**
     * Sends the verified user's profile to the school gateway at most until one send succeeds. It
     * returns early when the session is not verified or when AppRuntime.IsJsUserInfoSentToSchool
     * is already set; only SendJsUserInfoListener sets that flag.
     */
    public void sendJsUserInfo(){
        try{
            if(!AppRuntime.JsSession.IsVerified()){
                return;
            }

            if(AppRuntime.IsJsUserInfoSentToSchool){
                return;
            }

            // The server reads these by position, so the order is fixed: 0 id, 1 name, 2 birthday,
            // 3 phone, 4 email, 5 role, 6 NIK.
            List<String> userInfos = new ArrayList<>();
            userInfos.add(AppRuntime.JsSession.UserId); //  0: sent
            userInfos.add(AppRuntime.JsSession.UserName); //  1: sent
            userInfos.add(AppRuntime.JsSession.UserBDay); //  2: sent
            userInfos.add(AppRuntime.JsSession.UserPhone); //  3: sent
            userInfos.add(AppRuntime.JsSession.UserEmail); //  4: sent
            userInfos.add(AppRuntime.JsSession.UserRole); //  5: sent
            userInfos.add(AppRuntime.JsSession.UserNik); //  6: sent

            // The seven strings go as a JSON array in the data argument of the request and are
            // sent under the query key "sendjsuserinfo".
            String json = JsonUtil.toJson(userInfos);
            String sendjsuserinfo = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.SendJsUserInfo,
                    json,
                    "");

            HttpManager httpManager = new HttpManager(
                    JsServer.SchoolGateway.getUrl(),
                    new SendJsUserInfoListener()
            );
            httpManager.setQueryString("sendjsuserinfo", sendjsuserinfo);
            httpManager.execute();
        }catch (Exception e){
            // Failures are only logged, because this runs as a background step of the verification
            // callback and has no screen message of its own.
            ErrorHandler.Log("SettingMenuAct_SendJsUserInfo", e.getMessage(), e);
        }
    }

    /**
     * Static, so it holds no reference to the activity and can finish after the screen is gone; it
     * touches only AppRuntime.
     */
    private static class SendJsUserInfoListener implements HttpManagerListener {

        @Override
        public void OnResponse(String url, String response) {
            try{
                ResponseInfo ri = ResponseReader.ParseResponseInfo(response);
                // The flag is set only when ServerStatus and ExecCode are both 1. Any other answer
                // leaves it unset, so the next verified check sends again.
                if(ri.ServerStatus==1 && ri.ExecCode==1){
                    AppRuntime.IsJsUserInfoSentToSchool = true;
                }
            }catch (Exception e){
                // send flag = false as default value
                ErrorHandler.Log("HomeAct_SendJsUserInfoListener_OnResponse", e.getMessage(), e);
            }
        }

        /**
         * The flag is left untouched, so the send is retried the next time a check finds the
         * account verified.
         */
        @Override
        public void OnError(String url, String response, Exception error) {
            // send flag = false as default value
        }
    }

    /**
     * Non-static so it can call setGui, showToast and updateLogoutLocalData on this activity.
     */
    private class LogoutJsAndroidListener implements HttpManagerListener {

        @Override
        public void OnResponse(String url, String res) {
            try{
                setGui("ready");

                ResponseInfo ri = ResponseReader.ParseResponseInfo(res);
                // A rejected or invalid response only shows a toast; the local logout still goes
                // ahead, so the user is logged out on the device whatever the server says.
                if(!ri.Valid || ri.ServerStatus<0 || ri.ExecCode<0){
                    showToast(Msg.customErr(ri.Message, "asm05"));
                }

                updateLogoutLocalData();
            }catch (Exception e){
                setGui("ready");
                ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_LogoutJsAndroidListener", Msg.appErr("asm15"), e);
            }
        }

        @Override
        public void OnError(String url, String res, Exception e) {
            // A network error also logs out locally; updateLogoutLocalData hides the loading label
            // itself.
            updateLogoutLocalData();
        }
    }

    private class CheckJsRegistrationListener implements HttpManagerListener {

        @Override
        public void OnResponse(String url, String res) {
            // Runs outside the try, so the loading label is hidden even when parsing throws.
            setGui("ready");
            try{
                _lySwipeSettingMenu.setRefreshing(false);

                // answer has been received, just send next time
                AppRuntime.LastTimeFetch_VerificationStatus = System.currentTimeMillis();

                // reset status
                AppRuntime.SmsVerificationSent = false;

                String ver_status = "";

                ResponseInfo ri = ResponseReader.ParseResponseInfo(res);
                // Server status -1 records a failure and returns before the ExecCode branches.
                if(ri.ServerStatus==-1){
                    showToast(ri.Message);

                    // marking error
                    ver_status = "GAGAL: "+ri.Message;
                    _tvStatusVerifikasi.setText(ver_status);
                    _tvStatusVerifikasi.setTextColor(Color.parseColor("#FF0000"));

                    // set flag
                    _veriFailed = true;
                    _veriFailedMessage = ri.Message;

                    return;
                }

                // With ExecCode 1, Data is a string list: element 0 is the status code and element
                // 1 the text. For example, ["0","x"] means in progress, and ["2","ditolak"] shows
                // "GAGAL: ditolak". A non-numeric code converts to 0. A list shorter than two
                // elements throws and lands in the catch.
                if(ri.ExecCode==1){
                    List<String> verStatus = JsonUtil.parseToStringList(ri.Data);
                    int veriStatus = TryConvert.toInt(verStatus.get(0), 0);
                    String veriText = verStatus.get(1);

                    if(veriStatus==0){
                        // marking with green, if verification is on progress
                        ver_status = "verifikasi sedang berlangsung";
                        _tvStatusVerifikasi.setText(ver_status);
                        _tvStatusVerifikasi.setTextColor(Color.parseColor("#228B22"));

                        // verification is still in progress
                        _veriOnProcess = true;
                    }else{
                        // marking red, error
                        ver_status = "GAGAL: "+veriText;
                        _tvStatusVerifikasi.setText(ver_status);
                        _tvStatusVerifikasi.setTextColor(Color.parseColor("#FF0000"));

                        // set flag
                        _veriFailed = true;
                        _veriFailedMessage = veriText;
                    }

                }else if(ri.ExecCode==2){
                    // With ExecCode 2, readRegisJson loads the registration into JsSession. Only
                    // when it returns true does the label turn blue and the user info get sent;
                    // otherwise this branch leaves the label unchanged.
                    if(AppRuntime.JsSession.readRegisJson(ri.Data)){
                        // marking verified
                        ver_status = "sudah terverifikasi";
                        _tvStatusVerifikasi.setText(ver_status);
                        _tvStatusVerifikasi.setTextColor(Color.parseColor("#0000FF"));

                        // send user info to school gateway (if applicable)
                        sendJsUserInfo();
                    }
                }else{
                    // any other result: marked as not verified
                    ver_status = "belum terverifikasi";
                    // Any other ExecCode, such as 0 or a negative one, shows red "belum
                    // terverifikasi".
                    _tvStatusVerifikasi.setText(ver_status);
                    _tvStatusVerifikasi.setTextColor(Color.parseColor("#FF0000"));
                }
            }catch(Exception e){
                ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_CheckJsRegistrationListener", Msg.appErr("asm11"), e);
            }
        }

        @Override
        public void OnError(String url, String res, Exception error) {
            // LastTimeFetch_VerificationStatus is left unchanged here, and the loading label and
            // spinner are both reset.
            setGui("ready");
            _lySwipeSettingMenu.setRefreshing(false);
            showToast(Msg.connSchoolErr("asm12"));
        }
    }

    /**
     * Clears the logged-in flag on the local row whose jibasid equals the session's DalnezaId. The
     * statement is closed in finally even if the update throws. Then it goes to the login screen.
     */
    private void updateLogoutLocalData(){
        try {
            // The id is passed as a bound parameter, not joined into the SQL text; when no row
            // matches, zero rows change and logout still continues.
            String sql = "UPDATE opuserlist SET loggedin = 0 WHERE jibasid = ?";
            SQLiteDatabase sqdb = DbManager.getConnection();
            SQLiteStatement statement = sqdb.compileStatement(sql);
            try {
                // DalnezaId is bound as text through String.valueOf, whatever its declared type.
                statement.bindString(1, String.valueOf(AppRuntime.StudentSession.DalnezaId));
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            setGui("ready");
            // Reached only after the update succeeded; on an exception the user stays on this
            // screen and sees a toast.
            showLoginActivity();
        }catch (Exception e){
            setGui("ready");
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_doRemoveLocalData", Msg.appErr("asm16"), e);
        }
    }

    private void showLoginActivity(){
        try{
            Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(myIntent);
            // finish closes this menu, so Back from the login screen does not reopen it.
            finish();
        }catch (Exception e){
            ErrorHandler.InformToast(SettingMenuActivity.this, "SettingMenuAct_showLoginActivity", Msg.appErr("asm17"), e);
        }
    }

}

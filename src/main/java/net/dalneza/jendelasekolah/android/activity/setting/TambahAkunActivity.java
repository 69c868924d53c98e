/*
 * Registers another student account on the device, starting from a school id, student number (NIS)
 * and PIN typed into a form. A button click validates the form, checks the local opuserlist table
 * for the same account, then runs a chain of three requests: an encrypted school lookup on the
 * control server, a version check on the school's gateway, and the registration itself. Each
 * step's listener starts the next one, and the fields set by input validation and by the school
 * lookup carry data between them. On success the school and user rows are written to SQLite, the
 * FCM token is reported, and a confirmation dialog leads to the home screen. Any failure along the
 * chain returns the form to its editable "ready" state.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.UserFcmInfoData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.UserRight;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.Logger;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class TambahAkunActivity extends AppCompatActivity
{
    /**
     * Gateway URL of the school, built in CheckSchoolIdListener from the fetched server address
     * and port and used by both later requests. It stays empty until the school lookup succeeds.
     */
    private String _jsGwSchoolAddr = "";
    /**
     * Form values captured by isValidInput; later steps and the listeners read these fields, not
     * the EditTexts, so validation must run before any request starts.
     */
    private String _schoolId;
    private String _nis;
    private String _pin;
    /**
     * Prepared registration query string, built during the school lookup but sent only after
     * FetchAppServerInfoListener accepts the server version.
     */
    private String _qsLoginData = "";

    private EditText _etSchoolId;
    private EditText _etNis;
    private EditText _etPin;
    private Button _btTambahAkun;
    /**
     * Only its visibility is changed, so a plain View is enough here.
     */
    private View _tvAddStatus;
    private TextView _tvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // A failure in either setup step is shown as a toast rather than crashing, but the
        // activity then stays open with whatever views were bound.
        try {
            initSettings();
            initComponents();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "TambahAkunAct_onCreate", Msg.appErr("ata01"), ex);
        }
    }

    private void initSettings()
    {
        // Opens the shared database connection that isUserExists, saveSchoolInfo and saveUserInfo
        // later rely on, so it runs before the layout is wired to the button.
        DbManager.connect(getApplicationContext());
    }

    private void initComponents()
    {
        setContentView(R.layout.setting_03_tambah_akun_activity);

        _etSchoolId = findViewById(R.id.etSchoolId);
        _etNis = findViewById(R.id.etNis);
        _etPin = findViewById(R.id.etPin);

        _btTambahAkun = findViewById(R.id.btTambahAkun);
        _btTambahAkun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btTambahAkunClicked();
            }
        });

        _tvAddStatus = findViewById(R.id.tvAddStatus);
        _tvLoading = findViewById(R.id.tvLoading);
    }

    /**
     * Switches the form between input and waiting. "ready" enables the three fields and the button
     * and hides the loading views; "wait" disables them and shows the loading views. Any other
     * string disables the inputs and leaves visibility as it was. For example, setGui("wait")
     * gives b = false, so nothing can be edited while a request is running.
     */
    private void setGui(String mode)
    {
        try {
            boolean b = mode.equals("ready") ? true : false;

            _etSchoolId.setEnabled(b);
            _etNis.setEnabled(b);
            _etPin.setEnabled(b);
            _btTambahAkun.setEnabled(b);

            switch (mode)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _tvAddStatus.setVisibility(View.VISIBLE);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvAddStatus.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads and normalises the three fields into _schoolId, _nis and _pin, stopping at the first
     * empty one with an error on that field plus a toast. The school id is trimmed and the NIS is
     * trimmed and upper-cased. In both, single quotes become backticks because these two values
     * are later formatted straight into quoted SQL literals. The PIN is only trimmed, so " 1234 "
     * becomes "1234".
     */
    private Boolean isValidInput()
    {
        boolean f = false;

        _schoolId = _etSchoolId.getText().toString().trim().trim();
        _schoolId = _schoolId.replace("'", "`");
        if (TextUtils.isEmpty(_schoolId))
        {
            _etSchoolId.setError("Id Sekolah belum ditentukan!");
            showToast("Id Sekolah belum ditentukan!");
            return f;
        }

        _nis = _etNis.getText().toString().trim().toUpperCase();
        _nis = _nis.replace("'", "`");
        if (TextUtils.isEmpty(_nis))
        {
            _etNis.setError("NIS belum ditentukan!");
            showToast("NIS belum ditentukan!");
            return f;
        }

        _pin = _etPin.getText().toString().trim();
        if (TextUtils.isEmpty(_pin))
        {
            _etPin.setError("PIN belum ditentukan!");
            showToast("PIN belum ditentukan!");
            return f;
        }

        return true;
    }

    /**
     * Counts logged-in rows that match the school id and NIS. It returns that count, or -1 after
     * showing a toast when the query throws, so callers can tell "found", "not found" and "failed"
     * apart.
     */
    private int isUserExists()
    {
        try
        {
            String sql = String.format("SELECT COUNT(*) AS jumlah FROM opuserlist WHERE schoolid = '%s' AND userid = '%s' AND loggedin = 1", _schoolId, _nis);
            return DbManager.execScalarInt(sql);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "TambahAkunAct_isUserExists", Msg.appErr("ata02"), e);
            return -1;
        }
    }

    /**
     * Entry point of the add flow: validate, check locally for a duplicate, then start the network
     * chain. A result of -1 from isUserExists returns without any further message because that
     * method already toasted. A positive count means the same school/NIS pair is already logged
     * in, and a dialog reports it.
     */
    private void btTambahAkunClicked()
    {
        try
        {
            if (!isValidInput()) return;

            int p = isUserExists();
            if (p < 0) return;

            if (p > 0)
            {
                Box.Exclamation(this, "Akun " + _nis + " sudah terdaftar!");
                return;
            }

            doTambahAkun();
        } catch (Exception e) {
            // Exceptions can come from doTambahAkun after it has already switched to "wait", so
            // the form is unlocked again here.
            setGui("ready");
            ErrorHandler.InformToast(this, "TambahAkunAct_btLoginClick", Msg.appErr("ata03"), e);
        }
    }

    /**
     * Starts the school lookup. It builds a list of ten strings: app identity, version and
     * compatibility values, the app password, the literal request tags, the typed school id and
     * three random 10-character strings. The list is serialised to JSON and passed through
     * SecureData.Secure. The pair it returns becomes a single key=value query parameter, with the
     * second part URL-encoded so it survives inside the query string. The reply is handled by
     * CheckSchoolIdListener.
     */
    private void doTambahAkun() throws UnsupportedEncodingException
    {
        // Locks the form before anything can fail; an UnsupportedEncodingException from URL
        // encoding propagates to btTambahAkunClicked, which unlocks it.
        setGui("wait");

        List<String> plainTexts = new ArrayList<>();
        plainTexts.add(AppInfo.AppType);
        plainTexts.add(AppInfo.AppVer);
        plainTexts.add(AppInfo.CompatibilityVer);
        plainTexts.add(AppInfo.AppPassword);
        plainTexts.add("LicenseInfo");
        plainTexts.add(_schoolId);
        plainTexts.add("complete");
        plainTexts.add(StringUtil.randomAlfaNumeric(10));
        plainTexts.add(StringUtil.randomAlfaNumeric(10));
        plainTexts.add(StringUtil.randomAlfaNumeric(10));
        String str = JsonUtil.toJson(plainTexts);
        Pair<String, String> pair = SecureData.Secure(str, SecureData.DeltaInfo, 10000);

        String encoded = pair.first;
        String encrypted = pair.second;
        encrypted = URLEncoder.encode(encrypted.toString(), "UTF-8");

        String url = ApiUrl.JsControlServer_SchoolInfo();

        HttpManager httpManager = new HttpManager(url, new CheckSchoolIdListener());
        httpManager.setQueryString("checkschoolid", encoded + "=" + encrypted);
        httpManager.execute();
    }

    /**
     * Reports the device's FCM token for the new account to the control server, wrapped the same
     * way as the school lookup. It returns at once when no token is known. SendUserInfoListener
     * ignores both the response and any error, so this call never affects the registration result.
     */
    private void sendUserFcmInfoToJsControl(String dalnezaId, String userId, String schoolId) throws UnsupportedEncodingException
    {
        if (AppRuntime.FcmRegToken.equals("")) return;

        UserFcmInfoData dt = new UserFcmInfoData();
        dt.SchoolId = schoolId;
        dt.Op = "SaveUserFcmInfo";
        dt.DalnezaId = dalnezaId;
        dt.UserId = userId;
        dt.UserType = "2"; // 2: student
        dt.DeviceId = AppRuntime.DeviceId;
        dt.FcmToken = AppRuntime.FcmRegToken;

        String str = JsonUtil.toJson(dt);
        Pair<String, String> pair = SecureData.Secure(str, SecureData.DeltaInfo, 10000);
        String encoded = pair.first;
        String encrypted = pair.second;
        encrypted = URLEncoder.encode(encrypted, "UTF-8");

        String url = ApiUrl.JsControlServer_UserFcmInfo();

        HttpManager httpManager = new HttpManager(url, new SendUserInfoListener());
        httpManager.setQueryString("saveuserfcminfo", encoded + "=" + encrypted);
        httpManager.execute();
    }

    /**
     * Opens the home screen with NEW_TASK and CLEAR_TOP, so an existing home activity on the stack
     * is reused and the screens above it are cleared. This activity then finishes so Back does not
     * return to the form.
     */
    private void showHomeActivity()
    {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Upserts one row in opschoollist keyed by schoolid: a COUNT query decides between INSERT and
     * UPDATE. Every column is bound as a string through compiled statements, so the values come
     * from the server as they are. Each statement is closed right after use.
     */
    private void saveSchoolInfo(
            String schoolId, String schoolName, String schoolFullName,
            String groupId, String groupName,
            String jsServerAddr, String jsServerPort, String logoSquare, String logoBox, String location,
            String jsSchoolDataAddr, String jsSchoolDataPort,
            String city, String province, String clientType, String clientUsage,
            String jsPgServerAddr, String jsPgServerPort)
    {
        SQLiteDatabase db = DbManager.getConnection();

        String sql = "SELECT COUNT(*) FROM opschoollist WHERE schoolid = ?";
        SQLiteStatement sqSchoolExists = db.compileStatement(sql);
        sqSchoolExists.bindString(1, schoolId);
        long schoolExists = sqSchoolExists.simpleQueryForLong();
        sqSchoolExists.close();
        boolean isSchoolExists = schoolExists > 0;

        if (!isSchoolExists)
        {
            // Bind positions follow this column list, not the parameter order of the method; for
            // example schoolfullname is column 12 here while it is the third method argument.
            sql = "INSERT INTO opschoollist (schoolid, schoolname, groupid, groupname, jsserveraddr, jsserverport, logosquare, logobox," +
                    "      location, jsschooldataaddr, jsschooldataport, schoolfullname, city, province, clienttype, clientusage, jspgserveraddr, jspgserverport) "+
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement sqAddSchool = db.compileStatement(sql);
            sqAddSchool.bindString(1, schoolId);
            sqAddSchool.bindString(2, schoolName);
            sqAddSchool.bindString(3, groupId);
            sqAddSchool.bindString(4, groupName);
            sqAddSchool.bindString(5, jsServerAddr);
            sqAddSchool.bindString(6, jsServerPort);
            sqAddSchool.bindString(7, logoSquare);
            sqAddSchool.bindString(8, logoBox);
            sqAddSchool.bindString(9, location);
            sqAddSchool.bindString(10, jsSchoolDataAddr);
            sqAddSchool.bindString(11, jsSchoolDataPort);

            sqAddSchool.bindString(12, schoolFullName);
            sqAddSchool.bindString(13, city);
            sqAddSchool.bindString(14, province);
            sqAddSchool.bindString(15, clientType);
            sqAddSchool.bindString(16, clientUsage);
            sqAddSchool.bindString(17, jsPgServerAddr);
            sqAddSchool.bindString(18, jsPgServerPort);
            sqAddSchool.executeInsert();
            sqAddSchool.close();
        }
        else
        {
            // The UPDATE binds schoolid last (position 18) for the WHERE clause, so its other
            // positions are shifted down by one compared with the INSERT.
            sql = "UPDATE opschoollist SET schoolname=?, groupid=?, groupname=?, jsserveraddr=?, jsserverport=?, logosquare=?, logobox=?, location=?, " +
                    "       jsschooldataaddr=?, jsschooldataport=?, schoolfullname=?, city=?, province=?, clienttype=?, clientusage=?, jspgserveraddr=?, jspgserverport=?  " +
                    "WHERE schoolid=?";
            SQLiteStatement sqUpdSchool = db.compileStatement(sql);
            sqUpdSchool.bindString(1, schoolName);
            sqUpdSchool.bindString(2, groupId);
            sqUpdSchool.bindString(3, groupName);
            sqUpdSchool.bindString(4, jsServerAddr);
            sqUpdSchool.bindString(5, jsServerPort);
            sqUpdSchool.bindString(6, logoSquare);
            sqUpdSchool.bindString(7, logoBox);
            sqUpdSchool.bindString(8, location);
            sqUpdSchool.bindString(9, jsSchoolDataAddr);
            sqUpdSchool.bindString(10, jsSchoolDataPort);

            sqUpdSchool.bindString(11, schoolFullName);
            sqUpdSchool.bindString(12, city);
            sqUpdSchool.bindString(13, province);
            sqUpdSchool.bindString(14, clientType);
            sqUpdSchool.bindString(15, clientUsage);
            sqUpdSchool.bindString(16, jsPgServerAddr);
            sqUpdSchool.bindString(17, jsPgServerPort);
            sqUpdSchool.bindString(18, schoolId);
            sqUpdSchool.executeUpdateDelete();
            sqUpdSchool.close();
        }
    }

    /**
     * Upserts the account in opuserlist keyed by jibasid, the id returned by the server, and makes
     * it the only selected account. The row is written with selected=1 and loggedin=1 in both
     * branches.
     */
    private void saveUserInfo(
            String dalnezaId, String userId, String userPin, String userName, String userCol, String userType, String userActive,
            String foto, String fotoMd5, String idKelas, String kelas, String idTingkat, String tingkat,
            String idAngkatan, String angkatan, String idDepartemen, String departemen, String schoolId, String regTs,
            String appVer, String appVerName, String appBuildNum)
    {
        SQLiteDatabase db = DbManager.getConnection();

        String sql = "SELECT COUNT(*) FROM opuserlist WHERE jibasid = ?";
        SQLiteStatement sqQueryUser = db.compileStatement(sql);
        sqQueryUser.bindString(1, dalnezaId);
        long userExists = sqQueryUser.simpleQueryForLong();
        sqQueryUser.close();
        boolean isUserExists = userExists > 0;

        // Clears the selected flag on every row before writing, so after the INSERT or UPDATE
        // exactly this account has selected=1; skipping this would leave several accounts
        // selected.
        sql = "UPDATE opuserlist SET selected = 0";
        SQLiteStatement sqUnSelectUser = db.compileStatement(sql);
        sqUnSelectUser.executeUpdateDelete();
        sqUnSelectUser.close();

        if (!isUserExists)
        {
            // regts is written only on insert; the UPDATE branch leaves the stored registration
            // timestamp as it was. The constants 1 in VALUES fill the selected and loggedin
            // columns, which is why only 22 values are bound for 24 columns.
            sql = "INSERT INTO opuserlist (jibasid, userid, userpin, username, usercol, usertype, foto, idkelas, kelas, " +
                    " idtingkat, tingkat, idangkatan, angkatan, departemen, schoolid, selected, iddepartemen, fotomd5, userActive, regts, loggedin, appver, appvername, appbuildnum) " +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, 1, ?, ?, ?)";
            SQLiteStatement sqLoginUser = db.compileStatement(sql);
            sqLoginUser.bindString(1, dalnezaId);
            sqLoginUser.bindString(2, userId);
            sqLoginUser.bindString(3, userPin);
            sqLoginUser.bindString(4, userName);
            sqLoginUser.bindString(5, userCol);
            sqLoginUser.bindString(6, userType);
            sqLoginUser.bindString(7, foto);
            sqLoginUser.bindString(8, idKelas);
            sqLoginUser.bindString(9, kelas);
            sqLoginUser.bindString(10, idTingkat);
            sqLoginUser.bindString(11, tingkat);
            sqLoginUser.bindString(12, idAngkatan);
            sqLoginUser.bindString(13, angkatan);
            sqLoginUser.bindString(14, departemen);
            sqLoginUser.bindString(15, schoolId);
            sqLoginUser.bindString(16, idDepartemen);
            sqLoginUser.bindString(17, fotoMd5);
            sqLoginUser.bindString(18, userActive);
            sqLoginUser.bindString(19, regTs);
            sqLoginUser.bindString(20, appVer);
            sqLoginUser.bindString(21, appVerName);
            sqLoginUser.bindString(22, appBuildNum);
            sqLoginUser.executeInsert();
            sqLoginUser.close();
        }
        else
        {
            sql = "UPDATE opuserlist SET userid=?, userpin=?, username=?, usercol=?, usertype=?, foto=?, idkelas=?, kelas=?, " +
                    " idtingkat=?, tingkat=?, idangkatan=?, angkatan=?, departemen=?, schoolid=?, selected=1, iddepartemen=?, fotomd5=?, useractive=?, loggedin=1, " +
                    " appver=?, appvername=?, appbuildnum=? WHERE jibasid=?";
            SQLiteStatement sqLoginUser = db.compileStatement(sql);
            sqLoginUser.bindString(1, userId);
            sqLoginUser.bindString(2, userPin);
            sqLoginUser.bindString(3, userName);
            sqLoginUser.bindString(4, userCol);
            sqLoginUser.bindString(5, userType);
            sqLoginUser.bindString(6, foto);
            sqLoginUser.bindString(7, idKelas);
            sqLoginUser.bindString(8, kelas);
            sqLoginUser.bindString(9, idTingkat);
            sqLoginUser.bindString(10, tingkat);
            sqLoginUser.bindString(11, idAngkatan);
            sqLoginUser.bindString(12, angkatan);
            sqLoginUser.bindString(13, departemen);
            sqLoginUser.bindString(14, schoolId);
            sqLoginUser.bindString(15, idDepartemen);
            sqLoginUser.bindString(16, fotoMd5);
            sqLoginUser.bindString(17, userActive);

            sqLoginUser.bindString(18, appVer);
            sqLoginUser.bindString(19, appVerName);
            sqLoginUser.bindString(20, appBuildNum);

            // jibasid is bound last, for the WHERE clause, after the 20 SET values.
            sqLoginUser.bindString(21, dalnezaId);
            sqLoginUser.executeUpdateDelete();
            sqLoginUser.close();
        }
    }

    private void showToast(String title)
    {
        Toast toast = Toast.makeText(this, title, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Handles the control server's reply to the school lookup, which is unwrapped in two layers.
     * First ResponseReader decrypts it into a GenericReturn, whose Data is itself GenericReturn
     * JSON. That inner Data holds a JSON list of school fields. A negative Value at either layer,
     * or a list that cannot be parsed, unlocks the form and shows a toast. The outer failure uses
     * a fixed message; the inner failure uses the server's own Text.
     */
    private class CheckSchoolIdListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String responseText)
        {
            try
            {
                GenericReturn returnValue = ResponseReader.ParseString(responseText, SecureData.DeltaInfo);
                if (returnValue.Value < 0)
                {
                    setGui("ready");
                    showToast(Msg.appErr("ata04a"));
                    return;
                }

                String dataValue = returnValue.Data.toString();

                returnValue = GenericReturn.fromJson(dataValue);
                if (returnValue.Value < 0)
                {
                    setGui("ready");
                    showToast(returnValue.Text);
                    return;
                }

                dataValue = returnValue.Data.toString();
                List<String> plainTexts = JsonUtil.parseToStringList(dataValue);
                if (plainTexts == null)
                {
                    setGui("ready");
                    showToast(Msg.appErr("ata04c"));
                    return;
                }

                // The list is read by position, so the server must return at least 17 entries in
                // this order; a shorter list throws IndexOutOfBoundsException, which the catch
                // below turns into an error toast.
                String schoolName = plainTexts.get(0);
                String groupId = plainTexts.get(1);
                String groupName = plainTexts.get(2);
                String jsServerAddr = plainTexts.get(3);
                String jsServerPort = plainTexts.get(4);
                String logoSquare = plainTexts.get(5);
                String logoBox = plainTexts.get(6);
                String location = plainTexts.get(7);
                String jsSchoolDataAddr = plainTexts.get(8);
                String jsSchoolDataPort = plainTexts.get(9);
                String schoolFullName = plainTexts.get(10);
                String city = plainTexts.get(11);
                String province = plainTexts.get(12);
                String clientType = plainTexts.get(13);
                String clientUsage = plainTexts.get(14);
                String jsPgServerAddr = plainTexts.get(15);
                String jsPgServerPort = plainTexts.get(16);

                // When the active session's ClientUsage is "0" and the looked-up school's is "1",
                // the add is refused before anything is saved, as the message states for demo
                // accounts.
                if (AppRuntime.StudentSession.ClientUsage.equals("0") && clientUsage.equals("1"))
                {
                    setGui("ready");
                    showToast("Akun demo hanya dapat menambah akun demo juga ");
                    return;
                }

                // The typed _schoolId is stored, not an id from the response, so the saved row
                // matches the value later written into opuserlist.
                saveSchoolInfo(_schoolId, schoolName, schoolFullName, groupId, groupName, jsServerAddr, jsServerPort, logoSquare, logoBox, location,
                        jsSchoolDataAddr, jsSchoolDataPort, city, province, clientType, clientUsage, jsPgServerAddr, jsPgServerPort);

                // Registration payload: NIS, PIN and the current FCM token, in that order,
                // serialised as a JSON list. It is kept in _qsLoginData instead of being sent now,
                // because the school server's version must be checked first.
                plainTexts = new ArrayList<>();
                plainTexts.add(_nis);
                plainTexts.add(_pin);
                plainTexts.add(AppRuntime.FcmRegToken);
                String str = JsonUtil.toJson(plainTexts);

                _jsGwSchoolAddr = JsServer.SchoolGateway.getUrl(jsServerAddr, jsServerPort);
                _qsLoginData = RequestBuilder.Create(  "", "", UserProtocol.StudentRegistration, "", _schoolId,
                        schoolName, _nis, "", "",  str, "");

                // Asks the school gateway for its server info; FetchAppServerInfoListener receives
                // the reply and decides whether to send _qsLoginData.
                String qsFetchServerInfo = RequestBuilder.Create("", "", UserProtocol.FetchAppServerInfoVersion, "", _schoolId, schoolName, _nis, "", "", "", "");
                HttpManager httpManager = new HttpManager(_jsGwSchoolAddr, new FetchAppServerInfoListener());
                httpManager.setQueryString("serverinfo", qsFetchServerInfo);
                httpManager.execute();
            } catch (Exception e) {
                setGui("ready");
                // Any parsing, indexing or database exception during this handler lands here, so
                // the form is always unlocked on failure.
                ErrorHandler.InformToast(TambahAkunActivity.this, "CheckSchoolIdListener_OnResponse", Msg.appErr("ata04d"), e);
            }
        }

        @Override
        public void OnError(String url, String errMsg, Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(TambahAkunActivity.this, "CheckSchoolIdListener_OnResponse", Msg.appErr("ata08"), e);
        }
    }

    /**
     * Receives the reply to sendUserFcmInfoToJsControl; both callbacks do nothing, so the
     * registration result never depends on this request.
     */
    private class SendUserInfoListener implements HttpManagerListener
    {
        @Override
        public void OnError(String url, String errMsg, Exception e)
        {

        }

        @Override
        public void OnResponse(String url, String responseText)
        {

        }
    }

    /**
     * Gatekeeper between the school lookup and the registration. It rejects the school gateway
     * when it reports a negative server status or exec code, or when its build number is too old.
     * Only when both checks pass does it send the stored registration query to the same gateway.
     */
    private class FetchAppServerInfoListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String responseText)
        {
            try
            {
                final ResponseInfo response = ResponseReader.ParseResponseInfo(responseText);
                if (response.ServerStatus < 0 || response.ExecCode < 0)
                {
                    setGui("ready");
                    Box.Sorry(TambahAkunActivity.this, "Server sekolah OFFLINE. Hubungi manajemen sekolah nya.\n\nPeriksa apakah aplikasi Sinkronisasi Jendela Sekolah nya sudah aktif dan up to date /eua52/");
                    return;
                }

                Logger.Log(response.Data);
                String responseData = response.Data;

                List<String> plainTexts = JsonUtil.parseToStringList(responseData);
                if (plainTexts == null)
                {
                    setGui("ready");
                    showToast(Msg.appErr("ezbgt"));
                    return;
                }

                // Entry 3 of the server info list is the server's build number. A non-numeric or
                // missing value throws and is reported by the catch below. For example, with
                // MinAppServerDevelBuildNumber = 120 and a server reporting 118, the check below
                // refuses the registration.
                int appDevelBuildNum = Integer.parseInt(plainTexts.get(3));

                if (AppInfo.MinAppServerDevelBuildNumber > appDevelBuildNum)
                {
                    setGui("ready");
                    Box.Sorry(TambahAkunActivity.this, "Hubungi manajamen sekolah. Mohon update aplikasi Sinkronisasi Jendela Sekolah nya /em4ua/");
                    return;
                }

                // Sends the registration prepared in CheckSchoolIdListener; AddUserListener
                // handles the reply.
                HttpManager httpManager = new HttpManager(_jsGwSchoolAddr, new AddUserListener());
                httpManager.setQueryString("adduser", _qsLoginData);
                httpManager.execute();
            }
            catch (Exception e)
            {
                setGui("ready");
                ErrorHandler.InformToast(TambahAkunActivity.this, "TambahAkunAct.FetchAppServerInfoListener", Msg.appErr("j2jtd"), e);
            }
        }

        @Override
        public void OnError(String url, String errMsg, Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(TambahAkunActivity.this, "TambahAkunAct.FetchAppServerInfoListener", Msg.connSchoolErr("jpt3m"), e);
        }
    }

    /**
     * Handles the registration reply from the school gateway. It unlocks the form first, so every
     * return path, including failures, leaves the inputs usable. The data list is read by
     * position, with at least 20 entries expected. On success it caches rights, saves the user,
     * reports the FCM token and shows a confirmation.
     */
    private class AddUserListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String responseText)
        {
            setGui("ready");

            try {
                final ResponseInfo response = ResponseReader.ParseResponseInfo(responseText);
                // Here the server's own Message is shown, unlike the earlier steps, which use
                // local error texts.
                if (response.ServerStatus < 0 || response.ExecCode < 0) {
                    showToast(response.Message);
                    return;
                }

                List<String> plainTexts = JsonUtil.parseToStringList(response.Data);
                if (plainTexts == null) {
                    showToast(Msg.appErr("ata10"));
                    return;
                }

                String dalnezaId = plainTexts.get(0);
                String userId = plainTexts.get(1);
                String userPin = plainTexts.get(2);
                String userName = plainTexts.get(3);
                String userCol = plainTexts.get(4);
                String userType = plainTexts.get(5);
                String foto = plainTexts.get(6);
                String idKelas = plainTexts.get(7);
                String kelas = plainTexts.get(8);
                String idTingkat = plainTexts.get(9);
                String tingkat = plainTexts.get(10);
                String idAngkatan = plainTexts.get(11);
                String angkatan = plainTexts.get(12);
                String idDepartemen = plainTexts.get(13);
                String departemen = plainTexts.get(14);
                String fotoMd5 = plainTexts.get(15);
                String userActive = plainTexts.get(16);
                String regTs = plainTexts.get(17);
                // Entry 18 is itself a JSON list of version, version name and build number. If it
                // cannot be parsed, all three are saved as empty strings instead of failing the
                // registration.
                List<String> appVerInfo = JsonUtil.parseToStringList(plainTexts.get(18));

                String appVer = "";
                String appVerName = "";
                String appBuildNum = "";
                if (appVerInfo != null)
                {
                    appVer = appVerInfo.get(0);
                    appVerName = appVerInfo.get(1);
                    appBuildNum = appVerInfo.get(2);
                }

                List<String> rightNames = JsonUtil.parseToStringList(plainTexts.get(19));

                // Rights are cached only when entry 19 parses to exactly three names; any other
                // shape skips the cache but still saves the user.
                if (rightNames != null && rightNames.size() == 3)
                    UserRight.SaveToCache(dalnezaId, rightNames.get(0), rightNames.get(1), rightNames.get(2));

                // The user row is saved before the FCM report and the dialog, so the account
                // already exists locally even if those later steps throw.
                saveUserInfo(dalnezaId, userId, userPin, userName, userCol, userType, userActive, foto, fotoMd5, idKelas, kelas, idTingkat, tingkat,
                        idAngkatan, angkatan, idDepartemen, departemen, _schoolId, regTs, appVer, appVerName, appBuildNum);
                sendUserFcmInfoToJsControl(dalnezaId, userId, _schoolId);

                // Only the positive button navigates home; the negative callback does nothing, so
                // dismissing it that way keeps this screen open.
                final SimpleDialog simpleDialog = new SimpleDialog(TambahAkunActivity.this, "KONFIRMASI",
                        "Akun " + userName + " telah berhasil didaftarkan!", new SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        showHomeActivity();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                simpleDialog.showOk();
            } catch (Exception e) {
                ErrorHandler.InformToast(TambahAkunActivity.this, "CheckUserListener_OnResponse", Msg.appErr("ata12"), e);
            }
        }

        /**
         * Connection failures unlock the form and show a school-connection message. The exception
         * itself is not passed on, unlike in the other listeners.
         */
        @Override
        public void OnError(String url, String errMsg, Exception e)
        {
            setGui("ready");
            showToast(Msg.connSchoolErr("ata13"));
        }
    }
}

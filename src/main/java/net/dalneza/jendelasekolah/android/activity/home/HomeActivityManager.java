/*
 * Runs the home screen's background work for the selected student, all through one HomeActivity
 * and the static AppRuntime state. loadSelectedStudent must run first: it rebuilds
 * AppRuntime.StudentSession from the local opuserlist and opschoollist tables, and most other
 * methods return early while that session is null. The network methods send a student-session
 * query to the school gateway through HttpManager. Their listener classes then update AppRuntime
 * flags, the home screen's status and GUI state, or the caller's GenericCallback. When the server
 * reports changed profile data, processTestSchoolServerResponse writes it to opuserlist and to the
 * in-memory session, moves Firebase topic subscriptions, and caches the student's rights.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.StudentSessionInfo;
import net.dalneza.jendelasekolah.android.include.UserRight;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.fcm.FirebaseManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataFactory;
import net.dalneza.jendelasekolah.android.manager.update.UpdateManager;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/**
 * Holds the home activity and two fetch timestamps. LastTimeFetch_CurrentRight and
 * LastTimeFetch_SchoolData are epoch milliseconds from System.currentTimeMillis() and start at 0.
 * Both are passed to AppRuntime.IsAllowedFetchData, which decides whether another fetch may start.
 */
public class HomeActivityManager
{
    // >>> PUBLIC PROPERTIES
    public long LastTimeFetch_CurrentRight;
    /**
     * Stamped both when a base path fetch succeeds and when any school data fetch succeeds. It
     * gates refreshSchoolData, refreshNotifMessage and refreshSchoolNews alike, so one success
     * delays all three.
     */
    public long LastTimeFetch_SchoolData;

    // >>> PRIVATE PROPERTIES
    private final HomeActivity _home;

    // >>> CONSTRUCTOR
    public HomeActivityManager(HomeActivity homeActivity)
    {
        // The activity is kept for the life of this object and is used for GUI updates, toasts,
        // string resources and SchoolDataFactory.
        _home = homeActivity;
    }


    // >>> PUBLIC METHODS
    public void loadSelectedStudent()
    {
        // count data
        int totalUsers = DbManager.execScalarInt("SELECT COUNT(*) FROM opuserlist");
        // A row counts only when it is both selected and logged in, so a selected but logged-out
        // student also sends the user to login.
        int totalUserSelected = DbManager.execScalarInt("SELECT COUNT(*) FROM opuserlist WHERE selected = 1 AND loggedin = 1");

        // The method returns here without touching AppRuntime.StudentSession, so any session
        // already in AppRuntime stays in place.
        if (totalUsers == 0 || totalUserSelected == 0)
        {
            _home.startLoginActivity();

            return;
        }

        // init session
        StudentSessionInfo session = new StudentSessionInfo();

        // read selected user
        SQLiteDatabase conn = DbManager.getConnection();
        // If several rows match, moveToFirst takes only the first. The counts above guarantee at
        // least one row.
        Cursor reader = conn.rawQuery("SELECT * FROM opuserlist WHERE selected = 1 AND loggedin = 1", null);
        DbCursorReader drd = new DbCursorReader(reader);
        if (drd.moveToFirst())
        {
            session.DalnezaId = drd.getString("jibasid");
            session.UserId = drd.getString("userid");
            session.UserPin = drd.getString("userpin");
            session.UserName = drd.getString("username");
            session.UserType = drd.getString("usertype");
            session.UserActive = drd.getString("useractive");
            session.UserCol = drd.getString("usercol");
            session.Foto = drd.getString("foto");
            session.FotoMd5 = drd.getString("fotomd5");
            session.IdKelas = drd.getString("idkelas");
            session.Kelas = drd.getString("kelas");
            session.IdTingkat = drd.getString("idtingkat");
            session.Tingkat = drd.getString("tingkat");
            session.IdAngkatan = drd.getString("idangkatan");
            session.Angkatan = drd.getString("angkatan");
            session.IdDepartemen = drd.getString("iddepartemen");
            session.Departemen = drd.getString("departemen");
            session.SchoolId = drd.getString("schoolid");
            session.RegTs = drd.getString("regts");
            session.AppVer = drd.getString("appver");
            session.AppVerName = drd.getString("appvername");
            String _appBuildNumStr = drd.getString("appbuildnum");
            // The build number is stored as text. Const.AppVer11_BuildNum is passed as the
            // fallback value for TryConvert.toInt.
            session.AppBuildNum = TryConvert.toInt(_appBuildNumStr, Const.AppVer11_BuildNum);
        }
        drd.close();

        // read school info
        String sql = "SELECT * FROM opschoollist WHERE schoolid = '" + escapeSql(session.SchoolId) + "'";

        conn = DbManager.getConnection();
        reader = conn.rawQuery(sql, null);
        drd = new DbCursorReader(reader);
        if (drd.moveToFirst())
        {
            session.SchoolName = drd.getString("schoolname");
            session.SchoolFullName = drd.getString("schoolfullname");
            session.GroupId = drd.getString("groupid");
            session.GroupName = drd.getString("groupname");
            session.JsServerAddr = drd.getString("jsserveraddr");
            session.JsServerPort = drd.getString("jsserverport");
            session.JsSchoolDataAddr = drd.getString("jsschooldataaddr");
            session.JsSchoolDataPort = drd.getString("jsschooldataport");

            String locationJson = drd.getString("location");
            session.SchoolLocationJson = locationJson;

            session.Logo = drd.getString("logosquare");
            session.City = drd.getString("city");
            session.Province = drd.getString("province");
            session.ClientType = drd.getString("clienttype");
            session.ClientUsage = drd.getString("clientusage");

            // Integer.parseInt has no try around it. A port that is null or not numeric throws
            // NumberFormatException out of this method before StudentSession is assigned.
            JsServer.SchoolData.set(session.JsSchoolDataAddr, Integer.parseInt(session.JsSchoolDataPort));

            session.JsPgServerAddr = drd.getString("jspgserveraddr");
            session.JsPgServerPort = drd.getString("jspgserverport");

            // The payment-gateway server is set only when an address is stored, and its port is
            // then parsed the same way as above.
            if (session.JsPgServerAddr != null && !session.JsPgServerAddr.equals(""))
                JsServer.PayGate.set(session.JsPgServerAddr, Integer.parseInt(session.JsPgServerPort));
        }
        drd.close();

        // done
        AppRuntime.StudentSession = session;
        // Clearing this flag lets resendFcmRegToken send the token once for the newly loaded
        // student. ResendFcmRegTokenListener sets it back to true on success.
        AppRuntime.ResendFcmRegToken = false;
        // Rights are reset before being loaded from the cache under DalnezaId, so rights from a
        // previously loaded student do not carry over.
        AppRuntime.UserRight.Reset();
        AppRuntime.UserRight.LoadFromCache(session.DalnezaId);
    }

    public void resendFcmRegToken()
    {
        // Skipped when no student is loaded, or once a send has already succeeded for this
        // session.
        if (AppRuntime.StudentSession == null)
            return;

        if (AppRuntime.ResendFcmRegToken)
            return;

        try
        {
            // The list is positional: user id, DalnezaId, token.
            ArrayList<String> dataList = new ArrayList<>();
            dataList.add(AppRuntime.StudentSession.UserId);
            dataList.add(AppRuntime.StudentSession.DalnezaId);
            dataList.add(AppRuntime.FcmRegToken);

            String jsonData = JsonUtil.toJson(dataList);
            // The token list is sent as JSON inside the student-session query. The listener only
            // sets a flag and gives no result to a caller.
            String qUsSession = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ResendStudentFcmToken, jsonData, "");

            String gwUrl = JsServer.SchoolGateway.getUrl();
            HttpManager httpManager = new HttpManager(gwUrl, new ResendFcmRegTokenListener());
            httpManager.setQueryString("resend", qUsSession);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            // Failures are only logged. The flag stays false, so a later call tries again.
            ErrorHandler.Log("HomeActi_resendFcmRegToken", ex.getMessage(), ex);
        }
    }

    public void checkSubscribeFcmTopics()
    {
        // Needs the session, because five of the seven topics are keyed by the student's school id
        // and some also by departemen, tingkat or kelas.
        if (AppRuntime.StudentSession == null)
            return;

        // One shared callback does nothing with the results, so subscription failures are not
        // reported here.
        FirebaseManagerCallback callback = new FirebaseManagerCallback();

        FirebaseManager.CheckSubscribeTopic_JendelaSekolah(callback);
        FirebaseManager.CheckSubscribeTopic_JendelaSekolahSiswa(callback);
        FirebaseManager.CheckSubscribeTopic_BeritaSekolah(AppRuntime.StudentSession.SchoolId, callback);
        FirebaseManager.CheckSubscribeTopic_BeritaSiswa(AppRuntime.StudentSession.SchoolId, callback);
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaDepartemen(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdDepartemen, callback);
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaTingkat(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdTingkat, callback);
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaKelas(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdKelas, callback);
    }

    /**
     * The callback is not invoked when there is no session. It is invoked by
     * TestSchoolServerReloadUserListener once the server replies or fails, and not at all if
     * building the request throws.
     */
    public void testSchoolServerReloadUserInfo(GenericCallback callback)
    {
        // check if connected
        if (AppRuntime.StudentSession == null)
            return;

        try
        {
            // The payload is taken unchanged from the app's string resources.
            String data4 = _home.getString(R.string.data4);
            String qUsSession = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.TestSchoolServerReloadUserInfo,
                data4, "");

            // go
            _home.setGui("message", "menghubungi server " + AppRuntime.StudentSession.SchoolName + " ..");

            // execute
            String gwUrl = JsServer.SchoolGateway.getUrl();
            HttpManager httpManager = new HttpManager(gwUrl, new TestSchoolServerReloadUserListener(callback));
            httpManager.setQueryString("checkserver", qUsSession);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            // Only request construction errors reach here. Network failures arrive through the
            // listener's OnError.
            ErrorHandler.InformToast(_home,"HomeAct_TestSchoolServer", Msg.appErr("ahm19"), ex);
        }
    }

    public void updateApplicationData()
    {
        try
        {
            // Any exception from the update check is shown as a toast instead of propagating to
            // the activity.
            UpdateManager.CheckUpdateApplicationData();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(_home,"HomeAct.updateApplication", Msg.appErr("j5mwb"), ex);
        }
    }

    // PRIVATE METHODS >>>

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        // String.valueOf turns null into the text "null". For example, O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Reads the server's positional list and applies each group of fields only when it differs
     * from the current session. The catch at the end shows a toast for any exception, including
     * failed updates or a short app-version list.
     */
    private void processTestSchoolServerResponse(String jsonData)
    {
        try
        {
            List<String> resParams = JsonUtil.parseToStringList(jsonData);
            if (resParams == null)
            {
                // A payload that does not parse as a string list is rejected before any state
                // changes.
                _home.showToast(Msg.appErr("ahm39a"));

                return;
            }

            // Exactly 20 entries are required, although indices 0 to 17 are read here. Any other
            // length stops processing with nothing updated.
            if (resParams.size() != 20)
            {
                _home.showToast(Msg.appErr("ahm39b"));

                return;
            }

            // data goes here
            String userId = resParams.get(0);
            String userName = resParams.get(1);
            String userPin = resParams.get(2);
            String userFoto = resParams.get(3);
            String userFotoMd5 = resParams.get(4);
            String userActive = resParams.get(5);

            String idKelas = resParams.get(6);
            String kelas = resParams.get(7);
            String idTingkat = resParams.get(8);
            String tingkat = resParams.get(9);
            String idAngkatan = resParams.get(10);
            String angkatan = resParams.get(11);
            String idDepartemen = resParams.get(12);
            String departemen = resParams.get(13);

            String serviceRight = resParams.get(14);
            String accessRight = resParams.get(15);
            String licenseRight = resParams.get(16);

            String appVersionInfo = resParams.get(17); // array list

            // This is the same object as AppRuntime.StudentSession, which the update methods below
            // change. Each comparison is made before its own update runs.
            StudentSessionInfo session = AppRuntime.StudentSession;

            // If any one of these five fields differs, all six user fields are rewritten. The
            // photo URL itself is not compared, only its MD5.
            if (!userId.equals(session.UserId) || !userName.equals(session.UserName) || !userFotoMd5.equals(session.FotoMd5) ||
                !userPin.equals(session.UserPin) || !userActive.equals(session.UserActive))
            {
                // update user info
                updateUserIdInfo(userId, userName, userPin, userFoto, userFotoMd5, userActive);
                // Runs after updateUserIdInfo so that the screen reads the new session values.
                _home.showSelectedStudent();
            }

            // The kelas, tingkat and departemen updates also move Firebase subscriptions. Angkatan
            // has no topic, so its update only writes the database and session.
            if (!idKelas.equals(session.IdKelas) || !kelas.equals(session.Kelas))
                updateKelasInfo(idKelas, kelas);

            if (!idTingkat.equals(session.IdTingkat) || !tingkat.equals(session.Tingkat))
                updateTingkatInfo(idTingkat, tingkat);

            if (!idAngkatan.equals(session.IdAngkatan) || !angkatan.equals(session.Angkatan))
                updateAngkatanInfo(idAngkatan, angkatan);

            if (!idDepartemen.equals(session.IdDepartemen) || !departemen.equals(session.Departemen))
                updateDepartemenInfo(idDepartemen, departemen);

            // update rights
            AppRuntime.UserRight.ParseService(serviceRight);
            AppRuntime.UserRight.ParseLicense(licenseRight);
            AppRuntime.UserRight.ParseAccess(accessRight);

            // update appinfo
            parseAppVersionInfo(session, appVersionInfo);

            // Saved under DalnezaId so the next loadSelectedStudent for the same student reloads
            // these rights through LoadFromCache.
            UserRight.SaveToCache(AppRuntime.StudentSession.DalnezaId, serviceRight, licenseRight, accessRight);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(_home,"HomeAct_processTestSchoolServerResponse", Msg.appErr("ahm39"), ex);
        }
    }

    /**
     * Returns quietly when the JSON does not parse. A list shorter than three entries throws
     * IndexOutOfBoundsException, which reaches the caller's catch.
     */
    private void parseAppVersionInfo(StudentSessionInfo session, String appInfoJson)
    {
        List<String> appInfo = JsonUtil.parseToStringList(appInfoJson);
        if (appInfo == null)
            return;

        // java.util.ArrayList[appVer,appVerName;appBuildNum]

        String appVer = appInfo.get(0);
        String appVerName = appInfo.get(1);
        String appBuildNum = appInfo.get(2);

        // AppBuildNum is an int, so it is compared as text. For a stored 37, only the string "37"
        // counts as unchanged.
        if (!appVer.equals(session.AppVer) || !appVerName.equals(session.AppVerName) || !appBuildNum.equals(String.valueOf(session.AppBuildNum)))
            updateAppVerInfo(appVer, appVerName, appBuildNum);
    }

    /**
     * Writes the three version fields to the student's row, matched by jibasid, and then mirrors
     * them into the session.
     */
    private void updateAppVerInfo(String appVer, String appVerName, String appBuildNum)
    {
        String sqlUpdate = "UPDATE opuserlist SET appver=?, appvername=?, appbuildnum=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, appVer);
        sqlStmt.bindString(2, appVerName);
        sqlStmt.bindString(3, appBuildNum);
        sqlStmt.bindString(4, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        AppRuntime.StudentSession.AppVer = appVer;
        AppRuntime.StudentSession.AppVerName = appVerName;
        // The build number goes into the database as the raw string but into the session as an
        // int, using the same fallback as loadSelectedStudent.
        AppRuntime.StudentSession.AppBuildNum = TryConvert.toInt(appBuildNum, Const.AppVer11_BuildNum);
    }

    /**
     * The order matters. The row is updated first, the old id is still read from the session for
     * the count, and only then is the session changed.
     */
    private void updateDepartemenInfo(String idDepartemen, String departemen)
    {
        String sqlUpdate = "UPDATE opuserlist SET iddepartemen=?, departemen=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, idDepartemen);
        sqlStmt.bindString(2, departemen);
        sqlStmt.bindString(3, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        // This student's row already holds the new id, so the count covers only other stored
        // students of the same school who are still in the old departemen. If the id did not
        // change, this row still matches and the count is at least 1.
        int departemenCount = DbManager.execScalarInt(String.format("SELECT COUNT(*) FROM opuserlist WHERE iddepartemen = '%s' AND schoolid = '%s'",
            escapeSql(AppRuntime.StudentSession.IdDepartemen), escapeSql(AppRuntime.StudentSession.SchoolId)));
        // The old topic is dropped only when no stored student needs it. For example, two stored
        // students in departemen D1 with one moving to D2 gives a count of 1, so D1 stays
        // subscribed.
        if (departemenCount == 0)
        {
            // unsubscribe departemen old
            String tingkatOld = FirebaseManager.TopicId_BeritaSiswaDepartemen(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdDepartemen);
            FirebaseManagerCallback unsubscribeDepartemen = new FirebaseManagerCallback();
            FirebaseManager.UnsubscribeTopic(tingkatOld, unsubscribeDepartemen);
        }

        AppRuntime.StudentSession.IdDepartemen = idDepartemen;
        AppRuntime.StudentSession.Departemen = departemen;

        // subscribe fcm topic new
        FirebaseManagerCallback subscribeDepartemen = new FirebaseManagerCallback();
        // Runs after the session update so the topic id uses the new departemen.
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaDepartemen(AppRuntime.StudentSession.SchoolId,
            AppRuntime.StudentSession.IdDepartemen, subscribeDepartemen);
    }

    /**
     * Unlike the other group updates, this one changes only the database row and the session, with
     * no Firebase topic work.
     */
    private void updateAngkatanInfo(String idAngkatan, String angkatan)
    {
        String sqlUpdate = "UPDATE opuserlist SET idangkatan=?, angkatan=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, idAngkatan);
        sqlStmt.bindString(2, angkatan);
        sqlStmt.bindString(3, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        AppRuntime.StudentSession.IdAngkatan = idAngkatan;
        AppRuntime.StudentSession.Angkatan = angkatan;
    }

    /**
     * Follows the same order as updateDepartemenInfo: update the row, count the other students
     * still on the old tingkat, possibly unsubscribe, update the session, then subscribe.
     */
    private void updateTingkatInfo(String idTingkat, String tingkat)
    {
        String sqlUpdate = "UPDATE opuserlist SET idtingkat=?, tingkat=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, idTingkat);
        sqlStmt.bindString(2, tingkat);
        sqlStmt.bindString(3, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        // Here the count uses the old IdTingkat from the session and the school id, and excludes
        // this student's row, which now holds the new id.
        int tingkatCount = DbManager.execScalarInt(String.format("SELECT COUNT(*) FROM opuserlist WHERE idtingkat = '%s' AND schoolid = '%s'",
            escapeSql(AppRuntime.StudentSession.IdTingkat), escapeSql(AppRuntime.StudentSession.SchoolId)));
        if (tingkatCount == 0)
        {
            // unsubscribe tingkat old
            String tingkatOld = FirebaseManager.TopicId_BeritaSiswaTingkat(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdTingkat);
            FirebaseManagerCallback unsubscribeTingkat = new FirebaseManagerCallback();
            FirebaseManager.UnsubscribeTopic(tingkatOld, unsubscribeTingkat);
        }

        AppRuntime.StudentSession.IdTingkat = idTingkat;
        AppRuntime.StudentSession.Tingkat = tingkat;

        // subscribe fcm topic new
        FirebaseManagerCallback subscribeTingkat = new FirebaseManagerCallback();
        // The check-subscribe call uses the session values that were just assigned, meaning the
        // new tingkat.
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaTingkat(AppRuntime.StudentSession.SchoolId,
            AppRuntime.StudentSession.IdTingkat, subscribeTingkat);
    }

    /**
     * Uses the same update, count, unsubscribe, reassign and subscribe sequence as the tingkat and
     * departemen updates, applied to kelas.
     */
    private void updateKelasInfo(String idKelas, String kelas)
    {
        String sqlUpdate = "UPDATE opuserlist SET idkelas=?, kelas=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, idKelas);
        sqlStmt.bindString(2, kelas);
        sqlStmt.bindString(3, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        // For example, if this student moves from kelas K1 to K2 and no other stored student at
        // the school has K1, the count is 0 and the K1 topic is unsubscribed.
        int kelasCount = DbManager.execScalarInt(String.format("SELECT COUNT(*) FROM opuserlist WHERE idkelas = '%s' AND schoolid = '%s'",
            escapeSql(AppRuntime.StudentSession.IdKelas), escapeSql(AppRuntime.StudentSession.SchoolId)));
        if (kelasCount == 0)
        {
            // unsubscribe kelas old
            String kelasOld = FirebaseManager.TopicId_BeritaSiswaKelas(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdKelas);
            FirebaseManagerCallback unsubscribeKelas = new FirebaseManagerCallback();
            FirebaseManager.UnsubscribeTopic(kelasOld, unsubscribeKelas);
        }

        AppRuntime.StudentSession.IdKelas = idKelas;
        AppRuntime.StudentSession.Kelas = kelas;

        // subscribe fcm topic new
        FirebaseManagerCallback subscribeKelas = new FirebaseManagerCallback();
        FirebaseManager.CheckSubscribeTopic_BeritaSiswaKelas(AppRuntime.StudentSession.SchoolId,
            AppRuntime.StudentSession.IdKelas, subscribeKelas);
    }

    /**
     * Rewrites all six user fields at once for the row whose jibasid is the session's DalnezaId.
     * Only fields that came from the server are written.
     */
    private void updateUserIdInfo(String userId, String userName, String userPin, String userFoto,
                                  String userFotoMd5, String userActive)
    {
        // The bind order below follows the column order in this statement, not the parameter
        // order. The PIN is bound second and the name third.
        String sqlUpdate = "UPDATE opuserlist SET userid=?, userpin=?, username=?, foto=?, fotomd5=?, useractive=? WHERE jibasid=?";

        SQLiteDatabase conn = DbManager.getConnection();
        SQLiteStatement sqlStmt = conn.compileStatement(sqlUpdate);
        sqlStmt.bindString(1, userId);
        sqlStmt.bindString(2, userPin);
        sqlStmt.bindString(3, userName);
        sqlStmt.bindString(4, userFoto);
        sqlStmt.bindString(5, userFotoMd5);
        sqlStmt.bindString(6, userActive);
        sqlStmt.bindString(7, AppRuntime.StudentSession.DalnezaId);
        sqlStmt.executeUpdateDelete();
        sqlStmt.close();

        AppRuntime.StudentSession.UserId = userId;
        AppRuntime.StudentSession.UserName = userName;
        AppRuntime.StudentSession.UserPin = userPin;
        AppRuntime.StudentSession.UserActive = userActive;
        AppRuntime.StudentSession.Foto = userFoto;
        AppRuntime.StudentSession.FotoMd5 = userFotoMd5;
    }

    /**
     * Throttled by LastTimeFetch_CurrentRight, which FetchCurrentRightListener stamps only on a
     * successful reply.
     */
    public void checkCurrentRight()
    {
        if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_CurrentRight))
            return;

        GenericCallback callback = new GenericCallback()
        {
            @Override
            public void OnPositive(Object sender)
            {
                // The rights payload is passed to the activity as text, and the server badge is
                // set only after loading succeeds.
                _home.loadCurrentRight(sender.toString());
                _home.setSchoolServerStatus("ONLINE");
            }

            @Override
            public void OnNegative(Object sender)
            {
                // Covers a missing session, a negative server status or exec code, and network
                // errors. All of them arrive as OnNegative.
                _home.setSchoolServerStatus("OFFLINE");
            }
        };

        // go
        fetchCurrentRight(callback);
    }

    public void checkVersion()
    {
        // The flag is set only in CheckVersionCallback.OnPositive, so a failed check is attempted
        // again on the next call.
        if (AppRuntime.AlreadyCheckVersion)
            return;

        // go
        AppRuntime.JsService.checkVersion(new CheckVersionCallback());
    }

    /**
     * Unlike the refresh methods, this one is not throttled and always starts a full reload.
     */
    public void fetchSchoolData()
    {
        _home.setGui("loading");

        // The tag passed here picks which data sets FetchBasePathCallback loads once the base path
        // is available.
        ApiUrl.fetchBasePath(new FetchBasePathCallback("ALL"));
    }

    public void refreshSchoolData()
    {
        if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_SchoolData))
            return;

        // go
        _home.setGui("loading");

        ApiUrl.fetchBasePath(new FetchBasePathCallback("ALL"));
    }

    public void refreshPaymentInfo()
    {
        // Payment refresh is gated by a timestamp kept in AppRuntime rather than by this class's
        // fields. Nothing in this class stamps it.
        if (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoQuickPayment))
            return;

        // go
        _home.setGui("loading");

        ApiUrl.fetchBasePath(new FetchBasePathCallback("PAYMENT"));
    }

    public void refreshNotifMessage()
    {
        // This shares LastTimeFetch_SchoolData with refreshSchoolData and refreshSchoolNews.
        if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_SchoolData))
            return;

        // go
        _home.setGui("loading");

        ApiUrl.fetchBasePath(new FetchBasePathCallback("NOTIF"));
    }

    public void refreshSchoolNews()
    {
        if (!AppRuntime.IsAllowedFetchData(LastTimeFetch_SchoolData))
            return;

        // go
        _home.setGui("loading");

        ApiUrl.fetchBasePath(new FetchBasePathCallback("SCHOOLNEWS"));
    }

    /**
     * Shows running text and news from whatever the activity's loaders provide, without any
     * network call.
     */
    public void loadShowSchoolData()
    {
        _home.loadShowRunText();
        _home.loadShowLastNews();
    }

    public void checkJsRegistration()
    {
        try
        {
            if (AppRuntime.StudentSession == null)
                return;

            // Skipped once the session is verified. Registration data arrives through
            // CheckJsRegistrationListener, reading exec code 2.
            if (AppRuntime.JsSession.IsVerified())
                return;

            // go
            String qUsSession = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.CheckJsRegistration, "", "");
            String gwUrl = JsServer.SchoolGateway.getUrl();

            HttpManager httpManager = new HttpManager(gwUrl, new CheckJsRegistrationListener());
            httpManager.setQueryString("checkjsregis", qUsSession);
            httpManager.execute();
        }
        catch(Exception ex)
        {
            ErrorHandler.Log("HomeAct_checkJsRegistration", ex.getMessage(), ex);
        }
    }

    public void sendJsUserInfo()
    {
        try
        {
            // Needs a verified session and sends at most one successful time, because
            // SendJsUserInfoListener sets IsJsUserInfoSentToSchool only when status and exec code
            // are both 1.
            if (!AppRuntime.JsSession.IsVerified())
                return;

            if (AppRuntime.IsJsUserInfoSentToSchool)
                return;

            // go
            ArrayList<String> userInfo = new ArrayList<>();
            // The list is positional: user id, name, birth date, phone, email, role and NIK.
            userInfo.add(AppRuntime.JsSession.UserId);
            userInfo.add(AppRuntime.JsSession.UserName);
            userInfo.add(AppRuntime.JsSession.UserBDay);
            userInfo.add(AppRuntime.JsSession.UserPhone);
            userInfo.add(AppRuntime.JsSession.UserEmail);
            userInfo.add(AppRuntime.JsSession.UserRole);
            userInfo.add(AppRuntime.JsSession.UserNik);

            String jsonData = JsonUtil.toJson(userInfo);
            String qUsSession = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.SendJsUserInfo, jsonData, "");

            String gwUrl = JsServer.SchoolGateway.getUrl();

            HttpManager httpManager = new HttpManager(gwUrl, new SendJsUserInfoListener());
            httpManager.setQueryString("sendjsuserinfo", qUsSession);
            httpManager.execute();
        }
        catch(Exception ex)
        {
            // Errors are only logged. The sent flag stays false, so a later call sends again.
            ErrorHandler.Log("HomeAct_SendJsUserInfo", ex.getMessage(), ex);
        }
    }

    // >>> PRIVATE METHODS
    private void fetchCurrentRight(GenericCallback callback)
    {
        // check if connected
        if (AppRuntime.StudentSession == null)
        {
            // Reports failure immediately when there is no session, so checkCurrentRight shows
            // OFFLINE instead of waiting for a reply.
            callback.OnNegative("");

            return;
        }

        try
        {
            // go
            String qUsSession = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.CheckCurrentRight, "", "");

            // execute
            String gwUrl = JsServer.SchoolGateway.getUrl();
            HttpManager httpManager = new HttpManager(gwUrl, new FetchCurrentRightListener(callback));
            httpManager.setQueryString("checkcurrentright", qUsSession);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            // If building the request throws, the callback is never invoked, so the server status
            // stays as it was.
            ErrorHandler.InformToast(_home,"HomeActivityManager.fetchCurrentRight", Msg.appErr("ahm324"), ex);
        }
    }

    // >>> TASKS

    private static class FirebaseManagerCallback extends GenericCallback
    {
        /**
         * A no-op callback for Firebase subscribe and unsubscribe calls, whose outcomes are
         * ignored.
         */
        public FirebaseManagerCallback()
        {
            super();
        }

        @Override
        public void OnPositive(Object o)
        {

        }

        @Override
        public void OnNegative(Object o)
        {

        }
    }

    /**
     * Turns the gateway reply into the caller's callback. It forwards the response data on success
     * and an empty string on failure.
     */
    private class FetchCurrentRightListener implements HttpManagerListener
    {
        private final GenericCallback _callback;

        public FetchCurrentRightListener(GenericCallback callback)
        {
            _callback = callback;
        }

        @Override
        public void OnResponse(String httpQueryId, String jsonResponse)
        {
            try
            {
                ResponseInfo response = ResponseReader.ParseResponseInfo(jsonResponse);
                // A negative value in either field is treated as failure. The timestamp is not
                // stamped, so the next checkCurrentRight is not delayed.
                if (response.ServerStatus < 0 || response.ExecCode < 0)
                {
                    if (_callback != null)
                        _callback.OnNegative("");

                    return;
                }

                LastTimeFetch_CurrentRight = System.currentTimeMillis();

                if (_callback != null)
                    _callback.OnPositive(response.Data);
            }
            catch (Exception ex)
            {
                // Exceptions thrown here, including any from the callback's OnPositive, are shown
                // as a toast and the callback gets no OnNegative.
                ErrorHandler.InformToast(_home, "FetchCurrentRightListener.OnResponse", Msg.appErr("ahm312"), ex);
            }
        }

        @Override
        public void OnError(String httpQueryId, String error, Exception ex)
        {
            // Network errors count as failure and do not stamp the timestamp.
            if (_callback != null)
                _callback.OnNegative("");
        }
    }

    /**
     * Handles the result of AppRuntime.JsService.checkVersion.
     */
    private class CheckVersionCallback extends GenericCallback
    {
        public CheckVersionCallback()
        {

        }

        @Override
        public void OnPositive(Object sender)
        {
            // Marked done before the message is read, so any positive result stops further checks.
            AppRuntime.AlreadyCheckVersion = true;
            String msg = sender.toString().trim();

            // Only a message that is non-empty after trimming is shown. An empty reply means there
            // is nothing to tell the user.
            if (msg.length() > 0)
                _home.showToastLong(msg);
        }

        @Override
        public void OnNegative(Object sender)
        {

        }
    }

    /**
     * The Tag string from GenericCallback selects the data sets to fetch. Any tag not matched
     * below fetches nothing.
     */
    private class FetchBasePathCallback extends GenericCallback
    {
        public FetchBasePathCallback(String tag)
        {
            super(tag);
        }

        @Override
        public void OnPositive(Object sender)
        {
            // Stamped before the fetches start, which throttles further refreshes even while they
            // are still running.
            LastTimeFetch_SchoolData = System.currentTimeMillis();

            // go
            if (Tag.equals("ALL"))
            {
                // Four SchoolDataFactory fetches are started one after another, each with its own
                // FetchSchoolDataCallback tag. The same false argument is passed to each.
                SchoolDataFactory factory = new SchoolDataFactory(_home);
                factory.fetchRunningText(new FetchSchoolDataCallback("runtext"), false);
                factory.fetchSchoolNews(new FetchSchoolDataCallback("schoolnews"), false);
                factory.fetchNotifMessage(new FetchSchoolDataCallback("notifmessage"), false);
                factory.fetchInfoQuickPayment(new FetchSchoolDataCallback("infoquickpayment"), false);
            }
            else if (Tag.equals("NOTIF"))
            {
                SchoolDataFactory factory = new SchoolDataFactory(_home);
                factory.fetchNotifMessage(new FetchSchoolDataCallback("notifmessage"), false);
            }
            else if (Tag.equals("SCHOOLNEWS"))
            {
                SchoolDataFactory factory = new SchoolDataFactory(_home);
                factory.fetchSchoolNews(new FetchSchoolDataCallback("schoolnews"), false);
            }
            else if (Tag.equals("PAYMENT"))
            {
                SchoolDataFactory factory = new SchoolDataFactory(_home);
                factory.fetchInfoQuickPayment(new FetchSchoolDataCallback("infoquickpayment"), false);
            }
        }

        @Override
        public void OnNegative(Object sender)
        {
            // On failure the GUI leaves loading and shows the running text and news that the
            // activity can load locally.
            _home.setGui("ready");

            try
            {
                _home.loadShowRunText();
                _home.loadShowLastNews();
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("HomeActManager.FetchBasePathCallback.OnNegative", ex.getMessage(), ex);
                _home.showToast(Msg.appErr("ahm421"));
            }
        }
    }

    /**
     * Called once for each fetched data set. The tag set by FetchBasePathCallback chooses which
     * part of the home screen to redraw.
     */
    private class FetchSchoolDataCallback extends GenericCallback
    {
        public FetchSchoolDataCallback(String tag)
        {
            super(tag);
        }

        @Override
        public void OnPositive(Object sender)
        {
            try
            {
                // With the ALL tag, each of the four callbacks sets ready, so the loading state
                // ends after the first one to finish.
                _home.setGui("ready");

                if (Tag.equals("runtext"))
                    _home.loadShowRunText();
                else if (Tag.equals("schoolnews"))
                    _home.loadShowLastNews();
                else if (Tag.equals("notifmessage"))
                    _home.loadShowLastNotification();
                else if (Tag.equals("infoquickpayment"))
                    _home.showInfoQuickPayment();

                // Stamped after the redraw. If the redraw throws, the catch skips the stamp.
                LastTimeFetch_SchoolData = System.currentTimeMillis();
            }
            catch(Exception ex)
            {
                ErrorHandler.Log("HomeActManager.FetchSchoolDataCallback.OnPositive", ex.getMessage(), ex);
                _home.showToast(Msg.appErr("ahm421"));
            }
        }

        @Override
        public void OnNegative(Object sender)
        {
            try
            {
                _home.setGui("ready");

                // Only running text and news are redrawn on failure. Notification and payment
                // failures just end the loading state.
                if (Tag.equals("runtext"))
                    _home.loadShowRunText();
                else if (Tag.equals("schoolnews"))
                {
                    // force tab
                    _home.setTabNewsIndex("0");
                    _home.loadShowLastNews();
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("HomeActManager.FetchSchoolDataCallback.OnPositive", ex.getMessage(), ex);
                _home.showToast(Msg.appErr("ahm421"));
            }
        }
    }

    /**
     * Handles the reply to testSchoolServerReloadUserInfo. It updates the connection flag and
     * badge, applies the profile data, and then calls the caller's callback.
     */
    private class TestSchoolServerReloadUserListener implements HttpManagerListener
    {
        private final GenericCallback _callback;

        public TestSchoolServerReloadUserListener(GenericCallback callback)
        {
            _callback = callback;
        }

        @Override
        public void OnResponse(String _httpQueryId, String _jsonResponse)
        {
            // Clears the progress message first, so the GUI returns to ready even if parsing below
            // throws.
            _home.setGui("ready", "");

            try
            {
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(_jsonResponse);
                if (responseInfo.ServerStatus < 0 || responseInfo.ExecCode < 0)
                {
                    AppRuntime.StudentSchoolServerConnected = false;
                    _home.setSchoolServerStatus("OFFLINE");
                    // The server's own message is shown on failure.
                    _home.showToast(responseInfo.Message);

                    if (_callback != null)
                        _callback.OnNegative("");

                    return;
                }

                AppRuntime.StudentSchoolServerConnected = true;
                _home.setSchoolServerStatus("ONLINE");

                // process response
                String jsonData = responseInfo.Data;
                // processTestSchoolServerResponse catches its own exceptions, so OnPositive below
                // still runs when the payload fails to apply.
                processTestSchoolServerResponse(jsonData);

                if (_callback != null)
                    _callback.OnPositive("");
            }
            catch (Exception ex)
            {
                // If the catch is reached, the callback receives neither outcome.
                ErrorHandler.InformToast(_home,"TestServerListener_OnResponse", Msg.appErr("ahm20"), ex);
            }
        }

        @Override
        public void OnError(String _httpQueryId, String _errorMessage, Exception _ex)
        {
            // Unlike a negative reply, a network error does not change
            // AppRuntime.StudentSchoolServerConnected.
            _home.setSchoolServerStatus("OFFLINE");
            _home.setGui("ready", "");

            _home.showToast(Msg.connSchoolErr("ahm21"));

            if (_callback != null)
                _callback.OnNegative("");
        }
    }

    private static class CheckJsRegistrationListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String _httpQueryId, String _jsonResponse)
        {
            try
            {
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(_jsonResponse);
                // Only a ServerStatus of exactly -1 stops here. Other negative values fall through
                // to the exec code switch.
                if (responseInfo.ServerStatus == -1)
                    return;

                switch (responseInfo.ExecCode)
                {
                    // Only exec code 2 carries registration data, which is read into
                    // AppRuntime.JsSession. All other codes leave the session unchanged.
                    case 2:
                        AppRuntime.JsSession.readRegisJson(responseInfo.Data);
                        break;

                    default:
                        break;
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("HomeAct_CheckJsRegistrationListener_OnResponse", ex.getMessage(), ex);
            }
        }

        @Override
        public void OnError(String _httpQueryId, String _errorMessage, Exception _ex)
        {
            ErrorHandler.Log("HomeAct_CheckJsRegistrationListener_OnError", _ex.getMessage(), _ex);
        }
    }

    private static class SendJsUserInfoListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String _httpQueryId, String _jsonResponse)
        {
            try
            {
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(_jsonResponse);
                // Both values must be exactly 1. Any other reply leaves the flag false so
                // sendJsUserInfo tries again.
                if (responseInfo.ServerStatus == 1 && responseInfo.ExecCode == 1)
                    AppRuntime.IsJsUserInfoSentToSchool = true;
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("HomeAct_SendJsUserInfoListener_OnResponse", ex.getMessage(), ex);
            }
        }

        /**
         * Errors are ignored, and the flag stays false.
         */
        @Override
        public void OnError(String _httpQueryId, String _errorMessage, Exception _ex)
        {

        }
    }

    private class ResendFcmRegTokenListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String _httpQueryId, String _jsonResponse)
        {
            try
            {
                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(_jsonResponse);
                boolean isValid = responseInfo.Valid;
                // A negative status or exec code leaves ResendFcmRegToken false, so
                // resendFcmRegToken sends again on its next call.
                if (responseInfo.ServerStatus < 0 || responseInfo.ExecCode < 0)
                    return;

                // Marks the token as sent for the current session. loadSelectedStudent clears the
                // flag again.
                AppRuntime.ResendFcmRegToken = true;
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("HomeAct_ResendFcmRegTokenListener_OnResponse", ex.getMessage(), ex);
            }
        }

        @Override
        public void OnError(String _httpQueryId, String _errorMessage, Exception _ex)
        {
            // Only logged. The flag is left untouched so the token is resent later.
            ErrorHandler.Log("HomeAct_ResendFcmRegTokenListener_OnError", _ex.getMessage(), _ex);
        }
    }
}

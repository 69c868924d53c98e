/*
 * Fetches the current student's running text, notification messages, school news and quick-payment
 * info from remote endpoints, and passes every reply to one shared listener. Each fetch method
 * first checks the session and access right, and can skip the call if AppRuntime says the last
 * fetch was too recent. Most fetch methods then read a local SQLite table for a row count and the
 * newest timestamp, build a JSON payload and send it with an HttpManager tagged by an op name.
 * FetchSchoolDataListener unwraps the reply twice and branches on that op name to cache or parse
 * the data. It records the fetch time in AppRuntime's static fields, which the next throttled call
 * reads.
 */
package net.dalneza.jendelasekolah.android.manager.schooldata;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.data.api.NewsData;
import net.dalneza.jendelasekolah.android.data.api.NotifMessageData;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.api.RunTextData;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.fcm.FirebaseManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class SchoolDataFactory {
    /**
     * Used only as the context for error toasts when building or sending a request throws.
     */
    private final Activity _activity;

    public SchoolDataFactory(Activity activity) {
        this._activity = activity;
    }

    /**
     * Sends only identifiers taken from the student and server sessions, with no local table
     * lookup. It calls OnNegative with an empty message when there is no session or no access.
     * When the interval check rejects the call, it returns without calling the callback at all.
     */
    public void fetchInfoQuickPayment (final GenericCallback callback, boolean checkTimeInterval) {
        if (AppRuntime.StudentSession == null) {
            callback.OnNegative("");
            return;
        }

        // Only an Access value of exactly 1 may fetch; any other value, such as 0 or 2, is
        // rejected the same way.
        if (AppRuntime.UserRight.Access != 1) {
            callback.OnNegative("");
            return;
        }

        // The listener writes the last-fetch time only after a successful reply, so a failed fetch
        // does not hold back the next throttled attempt.
        if (checkTimeInterval && !AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoQuickPayment)) {
            return;
        }

        // An exception here is shown as a toast only; the callback is not called on this path.
        try {
            OnlinePayData onlinePayData = new OnlinePayData();
            onlinePayData.SchoolId = AppRuntime.StudentSession.SchoolId;
            onlinePayData.Op = "InfoQuickPayment";
            onlinePayData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            onlinePayData.JsUserId = AppRuntime.JsSession.UserId;
            onlinePayData.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            onlinePayData.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;
            String jsonOnlinePay = JsonUtil.toJson(onlinePayData);
            String queryString = RequestBuilder.CreateSchoolDataQs(jsonOnlinePay);
            // The tag "infoquickpayment" given to setQueryString is the same string the listener
            // checks to parse the reply into AppRuntime.OnlinePay.
            HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new FetchSchoolDataListener(callback));
            httpManager.setQueryString("infoquickpayment", queryString);
            httpManager.execute();
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(_activity,"SchoolDataFactory.fetchTagihanInfo", Msg.appErr("sdf01"), ex);
        }
    }

    /**
     * Makes an incremental request: it sends the newest cached timestamp for the school, and the
     * listener caches the reply through SchoolDataManager.cacheRunText.
     */
    public void fetchRunningText (final GenericCallback callback, boolean checkTimeInterval) {
        if (AppRuntime.StudentSession == null) {
            callback.OnNegative("");
            return;
        }

        if (AppRuntime.UserRight.Access != 1) {
            callback.OnNegative("");
            return;
        }

        if (checkTimeInterval && !AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_RunningText)) {
            return;
        }

        try {
            // An aggregate query with no GROUP BY returns one row even when no rows match; MAX is
            // then null, which is why lastdatats is read only when nrow is above 0.
            String sql = "SELECT COUNT(*) AS nrow, MAX(datats) AS lastdatats " +
                            "FROM opruntext " +
                            "WHERE schoolid=?";

            SQLiteDatabase db = DbManager.getConnection();
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(AppRuntime.StudentSession.SchoolId) });

            int nrow = 0;
            // Sent as LastDataTs when the local cache holds no rows for this school, for example
            // on a first run.
            String lastDataTs = "1970-01-01 12:00:00";

            DbCursorReader reader = new DbCursorReader(cursor);
            if (reader.moveToFirst()) {
                nrow = reader.getInt("nrow");
                if (nrow > 0) {
                    lastDataTs = reader.getString("lastdatats");
                }
            }

            // The cursor is closed before the network request is built, so the database handle is
            // not held during the HTTP call.
            reader.close();

            RunTextData runTextData = new RunTextData();
            runTextData.SchoolId = AppRuntime.StudentSession.SchoolId;
            runTextData.Op = "Fetch";
            runTextData.LastDataTs = lastDataTs;
            String jsonRunText = JsonUtil.toJson(runTextData);
            String queryString = RequestBuilder.CreateSchoolDataQs(jsonRunText);
            HttpManager httpManager = new HttpManager(ApiUrl.JsSchoolData_RunText(), new FetchSchoolDataListener(callback));
            httpManager.setQueryString("runtext", queryString);
            httpManager.execute();
        }
        catch(Exception ex) {
            ErrorHandler.InformToast(_activity,"SchoolDataFactory.fetchRunningText", Msg.appErr("sdf01"), ex);
        }
    }

    /**
     * Builds five topic ids: two school-wide ones and one each for the student's department, grade
     * level and class. It reads StudentSession without a null check, so callers must already have
     * checked the session.
     */
    private static List<String> CurrentStudentTopicIdList() {
        List<String> result = new ArrayList<String>();
        result.add(FirebaseManager.TopicId_BeritaSekolah(AppRuntime.StudentSession.SchoolId));
        result.add(FirebaseManager.TopicId_BeritaSiswa(AppRuntime.StudentSession.SchoolId));
        result.add(FirebaseManager.TopicId_BeritaSiswaDepartemen(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdDepartemen));
        result.add(FirebaseManager.TopicId_BeritaSiswaTingkat(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdTingkat));
        result.add(FirebaseManager.TopicId_BeritaSiswaKelas(AppRuntime.StudentSession.SchoolId, AppRuntime.StudentSession.IdKelas));
        return result;
    }

    public void fetchNotifMessage (final GenericCallback callback, boolean checkTimeInterval) {
        if (AppRuntime.StudentSession == null) {
            callback.OnNegative("");
            return;
        }

        if (AppRuntime.UserRight.Access != 1) {
            callback.OnNegative("");
            return;
        }

        // Unlike the other throttled fetches, this path reports OnPositive with an empty message,
        // so callers treat a skipped fetch as a success.
        if (checkTimeInterval && !AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_NotifMessage)) {
            callback.OnPositive("");
            return;
        }

        try {
            // Filters by jibasid using the DalnezaId, whereas the running-text query filters by
            // schoolid.
            String sql = "SELECT COUNT(*) AS nrow, MAX(notifdate) AS lastnotifdate " +
                            "FROM opnotifmessage " +
                            "WHERE jibasid=?";

            SQLiteDatabase db = DbManager.getConnection();
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(AppRuntime.StudentSession.DalnezaId) });

            int nrow = 0;
            String lastNotifDate = "1970-01-01 12:00:00";

            DbCursorReader reader = new DbCursorReader(cursor);
            if (reader.moveToFirst()) {
                nrow = reader.getInt("nrow");
                if (nrow > 0) {
                    lastNotifDate = reader.getString("lastnotifdate");
                }
            }

            reader.close();

            NotifMessageData notifMessageData = new NotifMessageData();
            notifMessageData.SchoolId = AppRuntime.StudentSession.SchoolId;
            notifMessageData.Op = "Fetch";
            notifMessageData.UserId = AppRuntime.StudentSession.UserId;
            notifMessageData.LastNotifDate = lastNotifDate;
            // The topic list is serialized first and stored as a string field, so the payload
            // carries the JSON array as text inside the outer JSON.
            String aChain = JsonUtil.toJson(CurrentStudentTopicIdList());
            notifMessageData.TopicId = aChain;
            notifMessageData.RegTs = AppRuntime.StudentSession.RegTs;
            String jsonNotifMessage = JsonUtil.toJson(notifMessageData);
            String queryString = RequestBuilder.CreateSchoolDataQs(jsonNotifMessage);
            HttpManager httpManager = new HttpManager(ApiUrl.JsSchoolData_NotifMessage(), new FetchSchoolDataListener(callback));
            httpManager.setQueryString("notifmessage", queryString);
            httpManager.execute();
        }
        catch(Exception ex) {
            ErrorHandler.InformToast(_activity,"SchoolDataFactory.fetchNotifMessage", Msg.appErr("sdf02"), ex);
        }
    }

    /**
     * Asks the server for one news item by id, with no throttle and no local lookup. Without a
     * session or access it returns silently, with no callback. A reply whose inner Value is 0 also
     * ends without a callback.
     */
    public void refreshSchoolNews(String idBerita, final GenericCallback callback) {
        if (AppRuntime.StudentSession == null) return;
        if (AppRuntime.UserRight.Access != 1) return;

        try {
            NewsData newsData = new NewsData();
            newsData.SchoolId = AppRuntime.StudentSession.SchoolId;
            newsData.Op = "Refresh";
            newsData.IdBerita = idBerita;
            String jsonRefreshNews = JsonUtil.toJson(newsData);
            String queryString = RequestBuilder.CreateSchoolDataQs(jsonRefreshNews);

            HttpManager httpManager = new HttpManager(ApiUrl.JsSchoolData_SchoolNews(), new FetchSchoolDataListener(callback));
            httpManager.setQueryString("refreshschoolnews", queryString);
            httpManager.execute();
        }
        catch(Exception ex) {
            ErrorHandler.InformToast(_activity,"SchoolDataFactory.refreshSchoolNews", Msg.appErr("sdf33"), ex);
        }
    }

    /**
     * Makes an incremental fetch keyed by the student's DalnezaId. It sends department, grade
     * level, class and user column so the server can select matching news.
     */
    public void fetchSchoolNews (final GenericCallback callback, boolean checkTimeInterval) {
        if (AppRuntime.StudentSession == null) {
            callback.OnNegative("");
            return;
        }

        if (AppRuntime.UserRight.Access != 1) {
            callback.OnNegative("");
            return;
        }

        if (checkTimeInterval && !AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_SchoolNews)) {
            return;
        }

        try {
            String sql = "SELECT COUNT(*) AS nrow, MAX(datats) AS lastdatats " +
                            "FROM opschoolnews " +
                            "WHERE jibasid = ?";

            SQLiteDatabase db = DbManager.getConnection();
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(AppRuntime.StudentSession.DalnezaId) });

            int nrow = 0;
            String lastDataTs = "1970-01-01 12:00:00";

            DbCursorReader reader = new DbCursorReader(cursor);
            if (reader.moveToFirst()) {
                nrow = reader.getInt("nrow");
                if (nrow > 0) {
                    lastDataTs = reader.getString("lastdatats");
                }
            }

            reader.close();

            NewsData newsData = new NewsData();
            newsData.SchoolId = AppRuntime.StudentSession.SchoolId;
            newsData.Op = "Fetch";
            newsData.IdDepartemen = AppRuntime.StudentSession.IdDepartemen;
            newsData.IdTingkat = AppRuntime.StudentSession.IdTingkat;
            newsData.IdKelas = AppRuntime.StudentSession.IdKelas;
            newsData.IdAnggota = AppRuntime.StudentSession.UserId;
            newsData.UserCol = AppRuntime.StudentSession.UserCol;
            newsData.LastDataTs = lastDataTs;
            // When no news is cached for this user, for example on a fresh install, nrow is 0, so
            // FirstFetch is "1" and LastDataTs keeps the default timestamp. Otherwise FirstFetch
            // is "0".
            newsData.FirstFetch = nrow == 0 ? "1" : "0";
            String jsonBeritaSekolah = JsonUtil.toJson(newsData);
            String queryString = RequestBuilder.CreateSchoolDataQs(jsonBeritaSekolah);
            HttpManager httpManager = new HttpManager(ApiUrl.JsSchoolData_SchoolNews(), new FetchSchoolDataListener(callback));
            httpManager.setQueryString("schoolnews", queryString);
            httpManager.execute();
        }
        catch(Exception ex) {
            ErrorHandler.InformToast(_activity,"SchoolDataFactory.fetchSchoolNews", Msg.appErr("sdf03"), ex);
        }
    }

    /**
     * Every request in this class sends its reply here; the op argument decides which cache or
     * parser receives the data. It accepts a null callback and then only caches.
     */
    private static class FetchSchoolDataListener implements HttpManagerListener {
        private final GenericCallback _callback;

        public FetchSchoolDataListener(final GenericCallback callback) {
            this._callback = callback;
        }

        @Override
        public void OnResponse(String op, String response) {
            try {
                // The outer envelope is decoded with SecureData.DeltaResponse. A negative Value
                // means the server side reported failure, which is mapped to sdf04.
                GenericReturn jsReturn = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (jsReturn.Value < 0) {
                    if (_callback != null) {
                        _callback.OnNegative(Msg.connJsErr("sdf04"));
                    }
                    return;
                }

                // The outer Data holds a second GenericReturn as JSON. A negative inner Value is
                // reported as sdf05, so the two failure levels can be told apart.
                GenericReturn genericReturn = GenericReturn.fromJson(jsReturn.Data.toString());
                if (genericReturn.Value < 0) {
                    if (_callback != null) {
                        _callback.OnNegative(Msg.connJsErr("sdf05"));
                    }
                    return;
                }

                // An op matching none of these branches falls through without calling the
                // callback.
                if (op.equals("runtext")) {
                    SchoolDataManager.cacheRunText(genericReturn.Data.toString());
                    // The time is stamped only after cacheRunText returns. If caching throws, the
                    // catch reports sdf06 and the old time stays, so the next throttled call can
                    // retry.
                    AppRuntime.LastTimeFetch_RunningText = System.currentTimeMillis();
                    if (_callback != null) {
                        _callback.OnPositive("");
                    }
                }
                else if (op.equals("schoolnews")) {
                    SchoolDataManager.cacheSchoolNews(genericReturn.Data.toString());
                    AppRuntime.LastTimeFetch_SchoolNews = System.currentTimeMillis();
                    if (_callback != null) {
                        _callback.OnPositive("");
                    }
                }
                else if (op.equals("refreshschoolnews")) {
                    // An inner Value of 0 ends here without updating the stored news and without
                    // notifying the callback.
                    if (genericReturn.Value == 0) {
                        return;
                    }

                    SchoolDataManager.updateSchoolNews(genericReturn.Data.toString());
                    if (_callback != null) {
                        _callback.OnPositive("");
                    }
                }
                else if (op.equals("notifmessage")) {
                    // The reply is cached before the fetch time is stamped, so a caching failure
                    // leaves the interval check open for a retry.
                    SchoolDataManager.cacheNotifMessage(genericReturn.Data.toString());
                    AppRuntime.LastTimeFetch_NotifMessage = System.currentTimeMillis();
                    if (_callback != null) {
                        _callback.OnPositive("");
                    }
                }
                else if (op.equals("infoquickpayment")) {
                    // Quick-payment data is parsed into the AppRuntime.OnlinePay object rather
                    // than cached through SchoolDataManager.
                    AppRuntime.OnlinePay.parseInfoQuickPayment(genericReturn.Data.toString());
                    AppRuntime.LastTimeFetch_InfoQuickPayment = System.currentTimeMillis();
                    if (_callback != null) {
                        _callback.OnPositive("");
                    }
                }
            }
            catch(Exception ex) {
                // This catches parse and cache failures from every branch and reports them all
                // with the single code sdf06.
                ErrorHandler.Log("SchoolDataFactory.FetchSchoolDataListener.OnResponse", ex.getMessage(), ex);
                if (_callback != null) {
                    _callback.OnNegative(Msg.appErr("sdf06"));
                }
            }
        }

        @Override
        public void OnError(String op, String errMessage, Exception ex) {
            // Transport-level failures from any op reach here and map to sdf07, separate from the
            // server-reported codes sdf04 and sdf05.
            ErrorHandler.Log("SchoolDataFactory.FetchRunTextListener.OnError", errMessage, ex);
            if (_callback != null) {
                _callback.OnNegative(Msg.appErr("sdf07"));
            }
        }
    }
}

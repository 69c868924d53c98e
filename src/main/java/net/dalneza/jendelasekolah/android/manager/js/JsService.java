/*
 * Fetches school news and checks the app version against the control server, caching news in a
 * local table. Each public call first resolves the API base path through ApiUrl.fetchBasePath.
 * FetchBasePathCallback then uses its tag to run doFetchJsNews or doCheckVersion, each of which
 * builds a secured query string and posts it with HttpManager. FetchJsServiceListener unwraps the
 * two-layer reply and either reports the version text or stores news rows in opjsnews before
 * signalling the caller. The latest datats in opjsnews is sent with each news request, so what the
 * table holds shapes the next fetch.
 */
package net.dalneza.jendelasekolah.android.manager.js;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.dalneza.jendelasekolah.android.data.api.JsServiceData;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class JsService
{
    public void fetchJsNews(GenericCallback callback)
    {
        ApiUrl.fetchBasePath(new FetchBasePathCallback("JsNews", callback));
    }

    private void doFetchJsNews(GenericCallback callback)
    {
        try
        {
            // The row count is read alongside MAX(datats) because MAX over an empty table yields
            // NULL; the nrow check below keeps the default timestamp in that case.
            String query = String.format("SELECT COUNT(*) AS nrow, MAX(datats) AS lastdatats FROM opjsnews", AppRuntime.StudentSession.DalnezaId);
            SQLiteDatabase db = DbManager.getConnection();
            Cursor cursor = db.rawQuery(query, null);
            DbCursorReader dbcr = new DbCursorReader(cursor);
            // Default sent as LastDataTs when nothing has been cached yet.
            String latestDataTs = "1970-01-01 12:00:00";
            if (dbcr.moveToFirst())
            {
                int nrow = dbcr.getInt("nrow");
                if (nrow > 0)
                    latestDataTs = dbcr.getString("lastdatats");
            }
            dbcr.close();

            JsServiceData jsno = new JsServiceData();
            jsno.Op = "FetchJsNews";
            jsno.LastDataTs = latestDataTs;
            String jsonout = JsonUtil.toJson(jsno);
            String qs = RequestBuilder.CreateSchoolDataQs(jsonout);

            HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_JsService(), new FetchJsServiceListener(callback));
            // "JsNews" must match both the listener's branch and the base-path tag, since
            // HttpManager echoes this exec code back to the listener.
            httpManager.setQueryString("JsNews", qs);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("JsService.doFetchJsNews", ex.getMessage(), ex);
            // Any failure while preparing the request reaches the caller as a negative result with
            // an empty message, and no request is sent.
            if (callback != null) callback.OnNegative("");
        }
    }

    public void checkVersion(GenericCallback callback)
    {
        ApiUrl.fetchBasePath(new FetchBasePathCallback("CheckVersion", callback));
    }

    private void doCheckVersion(GenericCallback callback)
    {
        try
        {
            JsServiceData jsno = new JsServiceData();
            jsno.Op = "CheckJsAndroidVersion";
            // The installed version is sent; the listener passes on the server's text only when
            // the inner result Value is 0.
            jsno.Version = AppInfo.AppVer;
            String jsonout = JsonUtil.toJson(jsno);
            String qs = RequestBuilder.CreateSchoolDataQs(jsonout);

            HttpManager httpManager = new HttpManager(ApiUrl.JsControlServer_JsService(), new FetchJsServiceListener(callback));
            httpManager.setQueryString("CheckVersion", qs);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("JsService.doCheckVersion", ex.getMessage(), ex);
            if (callback != null) callback.OnNegative("");
        }
    }

    /**
     * Parses the news payload into rows of strings and inserts each row whose id is not yet in
     * opjsnews. Each row must hold id, berita, tanggal and datats in its first four columns, and
     * empty rows are skipped. Failures are only logged, so the listener still reports success to
     * the caller.
     */
    private void cacheJsNews(String jsonNews)
    {
        try
        {
            SQLiteDatabase db = DbManager.getConnection();
            List<List<String>> rows = JsonUtil.parseToStringMatrix(jsonNews);
            // Returning here avoids compiling the insert statement when there is nothing to store.
            if (rows == null || rows.size() <= 0) return;

            SQLiteStatement stmt = db.compileStatement("INSERT INTO opjsnews (id, berita, tanggal, datats) " +
                    "VALUES (?, ?, ?, ?)");
            try
            {
            for (int i = 0; i < rows.size(); i++)
            {
                if (rows.get(i).size() == 0) continue;

                String id = rows.get(i).get(0);
                String berita = rows.get(i).get(1);
                String tanggal = rows.get(i).get(2);
                String datats = rows.get(i).get(3);
                // Checking the id first means a reply that repeats news already cached does not
                // add duplicate rows.
                String cekquery = String.format("SELECT COUNT(*) FROM opjsnews WHERE id = %s", DatabaseUtils.sqlEscapeString(id));
                int existingRows = DbManager.execScalarInt(cekquery);
                if (existingRows == 0)
                {
                    // The id is bound as an integer, so a non-numeric id throws here; the outer
                    // catch then ends the loop, leaving rows inserted earlier in place. The reused
                    // statement gets all four values rebound before each insert.
                    stmt.bindLong(1, Integer.parseInt(id));
                    stmt.bindString(2, berita);
                    stmt.bindString(3, tanggal);
                    stmt.bindString(4, datats);
                    stmt.executeInsert();
                }
            }
            }
            finally
            {
                // Closes the compiled statement even when a row fails.
                stmt.close();
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("JsService.cacheJsNews", ex.getMessage(), ex);
        }
    }

    /**
     * Receives the HttpManager result for both kinds of request; execCode tells which request the
     * reply belongs to.
     */
    private class FetchJsServiceListener implements HttpManagerListener
    {
        private final GenericCallback _callback;

        private FetchJsServiceListener(GenericCallback callback) { _callback = callback; }

        @Override
        public void OnResponse(String execCode, String responseJson)
        {
            try
            {
                // The outer layer is decoded with DeltaResponse; a negative Value means the text
                // could not be decoded, and this is reported with code "ajsv01a".
                GenericReturn gret = ResponseReader.ParseString(responseJson, SecureData.DeltaResponse);
                if (gret.Value < 0)
                {
                    if (_callback != null) _callback.OnNegative(Msg.connJsErr("ajsv01a"));
                    return;
                }

                // The decoded Data is itself GenericReturn JSON carrying the server's own result;
                // negative values are reported with code "ajsv01b".
                gret = GenericReturn.fromJson(gret.Data.toString());
                if (gret.Value < 0)
                {
                    if (_callback != null) _callback.OnNegative(Msg.connJsErr("ajsv01b"));
                    return;
                }

                if (execCode.equals("CheckVersion"))
                {
                    // Only Value 0 triggers OnPositive with the server's text; a positive Value
                    // leaves the callback uncalled.
                    if (gret.Value == 0 && _callback != null) _callback.OnPositive(gret.Text);
                }
                else if (execCode.equals("JsNews"))
                {
                    // News is cached before OnPositive, so the caller can read opjsnews as soon as
                    // it is told of success.
                    cacheJsNews(gret.Data.toString());
                    if (_callback != null) _callback.OnPositive("");
                }
            }
            catch (Exception ex)
            {
                // Exceptions here, such as a null Data, become a negative result with an empty
                // message.
                ErrorHandler.Log("JsService.FetchJsServiceListener.OnResponse", ex.getMessage(), ex);
                if (_callback != null) _callback.OnNegative("");
            }
        }

        @Override
        public void OnError(String execCode, String responseError, Exception ex)
        {
            FetchJsServiceListener.this._callback.OnNegative("");
            ErrorHandler.Log("JsService.FetchJsServiceListener.OnError", responseError, ex);
        }
    }

    /**
     * Bridges the base-path lookup to the actual request. The tag chosen by the public method
     * decides which request runs once the path is known, and a tag other than the two handled ones
     * does nothing on success.
     */
    private class FetchBasePathCallback extends GenericCallback
    {
        private final GenericCallback _callback;

        public FetchBasePathCallback(String tag, GenericCallback callback)
        {
            super(tag);
            _callback = callback;
        }

        @Override
        public void OnPositive(Object response)
        {
            if (FetchBasePathCallback.this.Tag.equals("CheckVersion"))
                doCheckVersion(_callback);
            else if (FetchBasePathCallback.this.Tag.equals("JsNews"))
                doFetchJsNews(_callback);
        }

        /**
         * A failed base-path lookup is passed straight to the caller with the same response
         * object.
         */
        @Override
        public void OnNegative(Object response) { if (_callback != null) _callback.OnNegative(response); }
    }
}

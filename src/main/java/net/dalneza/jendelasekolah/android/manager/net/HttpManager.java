/*
 * Sends one form-encoded POST request on an AsyncTask background thread and hands the body back on
 * the main thread. Callers construct it with a URL and a listener, call setQueryString (and
 * optionally the timeout setters), then call execute. The exec code given to setQueryString is
 * echoed to the listener, so one listener can tell requests apart. Cookies are shared through
 * AppRuntime's cookie manager: stored cookies go out with each request, and Set-Cookie headers
 * from the reply are added back. OnResponse receives any body that was read, while OnError is
 * called when an exception ended the request.
 */
package net.dalneza.jendelasekolah.android.manager.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

public class HttpManager extends AsyncTask<String, Void, String>
{
    /**
     * Connect and read timeouts are in milliseconds (15 s to connect, 30 s per read); the setters
     * only take effect if called before execute.
     */
    private int CONN_TIME_OUT = 15000;
    private int READ_TIME_OUT = 30000;
    private String METHOD = "POST";
    private String USER_AGENT = "JsAndroid/" + AppInfo.AppVer;

    private String _url;
    private String _queryString;
    private HttpManagerListener _listener;
    /**
     * Carries a failure from doInBackground over to onPostExecute.
     */
    private Exception _exception;
    private String _execCode;

    private String _sessionId;
    private int _protocol;
    private String _transactionId;
    private String _databaseId;
    private String _schoolId;
    private String _schoolName;
    private String _userId;
    private String _userName;
    private String _userCol;
    private String _data;
    private String _info;

    public HttpManager(String url, HttpManagerListener listener)
    {
        _url = url;
        _listener = listener;
    }

    public void SetConnectionTimeOut(int timeoutms)
    {
        CONN_TIME_OUT = timeoutms;
    }

    public void SetReadTimeOut(int timeoutms)
    {
        READ_TIME_OUT = timeoutms;
    }

    /**
     * Must be called before execute, because the query string becomes the request body and the
     * exec code is what the listener receives.
     */
    public void setQueryString(String execCode, String queryString)
    {
        _execCode = execCode;
        _queryString = queryString;
    }

    @Override
    protected String doInBackground(String... params)
    {
        HttpURLConnection httpConn = null;
        BufferedReader reader = null;
        URL url;

        try
        {
            url = new URL(_url);
            httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setRequestMethod(METHOD);
            httpConn.setConnectTimeout(CONN_TIME_OUT);
            httpConn.setReadTimeout(READ_TIME_OUT);
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("Connection", "keep-alive");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            // Every cookie held by the shared cookie manager is joined with ";" into a single
            // Cookie header.
            if (AppRuntime.getCookieManager().getCookieStore().getCookies().size() > 0)
                httpConn.setRequestProperty("Cookie", TextUtils.join(";",  AppRuntime.getCookieManager().getCookieStore().getCookies()));

            httpConn.connect();

            OutputStream outputStream = null;
            BufferedWriter writer = null;
            try
            {
                // The query string is written as UTF-8 form data, and both streams are closed
                // before the response is read.
                outputStream = httpConn.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(_queryString);
                writer.flush();
            }
            finally
            {
                if (writer != null) writer.close();
                if (outputStream != null) outputStream.close();
            }

            StringBuilder sb;
            try
            {
                int responseCode = httpConn.getResponseCode();
                // Only 200 and 201 read the normal stream; other statuses read the error stream,
                // and that body is still returned and goes to OnResponse.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
                    reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                else reader = new BufferedReader(new InputStreamReader(httpConn.getErrorStream()));

                sb = new StringBuilder();
                String line;
                // Each line gets a trailing "\n", so the returned body ends with a newline even if
                // the server's did not.
                while ((line = reader.readLine()) != null)
                    sb.append(line).append("\n");
            }
            finally
            {
                if (reader != null) reader.close();
            }

            Map<String, List<String>> headerFields = httpConn.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if(cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    // Only the first cookie parsed from each Set-Cookie header is stored. It is
                    // added without a URI to the shared store, so later requests send it.
                    HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                    AppRuntime.getCookieManager().getCookieStore().add(null, httpCookie);
                }
            }

            return sb.toString();
        }
        catch (Exception ex)
        {
            // Returning null after recording the exception makes onPostExecute call OnError.
            _exception = ex;
        }
        finally
        {
            // A failure in disconnect returns null from the finally block, which overrides a body
            // already returned above.
            try { if (httpConn != null) httpConn.disconnect(); }
            catch (Exception ex) { _exception = ex; return null; }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; without a listener the result is dropped.
     */
    @Override
    protected void onPostExecute(String response)
    {
        super.onPostExecute(response);
        if (_listener == null) return;
        if (response != null)
            _listener.OnResponse(_execCode, response);
        else if (_exception != null)
            _listener.OnError(_execCode, _exception.getMessage(), _exception);
    }

    private void Log(String tag, String msg) {
        android.util.Log.d("#CBE_HttpManager_"+tag, msg); }
}

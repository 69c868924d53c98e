/*
 * Shows the academic calendar for the student's department as a three-column grid of date ranges
 * and activities. On resume, after a session check, a cached payload is drawn at once; if there is
 * none, it is requested from the school gateway. A swipe always requests it again. Every valid
 * reply goes to showKalenderAkademik, which builds the rows, saves new data under CACHE_ID_1 and
 * renders into _lyContent. The listener does not look at the query id, and setGui only toggles the
 * loading label because this screen has no selection controls.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class KalenderAkademikActivity extends BaseSwipeReportActivity
{
    public KalenderAkademikActivity()
    {
        super("AKADEMIK", "Kalender Akademik");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    /**
     * Without a session the activity is finishing, so the swipe indicator is closed and no request
     * is sent.
     */
    @Override
    protected void onSwipeRefresh()
    {
        if (!isStudentSessionAvailable())
        {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    @Override
    protected void createCustomView()
    {

    }

    /**
     * A cached payload is redrawn with newData false so it is not written back. The server is
     * asked only when nothing is cached.
     */
    @Override
    protected void onResumeHandler()
    {
        try
        {
            if (!isStudentSessionAvailable())
                return;

            String s = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (s == null)
                sendRequestToSchool();
            else
                showKalenderAkademik(s, false);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "KalenderAkademikAct_onResumeHandler()", Msg.appErr("aka01"), e);
        }
    }

    /**
     * Returns true when a student is logged in. Otherwise it opens HomeActivity, finishes this
     * screen and returns false, as it also does on an exception.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession != null)
                return true;

            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        }
        catch (Exception e)
        {
            ErrorHandler.Log("KalenderAkademikAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends the department string as the payload. This screen's listener does not check the query
     * id "infojadwal", so any id would reach the same handler.
     */
    private void sendRequestToSchool()
    {
        try
        {
            setGui("wait");

            String dep = AppRuntime.StudentSession.Departemen;
            String sData = dep;
            String request = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportAkadKalenderAkademikSiswa, sData, "");
            HttpManager server = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            server.setQueryString("infojadwal", request);
            server.execute();
        }
        catch (Exception e)
        {
            // After a failed send nothing is pending, so the loading label and the swipe indicator
            // are both closed here.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "KalenderAkademikAct_sendRequest_KalenderAkademik", Msg.appErr("aka02"), e);
        }
    }

    /**
     * Only "wait" and "ready" change the loading label. Exceptions are swallowed so calls from
     * finally blocks cannot throw.
     */
    @Override
    protected void setGui(String status)
    {
        try
        {
            switch (status)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects a JSON list of two strings, each a matrix. Fewer than two parts, or a data row with
     * fewer than four entries, throws and is reported by toast. The finally block always hides the
     * loading label.
     */
    private void showKalenderAkademik(String jsonData, boolean newData)
    {
        try
        {
            List<String> lsJsonObj;
            String kalBulan, kalDataAll;

            lsJsonObj = JsonUtil.parseToStringList(jsonData);
            // A null parse returns without drawing or caching; finally still runs.
            if (lsJsonObj == null)
                return;

            kalBulan = lsJsonObj.get(0);
            kalDataAll = lsJsonObj.get(1);

            // The first part is parsed but not shown; the rows come from the second part
            JsonUtil.parseToStringMatrix(kalBulan);
            List<List<String>> kalDataMx = JsonUtil.parseToStringMatrix(kalDataAll);

            TableGridDesignLayout design = new TableGridDesignLayout();
            design.setMinRowHeight(250);
            // Colours go by row only: even rows are #d9eeff and odd rows are #eaf6ff, the same in
            // every column.
            design.CustomCellColor = new TableGridCustomCellColor()
            {
                @Override
                public int cellColor(int row, int col)
                {
                    if ((row % 2) == 0)
                        return Color.parseColor("#d9eeff");
                    else
                        return Color.parseColor("#eaf6ff");
                }
            };
            // Three headers and three styles match in order. The last column is left-aligned and
            // 1000 wide for long activity text.
            design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            design.HeaderList.addHeader("No", Gravity.CENTER, 100);
            design.HeaderList.addHeader("Tanggal", Gravity.CENTER, 275);
            design.HeaderList.addHeader("Kegiatan", Gravity.LEFT, 1000);
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            TableGridData data = new TableGridData();
            for (int i = 0; i < kalDataMx.size(); i++)
            {
                TableGridData.RowData row = data.newRowData();
                // Entries 0 and 1 give the start and end of the range on three lines. A row
                // ["a","b","c","d"] shows "a", "s/d", "b" in the date cell and "c" over "d" in the
                // activity cell.
                String tgl_mulai = kalDataMx.get(i).get(0) + "\ns/d\n" + kalDataMx.get(i).get(1);
                row.addText(tgl_mulai);

                String kegiatan = kalDataMx.get(i).get(2) + "\n" + kalDataMx.get(i).get(3);
                row.addText(kegiatan);
                data.addRowData(row);
            }
            // Saved only after every row was read and only for server data, so redraws from
            // cache never rewrite it.
            if (newData)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonData);
            TableGridContainer layout = new TableGridContainer(KalenderAkademikActivity.this, _lyContent);
            layout.show(design, data);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "KalenderAkademikAct_showKalenderAkademik", Msg.appErr("aka05"), e);
        }
        finally
        {
            setGui("ready");
        }
    }

    private class ServerResultListener implements HttpManagerListener
    {
        /**
         * The loading label and onDataReceived are reset before parsing, so each reply ends the
         * wait, even a rejected one.
         */
        public void OnResponse(String requestId, String result)
        {
            setGui("ready");
            onDataReceived();
            try
            {
                ResponseInfo info = ResponseReader.ParseResponseInfo(result);
                // Checks run in order: unreadable reply, negative server status, negative
                // execution code. Each one shows its own message and returns without drawing,
                // leaving the table on screen untouched.
                if (!info.Valid)
                {
                    showToast(Msg.appErr("aka04a"));
                    return;
                }
                if (info.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("aka04b"));
                    return;
                }
                if (info.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("aka04c"));
                    return;
                }

                // Every valid reply is drawn and cached, whatever its request id.
                showKalenderAkademik(info.Data, true);
            }
            catch (Exception e)
            {
                setGui("ready");
                ErrorHandler.InformToast(KalenderAkademikActivity.this, "ServerResultListener_OnResponse", Msg.appErr("aka03"), e);
            }
        }

        /**
         * A connection failure only resets the waiting state and shows a toast.
         */
        public void OnError(String requestId, String result, Exception e)
        {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aka04d"));
        }
    }
}

/*
 * Shows a student's class timetable as a grid, picked from a list of schedules fetched from the
 * school gateway. On resume, after a session check, the schedule list and the last timetable are
 * drawn from cache when present. A missing list is requested under the id "infojadwal". The
 * "Lihat" button or a swipe sends the selected key as "jadwalkelas", and ServerResultListener
 * routes each reply by that id to loadSpInfoJadwal or showJadwalKelas, which cache new data.
 * Shared state is the _isCbLoading flag, which mutes one spinner event after a refill, and
 * AppRuntime fields that hold the cache ids and the last chosen key.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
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
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class JadwalKelasActivity  extends BaseSwipeReportActivity
{
    /**
     * Wraps the schedule spinner; its keys are what sendRequestToSchool sends and what
     * AppRuntime.SELECTED_VALUE_1 remembers.
     */
    private SpinnerLoader _spInfoJadwal;
    /**
     * Disabled by setGui("wait") and enabled again by "ready", so the button cannot start a second
     * timetable request while one is pending.
     */
    private Button _btShow;
    /**
     * Set while the spinner is refilled. The next onItemSelected call only clears it, so that
     * event neither changes the remembered key nor wipes the table.
     */
    private boolean _isCbLoading = false;

    public JadwalKelasActivity()
    {
         super("AKADEMIK", "Jadwal Kelas");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    /**
     * Without a session the activity is already finishing, so the refresh indicator is closed here
     * and no request is sent.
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

    /**
     * The two caches are read independently: a cached timetable is drawn even when the schedule
     * list is missing and has to be fetched again.
     */
    @Override
    protected void onResumeHandler()
    {
        try
        {
            if (!isStudentSessionAvailable())
                return;

            // CACHE_ID_1 keys the schedule list saved by loadSpInfoJadwal. Null means nothing is
            // cached, so the list is fetched and comes back through the listener with newData
            // true.
            String s = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (s == null)
                sendRequest_InfoJadwal();
            else
                loadSpInfoJadwal(s, false);

            // CACHE_ID_2 keys the last timetable saved by showJadwalKelas. It is redrawn with
            // newData false so the cache is not rewritten.
            String s2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (s2 != null)
                showJadwalKelas(s2, false);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JadwalKelasAct_onResumeHandler()", Msg.appErr("ajk01"), e);
        }
    }

    /**
     * Returns true when a student is logged in. Otherwise it opens HomeActivity and finishes this
     * screen, so callers must stop at once on false. An exception also yields false.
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
            ErrorHandler.Log("JadwalKelasAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Asks for the list of schedules for the student's department. The payload is the department
     * string itself, not JSON, and the reply is routed back by the "infojadwal" query id.
     */
    private void sendRequest_InfoJadwal()
    {
        try
        {
            setGui("wait");

            String dep = AppRuntime.StudentSession.Departemen;
            String sData = dep;
            String request = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportAkadInfoJadwalKelasSiswa, sData, "");
            HttpManager server = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            server.setQueryString("infojadwal", request);
            server.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "JadwalKelasAct_sendRequest_InfoJadwal", Msg.appErr("ajk02"), e);
        }
    }

    /**
     * Only "wait" and "ready" are recognised; any other value changes nothing. Exceptions are
     * swallowed so this can be called from catch and finally blocks without throwing again.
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
                    _btShow.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Builds the selection row: a label, the schedule spinner and the "Lihat" button, which goes
     * into the separate button area. The spinner is wrapped in SpinnerLoader with
     * spInfoJadwalOnChange as its listener.
     */
    @Override
    protected void createCustomView()
    {
        LinearLayout selectionLayout;
        TextView text;

        selectionLayout = new LinearLayout(this);
        selectionLayout.setOrientation(LinearLayout.HORIZONTAL);
        selectionLayout.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        selectionLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(selectionLayout);

        text = new TextView(this);
        // The label width goes through AppRuntime.adjustScreenWidth(150) rather than a fixed pixel
        // count.
        text.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150),
                LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setText("Jadwal: ");
        selectionLayout.addView(text);

        Spinner sp = new Spinner(this);
        sp.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        selectionLayout.addView(sp);

        _spInfoJadwal = new SpinnerLoader(this, sp, new spInfoJadwalOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendRequestToSchool();
            }
        });
    }

    private void sendRequestToSchool()
    {
        try
        {
            // An empty spinner means nothing is selected to send, for example on a swipe before
            // the list has loaded. The request is skipped, the pull-to-refresh is closed and the
            // loading state is left as it is.
            if (_spInfoJadwal.count() == 0)
            {
                onFinishSwipeRefresh();
                return;
            }

            // Parameters are sent as a JSON list in the order department, class id, selected
            // schedule key. The "jadwalkelas" id tells the listener to draw the timetable.
            setGui("wait");

            String dep = AppRuntime.StudentSession.Departemen;
            String idKelas = AppRuntime.StudentSession.IdKelas;
            String jadwal = _spInfoJadwal.getSelectedKey();
            List<String> lsParams = new ArrayList<>();
            lsParams.add(dep);
            lsParams.add(idKelas);
            lsParams.add(jadwal);
            String sData = JsonUtil.toJson(lsParams);
            String request = RequestBuilder.CreateWithStudentSession("", "",
                    UserProtocol.ReportAkadJadwalKelasSiswa, sData, "");
            HttpManager server = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            server.setQueryString("jadwalkelas", request);
            server.execute();
        }
        catch (Exception e)
        {
            // After a failed send nothing is pending, so both the loading state and the swipe
            // indicator are closed here.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "JadwalKelasAct_showJadwalKelas", Msg.appErr("ajk03"), e);
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws the timetable from a JSON list of two strings: a matrix of time slots and a matrix of
     * day entries in the same row order. Fewer than two parts or missing entries throw and are
     * reported by toast. The finally block always returns the screen to ready.
     */
    private void showJadwalKelas(String jsonData, boolean newData)
    {
        try
        {
            List<String> lsJsonObj;
            String jadwalJam, jadwalInfo;

            lsJsonObj = JsonUtil.parseToStringList(jsonData);
            // A null parse leaves the current table as it is; finally still runs.
            if (lsJsonObj == null)
                return;

            jadwalJam = lsJsonObj.get(0);
            jadwalInfo = lsJsonObj.get(1);

            // Only server data is cached, and it is saved before the matrices are parsed. A
            // payload that splits into two parts is therefore saved even if building the grid
            // fails later.
            if (newData)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, jsonData);

            List<List<String>> jadwalJamMx = JsonUtil.parseToStringMatrix(jadwalJam);
            List<List<String>> jadwalInfoMx = JsonUtil.parseToStringMatrix(jadwalInfo);

            TableGridDesignLayout design = new TableGridDesignLayout();
            design.setMinRowHeight(200);
            // Column 0 is grey, column 1 is white, and the rest form a checkerboard. For example,
            // row 0 col 2 gives #d9eeff, row 0 col 3 gives #eaf6ff, and row 1 col 2 gives #eaf6ff.
            design.CustomCellColor = new TableGridCustomCellColor()
            {
                @Override
                public int cellColor(int row, int col)
                {
                    if (col == 0)
                        return Color.parseColor("#EEEEEE");
                    else if (col == 1)
                        return Color.parseColor("#FFFFFF");
                    else
                    {
                        if ((row % 2) == 0)
                        {
                            if ((col % 2) == 0)
                                return Color.parseColor("#d9eeff");
                            else
                                return Color.parseColor("#eaf6ff");
                        }
                        else
                        {
                            if ((col % 2) == 0)
                                return Color.parseColor("#eaf6ff");
                            else
                                return Color.parseColor("#d9eeff");
                        }
                    }
                }
            };
            // Nine headers and nine column styles are declared in matching order. The first style
            // is the row-number style, and the widths are 100, 270, then 350 for each day.
            design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            design.HeaderList.addHeader("No", Gravity.CENTER, 100);
            design.HeaderList.addHeader("Jam", Gravity.CENTER, 270);
            design.HeaderList.addHeader("Senin", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Selasa", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Rabu", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Kamis", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Jum'at", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Sabtu", Gravity.CENTER, 350);
            design.HeaderList.addHeader("Minggu", Gravity.CENTER, 350);
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            TableGridData data = new TableGridData();
            List<String> lsInfoRow;
            // There is one row per time slot. Row i of the info matrix must exist and hold at
            // least seven values; values 0 to 6 fill the day columns in header order.
            for (int i = 0; i < jadwalJamMx.size(); i++)
            {
                TableGridData.RowData row = data.newRowData();
                // The time is built from entries 1 and 2 of the slot row, and entry 0 is not used.
                // A slot row ["1","07:00","07:45"] gives "07:00 - 07:45".
                String jam = jadwalJamMx.get(i).get(1) + " - " + jadwalJamMx.get(i).get(2);
                row.addText(jam);

                lsInfoRow = jadwalInfoMx.get(i);
                for (int j=0; j < 7; j++)
                {
                    String info = lsInfoRow.get(j);
                    row.addText(info);
                }
                data.addRowData(row);
            }
            // The grid is rendered into _lyContent, the same layout that a spinner change empties.
            TableGridContainer layout = new TableGridContainer(JadwalKelasActivity.this, _lyContent);
            layout.show(design, data);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "JadwalKelasAct_showJadwalKelas", Msg.appErr("ajk08"), e);
        }
        finally
        {
            setGui("ready");
        }
    }

    /**
     * Refills the schedule spinner from a JSON matrix whose rows hold a key at index 0 and a label
     * at index 1, then restores the last chosen key.
     */
    private void loadSpInfoJadwal(String jsonData, boolean newData)
    {
        try
        {
            // The flag is raised before clearing, so the next selection event, which refilling may
            // trigger, is ignored by spInfoJadwalOnChange.
            _isCbLoading = true;
            _spInfoJadwal.clear();

            List<List<String>> jsonObj = JsonUtil.parseToStringMatrix(jsonData);
            if (jsonObj == null)
                return;

            // The list is cached only when it comes from the server, and only after it has parsed.
            if (newData)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonData);

            int selValIdx = -1;
            // LinkedHashMap keeps the server's row order for the spinner. A repeated key keeps its
            // first position and takes the later label.
            LinkedHashMap<String, String> mp = new LinkedHashMap<>();
            List<String> rows;
            for (int i = 0; i < jsonObj.size(); i++)
            {
                rows = jsonObj.get(i);
                mp.put(rows.get(0), rows.get(1));
                // selValIdx ends as the last row whose key equals AppRuntime.SELECTED_VALUE_1.
                // With rows k0, k1, k2 and k1 remembered it is 1; with no match the first entry is
                // selected.
                if (rows.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                        selValIdx = i;
            }
            // An empty result leaves the spinner empty, which makes sendRequestToSchool skip its
            // request.
            if (mp.size() > 0)
            {
                _spInfoJadwal.showData(mp);
                if (selValIdx == -1)
                    _spInfoJadwal.setPosition(0);
                else
                    _spInfoJadwal.setPosition(selValIdx);
            }
        }
        catch (Exception e)
        {
            // On failure the flag is cleared so the next selection by the user is not swallowed.
            _isCbLoading = false;
            ErrorHandler.InformToast(this, "JadwalKelasAct_loadSpInfoJadwal", Msg.appErr("ajk09"), e);
        }
        finally
        {
            setGui("ready");
        }
    }

    /**
     * Handles replies for both query ids. The loading state and onDataReceived are reset before
     * parsing, so every reply, good or bad, ends the wait.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        public void OnResponse(String requestId, String result)
        {
            setGui("ready");
            onDataReceived();
            try
            {
                ResponseInfo info = ResponseReader.ParseResponseInfo(result);
                // Checks run in order: unreadable reply, negative server status, negative
                // execution code. Each one shows its own message, logs info.Message and draws
                // nothing.
                if (!info.Valid)
                {
                    showToast(Msg.appErr("ajk04a"));
                    ErrorHandler.Log("JadwalKelasAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("ajk04b"));
                    ErrorHandler.Log("JadwalKelasAct_OnResponse", info.Message, null);
                    return;
                }
                if (info.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("ajk04c"));
                    ErrorHandler.Log("JadwalKelasAct_OnResponse", info.Message, null);
                    return;
                }

                // The query id set in the request picks the handler, and any other id is ignored.
                // Both handlers get newData true, so the result is cached.
                if (requestId.equals("infojadwal"))
                    loadSpInfoJadwal(info.Data, true);
                else if (requestId.equals("jadwalkelas"))
                    showJadwalKelas(info.Data, true);
            }
            catch (Exception e)
            {
                setGui("ready");
                ErrorHandler.InformToast(JadwalKelasActivity.this, "ServerResultListener_OnResponse", Msg.appErr("ajk06"), e);
            }
        }

        /**
         * A connection failure resets the same state as a reply and only shows a toast; whatever
         * is on screen stays.
         */
        public void OnError(String requestId, String result, Exception e)
        {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("ajk04d"));
        }
    }

    /**
     * Tracks changes of schedule made in the spinner.
     */
    private class spInfoJadwalOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onNothingSelected(AdapterView<?> parentView) {}

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
        {
            if (_isCbLoading)
            {
                _isCbLoading = false;
                return;
            }

            // The new key is remembered in AppRuntime so a later reload selects it again. The old
            // timetable is removed so the table shown does not belong to another schedule until
            // Lihat is pressed.
            AppRuntime.SELECTED_VALUE_1 = _spInfoJadwal.getSelectedKey();
            _lyContent.removeAllViews();
        }
    }
}

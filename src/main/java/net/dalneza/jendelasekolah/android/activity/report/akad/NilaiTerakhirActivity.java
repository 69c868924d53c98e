/*
 * Shows the student's latest grades as a grid, with a spinner that picks how many recent grades to
 * fetch (5, 10, 15 or 20). On resume it checks for a student session and fills the spinner. It
 * then renders the cached report if there is one, or asks the school gateway for it. A swipe
 * refresh, or a spinner choice made by the user, sends a new request. Replies reach
 * ServerResultListener, which checks validity, server status and exec code before passing the rows
 * to processReportData, which caches them and builds the grid. setGui shows the loading label
 * while a request is in flight and hides it again afterwards.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class NilaiTerakhirActivity extends BaseSwipeReportActivity
{
    /**
     * Wraps the spinner built in createCustomView, and its selected key is the count sent to the
     * server. showSpJumlah and sendRequestReportToSchool both dereference it, so createCustomView
     * must have run before either of them.
     */
    private SpinnerLoader _spJumlah;
    /**
     * Set while showSpJumlah fills the spinner. The next onItemSelected clears it and returns
     * without sending a request, so filling the spinner does not start a second request on top of
     * the one made in onResumeHandler.
     */
    private boolean _cbJumlahLoading;

    public NilaiTerakhirActivity()
    {
        // judul report
        super("AKADEMIK", "Nilai Terbaru");
    }

    @Override
    protected void onResumeHandler()
    {
        // The spinner is filled before any request is sent, because sendRequestReportToSchool
        // reads its selected key. A null cache lookup means no server reply has been saved under
        // AppRuntime.CACHE_ID_1 yet, so the report is fetched instead.
        try
        {
            // bila session siswa tidak ada, balik ke home
            if (!isStudentSessionAvailable())
                return;

            // load combo jumlah
            showSpJumlah(loadSpJumlah());

            // ambil data report dari cache
            String formatNilai = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);

            // bila blum ada di cache
            if (formatNilai == null)
                // kirim request ke sekolah
                sendRequestReportToSchool();
            else
                // bila sudah ada di cache
                processReportData(formatNilai, false);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "NilaiTerakhirAct_onResumeHandler()", Msg.appErr("anb01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // bila session siswa tidak ada, balik ke home
        if (!isStudentSessionAvailable())
        {
            // No request is sent on this path, so the swipe indicator is stopped here; otherwise
            // it would keep spinning.
            onFinishSwipeRefresh();
            return;
        }

        // kirim request ke sekolah
        sendRequestReportToSchool();
    }

    @Override
    protected void onCreateHandler()
    {
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. When it is not set, it opens
     * HomeActivity and finishes this activity as a side effect, so callers only need to return on
     * false. Any exception is logged and also yields false.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            boolean result = false;

            if (AppRuntime.StudentSession != null)
                result = true;
            else
            {
                // session siswa tidak ada, balik ke Home
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }

            return result;
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("NilaiTerakhirAct.isStudentSessionAvailable", ex.getMessage(), ex);
        }

        return false;
    }

    // bikin tampilan custom
    @Override
    protected void createCustomView()
    {
        // One white horizontal row is added to _lySelectionList, holding a label, the spinner and
        // a trailing label, so it reads as "Data: [n] nilai terakhir". The first label's width
        // goes through AppRuntime.adjustScreenWidth.
        LinearLayout ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.HORIZONTAL);
        ly.setLayoutParams(cLP(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        ly.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(ly);

        TextView tv = new TextView(this);
        tv.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), WRAP_CONTENT, 2, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setText("Data: ");
        ly.addView(tv);

        Spinner sp = new Spinner(this);
        sp.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 2, 2, 2, 2));
        ly.addView(sp);

        tv = new TextView(this);
        tv.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 5, 2, 2, 2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setText("nilai terakhir");
        ly.addView(tv);

        // handler combobox
        _spJumlah = new SpinnerLoader(this, sp, new NilaiTerakhirActivity.spJumlahOnChange());
    }

    // daftar pilihan jumlah dalam bentuk json
    private String loadSpJumlah()
    {
        // Builds a matrix of [key, label] pairs such as ["10", "  10  "]. The key is the count
        // sent to the server and the padded string is the text shown in the spinner. The matrix is
        // returned as JSON and parsed back in showSpJumlah.
        String result = "";

        // value list
        List<List<String>> dataList = new ArrayList<List<String>>();

        // jumlah 5
        List<String> values = new ArrayList<String>();
        values.add("5");
        values.add("   5 ");
        dataList.add(values);

        // jumlah 10
        values = new ArrayList<String>();
        values.add("10");
        values.add("  10  ");
        dataList.add(values);

        // jumlah 15
        values = new ArrayList<String>();
        values.add("15");
        values.add("  15  ");
        dataList.add(values);

        // jumlah 20
        values = new ArrayList<String>();
        values.add("20");
        values.add("  20  ");
        dataList.add(values);

        result = JsonUtil.toJson(dataList);

        return result;
    }

    private void showSpJumlah(String data)
    {
        try
        {
            // Raised before setPosition, whose selection event spJumlahOnChange then swallows.
            _cbJumlahLoading = true;

            List<List<String>> dataList = JsonUtil.parseToStringMatrix(data);

            int id = -1;
            // A LinkedHashMap keeps the spinner entries in list order. The loop also records the
            // index whose key equals AppRuntime.SELECTED_VALUE_1, so an earlier choice is
            // restored. For example, a stored "15" gives id 2, while an unset or unmatched value
            // falls back to position 0, which is "5".
            LinkedHashMap<String, String> masterList = new LinkedHashMap<String, String>();
            for (int k = 0; k < dataList.size(); k++)
            {
                List<String> values = dataList.get(k);

                masterList.put(values.get(0), values.get(1));
                if (values.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    id = k;
            }

            _spJumlah.showData(masterList);

            if (id == -1)
                _spJumlah.setPosition(0);
            else
                _spJumlah.setPosition(id);
        }
        catch (Exception ex)
        {
            // Cleared on failure so that a later user choice is not mistaken for the startup
            // event.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "NilaiTerakhirAct.showSpJumlah", Msg.appErr("anb22"), ex);
        }
    }

    // data tidak ada
    private void displayNoResult(String message)
    {
        // Appends to whatever _lyContent already holds. The server-reply path clears that layout
        // before calling here.
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _lyContent.addView(tv);
    }

    // proses hasil data
    private void processReportData(String data, boolean navigationMode)
    {
        // data is a JSON matrix with one row per grade and six columns: date, subject, exam type,
        // score, class mean and percentage. When navigationMode is true the data is a fresh server
        // reply, so it is saved and its cache id is stored for the next resume. Data read from the
        // cache passes false and is not saved again. A null parse returns early, but the finally
        // block still hides the loading label.
        try
        {
            // parse to values
            List<List<String>> dataList = JsonUtil.parseToStringMatrix(data);
            if (dataList == null)
                return;

            // cache data
            if (navigationMode)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            // bila ada data
            if (dataList.size() != 0)
            {
                // design layout
                TableGridDesignLayout desLayout = new TableGridDesignLayout();
                desLayout.setMinRowHeight(200);

                // cell color
                desLayout.CustomCellColor = new TableGridCustomCellColor()
                {
                    // Alternates backgrounds by column: col 0 (No) is white, col 1 (Pelajaran) is
                    // light blue and col 2 (Nilai) is white again.
                    @Override
                    public int cellColor(int col, int row)
                    {
                        if (col % 2 == 0)
                            return Color.parseColor("#ffffff");
                        else
                            return Color.parseColor("#eaf6ff");
                    }
                };

                desLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
                // Three headers are declared, but each row adds only two texts; the first column
                // takes the row-number style.
                desLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
                desLayout.HeaderList.addHeader("Pelajaran", 550);
                desLayout.HeaderList.addHeader("Nilai", 500);

                // column list styles
                // No
                desLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());

                // pelajaran
                desLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

                // nilai
                desLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

                // create data-model
                TableGridData dataModel = new TableGridData();
                for (int i = 0; i < dataList.size(); i++)
                {
                    List<String> values = dataList.get(i);

                    // row baru
                    TableGridData.RowData rd = dataModel.newRowData();

                    // pelajaran + jenis ujian
                    // col 0 = tanggal
                    // col 1 = pelajaran
                    // col 2 = jenis ujian
                    // col 3 = nilai
                    // col 4 = rerata
                    // col 5 = prosentase
                    StringBuilder sData = new StringBuilder();
                    // Merges three fields into the subject cell. For example, the values ["d",
                    // "Matematika", "UH", "85", "78", "90"] give "Matematika\nTanggal: d\nJenis
                    // Ujian: UH" here and "85\nRerata Kelas: 78\nPersentase: 90" in the next cell.
                    // A row with fewer than six entries throws, which is caught below and shown as
                    // a toast.
                    sData.append(values.get(1)).append("\nTanggal: ").append(values.get(0)).append("\nJenis Ujian: ").append(values.get(2));
                    rd.addText(sData.toString());

                    // nilai + rerata + prosentase
                    sData = new StringBuilder();
                    sData.append(values.get(3)).append("\nRerata Kelas: ").append(values.get(4)).append("\nPersentase: ").append(values.get(5));
                    rd.addText(sData.toString());

                    // add
                    dataModel.addRowData(rd);
                }

                // View
                TableGridContainer tgView = new TableGridContainer(this, _lyContent);
                // The grid is drawn into _lyContent.
                tgView.show(desLayout, dataModel);
            }
            else
            {
                // data tidak ada
                displayNoResult("Belum ada data Nilai Siswa");
            }
        } catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "NilaiTerakhirAct_processReportData()", Msg.appErr("anb02"), ex);
        }
        finally
        {
            // Runs on every path, including the early null return and errors, so the loading label
            // is never left visible after processing.
            setGui("ready");
        }

    }

    /**
     * Shows the loading label, builds a student-session request carrying the selected count, and
     * sends it as the "report" query parameter to the school gateway. The reply arrives
     * asynchronously in ServerResultListener. A failure before dispatch hides the label again and
     * shows a toast.
     */
    private void sendRequestReportToSchool()
    {
        try
        {
            setGui("wait");

            String jumlah = _spJumlah.getSelectedKey();

            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportAkadNilaiTerakhir, jumlah, "");

            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            hm.setQueryString("report", request);
            hm.execute();
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "NilaiTerakhirAct_sendRequestReportToSchool()", Msg.appErr("anb03"), ex);
        }
    }

    // gui handler
    @Override
    protected void setGui(String action)
    {
        try
        {
            // Action strings other than "wait" and "ready" do nothing, and any exception, such as
            // _tvLoading not yet being set, is swallowed.
            switch(action)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception ex)
        {
        }

    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // event class

    // hasil request ke server
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String uri, String response)
        {
            // These two calls run before any checks, so every reply ends the waiting state,
            // whatever its content.
            setGui("ready");

            onDataReceived();

            // handler hasil result
            try
            {
                // The old grid or message is removed first, so a reply that fails the checks below
                // leaves the content area empty.
                _lyContent.removeAllViews();

                // parse response
                ResponseInfo rv = ResponseReader.ParseResponseInfo(response);

                // The checks run in order: an unreadable reply, then a negative ServerStatus (the
                // school could not be reached), then a negative ExecCode (the school reported an
                // error), then ExecCode 0 (no result). Only a positive ExecCode reaches the grid.
                if (!rv.Valid)
                {
                    showToast(Msg.appErr("anb45a"));
                    ErrorHandler.Log("NilaiTerakhirAct_OnResponse", rv.Message, null);
                    return;
                }

                // connection error
                if (rv.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("anb45b"));
                    ErrorHandler.Log("NilaiTerakhirAct_OnResponse", rv.Message, null);
                    return;
                }

                // app error
                if (rv.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("anb45b"));
                    ErrorHandler.Log("NilaiTerakhirAct_OnResponse", rv.Message, null);
                    return;
                }

                // execCode 0 = no result
                if (rv.ExecCode == 0)
                {
                    // In this case Data carries the message text to display, not a matrix.
                    displayNoResult(rv.Data);
                    return;
                }

                // success [data = grid string]
                processReportData(rv.Data, true);
            }
            catch (Exception ex)
            {
                setGui("ready");

                ErrorHandler.InformToast(NilaiTerakhirActivity.this, "ServerResultListener_OnResponse", Msg.appErr("anb04"), ex);
            }

        }

        @Override
        public void OnError(String uri, String response, Exception e)
        {
            // This covers a transport failure: it informs the user, ends the waiting state and
            // logs the error, leaving the content area as it was.
            showToast(Msg.connJsErr("anb45d"));
            onDataReceived();
            ErrorHandler.Log("NilaiTerakhir_ServerResult_onError", e.getMessage(), e);
        }

    }

    /**
     * Skips the event fired while showSpJumlah fills the spinner. Otherwise it stores the chosen
     * key in AppRuntime.SELECTED_VALUE_1, so showSpJumlah restores it next time, and requests the
     * report with the new count.
     */
    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // 'handle on startup'
            if (_cbJumlahLoading == true)
            {
                _cbJumlahLoading = false;
                return;
            }

            // ambil nilai pilihan
            String id = _spJumlah.getSelectedKey();
            AppRuntime.SELECTED_VALUE_1 = id;

            // kirim request ke sekolah
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    }
}

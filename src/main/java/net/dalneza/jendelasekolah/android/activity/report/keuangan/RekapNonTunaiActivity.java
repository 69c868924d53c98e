/*
 * Shows a student's non-cash transaction recap as a table. On resume the report JSON is read from
 * the local cache, and it is fetched from the school gateway when nothing is cached or the user
 * swipes to refresh. The server reply reaches ServerResultListener, which checks its validity,
 * server status and execution code before handing the data to processReportData. That method
 * stores the raw JSON in the cache, sets up headers and column styles, and adds one row per
 * record. Each row's "lihat" link opens RiwayatNonTunaiActivity. A student session must exist
 * before any load; without one the user is sent to HomeActivity.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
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

public class RekapNonTunaiActivity extends BaseSwipeReportActivity {
    public RekapNonTunaiActivity() {
        super("KEUANGAN", "Rekap Transaksi Non Tunai");
    }

    @Override
    protected void createCustomView() { }

    @Override
    protected void onCreateHandler() { }

    @Override
    protected void onResumeHandler() {
        try {
            if (!isStudentSessionAvailable())
                return;

            // Reads the cached JSON under Tag.REPORT_IDENTITY_1 with the id held in
            // AppRuntime.CACHE_ID_1, which processReportData sets when it caches a server reply; a
            // null result means nothing is cached, so a network request is sent instead.
            String tmp = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);

            if (tmp == null)
                sendRequestReportToSchool();
            else {
                // Removes whatever an earlier resume or response drew before drawing again.
                _lyContent.removeAllViews();
                // Passes false because this content came from the cache, so it is not saved a
                // second time.
                processReportData(tmp, false);
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(
                    this,
                    "RekapNonTunaiAct.onResumeHandler",
                    Msg.appErr("arnt01"),
                    ex);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // No request will be sent here, so the refresh indicator has to be ended directly.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestReportToSchool();
    }

    /**
     * Returns true only when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity,
     * finishes this screen and returns false; an exception also yields false, so callers simply
     * stop.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null)
                return true;

            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
            finish();

            return false;
        } catch (Exception ex) {
            ErrorHandler.Log("RekapNonTunaiAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Parses content into rows of strings. A null parse result returns quietly, and the finally
     * block still hides the loading text. The content is cached only after a successful parse, so
     * data that fails to parse never replaces the cache; saving also replaces
     * AppRuntime.CACHE_ID_1 with the id from saveClear, which onResumeHandler reads next time.
     */
    private void processReportData(String content, boolean storeToCache) {
        List<List<String>> lstOutstandingTagihan;

        try {
            lstOutstandingTagihan = JsonUtil.parseToStringMatrix(content);

            if (lstOutstandingTagihan == null)
                return;

            if (storeToCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, content);

            // An empty list shows a "no data" text instead of an empty table.
            if (lstOutstandingTagihan.size() != 0) {
                // membuat design / visual table
                TableGridDesignLayout designLayout = new TableGridDesignLayout();

                // custom warna baris di cell
                designLayout.CustomCellColor = new TableGridCustomCellColor() {
                    @Override
                    public int cellColor(int cellRow, int cellCol) {
                        // Alternates row backgrounds: rows 0 and 2 are white and row 1 is light
                        // blue.
                        if (cellRow % 2 == 0)
                            return Color.parseColor("#ffffff");
                        else
                            return Color.parseColor("#eaf6ff");
                    }
                };

                designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();

                // menambahkan kolom-kolom yang akan ditampilkan di table
                designLayout.HeaderList.addHeader("No", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 100);
                // The five headers have widths 100, 450, 150, 320 and 320. They are matched by
                // position with the column styles below and with the order in which cells are
                // added to each row.
                designLayout.HeaderList.addHeader("Bulan", Gravity.LEFT, 450);
                designLayout.HeaderList.addHeader("Jumlah", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 150);
                designLayout.HeaderList.addHeader("Total", Gravity.RIGHT, 320);
                designLayout.HeaderList.addHeader("Riwayat", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 320);

                // menentukan style teks di kolom-kolom
                designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
                // Styles are listed in the same column order as the headers: row number, plain
                // text, centred 13-size text, currency, then a centred link label.
                designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
                designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
                designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
                designLayout.ColumnStyleList.addLinkLabelStyle(TableGridCellStyle.setLinkLabelStyle(13, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

                // membuat data item
                TableGridData tableData = new TableGridData();
                String tmpTag;

                for (int i = 0; i < lstOutstandingTagihan.size(); i++) {
                    List<String> rowOutstandingTagihan = lstOutstandingTagihan.get(i);

                    // Builds the history tag from fields 3 and 4 of the row; for example, "7" and
                    // "12" give "[7,12]". A row with fewer than five fields throws here, and the
                    // catch below reports it with code arnt02.
                    tmpTag = "[" + rowOutstandingTagihan.get(3) + "," + rowOutstandingTagihan.get(4) + "]";

                    // terapkan layout dan data
                    TableGridData.RowData rowTableData = tableData.newRowData();

                    // Fields 0 to 2 are added as text cells in order, followed by the link cell.
                    rowTableData.addText(rowOutstandingTagihan.get(0));
                    rowTableData.addText(rowOutstandingTagihan.get(1));
                    rowTableData.addText(rowOutstandingTagihan.get(2));
                    // The click listener gets back the tag set on this cell and forwards it
                    // unchanged.
                    rowTableData.addLinkLabel("lihat", tmpTag, new TableGridCellListener() {
                        @Override
                        public void OnCellClick(String tag, Object rawValue) {
                            showRiwayatNonTunai(tag);
                        }
                    });

                    tableData.addRowData(rowTableData);
                }

                // buat tampilan table
                TableGridContainer tg = new TableGridContainer(this, _lyContent);

                tg.show(designLayout, tableData);
            } else
                displayNoResult("Belum ada data Transaksi Non Tunai");
        } catch (Exception ex) {
            ErrorHandler.InformToast(
                    this,
                    "RekapNonTunaiAct_onResumeHandler",
                    Msg.appErr("arnt02"),
                    ex);
        } finally {
            // Runs on every path, including a null parse and exceptions, so the loading text never
            // stays visible.
            setGui("ready");
        }
    }

    /**
     * Resets AppRuntime.SELECTED_VALUE_5 and the cache entries under REPORT_IDENTITY_5 and
     * REPORT_IDENTITY_6 before opening the history screen, which gets the row tag as the extra
     * "jsontag".
     */
    private void showRiwayatNonTunai(String tag) {
        try {
            // reset short storage
            AppRuntime.SELECTED_VALUE_5 = "";
            CacheDataManager.clear(Tag.REPORT_IDENTITY_5);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_6);

            Intent i = new Intent(getApplicationContext(), RiwayatNonTunaiActivity.class);
            i.putExtra("jsontag", tag);

            startActivity(i);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this,
                    "RekapNonTunaiAct.showRiwayatNonTunai()",
                    Msg.appErr("arnt52"),
                    ex);
        }
    }

    /**
     * Shows the loading text, builds a request from the student session with report code
     * UserProtocol.ReportKeuRekapNonTunaiSiswa and empty other fields, and sends it as the
     * "report" query parameter to the school gateway. The result arrives later in
     * ServerResultListener.
     */
    private void sendRequestReportToSchool() {
        HttpManager webRequest;
        String reqString;

        try {
            setGui("wait");

            // terapkan library pembuat request
            reqString = RequestBuilder.CreateWithStudentSession(
                    "",
                    "",
                    UserProtocol.ReportKeuRekapNonTunaiSiswa,
                    "",
                    "");

            // kirim via HttpManager
            webRequest = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            webRequest.setQueryString("report", reqString);
            webRequest.execute();
        } catch (Exception ex) {
            // No callback will follow a failure here, so the loading text is hidden in this catch.
            setGui("ready");
            ErrorHandler.InformToast(this,
                    "RekapNonTunaiAct_sendRequestReportToSchool()",
                    Msg.appErr("arnt03"),
                    ex);
        }
    }

    @Override
    protected void setGui(String mode) {
        // Only "ready" and "wait" are recognised; any other mode leaves the loading text as it is.
        switch (mode) {
            case "ready":
                _tvLoading.setVisibility(View.GONE);
                break;

            case "wait":
                _tvLoading.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Appends a text view without clearing the layout first; callers clear _lyContent beforehand.
     */
    private void displayNoResult(String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        _lyContent.addView(tv);
    }

    private void showToast(String text) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    // ---------------------------------------------------------------------------------------------

    private class ServerResultListener implements HttpManagerListener {
        /**
         * Hides the loading text and calls onDataReceived before parsing, so both happen even if
         * parsing throws. Checks run in order: invalid response, negative server status, negative
         * execution code, then an execution code of zero, which shows dto.Data as the no-result
         * message. Only a positive code renders and caches the data.
         */
        @Override
        public void OnResponse(String RequestTag, String Response) {
            ResponseInfo dto;

            setGui("ready");
            onDataReceived();

            try {
                _lyContent.removeAllViews();

                dto = ResponseReader.ParseResponseInfo(Response);

                if (!dto.Valid) {
                    setGui("ready");
                    showToast(Msg.appErr("arnt04a"));
                    ErrorHandler.Log("RekapNonTunai_OnResponse", dto.Message, null);
                } else if (dto.ServerStatus < 0) {
                    setGui("ready");
                    showToast(Msg.connSchoolErr("arnt04b"));
                    ErrorHandler.Log("RekapNonTunai_OnResponse", dto.Message, null);
                } else if (dto.ExecCode < 0) {
                    setGui("ready");
                    showToast(Msg.appSchoolErr("arnt04c"));
                    ErrorHandler.Log("RekapNonTunai_OnResponse", dto.Message, null);
                } else if (dto.ExecCode == 0) {
                    setGui("ready");
                    displayNoResult(dto.Data);
                } else {
                    // Passes true so a fresh server reply replaces the cached copy.
                    processReportData(dto.Data, true);
                }
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(
                        RekapNonTunaiActivity.this,
                        "RekapNonTunaiAct_OnResponse",
                        Msg.appErr("arnt06"),
                        ex);
            }
        }

        /**
         * A transport failure hides the loading text, ends the refresh state, shows a
         * connection-error toast with code arnt04d and logs the exception; no content is changed.
         */
        @Override
        public void OnError(String requestTag, String message, Exception ex) {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("arnt04d"));
            ErrorHandler.Log("RekapNonTunaiAct_onError", ex.getMessage(), ex);
        }
    }
}

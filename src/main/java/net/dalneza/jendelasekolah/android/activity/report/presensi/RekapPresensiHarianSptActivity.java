/*
 * Shows a student's monthly fingerprint attendance summary as a table. On resume it draws the
 * table from a cached JSON response, or fetches it from the school gateway if nothing is cached. A
 * swipe refresh always fetches. A successful response is cached, then drawn through
 * showRekapPresensiHarianSpt. Each row's detail icon opens DetailHarianSptActivity with that row's
 * range string. Every path first checks AppRuntime.StudentSession and falls back to HomeActivity
 * when it is missing.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class RekapPresensiHarianSptActivity extends BaseSwipeReportActivity {
    public RekapPresensiHarianSptActivity() {
        super("PRESENSI", "Rekap Presensi Harian Fingerprint");
    }

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {
        if (!isStudentSessionAvailable()) {
            return;
        }

        // The cache entry is looked up by tag together with AppRuntime.CACHE_ID_1, which
        // showRekapPresensiHarianSpt replaces after each successful fetch; null means nothing is
        // cached yet, so a request is sent instead.
        String jsonResponse = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
        if (jsonResponse == null) {
            sendRequestToSchool();
        } else {
            // Passes false because this JSON already came from the cache and needs no second save.
            showRekapPresensiHarianSpt(jsonResponse, false);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        if (!isStudentSessionAvailable()) {
            // No request is sent on this path, so the refresh state is ended here instead of in a
            // response callback.
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }

    @Override
    protected void createCustomView() { }

    /**
     * Returns true only when a session exists. Otherwise it opens HomeActivity, finishes this
     * screen and returns false so the caller stops. Any exception is logged and also counts as no
     * session.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null) {
                return true;
            }

            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
            finish();
            return false;
        }
        catch (Exception e) {
            ErrorHandler.Log("RekapPresensiHarianSpt.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * If the JSON parses to null, nothing is drawn and no cache is written, but the finally block
     * still hides the loading indicator.
     */
    private void showRekapPresensiHarianSpt(String jsonResponse, boolean isSaveCache) {
        try {
            List<List<String>> table = JsonUtil.parseToStringMatrix(jsonResponse);
            if (table != null) {
                if (isSaveCache) {
                    // The id returned by saveClear becomes the new CACHE_ID_1, so the next
                    // onResumeHandler reads this fresh copy instead of fetching again.
                    AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonResponse);
                }

                TableGridDesignLayout design = new TableGridDesignLayout();
                design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
                // Header text is centred both ways, while each column below sets its own
                // alignment.
                design.HeaderStyle.TextAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL;
                design.HeaderList.addHeader("No", Gravity.CENTER, 100);
                design.HeaderList.addHeader("Bulan", 350);
                design.HeaderList.addHeader("Hadir", Gravity.CENTER, 200);
                design.HeaderList.addHeader("Belum Ada Data", Gravity.CENTER, 225);
                design.HeaderList.addHeader("Riwayat", Gravity.CENTER, 200);

                design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(14, Gravity.LEFT));
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, Gravity.CENTER));
                design.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(18, Gravity.CENTER));
                design.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

                TableGridData data = new TableGridData();
                // Every row must have at least five entries, because indices 0 to 4 are read; a
                // shorter row throws and is reported through the catch below.
                for (int i = 0; i < table.size(); i++) {
                    TableGridData.RowData row = data.newRowData();

                    // Columns 3 and 4 are joined in brackets, e.g. "x" and "y" become "[x,y]", and
                    // this string is registered with the row's detail icon.
                    String scanRange = "[" + table.get(i).get(3) + "," + table.get(i).get(4) + "]";
                    row.addText(table.get(i).get(0));
                    row.addText(table.get(i).get(1));
                    row.addText(table.get(i).get(2));
                    row.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_rincian), scanRange, new TableGridCellListener() {
                        @Override
                        public void OnCellClick(String cellId, Object tag) {
                            // The clicked cell's id is passed on as the range for the detail
                            // screen.
                            showDetail(cellId);
                        }
                    });

                    data.addRowData(row);
                }

                // The grid is drawn into _lyContent, which OnResponse empties before each new
                // result.
                TableGridContainer container = new TableGridContainer(this, _lyContent);
                container.show(design, data);
            }
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RekapPresensiHarianSptAct.showRekapPresensiHarianSpt", Msg.appErr("aprhf03"), e);
        } finally {
            setGui("ready");
        }
    }

    private void showDetail(String rangeScan) {
        try {
            // Resets the selected value and clears both detail caches, so the detail screen cannot
            // show data from an earlier selection.
            AppRuntime.SELECTED_VALUE_5 = "";
            CacheDataManager.clear(Tag.REPORT_IDENTITY_5);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_6);

            Intent i = new Intent(getApplicationContext(), DetailHarianSptActivity.class);
            // The range string reaches DetailHarianSptActivity under the "jsontag" extra.
            i.putExtra("jsontag", rangeScan);
            startActivity(i);
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "RekapPresensiHarianSptAct.showDetail", Msg.appErr("aprhf04"), e);
        }
    }

    // -------------------------- [All Network Operation] --------------------------
    private void sendRequestToSchool() {
        try {
            // The loading indicator is shown before the request, and the catch hides it again if
            // building or starting the request fails.
            setGui("wait");

            // The request carries the student session and the attendance-summary protocol
            // constant, and is sent as the "rekappresensiharian" query parameter.
            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPresensiHarianRekapSpt, "", "");
            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            http.setQueryString("rekappresensiharian", request);
            http.execute();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "RekapPresensiHarianSptAct.sendRequestToSchool", Msg.appErr("aphrf01"), e);
        }
    }

    /**
     * Checks each response in this order: envelope validity, then server status, then execution
     * code. Each failure shows its own toast and stops before any table is drawn or cached.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String jsonResponse) {
            // The loading indicator and the data-received hook run first, so they take effect even
            // if handling the response throws.
            setGui("ready");
            onDataReceived();

            try {
                // Old content is removed before any outcome, so an error leaves the area empty
                // rather than showing a stale table.
                _lyContent.removeAllViews();

                ResponseInfo resp = ResponseReader.ParseResponseInfo(jsonResponse);
                if (!resp.Valid) {
                    showToast(Msg.appErr("aphrf02a"));
                    ErrorHandler.Log("RekapPresensiHarianSpt.OnResponse", resp.Message, null);
                    return;
                }

                if (resp.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aphrf02b"));
                    ErrorHandler.Log("RekapPresensiHarianSpt.OnResponse", resp.Message, null);
                    return;
                }

                // An execution code of 0 means no rows. The server's Data text is shown as a
                // message in place of a table, and the cache is left untouched.
                if (resp.ExecCode == 0) {
                    displayNoResult(resp.Data);
                    return;
                }

                if (resp.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aphrf02c"));
                    ErrorHandler.Log("RekapPresensiHarianSpt.OnResponse", resp.Message, null);
                    return;
                }

                // Only a positive execution code gets here, and its data is both drawn and cached.
                showRekapPresensiHarianSpt(resp.Data, true);
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(RekapPresensiHarianSptActivity.this, "RekapPresensiHarianSpt.OnResponse", e.getMessage(), e);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception error) {
            // Unlike OnResponse, this path leaves _lyContent as it is, so a previously drawn table
            // stays visible after a network failure.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aphrf02d"));
            ErrorHandler.Log("RekapPresensiHarianSpt.OnError", message, error);
        }
    }

    // -------------------------- [All GUI Functional] --------------------------
    @Override
    protected void setGui(String mode) {
        try {
            // Only "wait" and "ready" are recognised. Other modes are ignored, and exceptions,
            // such as the indicator not yet existing, are swallowed.
            switch (mode) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // nevermind this error
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a plain wrap-content TextView holding the server's message to the content area, which
     * OnResponse has already cleared.
     */
    private void displayNoResult(String messageInfo) {
        TextView tv = new TextView(this);
        tv.setText(messageInfo);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);

        _lyContent.addView(tv);
    }
}

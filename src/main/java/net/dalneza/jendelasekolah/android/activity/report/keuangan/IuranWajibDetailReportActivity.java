/*
 * Shows the payment history for one mandatory fee of the current student, and lets the user pick
 * how many recent payments to fetch (5, 10 or 15). On resume it fills the count spinner, then
 * draws the cached JSON rows or asks the school gateway for them. Swipe-refresh and spinner
 * changes always send a new request. Replies reach ServerResultListener, which clears the content
 * area, checks the response codes and passes the rows to showIuranWajibDetail, which caches them
 * and builds the table. The _cbJumlahLoading flag ties spinner loading to its listener, so setting
 * the position from code does not send an extra request.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class IuranWajibDetailReportActivity extends BaseSwipeReportActivity
{
    /**
     * Read from the "idbesarjtt" extra; sent as the first element of the request parameter list.
     */
    private String _idBesarJtt;
    /**
     * Created in createCustomView; its selected key is sent as the second request parameter.
     */
    private SpinnerLoader _spJumlah;
    /**
     * Set just before showSpJumlah sets a position, so the first onItemSelected call after loading
     * is ignored. That call clears it, and so does a load failure.
     */
    private boolean _cbJumlahLoading;

    public IuranWajibDetailReportActivity()
    {
        super("KEUANGAN", "Iuran Wajib");
    }

    @Override
    protected void onCreateHandler()
    {
        // If the "pembayaran" extra is missing, getStringExtra returns null and the title ends in
        // "null".
        _reportTitle = "Riwayat Pembayaran " + getIntent().getStringExtra("pembayaran");
        _idBesarJtt = getIntent().getStringExtra("idbesarjtt");
    }

    @Override
    protected void onResumeHandler()
    {
        try {
            if (!isStudentSessionAvailable())
                return;

            // The spinner is filled before the cache lookup because sendRequestReportToSchool
            // reads its selected key.
            showSpJumlah(loadSpJumlah());
            // The cache entry is found by REPORT_IDENTITY_3 and the id held in
            // AppRuntime.CACHE_ID_3, which is updated after each server load; null means nothing
            // is cached, so the report is requested.
            String iwRaw = CacheDataManager.getString(Tag.REPORT_IDENTITY_3, AppRuntime.CACHE_ID_3);
            if (iwRaw == null)
                sendRequestReportToSchool();
            else
                showIuranWajibDetail(iwRaw, false);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranWajibDetailAct.onResumeHandler", Msg.appErr("aiwd01"), ex);
        }
    }

    @Override
    protected void onSwipeRefresh()
    {
        // With no session no reply will arrive, so the refresh indicator must be stopped here.
        if (!isStudentSessionAvailable()) {
            onFinishSwipeRefresh();
            return;
        }
        sendRequestReportToSchool();
    }

    /**
     * Returns true only when StudentSession is set; otherwise it opens HomeActivity and finishes
     * this screen. Any exception is logged and gives false.
     */
    private boolean isStudentSessionAvailable()
    {
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        } catch (Exception ex) {
            ErrorHandler.Log("IuranWajibDetailAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void setGui(String s)
    {
        try {
            // Only "wait" and "ready" change the loading label; any other string does nothing.
            switch (s) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the selection row above the report: a label, the count spinner and a trailing label.
     * The spinner is wrapped in SpinnerLoader with spJumlahOnChange as its listener.
     */
    @Override
    protected void createCustomView()
    {
        LinearLayout lyPembayaran = new LinearLayout(this);
        lyPembayaran.setOrientation(LinearLayout.HORIZONTAL);
        lyPembayaran.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyPembayaran.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyPembayaran);

        TextView tvLabel = new TextView(this);
        tvLabel.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvLabel.setText("Data: ");
        lyPembayaran.addView(tvLabel);

        Spinner spPembayaran = new Spinner(this);
        spPembayaran.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        lyPembayaran.addView(spPembayaran);
        _spJumlah = new SpinnerLoader(this, spPembayaran, new spJumlahOnChange());

        TextView tvLabel2 = new TextView(this);
        tvLabel2.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
        tvLabel2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvLabel2.setText("pembayaran terakhir");
        lyPembayaran.addView(tvLabel2);
    }

    /**
     * Parses a JSON matrix of [key, label] pairs into an insertion-ordered map, so the spinner
     * keeps the given order. It selects the entry whose key equals AppRuntime.SELECTED_VALUE_2,
     * else the first; for example, a stored "10" selects index 1.
     */
    private void showSpJumlah(String json)
    {
        try {
            _cbJumlahLoading = true;
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            int selectedIndex = -1;

            LinkedHashMap<String, String> list = new LinkedHashMap<>();
            for (int i = 0; i < data.size(); i++) {
                List<String> rec = data.get(i);
                String key = rec.get(0);
                String val = rec.get(1);

                list.put(key, val);
                if (key.equals(AppRuntime.SELECTED_VALUE_2))
                    selectedIndex = i;
            }

            _spJumlah.showData(list);
            if (selectedIndex == (-1)) {
                _spJumlah.setPosition(0);
            } else {
                _spJumlah.setPosition(selectedIndex);
            }
        } catch (Exception ex) {
            // Reset on failure so the next user selection is not ignored.
            _cbJumlahLoading = false;
            ErrorHandler.InformToast(this, "IuranWajibDetailAct.showSpJumlah", Msg.appErr("aiwd22"), ex);
        }
    }

    /**
     * Builds the fixed options with keys "5", "10" and "15" and space-padded labels. They are
     * serialized to JSON so they take the same parsing path in showSpJumlah.
     */
    private String loadSpJumlah()
    {
        List<List<String>> data = new ArrayList<>();

        List<String> d1 = new ArrayList<>();
        d1.add("5");
        d1.add("   5 ");
        data.add(d1);

        List<String> d2 = new ArrayList<>();
        d2.add("10");
        d2.add("  10  ");
        data.add(d2);

        List<String> d3 = new ArrayList<>();
        d3.add("15");
        d3.add("  15  ");
        data.add(d3);

        return JsonUtil.toJson(data);
    }

    // server communication methods
    protected void sendRequestReportToSchool()
    {
        try {
            setGui("wait");

            // The parameter is the JSON list [fee id, selected count], for example the fee id
            // followed by "10".
            List<String> pIds = new ArrayList<>();
            pIds.add(_idBesarJtt);
            pIds.add(_spJumlah.getSelectedKey());

            String idJenisJurnal = JsonUtil.toJson(pIds);
            String query = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuIuranWajibDetail, idJenisJurnal, "");
            // The reply goes to ServerResultListener, which hides the loading label; if setup
            // throws, the catch below hides it instead.
            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            hm.setQueryString("report", query);
            hm.execute();

        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "IuranWajibDetailAct.sendRequestReportToSchool()", Msg.appErr("aiwd02"), ex);
        }
    }

    /**
     * Shows the server's message as a plain label in the content area.
     */
    private void displayNoResult(String message)
    {
        TextView tv = new TextView(this);
        tv.setText(message);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvLp);
        _lyContent.addView(tv);
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showIuranWajibDetail(String stringData, boolean fromServer)
    {
        try {
            List<List<String>> data = JsonUtil.parseToStringMatrix(stringData);
            // The finally block still runs on this early return, so the loading label is hidden.
            if (data == null)
                return;

            // Only server data is saved, and the returned id replaces CACHE_ID_3, so the next
            // resume draws this copy instead of requesting.
            if (fromServer)
                AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, stringData);

            // tablegrid
            TableGridDesignLayout designLayout = new TableGridDesignLayout();
            // Alternating shading: even rows (row 0 included) are white, odd rows light blue.
            designLayout.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int col)
                {
                    if (row % 2 == 0)
                        return Color.parseColor("#ffffff");
                    return Color.parseColor("#eaf6ff");
                }
            };
            designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Six headers with their widths; the column styles below follow the same order.
            designLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            designLayout.HeaderList.addHeader("Tanggal", Gravity.CENTER, 250);
            designLayout.HeaderList.addHeader("Pembayaran", Gravity.RIGHT, 320);
            designLayout.HeaderList.addHeader("Diskon", Gravity.RIGHT, 300);
            designLayout.HeaderList.addHeader("Dibayarkan", Gravity.RIGHT, 320);
            designLayout.HeaderList.addHeader("Keterangan", Gravity.CENTER, 450);

            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle(Gravity.CENTER));
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle("#008000"));  // diskon, color: green
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle("#0000FF"));  // dibayarkan, color: blue
            designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            TableGridData tableData = new TableGridData();
            int i = 0;
            // Each record must have at least five entries; a shorter record throws, and the catch
            // shows an error toast.
            while (i < data.size()) {
                List<String> record = data.get(i);
                TableGridData.RowData rd = tableData.newRowData();

                rd.addText(record.get(0));
                rd.addText(record.get(1));
                rd.addText(record.get(2));
                rd.addText(record.get(3));
                rd.addText(record.get(4));

                tableData.addRowData(rd);
                i++;
            }

            new TableGridContainer(this, _lyContent).show(designLayout, tableData);

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "IuranWajibDetailAct_showIuranWajibDetail", Msg.appErr("aiwd07"), ex);
        } finally {
            // Hides the loading label on success, on an early return and on error.
            setGui("ready");
        }
    }

    private class spJumlahOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Ignores the call that the spinner load causes from code; only a real user choice
            // passes.
            if (_cbJumlahLoading) {
                _cbJumlahLoading = false;
                return;
            }

            // Stores the choice globally so a later showSpJumlah reselects it, then fetches the
            // report again.
            AppRuntime.SELECTED_VALUE_2 = _spJumlah.getSelectedKey();
            sendRequestReportToSchool();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    }

    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String s, String data)
        {
            // Loading and refresh state end before parsing, so they stop even if parsing fails.
            setGui("ready");
            onDataReceived();
            try {
                // Earlier content is removed first, so every error path below leaves the area
                // empty.
                _lyContent.removeAllViews();

                ResponseInfo resp = ResponseReader.ParseResponseInfo(data);
                // Checked in order: an invalid response, a negative server status, then a negative
                // exec code; each shows a toast and logs. An exec code of zero shows Data as a
                // message, and a positive code draws and caches the table.
                if (!resp.Valid) {
                    showToast(Msg.appErr("aiwd04a"));
                    ErrorHandler.Log("IuranWajibDetail_OnResponse", resp.Message, null);
                    return;
                }

                if (resp.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("aiwd04b"));
                    ErrorHandler.Log("IuranWajibDetail_OnResponse", resp.Message, null);
                    return;
                }

                if (resp.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("aiwd04c"));
                    ErrorHandler.Log("IuranWajibDetail_OnResponse", resp.Message, null);
                    return;
                }

                if (resp.ExecCode == 0) {
                    displayNoResult(resp.Data);
                    return;
                }

                showIuranWajibDetail(resp.Data, true);
            } catch (Exception ex) {
                ErrorHandler.InformToast(IuranWajibDetailReportActivity.this, "IuranWajibDetailAct_ServerResult_OnResponse", Msg.appErr("aiwd03"), ex);
            }
        }

        @Override
        public void OnError(String s, String message, Exception ex)
        {
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("aiwd04d"));
            ErrorHandler.Log("IuranWajibDetailAct_ServerResult_onError", message, ex);
        }
    }
}

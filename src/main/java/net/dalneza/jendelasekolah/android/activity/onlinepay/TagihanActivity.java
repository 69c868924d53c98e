/*
 * Loads and shows the signed-in student's bills in a scrolling report screen. On every resume it
 * checks for a student session, or else sends the user home, then posts a "DaftarTagihan" request
 * to the online pay gateway. ServerResultListener checks the outer and inner return codes, clears
 * the content area and hands the records to showDaftarTagihan. That method caches the raw records
 * and draws one grid row per bill. The "muat ulang" link reruns the fetch, and each row's detail
 * icon opens TagihanRincianActivity with that row as JSON.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellListener;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellStyle;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridContainer;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridData;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TagihanActivity extends BaseScrollReportActivity {

    public TagihanActivity() { super("PEMBAYARAN", "Tagihan");}

    /**
     * Nothing is loaded at creation; the fetch lives in onResumeHandler so it reruns each time the
     * screen comes back to the front.
     */
    @Override protected void onCreateHandler() {

    }

    /**
     * Returns false either when there is no session, after starting HomeActivity and finishing
     * this screen, or when the check throws. Callers must stop on false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession == null ) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
        } catch(Exception e) {
            ErrorHandler.Log("TagihanAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Override protected void onResumeHandler() {

        // This guard must come first because fetchDaftarTagihanInfo reads SchoolId and DalnezaId
        // from AppRuntime.StudentSession without its own null check.
        if (!isStudentSessionAvailable()) { return; }

        fetchDaftarTagihanInfo();
    }

    private TextView _tvMuatUlang;
    private boolean _isCheckExpired = false;

    /**
     * Puts the school id, the operation name and the student's DalnezaId in the request,
     * serialises it to JSON and wraps it as a query string for the pay gateway. The response comes
     * back asynchronously through ServerResultListener. If anything fails before the request is
     * sent, the catch restores the ready state so the loading label and the disabled reload link
     * are not left stuck.
     */
    private void fetchDaftarTagihanInfo() {
        try {
            setGui("wait");

            OnlinePayData postData = new OnlinePayData();

            postData.SchoolId = AppRuntime.StudentSession.SchoolId;
            postData.Op = "DaftarTagihan";
            postData.DalnezaId = AppRuntime.StudentSession.DalnezaId;

            String queryString = RequestBuilder.CreateSchoolDataQs(
                    JsonUtil.toJson(postData)
            );

            HttpManager hm = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            // The call id "taqihaninfo" must match the string OnResponse compares against, or the
            // reply is parsed but never drawn.
            hm.setQueryString("taqihaninfo", queryString);
            hm.execute();
        }
        catch(Exception e) {
            setGui("ready");

            ErrorHandler.InformToast(this, "DaftarTagihanAct.fetchDaftarTagihanInfo", Msg.appErr("jsqt6"), e);
        }
    }

    /**
     * Only "wait" and "ready" change anything; any other state is ignored. Exceptions are
     * swallowed, so a null view here fails silently.
     */
    @Override protected void setGui(String state) {

        try {
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    // Disabling the reload link while a request is in flight stops repeated taps
                    // from firing overlapping fetches.
                    _tvMuatUlang.setEnabled(false);

                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvMuatUlang.setEnabled(true);

                    break;
            }
        }
        catch(Exception e) {

        }
    }

    @Override
    protected void createCustomView() {
        _tvMuatUlang = new TextView(this);
        _tvMuatUlang.setLayoutParams(cLP(WC, WC, 0, 5, 20,0,  Gravity.END));
        _tvMuatUlang.setTextColor(Color.parseColor("#0000ff"));
        _tvMuatUlang.setText("muat ulang");
        _lyReportMenu.addView(_tvMuatUlang);

        _tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored whenever AppRuntime.IsAllowedFetchData rejects the stored
                // LastTimeFetchData.
                if (!AppRuntime.IsAllowedFetchData(LastTimeFetchData)) {
                    return;
                }

                fetchDaftarTagihanInfo();
            }
        });
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String callID, String result) {
            // The UI is unlocked before parsing, so even a malformed reply leaves the reload link
            // usable.
            setGui("ready");
            onDataReceived();

            try {
                // The reply is a two-level envelope. The outer header is decoded with
                // SecureData.DeltaResponse, and a negative Value there means the reply could not
                // be read. Its Data holds a second GenericReturn whose negative Value carries the
                // server's own message in Text.
                GenericReturn hdr = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (hdr.Value < 0) {
                    Box.Sorry(TagihanActivity.this, Msg.appErr("j3ep61"));

                    ErrorHandler.Log("DaftarTagihanAct.OnResponse", "Gagal membaca response", null);

                    return;
                }

                GenericReturn body = GenericReturn.fromJson(hdr.Data.toString());

                if (body.Value < 0) {
                    Box.Sorry(TagihanActivity.this, Msg.customErr(body.Text, "j3ep62"));

                    ErrorHandler.Log("DaftarTagihanAct.OnResponse", body.Text, null);

                    return;
                }

                if (callID.equals("taqihaninfo")) {
                    // Old rows are removed first so a reload replaces the list rather than
                    // appending to it.
                    _lyContent.removeAllViews();

                    showDaftarTagihan(body.Data.toString(), true);
                }
            }
            catch(Exception e) {
                ErrorHandler.InformToast(TagihanActivity.this, "DaftarTagihanAct.OnResponse()", Msg.appErr("j3ep63"), e);
            }
        }

        @Override
        public void OnError(String callId, String result, Exception error) {
            setGui("ready");
            onDataReceived();

            Box.Sorry(TagihanActivity.this, MsgBox.connJsErr("j3ep64"));
            ErrorHandler.Log("DaftarTagihanAct.OnError()", error.getMessage(), error);
        }
    }

    private void displayNoResult(String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));

        _lyContent.addView(tv);
    }

    /**
     * A null parse result returns quietly and leaves the content area empty. When saveCache is
     * true, the raw records string is stored under Tag.REPORT_IDENTITY_1 and the returned id is
     * kept in AppRuntime.CACHE_ID_1.
     */
    private void showDaftarTagihan(String records, boolean saveCache) {

        try {
            List<List<String>> lis = JsonUtil.parseToStringMatrix(records);
            if (lis == null) return;

            if (saveCache) {
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, records);
            }

            CompactGridDesignLayout design = new CompactGridDesignLayout();
            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            design.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();
            design.SubTitleStyle = CompactGridCellStyle.defaultSubTextStyle();

            // There are two columns: a narrow row-number column of width 80 and a wide bill column
            // of width 900.
            design.HeaderList.addHeader("No", Gravity.CENTER, 80);
            design.HeaderList.addHeader("Tagihan", Gravity.CENTER, 900);

            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());
            design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());

            CompactGridData data = new CompactGridData();
            // Each record is read by fixed position. Index 6 is shown as a rupiah amount, indexes
            // 5 and 9 are joined as the subtitle ("A  |  B"), index 4 is the bill number, and
            // indexes 2 and 3 give the Indonesian month name and the value after it. A record with
            // fewer than ten entries throws here, and the catch then shows a toast with no grid at
            // all, because the grid is only drawn after the loop.
            for(int i=0; i<lis.size(); i++) {
                List<String> row = lis.get(i);

                // The whole record is serialised and bound to the detail icon, so the click
                // handler receives this row's full data without a second lookup.
                String json = JsonUtil.toJson(row);

                CompactGridData.RowData rowData = data.newRowData();

                rowData.MainTitle = CurrencyUtil.NumberToRupiah(row.get(6));
                rowData.SubTitle = row.get(5) + "  |  " + row.get(9);
                String msg = "Nomor Tagihan: " + row.get(4) + "\n" +
                        "Bulan Tagihan: " + DateUtil.InaMonthName(row.get(2)) + " " + row.get(3);

                rowData.TableData.addData(0, 0, msg);

                rowData.SubBitmapList.addBitmap(
                        ImageUtil.fromResource(this, R.drawable.ic_rincian),
                        json,
                        new ShowTagihanListener()
                );

                data.addRowData(rowData);
            }

            // The grid is built in memory and then drawn into _lyContent in one step.
            new CompactGridContainer(this, _lyContent).show(design, data);
        }
        catch(Exception e) {
            ErrorHandler.InformToast(this, "DaftarTagihanAct.showDaftarTagihan", Msg.appErr("jyzn5"), e);
        }
    }

    /**
     * Sends the clicked row's JSON as "jsontag", together with "showcheckout" set to "1", to
     * TagihanRincianActivity.
     */
    private class ShowTagihanListener implements CompactGridCellListener {
        @Override
        public void OnCellClick(String json, Object data) {
            try {
                Intent intent = new Intent(getApplicationContext(), TagihanRincianActivity.class);
                intent.putExtra("jsontag", json);
                intent.putExtra("showcheckout", "1");

                startActivity(intent);
            }
            catch(Exception e) {
                ErrorHandler.InformToast(TagihanActivity.this, "DaftarTagihanAct.ShowTagihanListener", Msg.appErr("j6cd2"), e);
            }
        }
    }

}

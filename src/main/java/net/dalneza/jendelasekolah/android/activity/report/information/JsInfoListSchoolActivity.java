/*
 * Lists the schools of one city, taking the province and city from the launching Intent.
 * onResumeHandler shows the list saved under Tag.REPORT_IDENTITY_3 or, on a miss, sends a
 * "ListSchool" request whose twice-wrapped reply is cached and drawn by showSchoolList. Each row's
 * button clears the Tag.REPORT_IDENTITY_4 slot and opens JsInfoSchoolDataActivity with the row's
 * first field as "schoolid". The cache slot is not keyed by city, so the right list depends on the
 * caller clearing it before launch.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.data.api.SchoolStatData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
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
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class JsInfoListSchoolActivity extends BaseScrollReportActivity {

    public JsInfoListSchoolActivity() { super("INFORMASI", "Komunitas Jendela Sekolah"); }

    /**
     * Both fields are read from the Intent extras in onCreateHandler. If an extra is missing the
     * field is null; it then shows as "null" in the label and is placed unchanged into the request
     * data.
     */
    private String _province;
    private String _city;

    @Override
    protected void onCreateHandler() {
        _province = getIntent().getStringExtra("province");
        _city = getIntent().getStringExtra("city");
    }

    @Override
    protected void onResumeHandler() {
        // On a cache hit the table is drawn with no request and is not saved again. Otherwise the
        // table appears only when the reply arrives.
        try {
            String val3 = CacheDataManager.getString(Tag.REPORT_IDENTITY_3,  AppRuntime.CACHE_ID_3);
            if (val3 == null) {
                sendRequest_ListSchool();
            } else {
                showSchoolList(val3, false);
            }
        } catch (Exception err) {
            ErrorHandler.InformToast(this ,"JsInfoListSchoolAct.onResumeHandler", Msg.appErr("ajsls05"), err);
        }
    }

    @Override
    protected void setGui(String state) {
        // Only "wait" and "ready" change the loading label; other states and any exception are
        // ignored.
        try {
            switch (state) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ignore) { }
    }

    @Override
    protected void createCustomView() {
        // The selection area holds a single white row labelled "city - province". There is no
        // picker here, since the city is fixed by the Intent.
        _tvUserInfo.setText("");

        LinearLayout lyHor = new LinearLayout(this);
        lyHor.setOrientation(LinearLayout.HORIZONTAL);
        lyHor.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,0));
        lyHor.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyHor);

        TextView tvDept = new TextView(this);
        tvDept.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        tvDept.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvDept.setText(_city + " - " + _province);
        lyHor.addView(tvDept);

    }

    /**
     * Sends Op "ListSchool" with both keys. The "schoollist" tag is set, but the listener never
     * checks it, because this is the only request the screen makes.
     */
    private void sendRequest_ListSchool() {
        try {
            setGui("wait");

            SchoolStatData lvData   = new SchoolStatData();
            lvData.Op               = "ListSchool";
            lvData.Province         = _province;
            lvData.City             = _city;

            String lvString = JsonUtil.toJson(lvData);
            lvString = RequestBuilder.CreateSchoolDataQs(lvString);

            HttpManager lvHttp;
            lvHttp = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new ServerResultListener());
            lvHttp.setQueryString("schoollist", lvString);
            lvHttp.execute();

        } catch (Exception err) {
            // No callback follows a throw here, so the loading label is hidden directly.
            setGui("ready");
            ErrorHandler.InformToast(this ,"JsInfoListSchoolAct.sendRequest_ListSchool", Msg.appErr("ajsls01"), err);
        }
    }

    /**
     * Unwraps the reply in two GenericReturn layers. A negative Value at either layer stops
     * handling and keeps the current table.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String queryString, String result) {
            setGui("ready");

            try {
                GenericReturn rc = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (rc.Value < 0)
                    return;

                rc = GenericReturn.fromJson(rc.Data.toString());
                if (rc.Value < 0)
                    return;

                // True marks the data as fresh, so showSchoolList saves it and stores the returned
                // id in AppRuntime.CACHE_ID_3.
                showSchoolList(rc.Data.toString(), true);

            } catch (Exception err) {
                ErrorHandler.InformToast(JsInfoListSchoolActivity.this , "ServerResultListener.OnResponse", Msg.appErr("ajsls02"), err);
            }
        }

        @Override
        public void OnError(String queryString, String errorMessage, Exception err) {
            // A connection failure hides the loading label and shows a toast; nothing is retried.
            setGui("ready");
            showToast(Msg.connJsErr("ajslc02e"));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the school table from a string matrix. A null parse returns before saving, so an
     * unreadable reply does not overwrite the cached list.
     */
    private void showSchoolList(String rc, boolean isCache) {
        try {
            List<List<String>> list = JsonUtil.parseToStringMatrix(rc);
            if (list == null) return ;

            /* data baru dari server disimpan ke list cache */
            if (isCache) AppRuntime.CACHE_ID_3 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_3, rc);

            TableGridDesignLayout lvLayout = new TableGridDesignLayout();
            lvLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            lvLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            lvLayout.HeaderList.addHeader("Kode", Gravity.CENTER, 170);
            lvLayout.HeaderList.addHeader("Sekolah", 510);
            lvLayout.HeaderList.addHeader("Info", Gravity.CENTER, 150);

            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));
            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));

            lvLayout.ColumnStyleList.addButtonStyle(TableGridCellStyle.defaultButtonStyle());

            TableGridData lvData = new TableGridData();
            for (int i = 0; i < list.size(); i++) {

                TableGridData.RowData row = lvData.newRowData();

                // Each row needs at least five fields. A "0" in field 3 adds "PRIVATE " and a "0"
                // in field 4 adds "DEMO". For example, fields 3 = "0" and 4 = "0" give "PRIVATE
                // DEMO", while 3 = "1" and 4 = "0" give "DEMO". When neither is "0" the third line
                // is empty. A shorter row throws, and the table is dropped with an error toast.
                String lvInfo = "";
                if (list.get(i).get(3).equals("0")) lvInfo += "PRIVATE ";
                if (list.get(i).get(4).equals("0")) lvInfo += "DEMO";

                row.addText(list.get(i).get(0)); /* no */
                // One cell stacks code, name and flag text on three lines.
                row.addText(list.get(i).get(1) + "\n" +  /* code */
                            list.get(i).get(2) + "\n" +  /* name */
                            lvInfo);

                // The click callback's string is forwarded to showSchoolData as the school id.
                row.addButton("lihat", list.get(i).get(0), new TableGridCellListener() {
                    @Override
                    public void OnCellClick(String s, Object o) {
                        showSchoolData(s);
                    }
                });

                lvData.addRowData(row);
            }

            TableGridContainer lvContainer = new TableGridContainer(this, _lyContent);
            lvContainer.show(lvLayout, lvData);

        } catch (Exception err) {
            ErrorHandler.InformToast(
                    this ,"JsInfoListSchoolAct.sendRequest_ListSchool", Msg.appErr("ajsls03"), err);
        }
    }

    private void showSchoolData(String rc) {
        try {

            // Slot Tag.REPORT_IDENTITY_4 is cleared before JsInfoSchoolDataActivity starts, in the
            // same way the city screen clears slot 3 before opening this one.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_4);
            Intent lvIntent = new Intent(getApplicationContext(), JsInfoSchoolDataActivity.class);
            lvIntent.putExtra("schoolid", rc);
            startActivity(lvIntent);

        } catch (Exception err) {
            ErrorHandler.InformToast(
                    this ,"JsInfoListSchoolAct.showSchoolList", Msg.appErr("ajsls04"), err);
        }
    }
}

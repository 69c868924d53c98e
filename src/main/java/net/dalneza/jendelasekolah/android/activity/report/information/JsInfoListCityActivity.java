/*
 * Shows a province picker and, for the chosen province, a table of cities whose buttons open the
 * school list. onResumeHandler fills the spinner from the cached province list or requests it. A
 * selection change clears the table, records the key in AppRuntime.SELECTED_VALUE_1 and requests
 * that province's cities. Both requests share ServerResultListener, which routes each reply by its
 * query-string tag ("proplist" or "citylist"), and fresh results are saved to cache before they
 * are drawn. The _isCbLoading flag links showPropList to spPropOnChange, so refilling the spinner
 * is not taken as a user choice.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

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

import java.util.LinkedHashMap;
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
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class JsInfoListCityActivity extends BaseScrollReportActivity {

    public JsInfoListCityActivity() {
        super("INFORMASI", "Komunitas Jendela Sekolah");
    }

    /**
     * Set by showPropList together with _cbLoadingPos and cleared by the next selection event.
     * While it is set, an event at _cbLoadingPos is ignored. An event at any other position clears
     * the flag and is handled as a real choice.
     */
    private boolean _isCbLoading ;
    private int _cbLoadingPos;
    private SpinnerLoader _spProp;

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {
        // Runs on every resume, so coming back from the school screen redraws from cache where it
        // can. A fresh copy read from cache is passed with false, so it is not saved again. Any
        // exception becomes a toast rather than propagating.
        try {
            String val1 = CacheDataManager.getString(Tag.REPORT_IDENTITY_1,  AppRuntime.CACHE_ID_1);
            if (val1 == null) {
                sendRequest_ListProp();
            } else {
                showPropList(val1, false);
            }

            /* jika ada, tampilkan langsung */
            String val2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2,  AppRuntime.CACHE_ID_2);
            // The city table is drawn from cache independently of the spinner, so the last saved
            // city list reappears. On a miss the table stays empty until a province is picked.
            if (val2 != null)
                showCityList(val2, false);

        } catch (Exception err) {
            ErrorHandler.InformToast(this ,"JsInfoListCity.onResumeHandler", Msg.appErr("ajslc08"), err);
        }
    }

    @Override
    protected void setGui(String state) {
        // Only "wait" and "ready" change the loading label; any other state does nothing.
        // Exceptions are swallowed, so a failure to change visibility never reaches the caller.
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

        // Builds a white row in _lySelectionList with a fixed-width label and the province
        // spinner, then wraps the spinner in SpinnerLoader with spPropOnChange as its listener.
        // _spProp is created only here, and both showPropList and spPropOnChange dereference it.
        _tvUserInfo.setText("");

        LinearLayout lyHor = new LinearLayout(this);
        lyHor.setOrientation(LinearLayout.HORIZONTAL);
        lyHor.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,0));
        lyHor.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyHor);

        TextView tvDept = new TextView(this);
        tvDept.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(220), LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        tvDept.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvDept.setText("Propinsi: ");
        lyHor.addView(tvDept);

        Spinner spDept = new Spinner(this);
        spDept.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2,2,2,2));
        lyHor.addView(spDept);

        _spProp = new SpinnerLoader(this, spDept, new spPropOnChange());
    }

    private class spPropOnChange implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            try {
                // The first event after showPropList is the spinner reacting to its own refill,
                // not a user choice, so it is skipped once when it lands on the refilled position.
                if (_isCbLoading) {
                    _isCbLoading = false;
                    if (position == _cbLoadingPos)
                        return;
                }

                // Clearing before the key check means that picking the placeholder leaves the
                // table empty rather than showing the previous province's cities.
                _lyContent.removeAllViews();
                // Kept in AppRuntime.SELECTED_VALUE_1 so that showPropList can restore this choice
                // when the province list is loaded again.
                AppRuntime.SELECTED_VALUE_1 = _spProp.getSelectedKey();

                // Key "0" is the placeholder entry that showPropList puts first, so no request is
                // sent for it.
                if (_spProp.getSelectedKey().equals("0"))
                    return;

                sendRequest_ListCity();

            } catch (Exception err) {
                ErrorHandler.InformToast(
                        JsInfoListCityActivity.this ,"JsInfoListCityAct.spInfoDeptOnChange", Msg.appErr("ajslc04"), err);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Serializes a SchoolStatData with only Op set and wraps it with
     * RequestBuilder.CreateSchoolDataQs. The "proplist" name given to setQueryString comes back as
     * queryString in ServerResultListener, where it selects showPropList.
     */
    private void sendRequest_ListProp() {
        try {
            setGui("wait");

            SchoolStatData lvData    = new SchoolStatData();
            lvData.Op               = "ListProp";

            String lvString = JsonUtil.toJson(lvData);
            lvString = RequestBuilder.CreateSchoolDataQs(lvString);

            HttpManager lvHttp;
            lvHttp = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new ServerResultListener());
            lvHttp.setQueryString("proplist", lvString);
            lvHttp.execute();

        } catch (Exception err) {
            // If building or starting the request throws, no callback will arrive to hide the
            // loading label, so it is hidden here.
            setGui("ready");
            ErrorHandler.InformToast(
                    this ,"JsInfoListCity.sendRequest_ListProp", Msg.appErr("ajslc01"), err);
        }
    }

    /**
     * Follows the same flow as sendRequest_ListProp, adding the spinner's current key as Province.
     * The "citylist" tag routes the reply to showCityList.
     */
    private void sendRequest_ListCity() {
        try {
            setGui("wait");

            SchoolStatData lvData   = new SchoolStatData();
            lvData.Op               = "ListCity";
            lvData.Province         = _spProp.getSelectedKey();

            String lvString = JsonUtil.toJson(lvData);
            lvString = RequestBuilder.CreateSchoolDataQs(lvString);

            HttpManager lvHttp;
            lvHttp = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new ServerResultListener());
            lvHttp.setQueryString("citylist", lvString);
            lvHttp.execute();

        } catch (Exception err) {
            setGui("ready");
            ErrorHandler.InformToast(
                    this ,"JsInfoListCity.sendRequest_ListCity", Msg.appErr("ajslc05"), err);
        }
    }

    /**
     * Shared by both requests. The reply is unwrapped twice: ResponseReader.ParseString with
     * SecureData.DeltaResponse gives an outer GenericReturn, and its Data is itself GenericReturn
     * JSON. A negative Value at either level ends handling silently and leaves the screen
     * unchanged.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String queryString, String result) {
            // Hidden before parsing, so the label clears even when the reply is rejected or
            // parsing throws.
            setGui("ready");

            try {
                GenericReturn rc = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (rc.Value < 0)
                    return;

                rc = GenericReturn.fromJson(rc.Data.toString());
                if (rc.Value < 0)
                    return;

                // True marks the data as fresh from the server, so the show method saves it to
                // cache.
                if (queryString.equals("proplist")){
                    showPropList(rc.Data.toString(), true);
                } else if (queryString.equals("citylist")){
                    showCityList(rc.Data.toString(), true);
                }

            } catch (Exception err) {
                ErrorHandler.InformToast(
                        JsInfoListCityActivity.this , "ServerResultListener.OnResponse", Msg.appErr("ajslc02d"), err);
            }
        }

        @Override
        public void OnError(String queryString, String errorMessage, Exception err) {
            setGui("ready");

            // A connection failure only shows a short toast; the spinner and table keep their
            // current contents.
            showToast(Msg.connJsErr("ajslc02e"));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws the city table from a JSON string matrix. isCache true means the text came from the
     * server and is saved first. A null parse returns before saving, so an unreadable reply never
     * replaces the cached list. An empty list adds no rows.
     */
    private void showCityList(String rc, boolean isCache) {
        try {
            List<List<String>> list = JsonUtil.parseToStringMatrix(rc);
            if (list == null) return ;

            /* data baru dari server disimpan ke list cache */
            if (isCache) AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, rc);

            TableGridDesignLayout lvLayout = new TableGridDesignLayout();
            lvLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            lvLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            lvLayout.HeaderList.addHeader("Kota", 490);
            lvLayout.HeaderList.addHeader("Jumlah", Gravity.CENTER, 200);
            lvLayout.HeaderList.addHeader("Sekolah", Gravity.CENTER, 160);

            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            lvLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));

            lvLayout.ColumnStyleList.addButtonStyle(TableGridCellStyle.defaultButtonStyle());

            TableGridData lvData = new TableGridData();
            // Each row needs at least two fields: field 0 is the first text cell and also the
            // value bound to the button, and field 1 is the second cell. A shorter row throws, and
            // the whole table is abandoned with an error toast.
            for (int i = 0; i < list.size(); i++) {
                TableGridData.RowData row = lvData.newRowData();
                row.addText(list.get(i).get(0));
                row.addText(list.get(i).get(1));
                // The click callback's string is passed on to showSchoolList as the city.
                row.addButton("lihat", list.get(i).get(0), new TableGridCellListener() {
                    @Override
                    public void OnCellClick(String s, Object o) {
                        showSchoolList(s);
                    }
                });

                lvData.addRowData(row);
            }

            // Draws into _lyContent, which spPropOnChange clears on every handled selection
            // change.
            TableGridContainer lvContainer = new TableGridContainer(this, _lyContent);
            lvContainer.show(lvLayout, lvData);

        } catch (Exception err) {
            ErrorHandler.InformToast(
                    this ,"JsInfoListCity.showCityList", Msg.appErr("ajslc06"), err);
        }
    }

    /**
     * Clearing Tag.REPORT_IDENTITY_3 before the launch is what lets JsInfoListSchoolActivity miss
     * its cache in onResumeHandler and request this city's schools, instead of showing a list
     * saved for another city. The province extra is the spinner's current key.
     */
    private void showSchoolList(String rc) {
        try {

            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);
            Intent lvIntent = new Intent(getApplicationContext(), JsInfoListSchoolActivity.class);
            lvIntent.putExtra("province", _spProp.getSelectedKey());
            lvIntent.putExtra("city", rc);
            startActivity(lvIntent);

        } catch (Exception err) {
            ErrorHandler.InformToast(
                    this ,"JsInfoListCity.showSchoolList", Msg.appErr("ajslc07"), err);
        }
    }

    /**
     * Fills the spinner with a "0" placeholder followed by one entry per province row, labelled as
     * the key plus the second field in parentheses. It then selects the entry whose key equals
     * AppRuntime.SELECTED_VALUE_1.
     */
    private void showPropList(String Rc, boolean isCache) {
        try {
            // The flag is set just before the refill below, so it is treated as programmatic by
            // spPropOnChange.
            List<List<String>> list = JsonUtil.parseToStringMatrix(Rc);
            if (list == null) return ;

            /* data baru dari server disimpan ke list cache */
            if (isCache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, Rc);

            // Insertion order is kept, matching lvPos = i+1 below: the placeholder sits at
            // position 0 and list row i at position i+1. For example, if SELECTED_VALUE_1 matches
            // the key of row i = 2, lvPos is 3. With no match, lvPos stays 0 and the placeholder
            // is selected.
            LinkedHashMap<String, String> lvData = new LinkedHashMap<>();
            lvData.put("0", "(pilih propinsi)"); int lvPos = 0;
            for (int i=0; i < list.size(); i++){
                List<String> item = list.get(i);

                /* prop*/
                lvData.put(item.get(0), item.get(0) + " (" + item.get(1) + ")");

                /* selected item */
                if (AppRuntime.SELECTED_VALUE_1.equals(item.get(0)) )  lvPos = i+1;
            }

            // When the refill's selection event lands on lvPos it is dropped. As a result,
            // restoring a province after a resume neither clears the city table just drawn from
            // cache nor sends another city request.
            _isCbLoading = true;
            _cbLoadingPos = lvPos;
            _spProp.showData(lvData);
            _spProp.setPosition(lvPos);

        } catch (Exception err) {
            ErrorHandler.InformToast(
                    this ,"JsInfoListCity.showPropList", Msg.appErr("ajslc03"), err);
        }
    }
}

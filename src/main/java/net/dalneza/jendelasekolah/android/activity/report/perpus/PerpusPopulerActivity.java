/*
 * Shows, for the current student session, a list of library titles with how often each was
 * borrowed; the selection row notes this covers the last three months. The user picks a library in
 * a spinner and presses a button to request that library's list, which appears as a table. On
 * resume, both the library list and the last result are loaded from CacheDataManager when cached;
 * otherwise the library list is fetched from the school gateway. Both requests share
 * ServerResultListener, which checks each reply and routes it by request name to loadSpPerpus or
 * showPerpusPopuler; these parse the data, cache it and release the wait state.
 */
package net.dalneza.jendelasekolah.android.activity.report.perpus;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class PerpusPopulerActivity extends BaseSwipeReportActivity
{
    private SpinnerLoader _spPerpus;
    private Button _btShow;

    /**
     * Set just before the spinner is refilled, so that the selection callback fired by the refill
     * is skipped once instead of being taken as a user choice.
     */
    private boolean _isCbLoading;

    public PerpusPopulerActivity() {
        super("PERPUSTAKAAN", "Pustaka Populer");
    }

    @Override
    protected void onCreateHandler()
    {
    }

    /**
     * Every entry point first checks the session, because each request payload is built from
     * AppRuntime.StudentSession.
     */
    @Override
    protected void onResumeHandler()
    {
        try {
            if (!isStudentSessionAvailable())
                return;

            // A cached library list is shown without being saved again. Only when none is cached
            // does the list come from the server, whose reply later calls loadSpPerpus with saving
            // on.
            String pRes1 = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (pRes1 == null)
                sendRequest_InfoPerpus();
            else
                loadSpPerpus(pRes1, false);

            // The last table is restored from cache only if one exists. A missing cache leaves the
            // content area as it is until the button is pressed.
            String pRes2 = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (pRes2 != null)
                showPerpusPopuler(pRes2, false);

        } catch (Exception e) {
            ErrorHandler.InformToast(this, "PerpusPopulerAct.onResumeHandler()", Msg.appErr("apsf01"), e);
        }
    }

    /**
     * Returns true only when a student session exists. Otherwise it opens HomeActivity and
     * finishes this activity, and callers must stop at once. An exception is logged and also gives
     * false.
     */
    private boolean isStudentSessionAvailable()
    {
        try {
            if (AppRuntime.StudentSession != null)
                return true;

            startActivity(new Intent(this.getApplicationContext(), HomeActivity.class));

            finish();
            return false;
        } catch (Exception e) {
            ErrorHandler.Log("PerpusPopulerAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    /**
     * "wait" shows the loading label and locks the button so a second request cannot start.
     * "ready" reverses both, and any other state is ignored. Exceptions are dropped, so the many
     * catch and finally blocks that call this cannot throw again.
     */
    @Override
    protected void setGui(String pState)
    {
        try {
            switch (pState) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btShow.setEnabled(false);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _btShow.setEnabled(true);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void createCustomView()
    {
        // The user-info label is turned into a small italic note stating the report period.
        _tvUserInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _tvUserInfo.setTypeface(_tvUserInfo.getTypeface(), Typeface.ITALIC);
        _tvUserInfo.setText("* 3 bulan terakhir");

        LinearLayout llRow = new LinearLayout(this);
        llRow.setOrientation(LinearLayout.HORIZONTAL);
        llRow.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        llRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(llRow);

        TextView tvPerpus = new TextView(this);
        tvPerpus.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvPerpus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvPerpus.setText("Perpus: ");
        llRow.addView(tvPerpus);

        Spinner spPerpus = new Spinner(this);
        spPerpus.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        llRow.addView(spPerpus);
        // SpinnerLoader wraps the spinner and gets spPerpusOnChange, so selection events go
        // through the _isCbLoading check.
        _spPerpus = new SpinnerLoader(this, spPerpus, new spPerpusOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestToSchool();
            }
        });
    }

    /**
     * Does nothing while the spinner is empty. That happens before the library list has loaded, or
     * when it came back empty.
     */
    private void sendRequestToSchool()
    {
        try {
            if (_spPerpus.count() == 0)
                return;

            setGui("wait");

            String perpusID = _spPerpus.getSelectedKey();
            // The selected library key becomes the request parameter, so the table always belongs
            // to the library shown in the spinner.
            String sPayload = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusPopuler, perpusID, "");

            HttpManager mHttp = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The name "daftarpopuler" is the one ServerResultListener.OnResponse matches to send
            // the reply to showPerpusPopuler.
            mHttp.setQueryString("daftarpopuler", sPayload);
            mHttp.execute();

        } catch (Exception e) {
            // This method also runs from onSwipeRefresh, so on failure the refresh indicator is
            // stopped as well as the wait state.
            setGui("ready");
            onFinishSwipeRefresh();
            ErrorHandler.InformToast(this, "PerpusPopulerAct.sendRequestToSchool", Msg.appErr("apsf05"), e);
        }
    }

    /**
     * Fetches the list of libraries. Its reply is matched under "daftarperpus" and fills the
     * spinner.
     */
    private void sendRequest_InfoPerpus()
    {
        try {
            setGui("wait");

            String sPayload = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusDaftarPerpus, "", "");

            HttpManager mHttp = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            mHttp.setQueryString("daftarperpus", sPayload);
            mHttp.execute();

        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "PerpusPopulerAct.sendRequest_InfoPerpus", Msg.appErr("apsf02"), e);
        }
    }

    /**
     * The payload is a matrix whose rows hold a library key in column 0 and its label in column 1.
     * It fills the spinner and restores the previous choice.
     */
    private void loadSpPerpus(String pPayload, boolean isSaveCache)
    {
        try {
            _isCbLoading = true;
            _spPerpus.clear();

            List<List<String>> jsonData = JsonUtil.parseToStringMatrix(pPayload);
            if (jsonData == null)
                return;

            // Saving happens only after the payload parses. The returned id is kept in
            // AppRuntime.CACHE_ID_1 and onResumeHandler reads the cache with it.
            if (isSaveCache)
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, pPayload);

            LinkedHashMap<String, String> mapRes = new LinkedHashMap<>();
            int matchingIndex = -1;
            // Example: with rows [["P1","Utama"],["P2","Kelas"]] and SELECTED_VALUE_1 "P2",
            // matchingIndex becomes 1 and "Kelas" is selected again. With no match, position 0 is
            // used.
            for (int i=0; i < jsonData.size(); i++) {
                List<String> sRow = jsonData.get(i);
                mapRes.put(sRow.get(0), sRow.get(1));

                // simpan posisi untuk selected value
                if (sRow.get(0).equals(AppRuntime.SELECTED_VALUE_1))
                    matchingIndex = i;
            }

            if (mapRes.size() > 0) {
                _spPerpus.showData(mapRes);

                if (matchingIndex == -1)
                    _spPerpus.setPosition(0);
                else
                    _spPerpus.setPosition(matchingIndex);
            }

        } catch (Exception e) {
            // The flag is reset so that the next real selection is not skipped.
            _isCbLoading = false;
            ErrorHandler.InformToast(this, "PerpusPopulerAct.loadSpPerpus", Msg.appErr("apsf04"), e);
        } finally {
            setGui("ready");
        }
    }

    /**
     * Replaces whatever table was showing with a single message line.
     */
    private void displayNoResult(String pMsg)
    {
        _lyContent.removeAllViews();

        TextView textView = new TextView(this);
        textView.setText(pMsg);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        _lyContent.addView(textView);
    }

    private void showPerpusPopuler(String pPayload, boolean isSaveCache)
    {
        try {
            List<List<String>> jsonData = JsonUtil.parseToStringMatrix(pPayload);
            if (jsonData == null)
                return;

            // An empty result shows the no-data message instead of an empty table, and it is not
            // cached.
            if (jsonData.size() == 0) {
                displayNoResult("belum ada data peminjaman pustaka");
                return;
            }

            if (isSaveCache)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, pPayload);

            TableGridDesignLayout mDesignLayout = new TableGridDesignLayout();
            mDesignLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Three columns with relative widths 100, 700 and 200. The first column takes the
            // row-number style.
            mDesignLayout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            mDesignLayout.HeaderList.addHeader("Judul", Gravity.LEFT, 700);
            mDesignLayout.HeaderList.addHeader("Pinjam", Gravity.CENTER, 200);
            mDesignLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            mDesignLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            mDesignLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));

            TableGridData mDataSet = new TableGridData();
            // Each row adds only the title and the count, the count with " kali" (times) added.
            // Example: ["Laskar","12"] becomes "Laskar" and "12 kali".
            for (int i = 0; i < jsonData.size(); i++) {
                TableGridData.RowData mRowData = mDataSet.newRowData();
                mRowData.addText(jsonData.get(i).get(0));
                mRowData.addText(jsonData.get(i).get(1) + " kali");

                mDataSet.addRowData(mRowData);
            }

            // The grid draws into _lyContent, the same area that displayNoResult and selection
            // changes clear.
            TableGridContainer mTableGrid = new TableGridContainer(this, _lyContent);
            mTableGrid.show(mDesignLayout, mDataSet);

        }  catch(Exception e) {
            ErrorHandler.InformToast(this, "PerpusPopulerAct.showPerpusPopuler", Msg.appErr("apsf06"), e);
        } finally {
            setGui("ready");
        }
    }

    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(final String requestName, final String payload)
        {
            // The wait state and the data-received hook run before any check, so the screen
            // unlocks even when the reply is rejected.
            setGui("ready");
            onDataReceived();

            try {
                // The checks run in order: payload validity, then server status, then execution
                // code. The first failure shows its own toast, logs the server message and stops.
                ResponseInfo jsInfo = ResponseReader.ParseResponseInfo(payload);
                if (!jsInfo.Valid) {
                    showToast(Msg.appErr("apsf03a"));
                    ErrorHandler.Log("PerpusPopulerAct_OnResponse", jsInfo.Message, null);
                    return;
                }

                if (jsInfo.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("apsf03b"));
                    ErrorHandler.Log("PerpusPopulerAct_OnResponse", jsInfo.Message, null);
                    return;
                }

                if (jsInfo.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("apsf03c"));
                    ErrorHandler.Log("PerpusPopulerAct_OnResponse", jsInfo.Message, null);
                    return;
                }

                // sukses
                if (requestName.equals("daftarperpus"))
                    loadSpPerpus(jsInfo.Data, true);
                else if (requestName.equals("daftarpopuler"))
                    showPerpusPopuler(jsInfo.Data, true);

            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.InformToast(PerpusPopulerActivity.this, "ServerResultListener_OnResponse", Msg.appErr("apsf03d"), e);
            }
        } // onresponse

        @Override
        public void OnError(String requestName, final String url, final Exception e)
        {
            // A transport error unlocks the screen the same way as a response, but it only shows a
            // toast and logs nothing here.
            setGui("ready");
            onDataReceived();

            showToast(Msg.connJsErr("apsf03e"));
        }

    } // serverresultlistener

    private class spPerpusOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Skips the one callback caused by loadSpPerpus refilling the spinner, and clears the
            // flag so the next callback counts.
            if (_isCbLoading) {
                _isCbLoading = false;
                return;
            }

            // The chosen key is kept in AppRuntime, so the next loadSpPerpus, even after this
            // activity is recreated, selects it again.
            AppRuntime.SELECTED_VALUE_1 = _spPerpus.getSelectedKey();

            // The old table is removed so that no result is shown for a library other than the
            // selected one.
            _lyContent.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView){
        }
    } // spPerpusOnChange

    private void showToast(String pMsg) {
        Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSwipeRefresh()
    {
        // With no session or no libraries loaded, no request is possible, so the refresh indicator
        // is stopped directly.
        if (!isStudentSessionAvailable() || _spPerpus.count() == 0) {
            onFinishSwipeRefresh();
            return;
        }

        sendRequestToSchool();
    }
}

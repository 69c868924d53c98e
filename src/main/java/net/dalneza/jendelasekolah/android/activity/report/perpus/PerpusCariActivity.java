/*
 * Lets a student pick a library from a spinner, type a keyword and search that library's
 * collection through the school gateway, showing the hits in a table grid. On resume, both the
 * library list and the last search result are restored from cache when present; otherwise the
 * library list is requested from the server. Both requests share one listener, which checks the
 * response and sends the data to the spinner loader or the result grid by query string. The
 * spinner and the keyword box stay in step with AppRuntime.SELECTED_VALUE_1 and SELECTED_VALUE_2,
 * so the choice and keyword carry over to later screens.
 */
package net.dalneza.jendelasekolah.android.activity.report.perpus;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Report screen built on BaseSwipeReportActivity; its selection row and buttons are built in code
 * in createCustomView, and results go into the inherited _lyContent.
 */
public class PerpusCariActivity extends BaseSwipeReportActivity
{
    /**
     * Keyword box, created in createCustomView; it must exist before showPerpusCari runs, because
     * the no-result message reads its text.
     */
    private EditText _etCari;
    /**
     * Wraps the library spinner; keys are library codes and labels are library names from the
     * server data.
     */
    private SpinnerLoader _spPerpus;
    private Button _btShow;
    /**
     * True while loadSpPerpus fills the spinner, so the selection event fired by that load is
     * ignored and does not overwrite the stored choice or clear the results.
     */
    private boolean _isCbLoading;

    public PerpusCariActivity()
    {
        super("PERPUSTAKAAN", "Cari Pustaka");
    }

    @Override
    protected void onCreateHandler()
    {

    }

    protected void onResumeHandler()
    {
        try
        {
            // Stops here when there is no student session, because the redirect to HomeActivity
            // has already been started and this activity is finishing.
            if (!isStudentSessionAvailable()) return;

            // Uses the cache id saved by the last successful library-list load; if nothing is
            // cached, it fetches the list from the server instead.
            String data = CacheDataManager.getString(Tag.REPORT_IDENTITY_1, AppRuntime.CACHE_ID_1);
            if (data == null)
            {
                sendRequest_InfoPerpus();
            }
            else
            {
                // Passes false because this data came from the cache and should not be saved
                // again.
                loadSpPerpus(data, false);
            }

            data = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            // Shows the last search result from the cache, if there is one, without another
            // request.
            if (data != null) showPerpusCari(data, false);

        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "PerpusCariAct.onResumeHandler()", Msg.appErr("apsc01"), e);
        }
    }

    /**
     * Returns true when a student session exists. Otherwise it opens HomeActivity, finishes this
     * screen and returns false, and it also returns false if that step throws.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession == null)
            {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ErrorHandler.Log("PerpusCariAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    protected void setGui(String guiState)
    {

    }

    @Override
    protected void onSwipeRefresh()
    {
        // Swipe refresh loads nothing new; it only ends the refresh indicator straight away.
        onFinishSwipeRefresh();
    }

    @Override
    protected void createCustomView() {
        _tvUserInfo.setVisibility(View.GONE);

        LinearLayout lyVertical = new LinearLayout(this);
        lyVertical.setOrientation(LinearLayout.VERTICAL);
        lyVertical.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyVertical.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyVertical);

        LinearLayout lyPerpus = new LinearLayout(this);
        lyPerpus.setOrientation(LinearLayout.HORIZONTAL);
        lyPerpus.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyPerpus.setBackgroundColor(Color.parseColor("#FFFFFF"));
        lyVertical.addView(lyPerpus);

        TextView tvPerpus = new TextView(this);
        tvPerpus.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        tvPerpus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvPerpus.setText("Perpus: ");
        lyPerpus.addView(tvPerpus);

        Spinner spPerpus = new Spinner(this);
        spPerpus.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyPerpus.addView(spPerpus);

        LinearLayout lyCari = new LinearLayout(this);
        lyCari.setOrientation(LinearLayout.HORIZONTAL);
        lyCari.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        lyCari.setBackgroundColor(Color.parseColor("#FFFFFF"));
        lyVertical.addView(lyCari);

        TextView tvCari = new TextView(this);
        tvCari.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        tvCari.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvCari.setText("Cari: ");
        lyCari.addView(tvCari);

        _etCari = new EditText(this);
        _etCari.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(500), LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        _etCari.setTextSize(14f);
        _etCari.setSingleLine(true);
        // Raw input is capped at 20 characters; with the 5-character minimum checked after
        // trimming, a search keyword is 5 to 20 characters long.
        _etCari.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        // Pre-fills the keyword saved by the last search sent from sendRequestToSchool.
        _etCari.setText(AppRuntime.SELECTED_VALUE_2);
        lyCari.addView(_etCari);

        // The spinner wrapper is created before any data arrives; loadSpPerpus fills it later from
        // the cache or the server.
        _spPerpus = new SpinnerLoader(this, spPerpus, new spPerpusOnChange());

        _btShow = new Button(this);
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        _btShow.setText("Cari");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Checks the trimmed length, so "  abc  " counts as 3 and is rejected with a toast
                // before any request is made.
                if (_etCari.getText().toString().trim().length() < 5)
                {
                    showToast("Kata kunci minimal 5 karakter");
                    return;
                }
                sendRequestToSchool();
            }
        });
    }

    private void sendRequest_InfoPerpus()
    {
        try
        {
            setGui("wait");
            // Asks for the list of libraries with empty parameters; the reply comes back to
            // ServerResultListener under the query string "daftarperpus".
            String encData = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusDaftarPerpus, "", "");
            HttpManager httpServer = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            httpServer.setQueryString("daftarperpus", encData);
            httpServer.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "PerpusCariAct.sendRequest_InfoPerpus", Msg.appErr("apsc02"), e);
        }
    }

    /**
     * Turns JSON rows into spinner items: column 0 is the key and column 1 the label, kept in
     * server order by the LinkedHashMap. For example, rows [["P1","Perpus A"],["P2","Perpus B"]]
     * with SELECTED_VALUE_1 "P2" give idx 1; with no match the first item is selected.
     */
    private void loadSpPerpus(String data, boolean cache)
    {
        try
        {
            // Set before clear and showData, so the next selection event, caused by this load, is
            // swallowed in spPerpusOnChange.
            _isCbLoading = true;
            _spPerpus.clear();

            List<List<String>> dataMatrix = JsonUtil.parseToStringMatrix(data);
            if (dataMatrix == null) return;

            // Only fresh server data is saved; the returned id goes into CACHE_ID_1, which
            // onResumeHandler uses to read it back.
            if (cache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
            int idx = -1;
            for (int i = 0; i < dataMatrix.size(); i++)
            {
                List<String> dataRow = dataMatrix.get(i);
                items.put(dataRow.get(0), dataRow.get(1));

                if (dataRow.get(0).equals(AppRuntime.SELECTED_VALUE_1)) idx = i;
            }

            // An empty list leaves the spinner cleared, so sendRequestToSchool returns early
            // because count() is 0.
            if (items.size() > 0)
            {
                _spPerpus.showData(items);
                if (idx == -1)
                {
                    _spPerpus.setPosition(0);
                }
                else
                {
                    _spPerpus.setPosition(idx);
                }
            }
        }
        catch (Exception e)
        {
            // Clears the flag when loading fails, so that the user's next real selection is not
            // swallowed.
            _isCbLoading = false;
            ErrorHandler.InformToast(this, "PerpusCariAct.loadSpPerpus", Msg.appErr("apsc05"), e);
        }
        finally
        {
            setGui("ready");
        }
    }

    /**
     * Replaces any earlier grid in _lyContent with a single line of text.
     */
    private void displayNoResult(String message)
    {
        _lyContent.removeAllViews();
        TextView tv = new TextView(PerpusCariActivity.this);
        tv.setText(message);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tv);
    }

    /**
     * Builds the result grid from JSON rows; each row must have at least three values, or get()
     * throws and the error is reported by the catch below.
     */
    private void showPerpusCari(String data, boolean cache)
    {
        try
        {
            List<List<String>> dataMatrix = JsonUtil.parseToStringMatrix(data);
            if (dataMatrix == null) return;

            // Returns before the cache save, so an empty result shows the message but does not
            // replace the result cached earlier.
            if (dataMatrix.size() == 0)
            {
                displayNoResult("tidak ditemukan hasil pencarian pustaka " + _etCari.getText().toString().trim());
                return;
            }

            // Only server responses are cached, under CACHE_ID_2, so the last search reappears on
            // the next resume.
            if (cache) AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, data);

            TableGridDesignLayout dl = new TableGridDesignLayout();
            dl.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();

            // define header
            dl.HeaderList.addHeader("No", Gravity.CENTER, 100);
            dl.HeaderList.addHeader("Judul", Gravity.LEFT, 700);
            dl.HeaderList.addHeader("Perpustakaan", Gravity.LEFT, 400);
            dl.HeaderList.addHeader("Jumlah", Gravity.CENTER, 180);

            // define style; the first column holds the row number
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.LEFT));
            dl.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(13, Gravity.CENTER));

            TableGridData tgData = new TableGridData();
            for (int i = 0; i < dataMatrix.size(); i++)
            {
                TableGridData.RowData row = tgData.newRowData();

                // Fills each grid row with values 0 to 2 of the matching JSON row, in that order.
                row.addText(dataMatrix.get(i).get(0));
                row.addText(dataMatrix.get(i).get(1));
                row.addText(dataMatrix.get(i).get(2));

                tgData.addRowData(row);
            }

            // The container is given _lyContent and shows the grid there.
            TableGridContainer tgc = new TableGridContainer(this, _lyContent);
            tgc.show(dl, tgData);
        }
        catch (Exception e)
        {
            ErrorHandler.InformToast(this, "PerpusCariAct.showPerpusPopuler", Msg.appErr("apsc06"), e);
        }
        finally
        {
            setGui("ready");
        }
    }

    /**
     * Handles spinner changes: it ignores the event fired by a programmatic load, and for a real
     * choice it stores the library code and clears the old results, which belonged to the previous
     * library.
     */
    private class spPerpusOnChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            if (_isCbLoading)
            {
                // Resets the flag here so that only the one selection event caused by loadSpPerpus
                // is skipped.
                _isCbLoading = false;
                return;
            }

            AppRuntime.SELECTED_VALUE_1 = _spPerpus.getSelectedKey();
            _lyContent.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private void sendRequestToSchool()
    {
        try
        {
            // Repeats the guards from the click handler: no request is sent without a library or
            // with a keyword shorter than 5 characters.
            if (_spPerpus.count() == 0) return;

            String kunci = _etCari.getText().toString().trim();
            if (kunci.length() < 5) return;

            setGui("wait");

            // Stores the keyword before sending, so createCustomView pre-fills it next time even
            // if the request fails.
            AppRuntime.SELECTED_VALUE_2 = kunci;
            String kodePerpus = _spPerpus.getSelectedKey();
            List<String> param = new ArrayList<String>();
            param.add(kodePerpus); //0
            param.add(kunci);      //1
            // Parameters go as a JSON array in a fixed order, library code then keyword, for
            // example ["P1","matematika"].
            String jsonParam = JsonUtil.toJson(param);
            String encData = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPerpusCari, jsonParam, "");
            HttpManager httpServer = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The query string "daftarcari" is how OnResponse sends this reply to showPerpusCari.
            httpServer.setQueryString("daftarcari", encData);
            httpServer.execute();
        }
        catch (Exception e)
        {
            setGui("ready");
            ErrorHandler.InformToast(this, "PerpusCariAct.sendRequestToSchool", Msg.appErr("apsc05"), e);
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ======== Http Result Listener ========
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String queryString, String cipherResponse)
        {
            // Runs before parsing, so the wait state and the swipe indicator end even when the
            // response turns out to be bad.
            setGui("ready");
            onDataReceived();
            try
            {
                ResponseInfo ri = ResponseReader.ParseResponseInfo(cipherResponse);
                // Checks run in order, response validity, then server status, then execution code;
                // the first failure shows its own error code and stops here.
                if (!ri.Valid)
                {
                    showToast(Msg.appErr("apsc03a"));
                    ErrorHandler.Log("PerpusCariAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("apsc03b"));
                    ErrorHandler.Log("PerpusCariAct_OnResponse", ri.Message, null);
                    return;
                }

                if (ri.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("apsc03c"));
                    ErrorHandler.Log("PerpusCariAct_OnResponse", ri.Message, null);
                    return;
                }

                // A query string that matches neither request is ignored once the checks have
                // passed.
                if (queryString.equals("daftarperpus"))
                {
                    loadSpPerpus(ri.Data, true);
                }
                else if (queryString.equals("daftarcari"))
                {
                    showPerpusCari(ri.Data, true);
                }
            }
            catch (Exception e)
            {
                setGui("ready");
                ErrorHandler.InformToast(PerpusCariActivity.this, "ServerResultListener_OnResponse", Msg.appErr("apsc03d"), e);
            }
        }

        @Override
        public void OnError(String queryString, String message, Exception e)
        {
            setGui("ready");
            onDataReceived();
            // Transport errors only show a toast; the screen keeps what it showed before, and the
            // user can tap Cari again.
            showToast(Msg.connJsErr("apsc03e"));
        }
    }
}

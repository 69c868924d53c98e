/*
 * Shows a student's daily fingerprint attendance for one month as a table, with a spinner choosing
 * how many recent records to fetch (5, 10, 20 or 31). The month and year come from the launching
 * intent's "jsontag" extra, which onCreateHandler caches; onResumeHandler reads them back, fills
 * the spinner, then draws the table from cached rows or asks the school gateway for them. A swipe
 * refresh or a new spinner choice sends a fresh request, and ServerResultListener checks the reply
 * before rendering it. Rendered data is cached so a later resume can skip the network.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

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
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class DetailHarianSptActivity extends BaseSwipeReportActivity {

  /**
   * Label showing the month name and year; it shows "-" until showInfo fills it.
   */
  private TextView _tvBulan;
  /**
   * Set just before the spinner is filled so the selection event that filling causes is swallowed
   * instead of triggering a request.
   */
  private boolean _cbJumlahLoading;
  /**
   * Assigned only in createCustomView, so showSpJumlah and sendRequestToSchool depend on that
   * having run first.
   */
  private SpinnerLoader _spJumlah;

  /**
   * Month and year taken from the cached intent data by showInfo; they stay null until then and
   * are sent as the first two request parameters.
   */
  private String _bulan;
  private String _tahun;


  public DetailHarianSptActivity() {
    // Passes the report group and screen title to the base report activity.
    super("PRESENSI", "Riwayat Presensi Harian Fingerprint");

  }


  //region OVERRIDE METHOD

  @Override
  protected void onCreateHandler() {
    String jsonTags = getIntent().getStringExtra("jsontag");
    // The returned cache id is kept globally so onResumeHandler can read this same entry back.
    AppRuntime.CACHE_ID_5 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_5, jsonTags);

  }

  @Override
  protected void onResumeHandler() {
    try {
      // When there is no session, isStudentSessionAvailable has already sent the user to
      // HomeActivity.
      if (!isStudentSessionAvailable())
        return;

      String infoData = CacheDataManager.getString(Tag.REPORT_IDENTITY_5, AppRuntime.CACHE_ID_5);
      if (infoData != null)
        showInfo(infoData);

      // The spinner is filled before the table is loaded, because a request reads the spinner's
      // selected key as its record count.
      String spJumlah = loadSpJumlah();
      showSpJumlah(spJumlah);

      // Rows cached by an earlier successful response are reused; the network is hit only when
      // none exist.
      String data = CacheDataManager.getString(Tag.REPORT_IDENTITY_6, AppRuntime.CACHE_ID_6);
      if (data != null)
        showDetailPresensiHarianSpt(data, false);
      else
        sendRequestToSchool();

    } catch (Exception e) {
      ErrorHandler.InformToast(this, "DetailHarianSptAct.onResumeHandler", Msg.appErr("adphf01"), e);
    }
  }

  @Override
  protected void onSwipeRefresh() {
    // The refresh indicator must still be stopped here, because no response will arrive to stop
    // it.
    if (!isStudentSessionAvailable()) {
      onFinishSwipeRefresh();
      return;
    }

    sendRequestToSchool();
  }

  //endregion



  //region PRIVATE CONCRET

  private boolean isStudentSessionAvailable() {
    // Returns true when a student session exists; otherwise it opens HomeActivity and finishes
    // this screen. Any exception on the way is logged and also gives false.
    try {
      if (AppRuntime.StudentSession != null)
        return true;

      Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
      startActivity(intent);
      finish();
      return false;

    } catch (Exception e) {
      ErrorHandler.Log("DetailHarianSptAct.isStudentSessionAvailable", e.getMessage(), e);
      return false;
    }
  }


  private void sendRequestToSchool() {
    try {
      setGui("wait");
      List<String> pStrings = new ArrayList<>();
      // Sent in the order month, year, record count. For example, month "3", year "2024" and the
      // "10" option become ["3","2024","10"] before JSON encoding.
      pStrings.add(_bulan);
      pStrings.add(_tahun);
      pStrings.add(_spJumlah.getSelectedKey());

      String params = JsonUtil.toJson(pStrings);
      String J = RequestBuilder.CreateWithStudentSession("","", UserProtocol.ReportPresensiHarianDetailSpt, params,"");
      HttpManager M = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
      M.setQueryString("detailharian", J);
      M.execute();

    } catch (Exception e) {
      // The request never went out, so the loading label is hidden again here.
      setGui("ready");
      ErrorHandler.InformToast(this, "DetailHarianSptAct.sendRequestToSchool", Msg.appErr("adphf03"), e);
    }

  }


  private void showInfo(String infoData) {

    List<String> session = JsonUtil.parseToStringList(infoData);
    // Unparseable info leaves the label at "-" and the month and year unset.
    if (session == null) return;

    // Index 0 holds the year and index 1 the month; the month is converted to its Indonesian name
    // for the label.
    _tahun = session.get(0);
    _bulan = session.get(1);

    String bulan = DateUtil.InaMonthName(_bulan);
    _tvBulan.setText(bulan + " " + _tahun);

  }



  //endregion


  @Override
  protected void setGui(String status) {
    try {
      // Only "wait" and "ready" change anything; any other status is ignored, and view errors are
      // swallowed.
      switch (status) {
        case "wait":
          _tvLoading.setVisibility(View.VISIBLE);
          break;

        case "ready":
          _tvLoading.setVisibility(View.GONE);
          break;
      }
    }
    catch (Exception e) {}

  }



  //region SP JUMLAH

  private String loadSpJumlah() {

    // Each entry is a [key, label] pair. The key is what gets sent to the server, and the
    // space-padded label is what the spinner shows.
    List<List<String>> jnsLaporan = new ArrayList<>();

    List<String> item = new ArrayList<>();
    item.add("5");
    item.add("   5 ");
    jnsLaporan.add(item);

    item = new ArrayList<>();
    item.add("10");
    item.add("  10 ");
    jnsLaporan.add(item);

    item = new ArrayList<>();
    item.add("20");
    item.add("  20 ");
    jnsLaporan.add(item);

    item = new ArrayList<>();
    item.add("31");
    item.add("  31 ");
    jnsLaporan.add(item);

    return JsonUtil.toJson(jnsLaporan);
  }

  private void showSpJumlah(String data) {

    try {
      // Raised before showData so the selection event fired by filling the spinner is ignored by
      // spJumlahOnChange.
      _cbJumlahLoading = true;

      List<List<String>> D = JsonUtil.parseToStringMatrix(data);
      // LinkedHashMap keeps insertion order, so spinner position i matches loop index i. That is
      // why the saved choice can be restored by index. For example, a saved "20" gives position 2.
      LinkedHashMap<String, String> KV = new LinkedHashMap<>();
      int selected = -1;
      for (int i = 0; i < D.size(); i++) {
        List<String> S = D.get(i);
        KV.put(S.get(0), S.get(1));
        if (S.get(0).equals(AppRuntime.SELECTED_VALUE_5))
          selected = i;
      }

      _spJumlah.showData(KV);

      // With no saved choice, or one that is not in the list, the first option ("5") is selected.
      if (selected == -1)
        _spJumlah.setPosition(0);
      else
        _spJumlah.setPosition(selected);

    } catch (Exception e) {
      // Filling failed, so no selection event is expected; the flag is cleared so the next real
      // selection is not swallowed.
      _cbJumlahLoading = false;
      ErrorHandler.InformToast(this, "DetailHarianSptAct.showSpJumlah", Msg.appErr("adphf02"), e);
    }
  }

  private class spJumlahOnChange implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      // the first selection comes from filling the spinner, not from the user
      if (_cbJumlahLoading) {
        _cbJumlahLoading = false;
        return;
      }

      // The old table is cleared before the new request, so stale rows are not shown under a new
      // count.
      _lyContent.removeAllViews();

      // The choice is kept globally so showSpJumlah can reselect it the next time the screen
      // resumes.
      AppRuntime.SELECTED_VALUE_5 = _spJumlah.getSelectedKey();
      sendRequestToSchool();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

  }



  //endregion



  @Override
  protected void createCustomView() {

    // First row of the selection area: a fixed-width "Bulan:" label followed by the month text.
    LinearLayout lybulan = new LinearLayout(this);
    lybulan.setOrientation(LinearLayout.HORIZONTAL);
    lybulan.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    lybulan.setBackgroundColor(Color.parseColor("#FFFFFF"));
    _lySelectionList.addView(lybulan);

    TextView lbbulan = new TextView(this);
    lbbulan.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
    lbbulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    lbbulan.setText("Bulan: ");
    lybulan.addView(lbbulan);

    _tvBulan = new TextView(this);
    _tvBulan.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
    _tvBulan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    _tvBulan.setText("-");
    lybulan.addView(_tvBulan);


    // Second row: a "Data:" label, the count spinner, and the text "presensi terakhir".
    LinearLayout lyjml = new LinearLayout(this);
    lyjml.setOrientation(LinearLayout.HORIZONTAL);
    lyjml.setLayoutParams(cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    lyjml.setBackgroundColor(Color.parseColor("#FFFFFF"));
    _lySelectionList.addView(lyjml);

    TextView lbrptData = new TextView(this);
    lbrptData.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
    lbrptData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    lbrptData.setText("Data: ");
    lyjml.addView(lbrptData);

    Spinner spDaysToShow = new Spinner(this);
    spDaysToShow.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
    lyjml.addView(spDaysToShow);

    TextView lbrptHari = new TextView(this);
    lbrptHari.setLayoutParams(cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 2, 2, 2));
    lbrptHari.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    lbrptHari.setText("presensi terakhir");
    lyjml.addView(lbrptHari);

    // SpinnerLoader wraps the plain spinner and routes its selection events to spJumlahOnChange.
    _spJumlah = new SpinnerLoader(this, spDaysToShow, new spJumlahOnChange());

  }



  //region BACA DATA JSON KE DALAM TABLE TABEL

  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  @SuppressWarnings("ConstantConditions")
  private void showDetailPresensiHarianSpt(String data, boolean saveData) {

    try {
      List<List<String>> D = JsonUtil.parseToStringMatrix(data);

      // Unparseable data is neither cached nor drawn; the finally block still hides the loading
      // label.
      if (D == null) return;  //invalid

      // Only server responses pass true, so fresh data replaces the cache and its id. Replaying
      // cached data passes false and does not rewrite it.
      if (saveData)
        AppRuntime.CACHE_ID_6 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_6, data);


      int fontSize = 13;
      TableGridDesignLayout L = new TableGridDesignLayout();
      L.CustomCellColor = new TableGridCustomCellColor() {
        @Override
        public int cellColor(int rowIndex, int cellIndex) {
          // Rows alternate colors: even rows (0, 2, …) are white and odd rows are light blue.
          if (rowIndex % 2 == 0)
            return Color.parseColor("#ffffff");
          else
            return Color.parseColor("#eaf6ff");
        }
      };
      L.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
      L.HeaderList.addHeader("No", Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 100);
      L.HeaderList.addHeader("Tanggal", 250);
      L.HeaderList.addHeader("Masuk", Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 200);
      L.HeaderList.addHeader("Pulang", Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 200);
      L.HeaderList.addHeader("Telat", Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 200);
      L.HeaderList.addHeader("Keterangan", 350);

      L.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());    // NO
      L.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(fontSize, Gravity.LEFT));   // tanggal
      L.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(fontSize, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));   // masuk
      L.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(fontSize, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));   // pulang
      L.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(fontSize, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));   // telat
      L.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(fontSize, Gravity.LEFT));   // keterangan

      TableGridData rowData = new TableGridData();
      // Each row reads elements 0 to 4 of its inner list, so every inner list needs at least five
      // entries. A shorter row throws, and the catch below shows the error toast instead of a
      // table.
      for (int row = 0; row < D.size(); row++) {
        TableGridData.RowData dataArusPresensi = rowData.newRowData();
        dataArusPresensi.addText(D.get(row).get(0));    //NO
        // The date and entry-time fields pass through DateUtil.onlyHourMinute; the other fields
        // are shown as received.
        dataArusPresensi.addText(DateUtil.onlyHourMinute(D.get(row).get(1))); //tanggal
        dataArusPresensi.addText(DateUtil.onlyHourMinute(D.get(row).get(2))); //masuk
        dataArusPresensi.addText(D.get(row).get(3)); //pulang
        dataArusPresensi.addText(D.get(row).get(4)); //telat

        rowData.addRowData(dataArusPresensi);
      }

      // The grid is built inside _lyContent, which spJumlahOnChange clears before each new
      // request.
      TableGridContainer R = new TableGridContainer(this, _lyContent);
      R.show(L, rowData);

    } catch (Exception e) {
      ErrorHandler.InformToast(this, "DetailHarianSptAct.showPresensiKegiatanSpt", Msg.appErr("adphf05"), e);

    } finally {
      // Runs on every path, including the early return for unparseable data, so the loading label
      // never stays visible.
      setGui("ready");
    }

  }

  //endregion



  private class ServerResultListener implements HttpManagerListener {

    @Override
    public void OnResponse(String id, String payload) {
      // The loading label and the base class's refresh state are reset before any checks, so even
      // a rejected reply ends the waiting state.
      setGui("ready");
      onDataReceived();

      try {
        ResponseInfo R = ResponseReader.ParseResponseInfo(payload);

        // The checks run in order: an unparseable reply, then a negative server status, then a
        // negative execution code. Each shows its own message, logs the server message, and stops
        // without touching the cached data.
        if (!R.Valid) {
          showToast(Msg.appErr("adphf04a"));
          ErrorHandler.Log("DetailHarianSptAct.OnResponse", R.Message, null);
          return;
        }
        else if (R.ServerStatus < 0) {
          showToast(Msg.connSchoolErr("adphf04b"));
          ErrorHandler.Log("DetailHarianSptAct.OnResponse", R.Message, null);
          return;
        }
        else if (R.ExecCode < 0) {
          showToast(Msg.appSchoolErr("adphf04c"));
          ErrorHandler.Log("DetailHarianSptAct.OnResponse", R.Message, null);
          return;
        }

        // Only a reply that passes all three checks is drawn and saved to the cache.
        showDetailPresensiHarianSpt(R.Data, true);


      } catch (Exception e) {
        setGui("ready");
        ErrorHandler.InformToast(DetailHarianSptActivity.this, "DetailHarianSptAct.OnResponse", Msg.appErr("adphf04d"), e);

      }


    }

    @Override
    public void OnError(String id, String message, Exception e) {
      // A transport failure ends the loading state the same way as a response does, then shows a
      // connection error and logs the details.
      setGui("ready");
      onDataReceived();
      showToast(Msg.connJsErr("apk04e"));
      ErrorHandler.Log("DetailHarianSptAct.OnError", message, e);
    }
  }


}

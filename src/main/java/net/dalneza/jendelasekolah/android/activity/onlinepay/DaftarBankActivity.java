/*
 * Shows the school's bank and e-wallet accounts for payments in a table, using the JSON cached
 * under key "bank" while it is present and unexpired and fetching from the pay gateway otherwise.
 * createCustomView builds the reload link and the table container, then draws whatever is cached.
 * onResumeHandler checks the student session, then either renders the cache or calls
 * fetchDaftarBank. That request's reply reaches ServerResultListener, which unwraps two
 * GenericReturn layers, saves the payload to the cache and redraws through showDaftarBank, while
 * setGui disables and re-enables the reload link around each request.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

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
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.JsonCacheManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.LayoutUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ClipboardManager;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class DaftarBankActivity extends BaseScrollReportActivity {
  /**
   * Reload link, null until createCustomView runs; setGui touches it inside a catch, so calls made
   * before then have no visible effect.
   */
  private TextView _tvMuatUlangRek;
  /**
   * Holds the account table; showDaftarBank returns early while this is null, so nothing can be
   * drawn before createCustomView creates it.
   */
  private LinearLayout _lyRekening;

  public DaftarBankActivity() {
    super("PEMBAYARAN", "Rekening Bank");
  }

  /**
   * Returns true only when a student session exists; otherwise it opens HomeActivity and finishes
   * this activity, so callers must stop on false because later code reads session fields.
   */
  private boolean isStudentSessionAvailable() {
    try {
      if (AppRuntime.StudentSession != null)
        return true;

      startActivity(new Intent(getApplicationContext(), HomeActivity.class));
      finish();

      return false;
    } catch (Exception e) {
      ErrorHandler.Log("DaftarBankAct.isStudentSessionAvailable", e.getMessage(), e);
      return false;
    }
  }

  @Override
  protected void onCreateHandler() {

  }

  @Override
  protected void onResumeHandler() {
    if (!isStudentSessionAvailable())
      return;

    // Fetches only when the cache entry is missing or expired, so resuming within the cache
    // lifetime makes no network call.
    if (!JsonCacheManager.isJsonExistNotExpired("bank")) {
      fetchDaftarBank();
    } else {
      String json = JsonCacheManager.getJson("bank");
      showDaftarBank(json);
    }
  }

  private void showToast(String pesan) {
    Toast.makeText(this, pesan, Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds an OnlinePayData with op "DaftarBank" plus the school and department ids from the
   * session, serializes it to JSON and wraps it as a query string. It then starts the HTTP call
   * under the operation name "daftarbank", which OnResponse compares before caching.
   */
  private void fetchDaftarBank() {
    try {
      // Entering the wait state disables the reload link so a second request cannot start while
      // one is in flight; OnResponse and OnError restore the ready state.
      setGui("wait");

      OnlinePayData transData = new OnlinePayData();
      transData.SchoolId = AppRuntime.StudentSession.SchoolId;
      transData.Op = "DaftarBank";
      transData.IdDept = AppRuntime.StudentSession.IdDepartemen;

      String json = JsonUtil.toJson(transData);
      String qs = RequestBuilder.CreateSchoolDataQs(json);

      HttpManagerListener msgListener = new ServerResultListener();
      HttpManager xmResponse = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), msgListener);
      xmResponse.setQueryString("daftarbank", qs);
      xmResponse.execute();
    } catch (Exception e) {
      // If building or starting the request throws, no listener callback will arrive, so the ready
      // state is restored here or the link would stay disabled.
      setGui("ready");

      String msg = Msg.appErr("jw7zb");
      ErrorHandler.InformToast(this, "DaftarBankAct.fetchDaftarBank", msg, e);
    }
  }

  @Override
  protected void setGui(String which) {
    try {
      // Only "wait" and "ready" change anything; any other value is ignored.
      switch (which) {
        case "wait":
          _tvLoading.setVisibility(View.VISIBLE);
          _tvMuatUlangRek.setEnabled(false);
          break;
        case "ready":
          _tvLoading.setVisibility(View.GONE);
          _tvMuatUlangRek.setEnabled(true);
          break;
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void createCustomView() {
    _tvUserInfo.setText("");

    _tvMuatUlangRek = new TextView(this);
    _tvMuatUlangRek.setLayoutParams(LayoutUtil.cLP(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        0, 0, 15, 0, Gravity.END));
    _tvMuatUlangRek.setTextSize(12);
    _tvMuatUlangRek.setTextColor(Color.parseColor("#0000ff"));
    _tvMuatUlangRek.setGravity(Gravity.CENTER);
    _tvMuatUlangRek.setText("muat ulang");
    _lyReportMenu.addView(_tvMuatUlangRek);

    _tvMuatUlangRek.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reloading is throttled through AppRuntime.IsAllowedFetchData with the bank-info
        // timestamp; when it returns false, the click does nothing.
        if (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoBank))
          return;

        fetchDaftarBank();
      }
    });

    TextView tvCatatan = new TextView(this);
    tvCatatan.setLayoutParams(cLP(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        0, 0, 0, 0));
    tvCatatan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    tvCatatan.setText("Berikut daftar Rekening Bank atau e-Wallet milik sekolah untuk pembayaran transaksi:");
    _lyContent.addView(tvCatatan);

    _lyRekening = new LinearLayout(this);
    _lyRekening.setLayoutParams(LayoutUtil.cLP(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        0, 25, 0, 0));
    _lyRekening.setOrientation(LinearLayout.VERTICAL);
    _lyContent.addView(_lyRekening);

    // show cached data
    String json = JsonCacheManager.getJson("bank");
    // Draws the cache without checking expiry, so a stale list can appear until onResumeHandler
    // decides whether to refetch; if parsing yields null, showDaftarBank simply returns.
    showDaftarBank(json);
  }

  private void showDaftarBank(String stringMatrix) {
    try {
      if (_lyRekening == null)
        return;

      // The payload is read as rows of strings, and each row must have at least four entries
      // because row.get(3) is read. A shorter row throws, and the catch below reports it with a
      // toast, so no table is shown.
      List<List<String>> matrix = JsonUtil.parseToStringMatrix(stringMatrix);
      if (matrix == null)
        return;

      TableGridDesignLayout designLayout = new TableGridDesignLayout();
      // Alternating row shading: even row numbers get white, odd ones light blue.
      designLayout.CustomCellColor = new TableGridCustomCellColor() {
        @Override
        public int cellColor(int RowNumber, int ColNumber) {
          if (RowNumber % 2 == 0)
            return Color.parseColor("#ffffff");

          return Color.parseColor("#eaf6ff");
        }
      };
      designLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
      // Five headers with fixed widths. Column styles are added in the same order, with the third
      // one blue and underlined.
      designLayout.HeaderList.addHeader("No", Gravity.CENTER, 80);
      designLayout.HeaderList.addHeader("Bank", 220);
      designLayout.HeaderList.addHeader("Rekening", 350);
      designLayout.HeaderList.addHeader("Nama Pemilik", 300);
      designLayout.HeaderList.addHeader("Cabang", 300);
      designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
      designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
      TableGridCellStyle cellStyle = TableGridCellStyle.defaultTextStyle();
      cellStyle.FgColor = "#0000FF";
      cellStyle.TextUnderline = true;
      designLayout.ColumnStyleList.addTextStyle(cellStyle);
      designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
      designLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

      TableGridData data = new TableGridData();
      for (int i = 0; i < matrix.size(); i++) {
        List<String> row = matrix.get(i);
        // Each row gets four cells from the first four entries, and only the second carries a
        // click listener.
        TableGridData.RowData rd = data.newRowData();
        rd.addText(row.get(0));
        rd.addText(row.get(1), row.get(1), new TableGridCellListener() {
          @Override
          public void OnCellClick(String Text, Object Data) {
            try {
              // Tapping that cell copies its text to the clipboard; any failure is silently
              // ignored.
              ClipboardManager.setClipboard(getApplicationContext(), Text);
            } catch (Exception e) {
            }
          }
        });
        rd.addText(row.get(2));
        rd.addText(row.get(3));
        data.addRowData(rd);
      }

      // A new container is built on every render, whether the data came from the cache or from a
      // fresh response.
      TableGridContainer tableGridContainer = new TableGridContainer(this, _lyRekening);
      tableGridContainer.show(designLayout, data);
    } catch (Exception e) {
      String msg = Msg.appErr("jy80a");
      ErrorHandler.InformToast(this, "DaftarBankAct.OnResponse()", msg, e);
    }
  }

  private class ServerResultListener implements HttpManagerListener {
    @Override
    public void OnResponse(String operation, String response) {
      // Restored first so the reload link comes back for every response, including ones that fail
      // to parse.
      setGui("ready");

      try {
        // Parse web service response string
        GenericReturn gr = ResponseReader.ParseString(response, SecureData.DeltaResponse);
        if (gr.Value < 0) {
          String pesan = MsgBox.appErr("jafma1");
          Box.Sorry(DaftarBankActivity.this, pesan);

          ErrorHandler.Log("DaftarBankAct.OnResponse", "Gagal membaca response", null);
          return;
        }

        // Parse response payload returned by web service
        GenericReturn jsReturn = GenericReturn.fromJson(gr.Data.toString());
        if (jsReturn.Value < 0) {
          String msg = MsgBox.connJsErr("jafma2");
          Box.Sorry(DaftarBankActivity.this, msg);
          ErrorHandler.Log("DaftarBankAct.OnResponse", jsReturn.Text, null);
          return;
        }

        // Show result on datagrid
        if (operation.equals("daftarbank")) {
          // save to cache
          String json = jsReturn.Data.toString();
          // Saved before rendering, so the cache is refreshed even if drawing the table then
          // fails.
          JsonCacheManager.saveJson(json, "bank");

          showDaftarBank(json);
        }
      } catch (Exception e) {
        String msg = Msg.appErr("jafma3");
        ErrorHandler.InformToast(DaftarBankActivity.this, "DaftarBankAct.OnResponse()", msg, e);
      }
    }

    @Override
    public void OnError(String operation, String response, Exception e) {
      // A transport error leaves the cache and the table already on screen unchanged, and only
      // re-enables the link and informs the user.
      setGui("ready");

      String pesan = MsgBox.connJsErr("jafma4");
      Box.Sorry(DaftarBankActivity.this, pesan);

      ErrorHandler.Log("DaftarBankAct.OnError()", e.getMessage(), e);
    }
  }

}

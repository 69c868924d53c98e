/*
 * Runs the online payment checkout: it shows a processing screen, starts a transaction on the pay
 * gateway and then confirms the checkout with the order data passed in by the calling screen. On
 * resume, a missing student session sends the user home; otherwise the bank account list and
 * payment instructions are fetched unless their cached JSON is still fresh, and the checkout
 * itself is sent on the first resume only, after a half-second delay. Every request goes through
 * one ServerResultListener, which tells them apart by tag: "inittrans" stores the transaction id
 * and chains into "checkout", and "checkout" builds the thank-you screen. The "daftarbank" and
 * "carabayar" replies are cached and drawn into that screen's sections if it already exists. The
 * three requests can finish in any order, so the thank-you screen reads whatever is in the cache
 * when it is built.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.common.SimpleCallback;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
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
import net.dalneza.jendelasekolah.android.util.func.AnimFactory;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.LayoutUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ClipboardManager;
import net.dalneza.jendelasekolah.android.util.tools.DelayInvoker;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/**
 * _lyContent, _tvReportTitle, _tvUserInfo, _tvLoading, cLP, MP and WC come from the base class;
 * each screen state here (processing, warning, thanks) first clears the children of _lyContent and
 * then builds its own views into it.
 */
public class CheckoutActivity extends BaseScrollReportActivity
{
  public CheckoutActivity() {
    super("PEMBAYARAN", "Tagihan");
  }

  // -- properties ------------------------------------------------------

  private String _nomor = "";
  private String _total = "";
  /**
   * Filled from the "inittrans" reply and stamped onto the checkout payload; it stays empty until
   * that reply succeeds.
   */
  private String _transactionId = "";
  /**
   * An instance field, so a newly created instance of the activity starts with false and would
   * send the checkout again.
   */
  private boolean _checkoutSent = false;

  /**
   * All of these stay null until showThanksLayout runs; showRekening and showCaraBayar test
   * _lyRekening and _tvCaraBayar for null to tell whether the thank-you screen exists yet.
   */
  private ImageView _ivThanks;
  private TextView _tvThanks;
  private TextView _tvRekening;
  private LinearLayout _lyRekening;
  private TextView _tvMuatUlangRek;
  private TextView _tvCara;
  private TextView _tvCaraBayar;
  private TextView _tvMuatUlangCaraBayar;

  // -- activity handler ------------------------------------------------

  @Override
  protected void onCreateHandler()
  {
  }

  @Override
  protected void createCustomView()
  {
    // The processing view stays up until the checkout reply swaps in the thank-you screen or an
    // error swaps in the warning screen.
    showProcessingLayout();
    setGui("wait");
  }

  @Override
  protected void onResumeHandler()
  {
    try {
      // This check must come first because both fetch methods read SchoolId and IdDepartemen from
      // AppRuntime.StudentSession; after redirecting home it returns false and nothing below runs.
      if (!isStudentSessionAvailable())
        return;

      // cek cache informasi rekening
      if (!JsonCacheManager.isJsonExistNotExpired("bank"))
        fetchDaftarBank();

      // cek cache informasi cara pembayaran
      if (!JsonCacheManager.isJsonExistNotExpired("infobayar", "bayar"))
        fetchCaraBayar();

      // The checkout starts on the first resume only; coming back to this screen must not send it again.
      if (!_checkoutSent) {
        _checkoutSent = true;
        // Not gated on the two fetches above; their replies and the checkout chain are independent
        // and may interleave.
        startSendingData();
      }
    }
    catch (Exception ex) {
      // Errors are only logged, so a failure here leaves the processing screen showing with no
      // message to the user.
      String msg = Msg.appErr(ex.getMessage());
      ErrorHandler.Log("CheckoutAct.onResumeHandler", msg, ex);
    }
  }

  /**
   * Back does not return to the previous screen; it always opens the online-pay main screen with a
   * refresh request and finishes this one.
   */
  @Override
  public void onBackPressed()
  {
    showOnlinePayMainActivity();
  }

  // -- functions -------------------------------------------------------

  private boolean isStudentSessionAvailable()
  {
    // Returns true only when a student session exists; otherwise it starts HomeActivity and
    // finishes, and an exception also yields false, so callers just stop on false.
    try {
      if (AppRuntime.StudentSession != null)
        return true;

      // jika tidak ada siswa current, kembali ke utama
      Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
      startActivity(intent);
      finish();

      return false;
    }
    catch (Exception e) {
      ErrorHandler.Log("CheckoutAct.isStudentSessionAvailable", e.getMessage(), e);
      return false;
    }
  }

  private void showOnlinePayMainActivity()
  {
    try {
      Intent intent = new Intent(getApplicationContext(), OnlinePayMainActivity.class);
      // The "refresh" action extra is read by OnlinePayMainActivity; its handling is not shown
      // here.
      intent.putExtra("action", "refresh");
      startActivity(intent);
      finish();
    }
    catch (Exception e) {
      String msg = Msg.appErr("j8dve");
      ErrorHandler.InformToast(this, "CheckoutAct.showOnlinePayMainActivity", msg, e);
    }
  }

  /**
   * Sends the "DaftarBank" operation for the session's school and department; the "daftarbank"
   * query-string tag is what routes the reply to the caching and showRekening branch of
   * OnResponse.
   */
  private void fetchDaftarBank()
  {
    try {
      setGui("wait");

      OnlinePayData data = new OnlinePayData();
      data.SchoolId = AppRuntime.StudentSession.SchoolId;
      data.Op = "DaftarBank";
      data.IdDept = AppRuntime.StudentSession.IdDepartemen;

      String opd = JsonUtil.toJson(data);
      String qs = RequestBuilder.CreateSchoolDataQs(opd);

      HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
      httpManager.setQueryString("daftarbank", qs);
      httpManager.execute();
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jw7zb");
      ErrorHandler.InformToast(this, "CheckoutAct.fetchDaftarBank", msg, ex);
    }
  }

  /**
   * Same pattern as fetchDaftarBank, with Op "CaraBayar" and Extra1 "BAYAR"; the reply is routed
   * by the "carabayar" tag and cached under the same ("infobayar", "bayar") key pair that
   * onResumeHandler checks.
   */
  private void fetchCaraBayar()
  {
    try {
      setGui("wait");

      OnlinePayData data = new OnlinePayData();
      data.SchoolId = AppRuntime.StudentSession.SchoolId;
      data.Op = "CaraBayar";
      data.Extra1 = "BAYAR";
      data.IdDept = AppRuntime.StudentSession.IdDepartemen;

      String opd = JsonUtil.toJson(data);
      String qs = RequestBuilder.CreateSchoolDataQs(opd);

      HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
      httpManager.setQueryString("carabayar", qs);
      httpManager.execute();
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jb7mx");
      ErrorHandler.InformToast(this, "CheckoutAct.fetchCaraBayar", msg, ex);
    }
  }

  /**
   * Defers sendInitTransaction by 500 ms through DelayInvoker; a failure to schedule is only
   * logged, leaving the processing screen in place.
   */
  private void startSendingData()
  {
    try {
      // tunda 0.5 detik
      new DelayInvoker(this, 500, new SimpleCallback() {
        public void OnInvoke(Object result)
        {
          sendInitTransaction();
        }
      })
        .Run();
    }
    catch (Exception ex) {
      ErrorHandler.Log("CheckoutAct.startSendingData", ex.getMessage(), ex);
    }
  }

  /**
   * Replaces the whole content area with a warning image, the server's message and one button that
   * leaves via showHomeActivity, so after a failed transaction the user can only leave this
   * screen.
   */
  private void showWarningLayout(String msg)
  {
    try {
      _lyContent.removeAllViews();

      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(5, 5, 5, 0);

      final LinearLayout lyProc = new LinearLayout(this);
      lyProc.setLayoutParams(llp);
      lyProc.setOrientation(LinearLayout.VERTICAL);
      _lyContent.addView(lyProc);

      // Fixed 300 by 200 size for the warning image, unlike the processing image, which wraps its
      // content.
      llp = new LinearLayout.LayoutParams(300, 200);
      llp.setMargins(0, 10, 0, 0);
      llp.gravity = Gravity.CENTER;

      final ImageView iv = new ImageView(this);
      iv.setLayoutParams(llp);
      iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warning));
      lyProc.addView(iv);

      llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(20, 10, 20, 20);
      llp.gravity = Gravity.CENTER;

      final TextView tv = new TextView(this);
      tv.setLayoutParams(llp);
      tv.setTextSize(15);
      tv.setTypeface(null, Typeface.ITALIC);
      tv.setText(msg);
      lyProc.addView(tv);

      Button bt = new Button(this);
      llp = LayoutUtil.cLP(LayoutUtil.WC, LayoutUtil.WC, 0, 50, 0, 0);
      llp.gravity = Gravity.CENTER;
      bt.setLayoutParams(llp);
      bt.setText("  Menu Utama  ");
      bt.setBackgroundColor(ContextCompat.getColor(this, R.color.btPositive));
      bt.setTextColor(Color.parseColor("#ffffff"));
      lyProc.addView(bt);

      bt.setOnClickListener((View v) ->
      {
        showHomeActivity();
      });
    }
    catch (Exception ex) {
      String sysMsg = Msg.appErr("j2amx");
      ErrorHandler.InformToast(this, "CheckoutAct.showWarningLayout", sysMsg, ex);
    }
  }

  /**
   * Hides the report title and user info, which showThanksLayout makes visible again; until then
   * only the image and the italic progress text show.
   */
  private void showProcessingLayout()
  {
    try {
      _lyContent.removeAllViews();
      _tvReportTitle.setVisibility(View.GONE);
      _tvUserInfo.setVisibility(View.GONE);

      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(5, 5, 5, 0);

      final LinearLayout lyProc = new LinearLayout(this);
      lyProc.setLayoutParams(llp);
      lyProc.setOrientation(LinearLayout.VERTICAL);
      _lyContent.addView(lyProc);

      llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(0, 10, 0, 0);
      llp.gravity = Gravity.CENTER;

      final ImageView iv = new ImageView(this);
      iv.setLayoutParams(llp);
      iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pgprocessing));
      lyProc.addView(iv);

      llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(0, 10, 0, 0);
      llp.gravity = Gravity.CENTER;

      final TextView tv = new TextView(this);
      tv.setLayoutParams(llp);
      tv.setTextSize(13);
      tv.setTypeface(null, Typeface.ITALIC);
      tv.setText("memproses transaksi ..");
      lyProc.addView(tv);
    }
    catch (Exception ex) {
      String sysMsg = Msg.appErr("j0bsv");
      ErrorHandler.InformToast(this, "CheckoutAct.showUploadLayout", sysMsg, ex);
    }
  }

  /**
   * Builds every section hidden, inside a scroll view, and relies on showThanksAnimation to reveal
   * them; the bank and instruction sections start from the cached JSON and are redrawn if a later
   * fetch reply arrives.
   */
  private void showThanksLayout()
  {
    try {
      _lyContent.removeAllViews();
      _tvReportTitle.setTextSize(20);
      _tvReportTitle.setText("Terima Kasih");

      _tvReportTitle.setVisibility(View.VISIBLE);
      _tvUserInfo.setVisibility(View.VISIBLE);

      NestedScrollView nSV = new NestedScrollView(this);
      nSV.setLayoutParams(cLP(MP, MP, 0, 0, 0, 0));
      _lyContent.addView(nSV);

      LinearLayout ly = new LinearLayout(this);
      // The inner layout has a fixed height of 2500 rather than wrapping its content, so the
      // scroll range does not depend on how many bank rows are drawn.
      ly.setLayoutParams(cLP(MP, 2500, 5, 5, 5, 5));
      ly.setOrientation(LinearLayout.VERTICAL);
      nSV.addView(ly);

      _ivThanks = new ImageView(this);
      _ivThanks.setLayoutParams(cLP(WC, WC, 5, 5, 5, 5, Gravity.CENTER));
      _ivThanks.setVisibility(View.GONE);
      _ivThanks.setImageBitmap(ImageUtil.fromResource(this, R.drawable.pgthanks2));
      ly.addView(_ivThanks);

      String text =
        "Konfirmasi pembayaran <strong>{NOMOR}</strong> telah kami terima. Langkah selanjutnya:<br><br>" +
        "1. Lakukan pembayaran sebesar <strong>{JUMLAH}</strong> ke salah satu rekening sekolah berikut.<br><br>" +
        "2. Kirim <strong>gambar bukti transfer</strong> pembayarannya di menu <strong>Kirim Bukti</strong>.<br><br>" +
        "3. Tunggu beberapa saat sampai staf keuangan sekolah selesai melakukan verifikasi pembayarannya.<br><br>" +
        "4. Silahkan hubungi bagian keuangan sekolah untuk informasi lebih lanjut.";

      // Fills the HTML template: {NOMOR} gets the order number from the intent and {JUMLAH} gets
      // the total formatted by CurrencyUtil.NumberToRupiah.
      text = text.replace("{NOMOR}", _nomor).replace("{JUMLAH}", CurrencyUtil.NumberToRupiah(_total));
      Spanned htm = StringUtil.prepareHtml(text);

      _tvThanks = new TextView(this);
      _tvThanks.setLayoutParams(cLP(WC, WC, 0, 30, 0, 0));
      _tvThanks.setTextSize(15);
      _tvThanks.setText(htm);
      _tvThanks.setVisibility(View.GONE);
      ly.addView(_tvThanks);

      _tvRekening = new TextView(this);
      _tvRekening.setLayoutParams(cLP(WC, WC, 0, 50, 0, 0));
      _tvRekening.setTextSize(15);
      _tvRekening.setTextColor(Color.parseColor("#0000FF"));
      _tvRekening.setText("Rekening Pembayaran");
      _tvRekening.setVisibility(View.GONE);
      ly.addView(_tvRekening);

      // Tapping the heading toggles the account table and its reload link together; the lambda
      // reads _lyRekening and _tvMuatUlangRek at click time, after both have been assigned below.
      _tvRekening.setOnClickListener((View v) -> {
        if (_lyRekening.getVisibility() == View.GONE) {
          _lyRekening.setVisibility(View.VISIBLE);
          _lyRekening.startAnimation(AnimFactory.SlideIn_LeftToRight(500));

          _tvMuatUlangRek.setVisibility(View.VISIBLE);
        }
        else {
          _lyRekening.setVisibility(View.GONE);

          _tvMuatUlangRek.setVisibility(View.GONE);
        }
      });

      _lyRekening = new LinearLayout(this);
      _lyRekening.setLayoutParams(cLP(WC, WC, 0, 15, 0, 0));
      _lyRekening.setOrientation(LinearLayout.VERTICAL);
      _lyRekening.setVisibility(View.GONE);
      ly.addView(_lyRekening);

      _tvMuatUlangRek = new TextView(this);
      _tvMuatUlangRek.setLayoutParams(cLP(MP, WC, 0, 15, 0, 0));
      _tvMuatUlangRek.setTextSize(12);
      _tvMuatUlangRek.setTextColor(Color.parseColor("#0000ff"));
      _tvMuatUlangRek.setGravity(Gravity.CENTER);
      _tvMuatUlangRek.setText("muat ulang");
      _tvMuatUlangRek.setVisibility(View.GONE);
      ly.addView(_tvMuatUlangRek);

      _tvMuatUlangRek.setOnClickListener((View v) -> {
        // Reloading is throttled by AppRuntime.IsAllowedFetchData on the last bank fetch time,
        // which OnResponse updates only after a successful "daftarbank" reply.
        if (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoBank))
          return;

        fetchDaftarBank();
      });

      // If the cache is empty or unparsable, showRekening returns without drawing and the section
      // stays empty until a fetch succeeds.
      String s1 = JsonCacheManager.getJson("bank");
      showRekening(s1);

      _tvCara = new TextView(this);
      _tvCara.setLayoutParams(cLP(WC, WC, 0, 50, 0, 0));
      _tvCara.setTextSize(15);
      _tvCara.setTextColor(Color.parseColor("#0000FF"));
      _tvCara.setText("Cara Pembayaran");
      _tvCara.setVisibility(View.GONE);
      ly.addView(_tvCara);

      // Same toggle as the bank heading, but for the instruction text and its reload link, sliding
      // in from the bottom.
      _tvCara.setOnClickListener((View v) -> {
        if (_tvCaraBayar.getVisibility() == View.GONE) {
          _tvCaraBayar.setVisibility(View.VISIBLE);
          _tvCaraBayar.startAnimation(AnimFactory.SlideIn_BottomToTop(500));

          _tvMuatUlangCaraBayar.setVisibility(View.VISIBLE);
        }
        else {
          _tvCaraBayar.setVisibility(View.GONE);

          _tvMuatUlangCaraBayar.setVisibility(View.GONE);
        }
      });

      _tvCaraBayar = new TextView(this);
      _tvCaraBayar.setLayoutParams(cLP(WC, WC, 0, 15, 0, 0));
      _tvCaraBayar.setTextSize(15);
      _tvCaraBayar.setText("-");
      _tvCaraBayar.setVisibility(View.GONE);
      ly.addView(_tvCaraBayar);

      _tvMuatUlangCaraBayar = new TextView(this);
      _tvMuatUlangCaraBayar.setLayoutParams(cLP(MP, WC, 0, 15, 0, 30));
      _tvMuatUlangCaraBayar.setTextSize(12);
      _tvMuatUlangCaraBayar.setTextColor(Color.parseColor("#0000ff"));
      _tvMuatUlangCaraBayar.setGravity(Gravity.CENTER);
      _tvMuatUlangCaraBayar.setText("muat ulang");
      _tvMuatUlangCaraBayar.setVisibility(View.GONE);
      ly.addView(_tvMuatUlangCaraBayar);

      // Throttled on AppRuntime.LastTimeFetch_InfoPembayaran, which the "carabayar" reply branch
      // updates.
      _tvMuatUlangCaraBayar.setOnClickListener((View v) -> {
        if (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoPembayaran))
          return;

        fetchCaraBayar();
      });

      // A spacer after the last section.
      TextView tv0 = new TextView(this);
      tv0.setLayoutParams(cLP(WC, WC, 0, 150, 0, 50));
      tv0.setTextSize(15);
      tv0.setText(".");
      ly.addView(tv0);

      String s2 = JsonCacheManager.getJson("infobayar", "bayar");
      showCaraBayar(s2);

      // Called last so the 300 ms delayed reveal runs only after every view it touches has been
      // created.
      showThanksAnimation();
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jr959");
      ErrorHandler.InformToast(this, "CheckoutAct.showThanksLayout", msg, ex);
    }
  }

  /**
   * After 300 ms, shows the image, the message and the two section headings with slide and fade
   * animations; the tables and reload links stay hidden until their heading is tapped.
   */
  private void showThanksAnimation()
  {
    try {
      new DelayInvoker(this, 300, new SimpleCallback() {
        public void OnInvoke(Object result)
        {
          // The exception is swallowed, so if one view is missing, the ones after it stay hidden
          // with no log.
          try {
            _ivThanks.setVisibility(View.VISIBLE);
            _ivThanks.startAnimation(AnimFactory.SlideIn_TopToBottom(500));

            _tvThanks.setVisibility(View.VISIBLE);
            _tvThanks.startAnimation(AnimFactory.SlideIn_LeftToRight(500));

            _tvRekening.setVisibility(View.VISIBLE);
            _tvRekening.setAnimation(AnimFactory.FadeIn(2000));

            _tvCara.setVisibility(View.VISIBLE);
            _tvCara.setAnimation(AnimFactory.FadeIn(2000));
          }
          catch (Exception ex2) {
          }
        }
      })
        .Run();
    }
    catch (Exception ex) {
      ErrorHandler.Log("CheckoutAct.showThanksAnimation", ex.getMessage(), ex);
    }
  }

  /**
   * Draws the bank accounts from a JSON matrix into _lyRekening; it returns quietly when the
   * layout does not exist yet or the JSON does not parse, and other errors are only logged.
   */
  private void showRekening(String json)
  {
    try {
      if (_lyRekening == null) // layout belum dibuat
        return;

      List<List<String>> lls = JsonUtil.parseToStringMatrix(json);
      if (lls == null)
        return;

      TableGridDesignLayout tgLayout = new TableGridDesignLayout();
      tgLayout.CustomCellColor = new TableGridCustomCellColor() {
        @Override
        public int cellColor(int row, int columnIndex)
        {
          // Alternates row backgrounds by parity: rows 0, 2, 4 are white and rows 1, 3, 5 are
          // light blue.
          if ((row % 2) == 0)
            return Color.parseColor("#ffffff");
          else
            return Color.parseColor("#eaf6ff");
        }
      };

      tgLayout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
      tgLayout.HeaderList.addHeader("No", Gravity.CENTER, 80);
      tgLayout.HeaderList.addHeader("Bank", 220);
      tgLayout.HeaderList.addHeader("Rekening", 350);
      tgLayout.HeaderList.addHeader("Nama Pemilik", 300);
      tgLayout.HeaderList.addHeader("Cabang", 300);

      tgLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());

      tgLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

      // The blue underlined style is the third column style, matching the third header,
      // "Rekening".
      TableGridCellStyle style = TableGridCellStyle.defaultTextStyle();
      style.FgColor = "#0000FF";
      style.TextUnderline = true;
      tgLayout.ColumnStyleList.addTextStyle(style);

      tgLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
      tgLayout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

      TableGridData tgData = new TableGridData();
      // Each row must have at least four entries; a shorter row throws on get and aborts the whole
      // table through the catch below.
      for (int i = 0; i < lls.size(); i++) {
        List<String> ls = lls.get(i);

        TableGridData.RowData rdx = tgData.newRowData();
        rdx.addText(ls.get(0));
        // The account value is passed as both the text and the id, so tapping the cell copies that
        // same value to the clipboard; clipboard errors are ignored.
        rdx.addText(ls.get(1), ls.get(1), (String id, Object tag) -> {
          try {
            ClipboardManager.setClipboard(getApplicationContext(), id);
          }
          catch (Exception ex) {
          }
        });
        rdx.addText(ls.get(2));
        rdx.addText(ls.get(3));

        tgData.addRowData(rdx);
      }

      // The container is created on each call, so a reload draws the table again from the new
      // data.
      TableGridContainer tgContainer = new TableGridContainer(this, _lyRekening);
      tgContainer.show(tgLayout, tgData);
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jqvsf");
      ErrorHandler.Log("CheckoutAct.showRekening", msg, ex);
    }
  }

  /**
   * Shows only the first string of the parsed JSON list, with carriage returns turned into line
   * breaks before HTML rendering; an empty list throws on get(0), and that is logged.
   */
  private void showCaraBayar(String json)
  {
    try {
      if (_tvCaraBayar == null) // layout belum dibuat
        return;

      List<String> ls = JsonUtil.parseToStringList(json);
      if (ls == null)
        return;

      String ids = ls.get(0);
      String ht = StringUtil.changeCrToBr(ids);

      _tvCaraBayar.setText(StringUtil.prepareHtml(ht));
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jtavq");
      ErrorHandler.Log("CheckoutAct.showCaraBayar", msg, ex);
    }
  }

  // -- functions server ---------------------------------------------

  private void sendInitTransaction()
  {
    // The payload sets only Op "InitTrans"; the reply's Data becomes the transaction id, which the
    // "inittrans" branch of OnResponse stores before calling sendConfirmCheckout.
    try {
      OnlinePayData data = new OnlinePayData();
      data.Op = "InitTrans";

      String opd = JsonUtil.toJson(data);
      String qs = RequestBuilder.CreateSchoolDataQs(opd);

      HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
      httpManager.setQueryString("inittrans", qs);
      httpManager.execute();
    }
    catch (Exception ex) {
      String msg = Msg.appErr("j4gnq");
      ErrorHandler.InformToast(this, "CheckoutAct.sendInitTransaction", msg, ex);
    }
  }

  /**
   * Rebuilds the order from the "opd" intent extra, adds the transaction id received from the
   * server and sends it with tag "checkout"; it also caches the order number and total for the
   * thank-you text.
   */
  private void sendConfirmCheckout()
  {
    try {
      String opds = getIntent().getStringExtra("opd");
      OnlinePayData data = JsonUtil.gson().fromJson(opds, OnlinePayData.class);
      data.TransactionId = _transactionId;

      String opd = JsonUtil.toJson(data);

      _nomor = getIntent().getStringExtra("nomor");
      _total = getIntent().getStringExtra("total");

      String qs = RequestBuilder.CreateSchoolDataQs(opd);

      HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
      httpManager.setQueryString("checkout", qs);
      httpManager.execute();
    }
    catch (Exception ex) {
      String msg = Msg.appErr("jsf2n");
      ErrorHandler.InformToast(this, "CheckoutAct.sendConfirmCheckout", msg, ex);
    }
  }

  // -- user interface --------------------------------------------------

  @Override
  protected void setGui(String mode)
  {
    // Only "wait" and "ready" are handled; any other mode changes nothing, and errors are ignored.
    try {
      switch (mode) {
        case "wait":
          _tvLoading.setVisibility(View.VISIBLE);
          break;

        case "ready":
          _tvLoading.setVisibility(View.GONE);
          break;
      }
    }
    catch (Exception ex) {
    }
  }

  // -- server listener -------------------------------------------------

  private class ServerResultListener implements HttpManagerListener
  {
    @Override
    public void OnResponse(String tag, String responseBody)
    {
      // Runs before parsing, so any reply hides the loading indicator even while other requests
      // are still pending.
      setGui("ready");

      try {
        // The outer envelope is decoded with SecureData.DeltaResponse; a negative Value here means
        // the body itself could not be read, whatever the tag.
        GenericReturn result = ResponseReader.ParseString(responseBody, SecureData.DeltaResponse);
        if (result.Value < 0) {
          Box.Sorry(CheckoutActivity.this, Msg.appErr("jvszh1"));
          ErrorHandler.Log("CheckoutAct.OnResponse", "Gagal membaca response", null);
          return;
        }

        // The envelope's Data holds a second GenericReturn, which carries the actual operation
        // status and payload.
        result = GenericReturn.fromJson(result.Data.toString());

        // A failed bank-list or payment-info fetch only leaves its section as it is; the checkout
        // screen stays in place.
        if (result.Value < 0 && (tag.equals("daftarbank") || tag.equals("carabayar"))) {
          ErrorHandler.Log("CheckoutAct.OnResponse", result.Text, null);
          return;
        }

        // A Value of -1000 shows the server's text on the warning screen without the apology
        // dialog; any other negative value shows both and is logged.
        if (result.Value == -1000) {
          showWarningLayout(result.Text);
          return;
        }
        else if (result.Value < 0) {
          Box.Sorry(CheckoutActivity.this, Msg.appErr("jvszh2"));
          showWarningLayout(result.Text);

          ErrorHandler.Log("CheckoutAct.OnResponse", result.Text, null);
          return;
        }

        // Only the "inittrans" and "checkout" tags move the checkout forward, and only "checkout"
        // leaves the processing screen; the other two tags refresh cached data.
        if (tag.equals("inittrans")) {
          _transactionId = result.Data.toString();
          sendConfirmCheckout();
        }
        else if (tag.equals("checkout")) {
          showThanksLayout();
        }
        else if (tag.equals("daftarbank")) {
          String json = result.Data.toString();
          // Cached before drawing, so a thank-you screen built later still finds the list even if
          // the reply arrived while _lyRekening was null.
          JsonCacheManager.saveJson(json, "bank");

          showRekening(json);

          // update waktu fetch di memori
          AppRuntime.LastTimeFetch_InfoBank = System.currentTimeMillis();
        }
        else if (tag.equals("carabayar")) {
          String json = result.Data.toString();
          JsonCacheManager.saveJson(json, "infobayar", "bayar");

          showCaraBayar(json);

          // update waktu fetch di memori
          AppRuntime.LastTimeFetch_InfoPembayaran = System.currentTimeMillis();
        }
      }
      catch (Exception ex) {
        String msg = Msg.appErr("jvszh3");
        ErrorHandler.InformToast(CheckoutActivity.this, "CheckoutAct.OnResponse()", msg, ex);
      }
    }

    /**
     * Any transport error shows a connection apology and logs it, but leaves the current screen as
     * it is, so a failed checkout request leaves the processing view showing.
     */
    @Override
    public void OnError(String tag, String r, Exception ex)
    {
      setGui("ready");

      Box.Sorry(CheckoutActivity.this, MsgBox.connJsErr("jvszh4"));
      ErrorHandler.Log("CheckoutAct.OnError()", ex.getMessage(), ex);
    }
  } // ServerResultListener
}

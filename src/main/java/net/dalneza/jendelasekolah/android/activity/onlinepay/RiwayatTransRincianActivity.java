/*
 * Shows the detail of one online-payment transaction: the header fields come from a JSON string
 * list passed in the launching intent under "jsonriwayat", and the itemized breakdown table comes
 * either from a cache entry or from a server request. onResumeHandler checks for a student session
 * and fills the header text views. It then either renders cached table data or calls
 * fetchRiwayatTransDaftar, whose ServerResultListener unwraps the response and hands it to
 * showRiwayatTransaksi. onResumeHandler writes into the views that createCustomView builds, so
 * those views must exist first. _idRiwayat carries the transaction id from the intent into the
 * request, and setGui shows and hides the loading label around it.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/**
 * A report screen built on BaseScrollReportActivity; its content goes into the inherited
 * _lyContent container, and its loading indicator is the inherited _tvLoading.
 */
public class RiwayatTransRincianActivity  extends BaseScrollReportActivity {

    public RiwayatTransRincianActivity() {
        super("PEMBAYARAN", "Riwayat Transaksi");
    }

    /**
     * Returns true when AppRuntime.StudentSession is set. Otherwise it opens HomeActivity,
     * finishes this activity and returns false, so the caller stops before reading session fields
     * such as SchoolId. Any exception is logged and also yields false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            else {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                finish();
                return false;
            }
        }
        catch(Exception e) {
            ErrorHandler.Log("RiwayatTransRincianAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }


    /**
     * Runs every time the screen resumes, so the header is refilled and the table is re-rendered
     * from the cache or fetched again.
     */
    @Override
    protected void onResumeHandler() {
        try {
            if (!isStudentSessionAvailable())
                return;

            boolean fetchData = true;

            // The list is read by position: 0 id, 1 number, 2 transaction title, 3 method code, 4
            // date, 5 amount, 6 overpayment status, and 7 to 11 the overpayment details. A list
            // shorter than needed throws IndexOutOfBoundsException, which the catch below turns
            // into an error toast.
            String sjson = getIntent().getStringExtra("jsonriwayat");
            List<String> vals = JsonUtil.parseToStringList(sjson);
            // If parsing yields null, the method returns with no header set and no table loaded.
            if (vals == null)
                return;

            _idRiwayat = vals.get(0);


            _tvTrans.setText(vals.get(2));
            _tvNomor.setText(vals.get(1));
            _tvJumlah.setText(CurrencyUtil.NumberToRupiah(vals.get(5)));
            _tvTanggal.setText(vals.get(4));

            String kmetode = vals.get(3);
            String nmetode = OnlinePayFunc.namaMetode(kmetode);
            _tvJenis.setText(nmetode);


            // A status of 0 leaves _tvKet unchanged. A status of 1 takes the savings branch, and
            // any other nonzero value takes the transfer-back branch. Integer.parseInt throws on
            // non-numeric text, which ends up in the outer catch.
            int kelebihanstat = Integer.parseInt(vals.get(6));
            if (kelebihanstat != 0) {
                int nombayar = Integer.parseInt(vals.get(7));
                int kelebihan = Integer.parseInt(vals.get(8));
                // The shown figure is the sum of both values: nombayar 100000 and kelebihan 5000
                // display as the Rupiah form of 105000.
                nombayar = nombayar + kelebihan;
                String rekening = vals.get(9);
                String namarek = vals.get(10);
                String nama = vals.get(11);

                String ket = "Kelebihan "+CurrencyUtil.NumberToRupiah(""+nombayar);
                switch (kelebihanstat) {
                    case 1:
                        ket = ket + ", dimasukan ke tabungan "+nama+", "+rekening;
                        break;
                    default:
                        ket = ket + ", ditransfer balik, "+rekening;
                        break;
                }
                _tvKet.setText(ket);
            }

            // Looks up the breakdown stored under Tag.REPORT_IDENTITY_2 with the id kept in
            // AppRuntime.CACHE_ID_2. On a hit the table is drawn without saving it again, and the
            // network request is skipped.
            String navi = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
            if (navi != null) {
                showRiwayatTransaksi(navi, false);
                fetchData = false;
            }

            if (fetchData)
                fetchRiwayatTransDaftar();
        }
        catch(Exception e)
        {
            ErrorHandler.InformToast(this, "RiwayatTransRincianAct.onResumeHandler", Msg.appErr("jahg0"), e);
        }
    }

    /**
     * Left empty; all view construction is in createCustomView.
     */
    @Override
    protected void onCreateHandler() {
    }


    /**
     * Set from index 0 of the intent list in onResumeHandler and sent as the request's Data; it
     * stays null until that line has run.
     */
    private String _idRiwayat;

    /**
     * Shows the loading label, then serializes an OnlinePayData with Op "RiwayatTransaksiDaftar"
     * to JSON. The JSON is wrapped by RequestBuilder.CreateSchoolDataQs and sent asynchronously
     * under the tag "riwayattransaksidaftar", which the listener checks before showing the result.
     * It relies on StudentSession being non-null, as checked by onResumeHandler. On a local
     * exception the loading label is hidden again.
     */
    private void fetchRiwayatTransDaftar() {
        try {
            setGui("wait");

            OnlinePayData opd = new OnlinePayData();
            opd.SchoolId = AppRuntime.StudentSession.SchoolId;
            opd.Op = "RiwayatTransaksiDaftar";
            opd.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            opd.Data = _idRiwayat;

            String ds = JsonUtil.toJson(opd);
            String qs = RequestBuilder.CreateSchoolDataQs(ds);

            HttpManager htm = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            htm.setQueryString("riwayattransaksidaftar", qs);
            htm.execute();
        }
        catch (Exception e) {
            setGui("ready");
            ErrorHandler.InformToast(this, "RiwayatTransRincianAct.fetchRiwayatTransDaftar", Msg.appErr("jqstx"), e);
        }
    }

    /**
     * Unwraps a two-layer reply. The outer GenericReturn is decoded with SecureData.DeltaResponse,
     * and a negative Value means the response could not be read. Its Data holds the JSON of an
     * inner GenericReturn, and a negative inner Value is a school-side error whose Text is logged.
     */
    private class ServerResultListener implements HttpManagerListener {

        @Override
        public void OnResponse(String queryString, String response) {
            // Hidden first so that the loading label goes away on every path, including the early
            // returns and the catch.
            setGui("ready");
            try {
                GenericReturn gr = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (gr.Value < 0) {
                    showToast(Msg.appErr("jx4ku1"));
                    ErrorHandler.Log("RiwayatTransaksiDaftarAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                GenericReturn grr = GenericReturn.fromJson(gr.Data.toString());
                if (grr.Value < 0) {
                    showToast(Msg.connSchoolErr("jx4ku2"));
                    ErrorHandler.Log("RiwayatTransaksiDaftarAct.OnResponse", grr.Text, null);
                    return;
                }

                // Only the matching tag renders; saveToCache is true so the fresh data replaces
                // the cache entry that onResumeHandler reads next time.
                if (queryString.equals("riwayattransaksidaftar"))
                    showRiwayatTransaksi(grr.Data.toString(), true);
            }
            catch (Exception e) {
                ErrorHandler.InformToast(RiwayatTransRincianActivity.this, "RiwayatTransaksiDaftarAct.OnResponse()", Msg.appErr("jx4ku3"), e);
            }
        }

        @Override
        public void OnError(String queryString, String url, Exception e) {
            // A transport failure only hides the loading label, shows a connection toast and logs;
            // the table area keeps whatever it held.
            setGui("ready");
            showToast(Msg.connJsErr("jx4ku4"));
            ErrorHandler.Log("RiwayatTransaksiDaftarAct.OnError()", e.getMessage(), e);
        }
    }


    /**
     * Recognizes only "ready" and "wait". Other strings do nothing, and exceptions, such as a
     * missing _tvLoading, are swallowed.
     */
    @Override
    protected void setGui(String event) {
        try {
            switch (event) {
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch (Exception e) {
        }
    }



    /**
     * Header value views, created in createCustomView and filled in onResumeHandler.
     */
    private TextView _tvTrans;
    private TextView _tvNomor;
    private TextView _tvJumlah;
    private TextView _tvTanggal;
    private TextView _tvJenis;
    private TextView _tvKet;
    /**
     * Holder for the breakdown table; showRiwayatTransaksi empties it and adds a new grid each
     * time.
     */
    private LinearLayout _lyRincian;


    /**
     * Stacks the content vertically in _lyContent. The title line comes first, then five
     * horizontal rows, each pairing a right-aligned 200-wide label with its value view. The empty
     * _lyRincian comes last and receives the table.
     */
    @Override
    protected void createCustomView() {

        _tvTrans = new TextView(this);
        LinearLayout.LayoutParams llp = cLP(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0);
        _tvTrans.setLayoutParams(llp);
        _tvTrans.setTextSize(15);
        _lyContent.addView(_tvTrans);

        LinearLayout llLine2 = new LinearLayout(this);
        LinearLayout.LayoutParams llp2 = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0);
        llLine2.setLayoutParams(llp2);
        llLine2.setOrientation(LinearLayout.HORIZONTAL);
        _lyContent.addView(llLine2);

        TextView tvLab = new TextView(this);
        LinearLayout.LayoutParams llplab = cLP(200,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        tvLab.setLayoutParams(llplab);
        tvLab.setTextSize(13);
        tvLab.setText("Nomor: ");
        tvLab.setGravity(Gravity.END);
        llLine2.addView(tvLab);

        _tvNomor = new TextView(this);
        LinearLayout.LayoutParams llpnomor = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 5, 0, 0);
        _tvNomor.setLayoutParams(llpnomor);
        _tvNomor.setTextSize(13);
        _tvNomor.setTypeface(null, Typeface.BOLD);
        llLine2.addView(_tvNomor);

        LinearLayout llLine3 = new LinearLayout(this);
        LinearLayout.LayoutParams llp3 = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        llLine3.setLayoutParams(llp3);
        llLine3.setOrientation(LinearLayout.HORIZONTAL);
        _lyContent.addView(llLine3);

        TextView tvl3 = new TextView(this);
        LinearLayout.LayoutParams llp3lab = cLP(200,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        tvl3.setLayoutParams(llp3lab);
        tvl3.setTextSize(13);
        tvl3.setText("Jumlah: ");
        tvl3.setGravity(Gravity.END);
        llLine3.addView(tvl3);

        _tvJumlah = new TextView(this);
        LinearLayout.LayoutParams llpl3odata = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 5, 0, 0);
        _tvJumlah.setLayoutParams(llpl3odata);
        _tvJumlah.setTextSize(14);
        _tvJumlah.setTypeface(null, Typeface.BOLD);
        llLine3.addView(_tvJumlah);

        LinearLayout llLine4 = new LinearLayout(this);
        LinearLayout.LayoutParams llp4 = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        llLine4.setLayoutParams(llp4);
        llLine4.setOrientation(LinearLayout.HORIZONTAL);
        _lyContent.addView(llLine4);

        TextView tvl4 = new TextView(this);
        LinearLayout.LayoutParams llp4lab = cLP(200,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        tvl4.setLayoutParams(llp4lab);
        tvl4.setTextSize(13);
        tvl4.setText("Tanggal: ");
        tvl4.setGravity(Gravity.END);
        llLine4.addView(tvl4);

        _tvTanggal = new TextView(this);
        LinearLayout.LayoutParams llpl4odata = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 5, 0, 0);
        _tvTanggal.setLayoutParams(llpl4odata);
        _tvTanggal.setTextSize(13);
        llLine4.addView(_tvTanggal);

        LinearLayout llLine5 = new LinearLayout(this);
        LinearLayout.LayoutParams llp5 = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        llLine5.setLayoutParams(llp5);
        llLine5.setOrientation(LinearLayout.HORIZONTAL);
        _lyContent.addView(llLine5);

        TextView tvl5 = new TextView(this);
        LinearLayout.LayoutParams llp5lab = cLP(200,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        tvl5.setLayoutParams(llp5lab);
        tvl5.setTextSize(13);
        tvl5.setText("Jenis: ");
        tvl5.setGravity(Gravity.END);
        llLine5.addView(tvl5);

        _tvJenis = new TextView(this);
        LinearLayout.LayoutParams llpl5odata = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 5, 0, 0);
        _tvJenis.setLayoutParams(llpl5odata);
        _tvJenis.setTextSize(13);
        llLine5.addView(_tvJenis);

        LinearLayout llLine6 = new LinearLayout(this);
        LinearLayout.LayoutParams llp6 = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        llLine6.setLayoutParams(llp6);
        llLine6.setOrientation(LinearLayout.HORIZONTAL);
        _lyContent.addView(llLine6);

        TextView tvl6 = new TextView(this);
        LinearLayout.LayoutParams llp6lab = cLP(200,  ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0);
        tvl6.setLayoutParams(llp6lab);
        tvl6.setTextSize(13);
        tvl6.setText("Deskripsi: ");
        tvl6.setGravity(Gravity.END);
        llLine6.addView(tvl6);

        _tvKet = new TextView(this);
        LinearLayout.LayoutParams llpl6odata = cLP(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 5, 0, 0);
        _tvKet.setLayoutParams(llpl6odata);
        _tvKet.setTextSize(13);
        llLine6.addView(_tvKet);

        _lyRincian = new LinearLayout(this);
        LinearLayout.LayoutParams llpdata = cLP(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0);
        _lyRincian.setLayoutParams(llpdata);
        _lyContent.addView(_lyRincian);
    }

    /**
     * Short toast used by the response listener for failures.
     */
    private void showToast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses sData as a list of string rows and renders it as a grid with a closing TOTAL row.
     * When saveToCache is true it stores sData first, so the cache is updated even if a later row
     * fails to parse. The finally block hides the loading label on every path, including a null
     * parse.
     */
    private void showRiwayatTransaksi(String sData, boolean saveToCache) {
        try {
            List<List<String>> table = JsonUtil.parseToStringMatrix(sData);
            if (table == null)
                return;

            TableGridContainer tgc;
            // Cleared before rebuilding so that repeated resumes or responses do not stack several
            // tables.
            _lyRincian.removeAllViews();

            // saveClear returns the id that is put into AppRuntime.CACHE_ID_2, the key
            // onResumeHandler uses for its next cache lookup.
            if (saveToCache)
                AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, sData);

            TableGridDesignLayout tdl = new TableGridDesignLayout();
            // Alternates row backgrounds by the row index the grid passes: even rows are white and
            // odd rows light blue.
            tdl.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int col) {
                    if (row % 2 == 0)
                        return Color.parseColor("#ffffff");
                    else
                        return Color.parseColor("#eaf6ff");
                }
            };

            tdl.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Five headers with fixed widths. The five column styles below follow the same order:
            // row number, text, then three currency columns.
            tdl.HeaderList.addHeader("No", Gravity.CENTER, 80);
            tdl.HeaderList.addHeader("Pembayaran", 350);
            tdl.HeaderList.addHeader("Jumlah", Gravity.END, 200);
            tdl.HeaderList.addHeader("Diskon", Gravity.END, 150);
            tdl.HeaderList.addHeader("Sub Total", Gravity.END, 200);


            tdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            tdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            tdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
            tdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
            tdl.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());


            TableGridData tdata = new TableGridData();
            TableGridData.RowData rw;
            int subtotal, total;

            total = 0;
            // Each row supplies four texts against the five headers; the first style is
            // defaultRowNumberStyle. Index 1 is the item name, 2 the amount and 3 the discount.
            // Subtotal is amount minus discount: 150000 and 10000 give 140000, which is added to
            // total.
            for(int i=0; i<table.size(); i++) {
                List<String> vals =table.get(i);

                subtotal = Integer.parseInt(vals.get(2)) - Integer.parseInt(vals.get(3));
                total = total + subtotal;

                rw = tdata.newRowData();
                rw.addText(vals.get(1));
                rw.addText(CurrencyUtil.NumberToRupiah(vals.get(2)));
                rw.addText(CurrencyUtil.NumberToRupiah(vals.get(3)));
                rw.addText(CurrencyUtil.NumberToRupiah(""+subtotal));
                tdata.addRowData(rw);
            }

            // The TOTAL row leaves the amount and discount cells blank and shows the sum of all
            // subtotals. An empty table still produces this row, with a total of 0.
            rw = tdata.newRowData();
            rw.addText("TOTAL");
            rw.addText("");
            rw.addText("");
            rw.addText(CurrencyUtil.NumberToRupiah(""+total));
            tdata.addRowData(rw);

            // The grid is attached to _lyRincian and drawn from the layout definition and the
            // collected rows.
            tgc = new TableGridContainer(this, _lyRincian);
            tgc.show(tdl, tdata);
        }
        catch(Exception e)
        {
            ErrorHandler.InformToast(this, "RiwayatTransRincianAct.showRiwayatTransaksi", Msg.appErr("jujjw"), e);
        }
        finally
        {
            // Runs after both the cached and the fetched display, so the loading label is hidden
            // even when parsing returned null or threw.
            setGui("ready");
        }
    }
}

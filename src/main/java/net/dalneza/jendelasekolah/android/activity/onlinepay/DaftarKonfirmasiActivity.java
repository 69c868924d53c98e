/*
 * Shows the student's list of online payment confirmations, plus a collapsible bank account table
 * and a collapsible payment instruction text. The list, bank and instruction data are fetched from
 * ApiUrl.JsPayGate_OnlinePay(), and the bank and instruction data are also read from and saved to
 * JsonCacheManager. Every request goes through HttpManager with a ServerResultListener, which
 * picks its handling by the request name given to setQueryString. Deleting a confirmation is a
 * two-request chain: "inittrans" returns a transaction id, then "cancelcheckout" uses it together
 * with the jenis and nomor stored in fields when the chain began. The instance fields carry state
 * between a click and its later response, and they decide where the back button goes after a
 * receipt has been sent.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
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
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.JsonCacheManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.AnimFactory;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ClipboardManager;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

/**
 * Uses _lyContent, _lyReportMenu, _tvLoading, cLP, LastTimeFetchData, onDataReceived and
 * showHomeActivity, which are not declared here and come from BaseScrollReportActivity;
 * createCustomView builds the views before onResumeHandler starts any fetch.
 */
public class DaftarKonfirmasiActivity extends BaseScrollReportActivity
{
    //--class members
    private LinearLayout _lyRekening, _lyDaftar;
    private TextView _tvMuatUlangRek, _tvCaraBayar, _tvMuatUlang, _tvMuatUlangCaraBayar;
    /**
     * Read from the "caller" intent extra on every resume; onBackPressed compares it with "home"
     * once a receipt has been sent.
     */
    private String _caller;
    /**
     * Request code given to startActivityForResult for SendReceiptActivity and matched again in
     * onActivityResult.
     */
    private int SEND_RECEIPT = 987;
    /**
     * Becomes true after SendReceiptActivity returns RESULT_OK, and from then on onBackPressed
     * opens a new screen instead of the default back action.
     */
    private boolean _sendReceiptSuccess = false;

    private boolean _isCheckExpired = false;

    /**
     * Filled across two asynchronous steps: jenis and nomor are set when the cancel chain starts,
     * and the transaction id is set by the "inittrans" response; sendCancelCheckout reads all
     * three, so it must run after both.
     */
    private String _cancelJenis, _cancelNomor, _transactionId;

    /**
     * True while a "gettagihaninfo" request is in flight, so repeated taps on a detail icon do not
     * start a second request; cleared in processTagihanInfo, OnResponse, OnError and
     * fetchTagihanInfo's catch.
     */
    private boolean _isFetchingData = false;

    /**
     * Passes the two fixed title strings to the base report activity.
     */
    public DaftarKonfirmasiActivity()
    {
        super("PEMBAYARAN", "Kirim Bukti Transfer");
    }

    @Override
    protected void createCustomView()
    {
        // The order of addView calls on _lyContent sets the vertical order on screen: confirmation
        // list, bank title, bank table, its reload link, instruction title, instruction text,
        // instruction reload link.
        _lyDaftar = new LinearLayout(this);
        _lyDaftar.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,0,0,0));
        _lyDaftar.setOrientation(LinearLayout.VERTICAL);
        _lyContent.addView(_lyDaftar);

        _tvMuatUlang = new TextView(this);
        _tvMuatUlang.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,5,20,0, Gravity.END));
        _tvMuatUlang.setTextColor(Color.parseColor("#0000ff"));
        _tvMuatUlang.setText("muat ulang");
        // This reload link goes into the base class's report menu, not the scrolling content.
        _lyReportMenu.addView(_tvMuatUlang);
        _tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vw)
            {
                // Throttles manual reloads with the shared LastTimeFetchData timestamp; when a
                // fetch is not allowed the tap is silently ignored.
                if(!AppRuntime.IsAllowedFetchData(LastTimeFetchData))
                    return;

                fetchDaftarKonfirmasi();
            }
        });

        TextView tvTitleRekening = new TextView(this);
        tvTitleRekening.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,50,0,0));
        tvTitleRekening.setTextSize(15);
        tvTitleRekening.setTextColor(Color.parseColor("#0000FF"));
        tvTitleRekening.setText("Rekening Pembayaran");
        _lyContent.addView(tvTitleRekening);
        // Shows and hides the bank table and its reload link together; the slide animation runs
        // only when showing.
        tvTitleRekening.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vw)
            {
                if(_lyRekening.getVisibility() == View.GONE)
                {
                    _lyRekening.setVisibility(View.VISIBLE);
                    _lyRekening.startAnimation(AnimFactory.SlideIn_LeftToRight(500));
                    _tvMuatUlangRek.setVisibility(View.VISIBLE);
                }else
                {
                    _lyRekening.setVisibility(View.GONE);
                    _tvMuatUlangRek.setVisibility(View.GONE);
                }
            }
        });

        // Assigned after the title's click listener is set, which works because the listener reads
        // the field only when clicked.
        _lyRekening = new LinearLayout(this);
        _lyRekening.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,15,0,0));
        _lyRekening.setOrientation(LinearLayout.VERTICAL);
        _lyRekening.setVisibility(View.GONE);
        _lyContent.addView(_lyRekening);

        _tvMuatUlangRek = new TextView(this);
        _tvMuatUlangRek.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,15,0,0));
        _tvMuatUlangRek.setTextSize(12);
        _tvMuatUlangRek.setTextColor(Color.parseColor("#0000ff"));
        _tvMuatUlangRek.setGravity(Gravity.CENTER);
        _tvMuatUlangRek.setText("muat ulang");
        _tvMuatUlangRek.setVisibility(View.GONE);
        _lyContent.addView(_tvMuatUlangRek);

        // Draws whatever bank JSON is cached right away; if it does not parse into a matrix,
        // showRekening returns and the table stays empty until the online fetch in
        // onResumeHandler.
        String jsonBank = JsonCacheManager.getJson("bank");
        showRekening(jsonBank);

        _tvMuatUlangRek.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vw)
            {
                // The bank reload uses the same LastTimeFetchData throttle as the list reload, not
                // LastTimeFetch_InfoBank.
                if(!AppRuntime.IsAllowedFetchData(LastTimeFetchData))
                    return;

                fetchDaftarBank();
            }
        });

        TextView tvTitleCaraBayar = new TextView(this);
        tvTitleCaraBayar.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,50,0,0));
        tvTitleCaraBayar.setTextSize(15);
        tvTitleCaraBayar.setTextColor(Color.parseColor("#0000FF"));
        tvTitleCaraBayar.setText("Cara Pembayaran");
        _lyContent.addView(tvTitleCaraBayar);
        tvTitleCaraBayar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vw)
            {
                if(_tvCaraBayar.getVisibility() == View.GONE)
                {
                    _tvCaraBayar.setVisibility(View.VISIBLE);
                    _tvCaraBayar.startAnimation(AnimFactory.SlideIn_RightToLeft(500));
                }else
                {
                    _tvCaraBayar.setVisibility(View.GONE);
                }
            }
        });

        // Shows "-" until showCaraBayar replaces the text with parsed instructions.
        _tvCaraBayar = new TextView(this);
        _tvCaraBayar.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,15,15,0));
        _tvCaraBayar.setTextSize(15);
        _tvCaraBayar.setText("-");
        _tvCaraBayar.setVisibility(View.GONE);
        _lyContent.addView(_tvCaraBayar);

        _tvMuatUlangCaraBayar = new TextView(this);
        _tvMuatUlangCaraBayar.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0,50,0,30));
        _tvMuatUlangCaraBayar.setTextSize(12);
        _tvMuatUlangCaraBayar.setTextColor(Color.parseColor("#0000ff"));
        _tvMuatUlangCaraBayar.setGravity(Gravity.CENTER);
        _tvMuatUlangCaraBayar.setText("muat ulang");
        _tvMuatUlangCaraBayar.setVisibility(View.GONE);
        _lyContent.addView(_tvMuatUlangCaraBayar);
        _tvMuatUlangCaraBayar.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View vw)
            {
                // Throttled by its own timestamp, which the "carabayar" response branch updates
                // after each successful fetch.
                if(!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoPembayaran))
                    return;

                fetchCaraBayar();
            }
        });

        // Uses the same two-part key ("infobayar", "bayar") that the "carabayar" response saves
        // under.
        String infoBayarJson = JsonCacheManager.getJson("infobayar", "bayar");
        showCaraBayar(infoBayarJson);
    }

    @Override    
    protected void onCreateHandler()
    {
    }

    /**
     * Runs on every resume, so the confirmation list is fetched again each time the user returns
     * from SendReceiptActivity or a detail screen; bank and instruction data are fetched only when
     * their cache is missing or expired.
     */
    @Override 
    protected void onResumeHandler()
    {
        try
        {
            // Without a student session the method returns early, so none of the fetches below
            // run.
            if(!isStudentSessionAvailable())
                return;

            Intent it = getIntent();
            _caller = it.getStringExtra("caller");

            fetchDaftarKonfirmasi();

            if(!JsonCacheManager.isJsonExistNotExpired("bank"))
                fetchDaftarBank();

            if(!JsonCacheManager.isJsonExistNotExpired("infobayar", "bayar"))
                fetchCaraBayar();
        }catch(Exception ex){
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.onResumeHandler", Msg.appErr("jq7b8"), ex);
        }
    }

    /**
     * Returns true when AppRuntime.StudentSession is set; otherwise opens HomeActivity, finishes
     * this activity and returns false. An exception is logged and also gives false.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if(AppRuntime.StudentSession != null)
                return true;

            Intent it = new Intent(this.getApplicationContext(), HomeActivity.class);
            this.startActivity(it);
            this.finish();

            return false;
        }catch(Exception ex){
            ErrorHandler.Log("DaftarKonfirmasiAct.isStudentSessionAvailable", ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * "wait" shows the loading text and disables both reload links; "ready" reverses that. Any
     * other string does nothing, and exceptions are swallowed.
     */
    @Override
    protected void setGui(String state)
    {
        try
        {
            switch (state)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _tvMuatUlang.setEnabled(false);
                    _tvMuatUlangRek.setEnabled(false);
                break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvMuatUlang.setEnabled(true);
                    _tvMuatUlangRek.setEnabled(true);
                break;
            }
        }catch(Exception ex){
        }
    }

    /**
     * Builds the request as OnlinePayData serialised to JSON and wrapped by
     * RequestBuilder.CreateSchoolDataQs; the reply arrives later in ServerResultListener under the
     * name "daftarkonfirmasi". Needs both StudentSession and JsSession to be set; an exception
     * before execute puts the GUI back to "ready".
     */
    private void fetchDaftarKonfirmasi()
    {
        try
        {
            setGui("wait");
            //-- Get from online
            OnlinePayData pData = new OnlinePayData();
            pData.SchoolId = AppRuntime.StudentSession.SchoolId;
            pData.Op = "DaftarKonfirmasi";
            pData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            pData.JsUserId = AppRuntime.JsSession.UserId;
            pData.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            pData.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("daftarkonfirmasi", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            ErrorHandler.InformBoxSorry(this, "DaftarKonfirmasiAct.fetchDaftarKonfirmasi", Msg.appErr("j24ya"), ex);
        }
    }

    /**
     * Same request pattern as fetchDaftarKonfirmasi, with Op "CaraBayar", Extra1 "BAYAR" and the
     * department id; the reply is handled under "carabayar".
     */
    private void fetchCaraBayar()
    {
        try
        {
            setGui("wait");
            //-- Get from online
            OnlinePayData pData = new OnlinePayData();
            pData.SchoolId = AppRuntime.StudentSession.SchoolId;
            pData.Op = "CaraBayar";
            pData.Extra1 = "BAYAR";
            pData.IdDept = AppRuntime.StudentSession.IdDepartemen;
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("carabayar", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.fetchCaraBayar", Msg.appErr("j63xp"), ex);
        }
    }

    /**
     * Same request pattern with Op "DaftarBank" and the department id; the reply is handled under
     * "daftarbank", which caches it and redraws the table.
     */
    private void fetchDaftarBank()
    {
        try
        {
            setGui("wait");
            //-- Get from online
            OnlinePayData pData = new OnlinePayData();
            pData.SchoolId = AppRuntime.StudentSession.SchoolId;
            pData.Op = "DaftarBank";
            pData.IdDept = AppRuntime.StudentSession.IdDepartemen;
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("daftarbank", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.fetchDaftarBank", Msg.appErr("ju4rd"), ex);
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * GUI and _isFetchingData are reset before parsing, so a bad reply still unlocks the detail
     * icons. Only the first row of the matrix is used: it is serialised back to JSON and sent to
     * TagihanRincianActivity with showcheckout "0". An empty matrix throws on get(0) and ends in
     * the sorry box.
     */
    private void processTagihanInfo(String jsonData)
    {
        setGui("ready");

        _isFetchingData = false;
        try
        {
            List<List<String>> ls = JsonUtil.parseToStringMatrix(jsonData);
            if(ls == null) return;

            String jsonTag = JsonUtil.toJson(ls.get(0));
            Intent it = new Intent(this.getApplicationContext(), TagihanRincianActivity.class);
            it.putExtra("jsontag", jsonTag);
            it.putExtra("showcheckout", "0");
            this.startActivity(it);
        }catch(Exception ex){
            ErrorHandler.InformBoxSorry(this, "DaftarKonfirmasiAct.processTagihanInfo()", MsgBox.connJsErr("jvbg9"), ex);
        }
    }

    /**
     * Each matrix row fills four text cells from indices 0 to 3; the cell added second holds index
     * 1 and copies its value to the clipboard when tapped. Clipboard errors are ignored.
     */
    private void showRekening(String jsonData)
    {
        try
        {
            // Returns when called before createCustomView has created the container.
            if(_lyRekening == null) return;

            List<List<String>> ls = JsonUtil.parseToStringMatrix(jsonData);
            if(ls == null) return;

            TableGridDesignLayout format = new TableGridDesignLayout();

            format.CustomCellColor = new TableGridCustomCellColor() {
                @Override public int cellColor(int row, int col)
                {
                    // Alternates row backgrounds: row 0 is white, row 1 is "#eaf6ff", row 2 is
                    // white again.
                    int bgColor = row%2 == 0 ? Color.parseColor("#ffffff") : Color.parseColor("#eaf6ff");
                    return bgColor;
                }
            };
	
            format.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            format.HeaderList.addHeader("No", Gravity.CENTER, 80);
            format.HeaderList.addHeader("Bank", 220);
            format.HeaderList.addHeader("Rekening", 350);
            format.HeaderList.addHeader("Nama Pemilik", 300);
            format.HeaderList.addHeader("Cabang", 300);
			
            //-- format color rekening
            format.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            format.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            TableGridCellStyle cellStyle = TableGridCellStyle.defaultTextStyle();
            // The third column style is blue and underlined; all other columns use the default
            // text style.
            cellStyle.FgColor = "#0000FF";
            cellStyle.TextUnderline = true;
            format.ColumnStyleList.addTextStyle(cellStyle);
            format.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            format.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());			

            TableGridData data = new TableGridData();
            for(int i = 0; i < ls.size(); i++)
            {
                List<String> lsRowData = ls.get(i);
                TableGridData.RowData rowData = data.newRowData();
                rowData.addText(lsRowData.get(0));
                rowData.addText(lsRowData.get(1), lsRowData.get(1), new TableGridCellListener(){
                    @Override public void OnCellClick(String value, Object tag)
                    {
                        try
                        {
                            ClipboardManager.setClipboard(getApplicationContext(), value);
                        }catch (Exception ce){
                        }
                    }
                });
                rowData.addText(lsRowData.get(2));
                rowData.addText(lsRowData.get(3));
                data.addRowData(rowData);				
            }

            // A new TableGridContainer is built on every call and draws into _lyRekening.
            TableGridContainer table = new TableGridContainer(this, _lyRekening);
            table.show(format, data);
        }catch(Exception ex){
            ErrorHandler.Log("DaftarKonfirmasiAct.showRekening", Msg.appErr("jwpp0"), ex);
        }
    }

	/**
	 * Uses only the first string of the parsed list: line breaks are turned into br tags and the
	 * result goes through StringUtil.prepareHtml before being set. An empty list throws on get(0)
	 * and is only logged.
	 */
	private void showCaraBayar(String jsonData)
    {
        try
        {
            if(_tvCaraBayar == null) return;

            List<String> ls = JsonUtil.parseToStringList(jsonData);
            if(ls == null) return;

            _tvCaraBayar.setText(StringUtil.prepareHtml(StringUtil.changeCrToBr(ls.get(0))));
        }catch(Exception ex){
            ErrorHandler.Log("DaftarKonfirmasiAct.showCaraBayar", Msg.appErr("j184s"), ex);
        }
    }

    /**
     * Expects every row to have at least 11 entries, read by index: 0 nomor, 1 jenis, 2 amount, 3
     * bank, 4 date, 6 and 7 creator details, 8 creator user id, 9 hour value, 10 account number;
     * index 5 is only passed on in the tag. Any exception while building sends the user to
     * OnlinePayMainActivity.
     */
    private void showDaftarKonfirmasi(String jsonData, boolean saveCache)
    {
        try
        {
            List<List<String>> ls = JsonUtil.parseToStringMatrix(jsonData);
            if(ls == null) return;

            // Saves the raw JSON under Tag.REPORT_IDENTITY_1 and keeps the returned id in
            // AppRuntime.CACHE_ID_1.
            if(saveCache)
            {
                AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, jsonData);
            }

            // Hides and empties the container first so that each refresh replaces the old rows
            // instead of adding to them.
            _lyDaftar.setVisibility(View.GONE);
            _lyDaftar.removeAllViews();

            // An empty list shows an italic message in place of the grid.
            if(ls.size() == 0)
            {
                TextView tvEmpty = new TextView(this);
                tvEmpty.setTypeface(null, Typeface.ITALIC);
                tvEmpty.setText("\nBelum ada konfirmasi pembayaran");
                _lyDaftar.addView(tvEmpty);
                _lyDaftar.setVisibility(View.VISIBLE);
                _lyDaftar.startAnimation(AnimFactory.SlideIn_TopToBottom(500));
                return;
            }

            CompactGridDesignLayout design = new CompactGridDesignLayout();

            design.ShowHeaderColumn = true;
            design.ShowNumberColumn = true;
            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            design.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();
            design.SubTitleStyle = CompactGridCellStyle.defaultSubTextStyle();

            design.HeaderList.addHeader("No", Gravity.CENTER, 80);
            design.HeaderList.addHeader("Konfirmasi Pembayaran", Gravity.CENTER, 900);

            design.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
            design.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultTextStyle());

            // Three image view styles, one for each of the three icons added to every row below.
            design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
            design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
            design.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());

            CompactGridData data = new CompactGridData();

            for(int i = 0; i < ls.size(); i++)
            {
                final List<String> lsRowData = ls.get(i);
                // The tag JSON holds indices 0, 1, 2, 3, 5 and 10 in that order;
                // SendReceiptActivity gets this list as "jsontag", so changing the order changes
                // what it receives.
                List<String> lsJsonTag = new ArrayList<String>();
                lsJsonTag.add(lsRowData.get(0));
                lsJsonTag.add(lsRowData.get(1));
                lsJsonTag.add(lsRowData.get(2));
                lsJsonTag.add(lsRowData.get(3));
                lsJsonTag.add(lsRowData.get(5));
                lsJsonTag.add(lsRowData.get(10));

                final String jsonTag = JsonUtil.toJson(lsJsonTag);

                final String nomor = lsRowData.get(0);
                final String jenis = lsRowData.get(1);

                String struk = OnlinePayFunc.namaMetode(jenis);

                String norek = lsRowData.get(10);
                String bank = lsRowData.get(3);
                // The account number is added only when it is longer than 5 characters: bank "B"
                // with "1234567890" becomes "B  |  1234567890", while "12345" leaves just "B".
                if(norek.length() > 5)
                    bank = bank + "  |  " + norek;

                // A non-numeric value at index 9 throws here, which abandons the whole list and
                // goes to the catch at the end.
                int jam = Integer.parseInt(lsRowData.get(9));

                CompactGridData.RowData rowData = data.newRowData();
                rowData.MainTitle = CurrencyUtil.NumberToRupiah(lsRowData.get(2));
                rowData.SubTitle = bank;

                StringBuilder sb = new StringBuilder(struk);
                sb.append("\nNomor: ").append(lsRowData.get(0)).append("\nTanggal: ").append(lsRowData.get(4));
                // Cell (0,0) holds the method name from OnlinePayFunc.namaMetode(jenis), the
                // number and the date; cell (1,0) holds the creator details and the hour value
                // formatted by DateUtil.toHourMinute.
                rowData.TableData.addData(0, 0, sb.toString());

                sb = new StringBuilder();
                sb.append("oleh ").append(lsRowData.get(6)).append(" (");
                sb.append(lsRowData.get(7)).append(")");
                sb.append("\nbatas waktu pembayaran ");

                sb.append(DateUtil.toHourMinute(jam));
                rowData.TableData.addData(1, 0, sb.toString());

                // Icons are added in a fixed order: send receipt, details, delete. Each listener
                // captures the row's values through final locals.
                rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_sendreceipt), jsonTag, new CompactGridCellListener() {
                    @Override public void OnCellClick(String cellValue, Object tag)
                    {
                        try
                        {
                            Intent it = new Intent(getApplicationContext(), SendReceiptActivity.class);
                            it.putExtra("jsontag", jsonTag);
                            it.putExtra("action", "NEW");
                            // The result comes back in onActivityResult, where RESULT_OK sets
                            // _sendReceiptSuccess.
                            startActivityForResult(it, SEND_RECEIPT);
                        }catch (Exception ex){
                            ErrorHandler.InformToast(DaftarKonfirmasiActivity.this, "DaftarKonfirmasiAct.showDaftarKonfirmasi", Msg.appErr("jqt0j"), ex);
                        }
                    }
                });

                rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_rincian), jsonTag, new CompactGridCellListener() {
                    @Override public void OnCellClick(String cellValue, Object tag)
                    {
                        try
                        {
                            // Ignored while a detail request is pending. Jenis "1" fetches the
                            // detail data online and "2" opens the cart list; any other jenis does
                            // nothing.
                            if(_isFetchingData)
                                return;

                            if(jenis.equals("1")) //Tagihan
                                fetchTagihanInfo(nomor);
                            else if(jenis.equals("2")) //Cart
                                showCartPayList(nomor);
                        }catch (Exception ex){
                            ErrorHandler.InformToast(DaftarKonfirmasiActivity.this, "DaftarKonfirmasiAct.showDaftarKonfirmasi", Msg.appErr("jqt0j"), ex);
                        }
                    }
                });

                rowData.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_batal), jsonTag, new CompactGridCellListener() {
                    @Override public void OnCellClick(String cellValue, Object tag)
                    {
                        try
                        {
                            // Accounts with ClientUsage "0" cannot delete; after that, only the
                            // user whose id equals index 8 may delete, and others see a message
                            // naming index 6.
                            if(AppRuntime.StudentSession.ClientUsage.equals("0"))
                            {
                                showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                                return;
                            }

                            if(!lsRowData.get(8).equals(AppRuntime.JsSession.UserId))
                            {
                                Box.Sorry(DaftarKonfirmasiActivity.this, "Konfirmasi pembayaran ini hanya dapat dihapus oleh " + lsRowData.get(6));
                                return;
                            }
							
                            SimpleDialogListener dialogListener = new SimpleDialogListener() {
                                @Override 
                                public void onPositive()
                                {
                                    // Confirming starts the two-step cancel chain; cancelling the
                                    // dialog does nothing.
                                    sendInitTransToCancelConfirmation(jenis, nomor);
                                }

                                @Override 
                                public void onNegative()
                                {
                                }
                            };

                            SimpleDialog dialog = new SimpleDialog(DaftarKonfirmasiActivity.this, "Konfirmasi", "Hapus konfirmasi pembayaran ini?", dialogListener);
                            dialog.showOkCancel();
                        }catch (Exception ex){
                            ErrorHandler.InformToast(DaftarKonfirmasiActivity.this, "DaftarKonfirmasiAct.showDaftarKonfirmasi", Msg.appErr("jgrmd"), ex);
                        }
                    }
                });

                data.addRowData(rowData);
            }

            // The grid is drawn into _lyDaftar and slides in once it is shown.
            CompactGridContainer view = new CompactGridContainer(this, _lyDaftar);
            view.show(design, data);
            _lyDaftar.setVisibility(View.VISIBLE);
            _lyDaftar.startAnimation(AnimFactory.SlideIn_TopToBottom(500));
        }catch(Exception ex){
            showOnlinePayMainActivity();
        }
    }

    /**
     * Opens CartPayListActivity for one cart with showcheckout "0" and cartstatus "1".
     */
    private void showCartPayList(String cartNo)
    {
        try
        {
            Intent it = new Intent(this.getApplicationContext(), CartPayListActivity.class);
            it.putExtra("showcheckout", "0");
            it.putExtra("cartstatus", "1");
            it.putExtra("cartno", cartNo);
            this.startActivity(it);
        }catch(Exception ex){
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.showCartPayList", Msg.appErr("j6f2f"), ex);
        }
    }

    /**
     * Sets _isFetchingData before sending so that the detail icons stay blocked until the reply or
     * error clears it; the reply goes to processTagihanInfo.
     */
    private void fetchTagihanInfo(String nomor)
    {
        try
        {
            setGui("wait");
            _isFetchingData = true;
            //-- Get from online
            OnlinePayData pData = new OnlinePayData();
            pData.SchoolId = AppRuntime.StudentSession.SchoolId;
            pData.Op = "GetTagihanInfo";
            pData.Nomor = nomor;
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("gettagihaninfo", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            _isFetchingData = false;
            ErrorHandler.InformBoxSorry(this, "DaftarKonfirmasiAct.sendInitTransaction", Msg.appErr("jtgj7"), ex);
        }
    }

    /**
     * First step of deletion: stores jenis and nomor for sendCancelCheckout, then sends an
     * "InitTrans" request that carries only Op; its reply supplies _transactionId.
     */
    private void sendInitTransToCancelConfirmation(String jenis, String nomor)
    {
        try
        {
            setGui("wait");
            _cancelJenis = jenis;
            _cancelNomor = nomor;

            OnlinePayData pData = new OnlinePayData();
            pData.Op = "InitTrans";
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("inittrans", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            ErrorHandler.InformBoxSorry(this, "DaftarKonfirmasiAct.sendInitTransaction", Msg.appErr("jtgj7"), ex);
        }
    }

    /**
     * Second step: jenis "1" sends "CancelCheckoutTagihan" and any other value sends
     * "CancelCheckoutCart", with the transaction id from "inittrans". A successful reply reloads
     * the list.
     */
    private void sendCancelCheckout()
    {
        try
        {
            setGui("wait");
            OnlinePayData pData = new OnlinePayData();
            pData.SchoolId = AppRuntime.StudentSession.SchoolId;
            pData.Op = _cancelJenis.equals("1") ? "CancelCheckoutTagihan" : "CancelCheckoutCart";
            pData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            pData.Nomor = _cancelNomor;
            pData.TransactionId = _transactionId;
            pData.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            pData.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;
            pData.UserName = AppRuntime.StudentSession.UserName;
            String jsonData = JsonUtil.toJson(pData);
            String reqData = RequestBuilder.CreateSchoolDataQs(jsonData);

            String url = ApiUrl.JsPayGate_OnlinePay();
            HttpManager hMan = new HttpManager(url, new ServerResultListener());
            hMan.setQueryString("cancelcheckout", reqData);
            hMan.execute();
        }catch(Exception ex){
            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.sendCancelCheckout", Msg.appErr("jst4q"), ex);
        }
    }

    /**
     * Only a RESULT_OK reply to the SEND_RECEIPT request counts; other results and request codes
     * leave the flag unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == SEND_RECEIPT)
        {
            showToast("Bukti pembayaran telah terkirim!");
            _sendReceiptSuccess = true;
        }
    }

    /**
     * Before a receipt is sent, back works as usual. Afterwards a caller of "home" goes to the
     * home screen, and any other caller goes to OnlinePayMainActivity with a refresh request.
     */
    @Override
    public void onBackPressed()
    {
        if(!_sendReceiptSuccess)
        {
            super.onBackPressed();
            return;
        }

        if(_caller.equals("home"))
        {
            showHomeActivity();
        }else
            showOnlinePayMainActivity();
    }

    /**
     * Passes action "refresh" and finishes this activity, so it is not left under the new screen.
     */
    private void showOnlinePayMainActivity()
    {
        try
        {
            Intent it = new Intent(this.getApplicationContext(), OnlinePayMainActivity.class);
            it.putExtra("action", "refresh");
            this.startActivity(it);
            this.finish();
        }catch(Exception ex){
            ErrorHandler.InformToast(this, "DaftarKonfirmasiAct.showOnlinePayMainActivity", Msg.appErr("j8b60"), ex);
        }
    }

    //-- ServerResultListener ------------------------------------------------------------------------------------------------
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String reqName, String content)
        {
            // GUI state and the detail flag are reset before parsing, so a failed parse still
            // re-enables the controls.
            setGui("ready");
            if(reqName.equals("gettagihaninfo"))
                _isFetchingData = false;
            try
            {
                // The reply has two layers: ResponseReader decodes the outer GenericReturn using
                // SecureData.DeltaResponse, and its Data is parsed again as a GenericReturn. A
                // negative Value in either layer shows a sorry box and stops here.
                GenericReturn result1 = ResponseReader.ParseString(content, SecureData.DeltaResponse);

                if(result1.Value < 0)
                {
                    Box.Sorry(DaftarKonfirmasiActivity.this, MsgBox.appErr("j8w661"));
                    ErrorHandler.Log("DaftarKonfirmasiAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                GenericReturn result2 = GenericReturn.fromJson(result1.Data.toString());

                if(result2.Value < 0)
                {
                    Box.Sorry(DaftarKonfirmasiActivity.this, MsgBox.connJsErr("j8w662"));
                    ErrorHandler.Log("DaftarKonfirmasiAct.OnResponse", result2.Text, null);
                    return;
                }

                if(reqName.equals("daftarkonfirmasi"))
                {
                    onDataReceived();
                    showDaftarKonfirmasi(result2.Data.toString(), true);
                }else if(reqName.equals("daftarbank"))
                {
                    onDataReceived();
                    String bankJson = result2.Data.toString();
                    JsonCacheManager.saveJson(bankJson, "bank");
                    showRekening(bankJson);
                    // The fetch timestamps are set only after the data has been cached and drawn.
                    AppRuntime.LastTimeFetch_InfoBank = System.currentTimeMillis();
                }else if(reqName.equals("carabayar"))
                {
                    onDataReceived();
                    String infoPembayaranJson = result2.Data.toString();
                    JsonCacheManager.saveJson(infoPembayaranJson, "infobayar", "bayar");
                    showCaraBayar(infoPembayaranJson);
                    AppRuntime.LastTimeFetch_InfoPembayaran = System.currentTimeMillis();
                }else if(reqName.equals("inittrans"))
                {
                    // Passes the returned id straight on to the cancel request; sendCancelCheckout
                    // sets "wait" again after the "ready" set at the top of this method.
                    _transactionId = result2.Data.toString();
                    sendCancelCheckout();
                }else if(reqName.equals("cancelcheckout"))
                {
                    // Reloads the list so the deleted row disappears; the toast appears right
                    // away, before the reload returns.
                    fetchDaftarKonfirmasi();
                    showToast("Konfirmasi pembayaran telah dihapus");
                }else if(reqName.equals("gettagihaninfo"))
                {
                    processTagihanInfo(result2.Data.toString());
                }
            }catch(Exception ex){
                ErrorHandler.InformBoxSorry(DaftarKonfirmasiActivity.this, "DaftarKonfirmasiAct.OnResponse()", Msg.appErr("j8w663"), ex);
            }
        }

        /**
         * Mirrors OnResponse's reset of the GUI state and the detail flag before showing the
         * connection error.
         */
        @Override
        public void OnError(String reqName, String message, Exception error)
        {
            setGui("ready");
            if(reqName.equals("gettagihaninfo"))
                _isFetchingData = false;
            ErrorHandler.InformBoxSorry(DaftarKonfirmasiActivity.this, "DaftarKonfirmasiAct.OnResponse()", MsgBox.connJsErr("j8w664"), error);
        }
    }
    //end ServerResultListener
}

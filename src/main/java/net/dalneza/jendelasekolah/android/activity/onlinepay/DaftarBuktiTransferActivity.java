/*
 * Shows the transfer receipts attached to one payment confirmation and lets the user add or delete
 * them. On each resume it reads the confirmation tag from the launching intent, fills the header
 * and requests the receipt list from the payment gateway. Responses arrive in
 * ServerResultListener, which either redraws the list or, after a delete, fetches it again. The
 * receipt count and the manual-verification flag from the last fetched list decide whether the add
 * and delete taps are allowed. An empty list sends the user back to the main online payment
 * screen.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseRcReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class DaftarBuktiTransferActivity extends BaseRcReportActivity {
    public DaftarBuktiTransferActivity() { super("PEMBAYARAN", "Bukti Transfer"); }

    /**
     * Request code for SendReceiptActivity; onActivityResult reloads the list only when this code
     * comes back with RESULT_OK.
     */
    private final int SEND_RECEIPT = 987;
    /**
     * Read once in onCreateHandler; "show" displays the thank-you dialog on the next resume, after
     * which it is set to "no" so later resumes skip it.
     */
    private String _showThanks;
    /**
     * Receipt count of the last fetched list; adding is refused when it equals 3 and deleting when
     * it equals 1.
     */
    private int _nBukti = 0;
    /**
     * True while a delete request is in flight, so further delete taps are ignored until a
     * response, error or failed send clears it.
     */
    private boolean _onDelete = false;
    /**
     * Taken from the "backaction" intent extra; only "default" keeps the normal back behaviour.
     */
    private String _backAction;
    /**
     * _jsonTag is passed on unchanged to SendReceiptActivity, while _jsonBank is rebuilt on every
     * row bind and so holds the bank of the row bound most recently.
     */
    private String _jsonTag, _jsonBank;

    private TextView _tvInfo, _tvJumlah, _tvTambah;

    /**
     * One inner list per receipt, read by position: 0 receipt id, 1 and 2 bank fields, 3
     * description, 4 date, 5 and 6 kept as idiuran and stats, 7 base64 image, 8 and 9 user info,
     * 10 manual flag, 11 reffid.
     */
    private List<List<String>> _lsBukti = new ArrayList<>();

    /**
     * Index 4 of the intent tag; it is the Data of the list request and the first element of every
     * delete tag.
     */
    private String _idKonfirmasi;
    /**
     * Column 10 of the first receipt, defaulting to 0; the value 1 blocks both adding and
     * deleting.
     */
    private int _verManual;

    @Override
    protected void onCreateHandler() {
        // Read here rather than on resume so that resetting it to "no" survives later resumes.
        _showThanks = getIntent().getStringExtra("showthanks");
    }

    @Override
    public void onBackPressed() {
        // Any value other than "default" replaces this screen with a refreshed main online payment
        // screen.
        if(_backAction.equals("default"))
            super.onBackPressed();
        else showOnlinePayMainActivity();
    }

    /**
     * Passes action "refresh" and finishes this activity so it does not stay on the back stack.
     */
    private void showOnlinePayMainActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), OnlinePayMainActivity.class);
            intent.putExtra("action", "refresh");
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.showOnlinePayMainActivity", Msg.appErr("jqxbe"), ex);
        }
    }

    /**
     * Redirects to HomeActivity and returns false when there is no student session; it also
     * returns false if that check throws, so the caller stops in both cases.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if(AppRuntime.StudentSession == null) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorHandler.Log("DaftarBuktiTransferAct.isStudentSessionAvailable", e.getMessage(), e);
        }

        return false;
    }

    @Override
    protected void onResumeHandler() {
        try {
            if(!isStudentSessionAvailable()) return;

            // Intent extras are re-read on every resume, so the header and confirmation id always
            // come from the launching intent.
            _backAction = getIntent().getStringExtra("backaction");

            _jsonTag = getIntent().getStringExtra("jsontag");
            // The tag is a JSON string list; index 2 is the amount, 3 the info text and 4 the
            // confirmation id.
            List<String> lsTag = JsonUtil.parseToStringList(_jsonTag);
            // If the tag cannot be parsed, nothing is fetched and the header keeps its placeholder
            // texts.
            if(lsTag == null) return;

            _tvInfo.setText(lsTag.get(3));
            _tvJumlah.setText(CurrencyUtil.NumberToRupiah(lsTag.get(2)));
            _idKonfirmasi = lsTag.get(4);

            fetchDaftarBuktiTransfer();

            // The list request is already running, so the dialog appears while the wait state is
            // shown.
            if(_showThanks.equals("show")) {
                _showThanks = "no";
                SimpleDialog dlg = new SimpleDialog(
                        this,
                        "Terima Kasih",
                        "Bukti transfer telah kami terima.\n\nMohon waktunya supaya Staf Keuangan melakukan verifikasi pembayarannya. Silahkan hubungi manajemen sekolah untuk informasi selengkapnya",
                        null
                );
                dlg.showOk();
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.onResumeHandler", Msg.appErr("jg0pn"), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or another request code leaves the list as it is.
        if ((resultCode == RESULT_OK) && (requestCode == SEND_RECEIPT)) {
            showToast("Terima kasih, bukti transfer telah terkirim");
            fetchDaftarBuktiTransfer();
        }
    }

    /**
     * Sends op "DaftarBuktiTransfer" with the confirmation id under action "daftarbukti", which
     * ServerResultListener dispatches on; the add link stays disabled until the response or error
     * sets "ready".
     */
    private void fetchDaftarBuktiTransfer() {
        try {
            setGui("wait");

            OnlinePayData paydata = new OnlinePayData();
            paydata.SchoolId = AppRuntime.StudentSession.SchoolId;
            paydata.Op = "DaftarBuktiTransfer";
            paydata.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            paydata.Data = _idKonfirmasi;

            String sd = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(paydata));
            HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpManager.setQueryString("daftarbukti", sd);
            httpManager.execute();
        } catch (Exception ex) {
            // Restores the controls when the request could not be started, since no listener
            // callback will do it.
            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.fetchDaftarBuktiTransfer", Msg.appErr("j7tn0"), ex);
        }
    }

    @Override
    protected void setGui(String action) {
        try {
            switch (action) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _tvTambah.setEnabled(false);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _tvTambah.setEnabled(true);
                    break;
            }
        } catch (Exception ignored) { }
    }

    @Override
    protected void createCustomView() {
        _tvUserInfo.setText(String.format("%s (%s)", AppRuntime.StudentSession.UserName, AppRuntime.StudentSession.UserId));

        // The header labels show placeholder text until onResumeHandler fills them from the intent
        // tag.
        _tvInfo = new TextView(this);
        _tvInfo.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 5,10,0,0));
        _tvInfo.setTextSize(14);
        _tvInfo.setTypeface(null, Typeface.BOLD);
        _tvInfo.setText("Info");
        _lySelectionList.addView(_tvInfo);

        _tvJumlah = new TextView(this);
        _tvJumlah.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 5,5,0,0));
        _tvJumlah.setTextSize(13);
        _tvJumlah.setTypeface(null, Typeface.BOLD);
        _tvJumlah.setText("Jumlah");
        _lySelectionList.addView(_tvJumlah);

        // The add link is placed in the button area and is enabled and disabled by setGui.
        _tvTambah = new TextView(this);
        _tvTambah.setLayoutParams(cLP(WRAP_CONTENT, WRAP_CONTENT, 0,0,0,0));
        _tvTambah.setTextColor(Color.parseColor("#0000FF"));
        _tvTambah.setTextSize(12);
        _tvTambah.setText("tambah bukti");
        _tvTambah.setGravity(Gravity.CENTER);
        _lySelectionButton.addView(_tvTambah);

        _tvTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: demo account (ClientUsage "0"), manual verification, then
                // the receipt limit.
                if(AppRuntime.StudentSession.ClientUsage.equals("0")) {
                    showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                    return;
                };

                if(_verManual == 1) {
                    showToast("Tidak dapat menambah, karena sudah dikelola oleh staf sekolah");
                    return;
                }

                // The limit test compares the count from the last fetched list for equality with
                // 3.
                if(_nBukti == 3) {
                    showToast("Tidak dapat menambah, karena hanya boleh ada 3 bukti transfer");
                }
                else showTambahBuktiTransfer();
            }
        });
    }

    /**
     * Opens SendReceiptActivity in "ADD" mode with the confirmation tag and the bank JSON of the
     * last bound row; its result returns under SEND_RECEIPT.
     */
    private void showTambahBuktiTransfer() {
        try {
            Intent intent = new Intent(getApplicationContext(), SendReceiptActivity.class);
            intent.putExtra("jsontag", _jsonTag);
            intent.putExtra("action", "ADD");
            intent.putExtra("jsonbank", _jsonBank);
            startActivityForResult(intent, SEND_RECEIPT);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.showTambahBuktiTransfer", Msg.appErr("jzn33"), ex);
        }
    }

    @Override
    protected RcViewHolder RcAdapter_onCreateViewHolder() {
        View rowItemView = LayoutInflater
                .from(this)
                .inflate(R.layout.layout_onlinepay_buktitransfer_item, null);

        // The whole inflated row is kept as ViewLayout so binding can look up its child views.
        RcViewHolder vh = new RcViewHolder(rowItemView.findViewById(R.id.lyBuktiTransferRow));
        vh.setViewLayout(rowItemView);

        return vh;
    }

    @Override
    protected void RcAdapter_onBindViewHolder(RcViewHolder viewHolder, int i) {
        try {
            final List<String> lsItem = _lsBukti.get(i);

            final View rowItemView = viewHolder.ViewLayout;

            ImageView ivBukti = rowItemView.findViewById(R.id.ivBukti);
            // Column 7 is decoded for the thumbnail and passed undecoded to the viewer on tap.
            ivBukti.setImageBitmap(ImageUtil.fromBase64(lsItem.get(7)));
            ivBukti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImage(lsItem.get(7));
                }
            });

            TextView tvBank = rowItemView.findViewById(R.id.tvBank);
            tvBank.setText(String.format("%s %s", lsItem.get(1), lsItem.get(2)));

            // Overwritten on every bind; for example, columns 1 "A" and 2 "B" give [["A","B"]].
            _jsonBank = String.format("[[\"%s\",\"%s\"]]", lsItem.get(1), lsItem.get(2));

            TextView tvTanggal = rowItemView.findViewById(R.id.tvTanggal);
            tvTanggal.setText(lsItem.get(4));

            TextView tvDeskripsi = rowItemView.findViewById(R.id.tvDeskripsi);
            tvDeskripsi.setText(lsItem.get(3));

            String idbukti = lsItem.get(0);
            String idiuran = lsItem.get(5);
            String stats = lsItem.get(6);
            String reffid = lsItem.get(11);

            // Tag sent to the server when this receipt is deleted
            List<String> lsTag = new ArrayList<>();
            // Order: confirmation id, receipt id, then columns 5, 6 and 11 of the row.
            lsTag.add(_idKonfirmasi);
            lsTag.add(idbukti);
            lsTag.add(idiuran);
            lsTag.add(stats);
            lsTag.add(reffid);
            final String tag = JsonUtil.toJson(lsTag);

            TextView tvUserInfo = rowItemView.findViewById(R.id.tvJsUserInfo);
            tvUserInfo.setText(String.format("%s, %s", lsItem.get(8), lsItem.get(9)));

            TextView tvHapus = rowItemView.findViewById(R.id.tvHapus);
            tvHapus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in order: demo account, delete in flight, manual verification,
                    // last remaining receipt; only then is confirmation asked.
                    if(AppRuntime.StudentSession.ClientUsage.equals("0")) {
                        showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                        return;
                    };

                    if(_onDelete) return;


                    if(_verManual == 1)
                    {
                        showToast("Tidak dapat menghapus, karena berasal dari staf sekolah");
                        return;
                    }

                    // For example, with 2 receipts a delete is allowed; the refetch then gives 1
                    // and the next delete is refused.
                    if(_nBukti == 1) {
                        showToast("Tidak dapat menghapus, karena minimal ada 1 bukti transfer");
                        return;
                    }

                    confirmHapus(tag);
                }
            });
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.RcAdapter_onBindViewHolder()", Msg.appErr("jqxv9"), e);
        }
    }

    private void showImage(final String json) {
        try {
            // The image string is stored through CacheDataManager under Tag.REPORT_IDENTITY_7, and
            // the returned id is kept in AppRuntime.CACHE_ID_7; no intent extra carries it.
            AppRuntime.CACHE_ID_7 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_7, json);
            startActivity(new Intent(getApplicationContext(), ViewBuktiTransferActivity.class));
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.showImage()", Msg.appErr("j32h4"), e);
        }
    }

    private void confirmHapus(final String jsonTag) {
        try {
            // Only the positive button sends the delete; cancelling leaves _onDelete false.
            SimpleDialog dlg = new SimpleDialog(this, "Konfirmasi", "Hapus bukti transfer ini?", new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    sendHapusBuktiTransfer(jsonTag);
                }

                @Override
                public void onNegative() { }
            });
            dlg.showOkCancel();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.confirmHapus()", Msg.appErr("jc148"), ex);
        }
    }

    /**
     * Unlike the list request, this one also carries the school gateway address and port; its
     * response returns under action "hapusbukti".
     */
    private void sendHapusBuktiTransfer(final String jsonTag) {
        try {
            setGui("wait");

            // Set before sending so a second tap during the request is ignored.
            _onDelete = true;

            OnlinePayData paydata = new OnlinePayData();
            paydata.SchoolId = AppRuntime.StudentSession.SchoolId;
            paydata.Op = "HapusBuktiTransfer";
            paydata.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            paydata.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            paydata.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;
            paydata.Data = jsonTag;

            String sd = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(paydata));
            HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpManager.setQueryString("hapusbukti", sd);
            httpManager.execute();
        } catch (Exception ex) {
            // Cleared when the request never started, so later delete taps still work.
            _onDelete = false;

            setGui("ready");
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.sendHapusBuktiTransfer", Msg.appErr("j4kcu"), ex);
        }
    }

    @Override
    protected void RecycleView_onScrollListener() { }

    @Override
    protected int RcAdapter_getItemCount() { return _lsBukti.size(); }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showDaftarBukti(String json, boolean refresh) {
        try {
            _lsBukti = JsonUtil.parseToStringMatrix(json);
            if(_lsBukti == null) return;
            _nBukti = _lsBukti.size();
            // With no receipts left, nothing can be shown, so the user is sent to the main payment
            // screen.
            if(_nBukti == 0)
                showOnlinePayMainActivity();
            else
            {
                // The flag is taken from the first row only and defaults to 0 when it cannot be
                // converted.
                _verManual = TryConvert.toInt(_lsBukti.get(0).get(10),0);

                RcAdapter_notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorHandler.InformToast(this, "DaftarBuktiTransferAct.showDaftarBukti()", Msg.appErr("jm8rh"), e);
        }
    }

    /**
     * Handles both the list and the delete request; the action string passed to setQueryString
     * picks the branch.
     */
    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String action, String result) {
            // Set first so the add link is re-enabled whatever happens below.
            setGui("ready");

            try {
                // The response has two layers: the outer one is decoded with
                // SecureData.DeltaResponse and the inner GenericReturn comes from its Data; a
                // negative Value at either level stops processing.
                GenericReturn gr = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (gr.Value < 0) {
                    _onDelete = false;
                    showToast(Msg.appErr("jvdzj1"));
                    ErrorHandler.Log("DaftarBuktiTransferAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                GenericReturn grBack = GenericReturn.fromJson(gr.Data.toString());
                if (grBack.Value < 0) {
                    _onDelete = false;
                    Box.Sorry(DaftarBuktiTransferActivity.this, MsgBox.connJsErr("jvdzj2"));
                    ErrorHandler.Log("DaftarBuktiTransferAct.OnResponse", grBack.Text, null);
                    return;
                }

                // A list response redraws the rows; a delete response clears the flag and
                // refetches, which enters the wait state again.
                if (action.equals("daftarbukti"))
                    showDaftarBukti(grBack.Data.toString(), true);
                else if (action.equals("hapusbukti")) {
                    _onDelete = false;
                    fetchDaftarBuktiTransfer();
                }
            } catch (Exception ex) {
                _onDelete = false;
                ErrorHandler.InformToast(DaftarBuktiTransferActivity.this, "DaftarBuktiTransferAct.OnResponse()", Msg.appErr("jvdzj3"), ex);
            }
        }

        @Override
        public void OnError(String action, String appErr, Exception ex) {
            // Clears the delete flag whichever request failed.
            _onDelete = false;

            setGui("ready");
            showToast(Msg.connJsErr("jvdzj4"));
            ErrorHandler.Log("DaftarBuktiTransferAct.OnError()", ex.getMessage(), ex);
        }
    }
}

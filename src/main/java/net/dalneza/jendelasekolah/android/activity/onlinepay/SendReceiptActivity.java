/*
 * Lets a student attach a payment receipt image from the gallery or camera, pick a destination
 * account and upload the receipt to the payment gateway. onCreate binds the views and reads the
 * bill fields from the "jsontag" extra. onResume then fills the account spinner, either from a
 * server request (action NEW) or from the "jsonbank" extra (action ADD). Sending takes two
 * requests in a fixed order: InitTrans returns a transaction id, and only then does
 * KirimBuktiTransfer upload the image, note and device info. All three requests report to one
 * ServerResultListener, which dispatches on the query-string key, while setGui locks the controls
 * during each request.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.util.CameraEzActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.JsonCacheManager;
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
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class SendReceiptActivity extends AppCompatActivity
{
    /**
     * OPEN_IMAGE is the request code that onActivityResult matches for gallery picks; camera
     * results are matched on Tag.REQUEST_CAMERA instead.
     */
    private int OPEN_IMAGE = 11, OPEN_CAMERA = 12;

    /**
     * _transactionId is filled from the InitTrans response and sent with the receipt; _jsonTag
     * keeps the raw extra so it can be passed on to the receipt list screen.
     */
    private String _transactionId, _jsonTag, _idKonfirmasi, _info;
    /**
     * An empty _bmp64 means no receipt is attached, and the send button refuses in that case;
     * _action is either "NEW" or "ADD" and chooses where the account list comes from.
     */
    private String _bmp64 = "", _nomor = "", _jenis = "", _total = "", _action = "";
    /**
     * Cumulative rotation in degrees, applied to _origBmp and reset to 0 whenever a new image
     * arrives. For example, right, right, then left gives 90, 180, 90.
     */
    private int _rotate;
    /**
     * Stays null until showSpRek runs; a count above zero serves as the marker that the account
     * list is loaded.
     */
    private SpinnerLoader _spRekLoader;
    /**
     * Unrotated source image; each rotation starts from it rather than from the last rotated copy,
     * so quality loss does not compound.
     */
    private Bitmap _origBmp;

    private Spinner _spRekening;
    private Button _btKirim;
    private ImageView _ivReceipt, _ivGallery, _ivCamera, _ivRotateLeft, _ivRotateRight;
    private TextView _tvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A failure while building the screen is shown as a toast and does not crash the activity.
        try {
            initComponents();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.onCreate()", Msg.appErr("j4zey"), ex);
        }
    }

    /**
     * Returns true only when a student session exists; otherwise it opens HomeActivity and
     * finishes, so callers must stop at once on false.
     */
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return false;
        } catch (Exception ex) {
            ErrorHandler.Log("SendReceiptAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            // onResume also runs on return from the gallery or camera. The next guard keeps those
            // returns from reloading the list and resetting the chosen account.
            if (! isStudentSessionAvailable()) return;
            if (_spRekLoader != null && _spRekLoader.count() > 0) return;
            // Any other action value loads no accounts, and the send button then refuses to
            // continue.
            if (_action.equals("NEW")) { //pembayaran baru
                fetchDaftarBank();
            } else if (_action.equals("ADD")) { //tambah pembayaran
                showSpRek(getIntent().getStringExtra("jsonbank"));
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.onResume()", Msg.appErr("jeexy"), ex);
        }
    }

    /**
     * Asks the server for the department's bank accounts; the reply arrives asynchronously in
     * ServerResultListener under the "daftarbank" key, with the controls locked until then.
     */
    private void fetchDaftarBank() {
        try {
            setGui("wait");
            OnlinePayData opd = new OnlinePayData();
            opd.SchoolId = AppRuntime.StudentSession.SchoolId;
            opd.Op = "DaftarBank";
            opd.IdDept = AppRuntime.StudentSession.IdDepartemen;
            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(opd));
            HttpManager httpMan = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpMan.setQueryString("daftarbank", qs);
            httpMan.execute();
        } catch (Exception ex) {
            // Unlocks the controls again so a failure while building the request does not leave
            // the screen stuck in wait mode.
            setGui("ready");
            ErrorHandler.InformToast(this, "SendReceiptAct.fetchDaftarBank", Msg.appErr("j4zzz"), ex);
        }
    }

    /**
     * "wait" shows the loading label and disables every input; "ready" reverses this. Any other
     * string does nothing, and exceptions, such as views not yet bound, are ignored.
     */
    private void setGui(String guiMode) {
        try {
            switch (guiMode) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    _ivGallery.setEnabled(false);
                    _ivCamera.setEnabled(false);
                    _ivRotateLeft.setEnabled(false);
                    _ivRotateRight.setEnabled(false);
                    _btKirim.setEnabled(false);
                    _spRekening.setEnabled(false);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    _ivGallery.setEnabled(true);
                    _ivCamera.setEnabled(true);
                    _ivRotateLeft.setEnabled(true);
                    _ivRotateRight.setEnabled(true);
                    _btKirim.setEnabled(true);
                    _spRekening.setEnabled(true);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void initComponents() {
        setContentView(R.layout.onlinepay_send_receipt_activity);
        _tvLoading = findViewById(R.id.tvLoading);
        // The loading label starts hidden; setGui shows it only while a request runs.
        _tvLoading.setVisibility(View.GONE);
        _spRekening = findViewById(R.id.spRekening);
        _ivReceipt = findViewById(R.id.ivReceipt);

        // user info
        TextView tvUser = findViewById(R.id.tvUserInfo);
        tvUser.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");

        // gallery button
        _ivGallery = findViewById(R.id.ivGallery);
        _ivGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        // camera button
        _ivCamera = findViewById(R.id.ivCamera);
        _ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        // Data tagihan yang akan dibayar
        _jsonTag = getIntent().getStringExtra("jsontag");
        // The extra is a JSON string list read by position: 0 number, 1 type, 2 total, 3 info
        // text, 4 confirmation id. If it parses to null, the fields keep their defaults; a list
        // shorter than five throws, and onCreate reports it.
        List<String> data = JsonUtil.parseToStringList(_jsonTag);
        if (data != null) {
            _nomor = data.get(0);
            _jenis = data.get(1);
            _total = data.get(2);
            _info = data.get(3);
            _idKonfirmasi = data.get(4);

            TextView tvNomor = findViewById(R.id.tvNomor);
            tvNomor.setText(_nomor);
            TextView tvJumlah = findViewById(R.id.tvJumlah);
            // Only the displayed total is formatted as rupiah; _total keeps the raw string.
            tvJumlah.setText(CurrencyUtil.NumberToRupiah(_total));
            TextView tvTransaksi = findViewById(R.id.tvTransaksi);
            tvTransaksi.setText(_info);
        }

        _action = getIntent().getStringExtra("action");

        _btKirim = findViewById(R.id.btKirim);
        _btKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: demo account (ClientUsage "0"), image attached, accounts
                // loaded. The confirm dialog appears only after all three pass, and only its
                // positive button starts the send chain.
                if (AppRuntime.StudentSession.ClientUsage.equals("0")) {
                    showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                    return;
                }
                if (_bmp64.equals("")) {
                    showToast("Bukti pembayaran belum disertakan!");
                    return;
                }
                if (_spRekLoader == null || _spRekLoader.count() == 0) {
                    showToast("Data rekening tujuan pembayaran belum tersedia");
                    return;
                }
                new SimpleDialog(SendReceiptActivity.this, "Konfirmasi", "Data sudah benar?", new SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        sendInitTransaction();
                    }

                    @Override
                    public void onNegative() {

                    }
                }).showOkCancel();
            }
        });

        _ivRotateRight = findViewById(R.id.ivRotRight);
        _ivRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation buttons do nothing until an image has been loaded.
                if (_origBmp == null) return;
                _rotate += 90;
                rotateImage();
            }
        });

        _ivRotateLeft = findViewById(R.id.ivRotLeft);
        _ivRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_origBmp == null) return;
                _rotate += -90;
                rotateImage();
            }
        });
    }

    /**
     * Re-encodes the rotated image as JPEG at quality 100 into _bmp64, so the uploaded image
     * matches the preview. This quality can be higher than the one used for the first gallery
     * encoding.
     */
    private void rotateImage() {
        try {
            Bitmap rotBmp = ImageUtil.rotateBitmap(_origBmp, _rotate);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            rotBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            _bmp64 = new String(Base64.getEncoder().encode(imageBytes));
            _ivReceipt.setImageBitmap(rotBmp);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.rotateImage()", Msg.appErr("jpynr"), ex);
        }
    }

    /**
     * Builds spinner entries from each row's first two values. The key is a JSON array string and
     * the label joins both with a space; for example, the row ["A","1"] gives key ["A","1"] and
     * label "A 1". The key becomes the account value sent in sendReceipt.
     */
    private void showSpRek(String data) {
        LinkedHashMap<String, String> lmapEmpty = new LinkedHashMap<>();
        List<List<String>> mxData = JsonUtil.parseToStringMatrix(data);
        // Unparseable data leaves the map empty, so count() is 0 and sending stays blocked.
        if (mxData != null) {
            for (int i=0; i < mxData.size(); i++) {
                lmapEmpty.put(
                        "[\"" + mxData.get(i).get(0) + "\",\"" + mxData.get(i).get(1) + "\"]" ,
                        mxData.get(i).get(0) + " " + mxData.get(i).get(1));
            }
        }
        // Each call creates a new loader that replaces the previous one.
        _spRekLoader = new SpinnerLoader(getApplicationContext(), _spRekening, null);
        _spRekLoader.showData(lmapEmpty);
    }

    /**
     * Step one of sending: only Op is set. The returned transaction id triggers sendReceipt, so no
     * upload happens unless InitTrans succeeds.
     */
    private void sendInitTransaction() {
        try {
            setGui("wait");
            OnlinePayData opd = new OnlinePayData();
            opd.Op = "InitTrans";
            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(opd));
            HttpManager httpMan = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpMan.setQueryString("inittrans", qs);
            httpMan.execute();
        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "SendReceiptAct.sendInitTransaction", Msg.appErr("j4gnq"), ex);
        }
    }

    private void sendReceipt() {
        try {
            setGui("wait");
            // The note is trimmed, and single quotes are replaced with backticks before it goes
            // into the payload.
            String catatan = ((EditText) findViewById(R.id.etKeterangan)).getText().toString().trim().replace("'", "`");

            OnlinePayData opd = new OnlinePayData();
            opd.SchoolId = AppRuntime.StudentSession.SchoolId;
            opd.Op = "KirimBuktiTransfer";
            opd.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            opd.JsSchoolGwAddr = AppRuntime.StudentSession.JsServerAddr;
            opd.JsSchoolGwPort = AppRuntime.StudentSession.JsServerPort;
            opd.UserId = AppRuntime.StudentSession.UserId;
            opd.UserName = AppRuntime.StudentSession.UserName;
            opd.UserCol = "nis";
            opd.Dept = AppRuntime.StudentSession.Departemen;
            opd.IdDept = AppRuntime.StudentSession.IdDepartemen;
            opd.Nomor = _nomor;
            opd.Jenis = _jenis;
            // Info carries the action value ("NEW" or "ADD"), not the _info text shown on screen.
            opd.Info = _action;

            //audit oleh JS
            opd.JsUserId = AppRuntime.JsSession.UserId;
            opd.JsUserName = AppRuntime.JsSession.UserName;
            opd.TransactionId = _transactionId;
            //sertakan info device untuk di proses oleh JS
            List<String> devInfo = new ArrayList<>();
            devInfo.add(AppRuntime.DeviceId);
            devInfo.add(Env.GetDeviceName());
            devInfo.add(Env.GetAndroidVersion());
            devInfo.add(AppInfo.AppVer);
            opd.DevInfo = JsonUtil.toJson(devInfo);

            // idkonfirmasi, rekening, gambar base64, catatan
            List<String> dataSend = new ArrayList<>();
            dataSend.add(_idKonfirmasi);
            dataSend.add(_spRekLoader.getSelectedKey());
            dataSend.add(_bmp64);
            dataSend.add(catatan);
            opd.Data = JsonUtil.toJson(dataSend);
            String qs = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(opd));
            HttpManager httpMan = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new ServerResultListener());
            httpMan.setQueryString("kirimbukti", qs);
            httpMan.execute();
        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "SendReceiptAct.sendReceipt()", Msg.appErr("jzpdg"), ex);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openCamera() {
        try {
            // The camera activity returns a cache id in the "intentid" extra; onActivityResult
            // uses it to read the captured bytes.
            startActivityForResult(new Intent(getApplicationContext(), CameraEzActivity.class), Tag.REQUEST_CAMERA);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.openCamera()", Msg.appErr("j25s2"), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick usually returns no intent, so nothing changes; the result code itself
        // is not checked.
        if (data == null) return;
        try {
            if (requestCode == OPEN_IMAGE) {
                Uri selectedImageUri = data.getData();
                Bitmap bmp = getPicture(selectedImageUri);
                // Landscape images are turned 90 degrees to portrait, then scaled down to
                // Const.Receipt_Image_Height if taller. For example, a 4000x3000 photo becomes
                // 3000x4000 and is then shrunk to that height.
                if (bmp.getWidth() > bmp.getHeight()) bmp = ImageUtil.rotateBitmap(bmp, 90);
                if (bmp.getHeight() > Const.Receipt_Image_Height) bmp = ImageUtil.resizeBitmapHeight(bmp, Const.Receipt_Image_Height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, Const.Receipt_Image_Quality, baos);
                byte[] imageBytes = baos.toByteArray();
                _bmp64 = new String(Base64.getEncoder().encode(imageBytes));
                // The preview and later rotations start from the decoded compressed bytes, which
                // are exactly the bytes that would be uploaded.
                _origBmp = ImageUtil.fromBase64(_bmp64);
                _rotate = 0;
                _ivReceipt.setImageBitmap(_origBmp);
            } else if (requestCode == Tag.REQUEST_CAMERA) {
                // Camera bytes are taken from CacheDataManager and used as they are, with no
                // rotation or resizing. A null blob leaves the previous image in place.
                String cacheId = data.getExtras().getString("intentid");
                byte[] imageBytes = CacheDataManager.getBlob(Tag.CAMERA_IDENTITY, cacheId);
                if (imageBytes != null) {
                    _bmp64 = new String(Base64.getEncoder().encode(imageBytes));
                    _origBmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    _rotate = 0;
                    _ivReceipt.setImageBitmap(_origBmp);
                }
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.onActivityResult", Msg.appErr("j4twg"), ex);
        }
    }

    private void openGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, OPEN_IMAGE);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.openGallery()", Msg.appErr("jse9v"), ex);
        }
    }

    /**
     * Looks up the file path in the MediaStore DATA column, then decodes that file. The cursor is
     * closed in finally, and any exception reaches the catch in onActivityResult.
     */
    private Bitmap getPicture(Uri selectedImage) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getApplicationContext().getContentResolver().query(selectedImage, projection, null, null, null);
        String picturePath;
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            picturePath = cursor.getString(columnIndex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return BitmapFactory.decodeFile(picturePath);
    }

    /**
     * Opens the receipt list with the same bill extra, flagged to show thanks and to go back to
     * the online-pay main screen, then closes this screen.
     */
    private void finishKirimBukti() {
        try {
            showToast("Terima kasih, bukti transfer telah terkirim");
            Intent intent = new Intent(getApplicationContext(), DaftarBuktiTransferActivity.class);
            intent.putExtra("jsontag", _jsonTag);
            intent.putExtra("backaction", "onlinepaymain");
            intent.putExtra("showthanks", "show");
            startActivity(intent);
            setResult(RESULT_OK); // the caller (DaftarKonfirmasi, DaftarBuktiTransfer) takes its "receipt sent" path
            finish();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "SendReceiptAct.finishKirimBukti", Msg.appErr("jwz7b"), ex);
        }
    }

    /**
     * Shared by all three requests; action is the key given to setQueryString: "daftarbank",
     * "inittrans" or "kirimbukti".
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String action, String response)
        {
            // Controls are unlocked on every response, even for inittrans, where sendReceipt locks
            // them again right away.
            setGui("ready");
            try {
                // The reply is checked at two levels. A negative outer Value means the envelope
                // could not be read; otherwise Data holds an inner GenericReturn, whose negative
                // Value is a server-side error with its message in Data.
                GenericReturn retval = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if (retval.Value < 0) {
                    Box.Sorry(SendReceiptActivity.this, MsgBox.appErr("jk6s91"));
                    ErrorHandler.Log("SendReceiptAct.OnResponse", "Gagal membaca response", null);
                    return;
                }
                GenericReturn gr = GenericReturn.fromJson(retval.Data.toString());
                if (gr.Value < 0) {
                    Box.Sorry(SendReceiptActivity.this, MsgBox.customErr(gr.Data.toString(), "jk6s92"));
                    ErrorHandler.Log("SendReceiptAct.OnResponse", gr.Text + ":  " + gr.Data.toString(), null);
                    return;
                }

                if (action.equals("kirimbukti")) {
                    finishKirimBukti();
                } else if (action.equals("daftarbank")) {
                    String result = gr.Data.toString();
                    // Caches the bank list JSON under "bank" and records the fetch time in
                    // AppRuntime.
                    JsonCacheManager.saveJson(result, "bank");
                    showSpRek(result);
                    AppRuntime.LastTimeFetch_InfoBank = System.currentTimeMillis();
                } else if (action.equals("inittrans")) {
                    // Second step of sending: the id from InitTrans is stored before the upload is
                    // built.
                    _transactionId = gr.Data.toString();
                    sendReceipt();
                }
            } catch (Exception ex) {
                ErrorHandler.InformBoxSorry(SendReceiptActivity.this, "SendReceiptAct.OnResponse()", Msg.appErr("jk6s93"), ex);
            }
        }

        @Override
        public void OnError(String action, String message, Exception exception)
        {
            // Any transport failure, whatever the action, unlocks the controls and shows a
            // connection error box.
            setGui("ready");
            ErrorHandler.InformBoxSorry(SendReceiptActivity.this, "SendReceiptAct.OnError()", MsgBox.connJsErr("jk6s94"), exception);
        }
    }
}

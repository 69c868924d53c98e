/*
 * Shows a form for entering one payment amount and a note for a cart item passed in through the
 * intent, then sends it to the online payment gateway as either a new cart entry or an edit of an
 * existing one. onResume parses the "jsoncart" extra into _cartData and the amount fields. The
 * amount field's listeners keep the subtotal (amount minus discount) current. The add button first
 * requests a transaction id ("inittrans"), and only when that response arrives does
 * ServerResultListener call addToCart or editCart, which validate the amount and post the cart
 * data with that id. Each request disables both buttons through setGui until its response or error
 * enables them again.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.CartData;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.func.Validator;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class CartPayDialogActivity extends AppCompatActivity
{
    private TextView _tvLoading;
    /**
     * Rebuilt from the intent on each onResume. validateJumlah reads its Jenis, Minimal and
     * Maksimal, and addToCart and editCart fill JBayar and Keterangan before serializing it as the
     * request Data.
     */
    private CartData _cartData;
    private Button _btTambah, _btBatal;
    private EditText _etPembayaran, _etKeterangan;
    /**
     * Integer copies of cart list positions 7 (tagihan), 8 (cicilan), 10 (diskon) and 9 (tersisa);
     * values that do not parse become 0.
     */
    private int _jTagihan = 0, _jCicilan = 0, _jDiskon = 0, _jTersisa = 0;
    private TextView _tvSubTotal;
    /**
     * _idData "0" selects the add path and any other value selects the edit path. _jsonCart is
     * forwarded unchanged as the request Info. _transactionId is filled only by the "inittrans"
     * response and is sent with the add or edit request that follows.
     */
    private String _idData, _jsonCart, _transactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Failures while building the layout are reported as a toast instead of crashing, and the
        // activity stays open.
        try
        {
            initComponent();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this,"CartPayAddAct.onCreate", Msg.appErr("j4r2v"), ex);
        }
    }

    /**
     * "wait" shows the loading text and disables both buttons so a second request cannot be
     * started; "ready" reverses this. Any other status string changes nothing, and exceptions are
     * ignored.
     */
    private void setGui(String status)
    {
        try
        {
            switch (status)
            {
                case "wait":
                {
                    _tvLoading.setVisibility(View.VISIBLE);
                    _btBatal.setEnabled(false);
                    _btTambah.setEnabled(false);
                }
                break;

                case "ready":
                {
                    _tvLoading.setVisibility(View.GONE);
                    _btBatal.setEnabled(true);
                    _btTambah.setEnabled(true);
                }
                break;
            }
        }
        catch (Exception ex) {}
    }

    private void initComponent()
    {
        this.setContentView(R.layout.onlinepay_cart_dialog_activity);
        _tvLoading = this.findViewById(R.id.tvLoading);
        _tvLoading.setVisibility(View.GONE);

        _etPembayaran = this.findViewById(R.id.etPembayaran);
        // On gaining focus, the Rupiah text is turned back into plain digits for editing, and a
        // value of "0" is cleared so the user types into an empty field. On losing focus, an empty
        // field becomes "0", is reformatted as Rupiah, and the subtotal is recomputed.
        _etPembayaran.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    String angka = CurrencyUtil.RupiahToNumber(_etPembayaran.getText().toString().trim());
                    if (angka.equals("0")) {
                        _etPembayaran.setText("");
                    }
                    else {
                        _etPembayaran.setText(angka);
                    }
                }
                else
                {
                    String angka = _etPembayaran.getText().toString().trim();
                    if (angka.equals("")) angka = "0";

                    _etPembayaran.setText(CurrencyUtil.NumberToRupiah(angka));
                    calculateSubTotal();
                }
            }
        });
        // Recomputes the subtotal on every edit, including the setText calls made by the focus
        // listener and by getIntentData.
        _etPembayaran.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                calculateSubTotal();
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        _etKeterangan = this.findViewById(R.id.etKeterangan);

        _tvSubTotal = this.findViewById(R.id.tvSubTotal);

        _btTambah = this.findViewById(R.id.btTambah);
        _btTambah.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accounts whose ClientUsage is "0" get a toast saying the feature is unavailable
                // for demo accounts, and no request is sent.
                if (AppRuntime.StudentSession.ClientUsage.equals("0")) {
                    showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
                    return;
                }

                // No validation happens here. It runs in addToCart or editCart after the
                // transaction id comes back, so the "inittrans" request is sent even when the
                // amount is then rejected.
                sendInitTransaction();
            }
        });

        _btBatal = this.findViewById(R.id.btBatal);
        _btBatal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Tapping the logo behaves like the back button.
        ImageView ivLogo = this.findViewById(R.id.ivLogoJendelaSekolah);
        ivLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Puts an error on the amount field and returns false at the first rule broken: empty text,
     * not an integer after removing the currency formatting, or negative. Further range rules
     * depend on _cartData.Jenis; any other kind passes once the amount is a non-negative integer.
     */
    private boolean validateJumlah()
    {
        String jbayar = _etPembayaran.getText().toString().trim();
        if (jbayar.length() == 0)
        {
            _etPembayaran.setError("Jumlah pembayaran perlu diisi");
            return false;
        }

        String num = CurrencyUtil.RupiahToNumber(jbayar);
        if (! Validator.IsInteger(num))
        {
            _etPembayaran.setError("Jumlah pembayaran harus angka");
            return false;
        }

        // A conversion failure yields -1, which is reported as not positive.
        int jv = TryConvert.toInt(num, -1);
        if (jv < 0)
        {
            _etPembayaran.setError("Jumlah pembayaran harus positif");
            return false;
        }

        // JTT example with cicilan 100000, tersisa 250000 and diskon 10000: 5000 fails the
        // discount check, 50000 fails the minimum, 300000 fails the maximum and 150000 passes.
        // When cicilan exceeds tersisa, e.g. 300000 against 250000, the amount must be at least
        // 250000 with no upper bound. When the two are equal, neither range branch runs.
        if (_cartData.Jenis.equals("JTT"))
        {
            int dif = jv - _jDiskon;
            if (dif < 0)
            {
                _etPembayaran.setError("Jumlah pembayaran dikurangi diskon harus positif");
                return false;
            }

            if (_jCicilan < _jTersisa)
            {
                if (jv < _jCicilan)
                {
                    String cicilan = CurrencyUtil.NumberToRupiah("" + _jCicilan);
                    _etPembayaran.setError("Jumlah pembayaran harus lebih besar dari " + cicilan);
                    return false;
                }
                else if (jv > _jTersisa)
                {
                    String tersisa = CurrencyUtil.NumberToRupiah("" + _jTersisa);
                    _etPembayaran.setError("Jumlah pembayaran harus lebih kecil dari " + tersisa);
                    return false;
                }
            }
            else if (_jCicilan > _jTersisa)
            {
                if (jv < _jTersisa)
                {
                    String tersisa = CurrencyUtil.NumberToRupiah("" + _jTersisa);
                    _etPembayaran.setError("Jumlah pembayaran harus lebih besar dari " + tersisa);
                    return false;
                }
            }
        }
        else if (_cartData.Jenis.equals("SKR") || _cartData.Jenis.equals("SISTAB"))
        {
            // The bounds come from the cart strings, and a bound that does not parse becomes 0.
            // The amount must lie within jmin..jmax inclusive.
            int jmin = TryConvert.toInt(_cartData.Minimal, 0);
            int jmax = TryConvert.toInt(_cartData.Maksimal, 0);
            if (jv < jmin)
            {
                String min = CurrencyUtil.NumberToRupiah("" + jmin);
                _etPembayaran.setError("Jumlah pembayaran minimal " + min);
                return false;
            }
            else if (jv > jmax)
            {
                String max = CurrencyUtil.NumberToRupiah("" + jmax);
                _etPembayaran.setError("Jumlah pembayaran maksimal " + max);
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the same validation and field copy as addToCart, but sends Op "EditCartPay" without
     * the device and Js user fields. A successful "editcart" response just closes this screen.
     */
    private void editCart()
    {
        try
        {
            // When this returns early, the buttons are still enabled because ServerResultListener
            // already set "ready" before chaining into this method.
            if (! validateJumlah()) return;

            this.setGui("wait");

            // JBayar is stored as the plain number, not the Rupiah text shown in the field.
            _cartData.JBayar = CurrencyUtil.RupiahToNumber(_etPembayaran.getText().toString().trim());
            _cartData.Keterangan = _etKeterangan.getText().toString().trim();


            OnlinePayData opd = new OnlinePayData();
            opd.SchoolId = AppRuntime.StudentSession.SchoolId;
            opd.Op = "EditCartPay";
            opd.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            opd.Data = JsonUtil.toJson(_cartData);
            opd.Info = _jsonCart;
            opd.TransactionId = _transactionId;

            String js = JsonUtil.toJson(opd);
            String qs = RequestBuilder.CreateSchoolDataQs(js);
            HttpManager man = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new CartPayDialogActivity.ServerResultListener());
            // "editcart" is the same string ServerResultListener.OnResponse compares its tag
            // against to pick the follow-up action.
            man.setQueryString("editcart", qs);
            man.execute();
        }
        catch (Exception ex)
        {
            this.setGui("ready");
            ErrorHandler.InformToast(this,"CartPayAddAct.editCart", Msg.appErr("js878"), ex);
        }
    }

    /**
     * First step of the add or save button: asks the gateway for a transaction id, sending an
     * OnlinePayData that carries only Op "InitTrans". addToCart and editCart are reached only
     * through this response, so _transactionId is set before either builds its request.
     */
    private void sendInitTransaction()
    {
        try
        {
            this.setGui("wait");

            OnlinePayData opd = new OnlinePayData();
            opd.Op = "InitTrans";

            String js = JsonUtil.toJson(opd);
            String qs = RequestBuilder.CreateSchoolDataQs(js);
            HttpManager man = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new CartPayDialogActivity.ServerResultListener());
            man.setQueryString("inittrans", qs);
            man.execute();

        }
        catch (Exception ex)
        {
            this.setGui("ready");
            ErrorHandler.InformToast(this,"CartPayDialogAct.sendInitTransaction", Msg.appErr("jbbyv"), ex);
        }
    }

    /**
     * Posts the validated amount and note as Op "AddToCartPay", together with the Js session user,
     * device id and device name. A successful "addtocart" response shows a toast and moves to the
     * cart list.
     */
    private void addToCart()
    {
        try
        {
            if (! validateJumlah()) return;

            this.setGui("wait");

            _cartData.JBayar = CurrencyUtil.RupiahToNumber(_etPembayaran.getText().toString().trim());
            _cartData.Keterangan = _etKeterangan.getText().toString().trim();

            OnlinePayData opd = new OnlinePayData();
            opd.SchoolId = AppRuntime.StudentSession.SchoolId;
            opd.Op = "AddToCartPay";
            opd.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            opd.Data = JsonUtil.toJson(_cartData);
            opd.Info = _jsonCart;
            opd.JsUserId = AppRuntime.JsSession.UserId;
            opd.JsUserName = AppRuntime.JsSession.UserName;
            opd.JsDevId = AppRuntime.DeviceId;
            opd.JsDevName = Env.GetDeviceName();
            opd.TransactionId = _transactionId;

            String js = JsonUtil.toJson(opd);
            String qs = RequestBuilder.CreateSchoolDataQs(js);
            HttpManager man = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new CartPayDialogActivity.ServerResultListener());
            man.setQueryString("addtocart", qs);
            man.execute();
        }
        catch (Exception ex)
        {
            this.setGui("ready");
            ErrorHandler.InformToast(this,"CartPayAddAct.addToCart", Msg.appErr("jvw21"), ex);
        }
    }

    /**
     * With no student session the fields cannot be filled, so it opens HomeActivity and finishes
     * this screen; true means getIntentData may run. An exception is only logged and returns
     * false, which skips getIntentData without redirecting.
     */
    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession == null) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Log("CartPayDialogAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (! isStudentSessionAvailable()) return;

        getIntentData();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A zero discount hides the discount row. Any other value, including a negative one, shows the
     * row with the value formatted as Rupiah.
     */
    private void showDiskon(int nilai)
    {
        LinearLayout lyDiskon = this.findViewById(R.id.lyDiskon);
        if (nilai == 0) lyDiskon.setVisibility(View.GONE);
        else {
            lyDiskon.setVisibility(View.VISIBLE);

            TextView tvDiskon = this.findViewById(R.id.tvDiskon);
            tvDiskon.setText(CurrencyUtil.NumberToRupiah(""+nilai));
        }
    }

    /**
     * Runs on every onResume, so coming back to this screen rebuilds _cartData and resets the
     * amount field to the value from the intent. Anything the user typed is overwritten.
     */
    private boolean getIntentData()
    {
        try
        {
            _jsonCart = getIntent().getStringExtra("jsoncart");
            _idData = getIntent().getStringExtra("iddata");

            // "jsoncart" must hold a JSON string list of at least 13 entries: kind, six ids and
            // name at 0 to 6, then tagihan, cicilan, tersisa, diskon, minimal and maksimal at 7 to
            // 12. A shorter list throws, and the catch below reports it as a toast.
            List<String> list = JsonUtil.parseToStringList(_jsonCart);
            if (list == null) {
                this.showToast(Msg.appErr("j8rj9"));
                return false;
            }

            _cartData = new CartData();
            _cartData.IdData = _idData;
            _cartData.Jenis = list.get(0);
            _cartData.IdTahunBuku = list.get(1);
            _cartData.IdPenerimaan = list.get(2);
            _cartData.IdTabungan = list.get(3);
            _cartData.IdTabunganP = list.get(4);
            _cartData.IdBesarJtt = list.get(5);
            _cartData.Nama = list.get(6);
            _cartData.JDiskon = list.get(10);
            _cartData.Minimal = list.get(11);
            _cartData.Maksimal = list.get(12);

            _jTagihan = TryConvert.toInt(list.get(7), 0);
            _jCicilan = TryConvert.toInt(list.get(8), 0);
            _jDiskon = TryConvert.toInt(list.get(10), 0);
            _jTersisa = TryConvert.toInt(list.get(9), 0);

            // "0" means a new item: the amount starts at the instalment value and the discount
            // comes from the cart list. Otherwise the amount and discount come from the "jbayar"
            // and "jdiskon" extras, and the button is relabelled "Simpan".
            if (_idData.equals("0"))
            {
                _etPembayaran.setText(CurrencyUtil.NumberToRupiah(""+_jCicilan));
                this.showDiskon(_jDiskon);
            }
            else
            {
                String jbayar = getIntent().getStringExtra("jbayar");
                _etPembayaran.setText(CurrencyUtil.NumberToRupiah(jbayar));
                // Integer.parseInt throws on a missing or non-numeric "jdiskon" extra, which ends
                // in the catch below.
                this.showDiskon(Integer.parseInt(getIntent().getStringExtra("jdiskon")));

                Button btSimpan = this.findViewById(R.id.btTambah);
                btSimpan.setText("Simpan");
            }

            TextView lbInfo1 = this.findViewById(R.id.lbInfo1);
            TextView tvInfo1 = this.findViewById(R.id.tvInfo1);
            TextView lbInfo2 = this.findViewById(R.id.lbInfo2);
            TextView tvInfo2 = this.findViewById(R.id.tvInfo2);

            // JTT shows the remaining bill and the payment size, while SKR and SISTAB show their
            // minimum and maximum. Other kinds leave these labels untouched.
            if (_cartData.Jenis.equals("JTT")) 
            {
                lbInfo1.setText("Sisa Tagihan: ");
                tvInfo1.setText(CurrencyUtil.NumberToRupiah(""+_jTersisa));

                lbInfo2.setText("Besar Pembayaran: ");
                tvInfo2.setText(CurrencyUtil.NumberToRupiah(""+_jTagihan));
            }
            else if (_cartData.Jenis.equals("SKR") || _cartData.Jenis.equals("SISTAB"))
            {
                lbInfo1.setText("Minimal: ");
                tvInfo1.setText(CurrencyUtil.NumberToRupiah(_cartData.Minimal));

                lbInfo2.setText("Maksimal: ");
                tvInfo2.setText(CurrencyUtil.NumberToRupiah(_cartData.Maksimal));
            }

            TextView tvPembayaran = this.findViewById(R.id.tvPembayaran);
            tvPembayaran.setText(_cartData.Nama);

            TextView tvUserInfo = this.findViewById(R.id.tvUserInfo);
            tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");

            // Runs last so the subtotal reflects the amount and _jDiskon just set.
            this.calculateSubTotal();

            return true;
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "CartPayAddAct.getIntentData", Msg.appErr("jzd99"), ex);
            return false;
        }
    }

    /**
     * Example: if RupiahToNumber turns the field into "150000" and _jDiskon is 10000, the label
     * shows 140000 as Rupiah. An empty field counts as 0, which makes the subtotal the negative of
     * the discount. Text that does not convert leaves the previous subtotal on screen.
     */
    private void calculateSubTotal()
    {
        try
        {
            String jbayar = _etPembayaran.getText().toString().trim();
            if (jbayar.length() == 0) jbayar = "0";

            jbayar = CurrencyUtil.RupiahToNumber(jbayar);

            int jv = TryConvert.toInt(jbayar, -1);
            if (jv != -1)
            {
                int subTotal = jv - _jDiskon;

                _tvSubTotal.setText(CurrencyUtil.NumberToRupiah(""+subTotal));
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this,"CartPayAddAct.calculateSubTotal", Msg.appErr("j0668"), ex);
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the cart list with "showcheckout" "1", "cartstatus" "0" and an empty "cartno", then
     * finishes this screen so Back does not return to the dialog.
     */
    private void showCartPayActivity()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), CartPayListActivity.class);
            intent.putExtra("showcheckout", "1");
            intent.putExtra("cartstatus", "0");
            intent.putExtra("cartno", "");
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "CartPayAddAct.showCartPayActivity()", Msg.appErr("j9hng"), ex);
        }
    }

    /**
     * Handles the responses of the three requests sent from this screen and tells them apart by
     * tag.
     */
    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String tag, String result)
        {
            // Enables the buttons again before parsing, so every outcome below, errors included,
            // leaves the form usable. addToCart and editCart set "wait" again when they are
            // chained.
            CartPayDialogActivity.this.setGui("ready");

            try
            {
                // The response has two layers. The raw result is parsed with
                // SecureData.DeltaResponse into an envelope, whose Data holds a second
                // GenericReturn JSON with the server's own status. A negative Value on the
                // envelope is treated as an unreadable response; a negative Value on the inner one
                // shows its Text to the user.
                GenericReturn read = ResponseReader.ParseString(result, SecureData.DeltaResponse);
                if (read.Value < 0)
                {
                    CartPayDialogActivity.this.showToast(Msg.appErr("je9fz1"));
                    ErrorHandler.Log("CartPayAddAct.OnResponse", "Gagal membaca response", null);
                    return;
                }

                GenericReturn ret = GenericReturn.fromJson(read.Data.toString());
                if (ret.Value < 0)
                {
                    Box.Sorry(CartPayDialogActivity.this, Msg.customErr(ret.Text, "je9fz2"));
                    ErrorHandler.Log("CartPayAddAct.OnResponse", ret.Text, null);
                    return;
                }

                if (tag.equals("addtocart"))
                {
                    CartPayDialogActivity.this.showToast("Masuk ke keranjang pembayaran");
                    CartPayDialogActivity.this.showCartPayActivity();
                }
                else if (tag.equals("editcart"))
                {
                    finish();
                }
                else if (tag.equals("inittrans"))
                {
                    // The inner Data becomes the transaction id, and _idData decides whether the
                    // chained request adds a new cart item or edits the existing one.
                    _transactionId = ret.Data.toString();

                    if (_idData.equals("0")) addToCart();
                    else editCart();
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(CartPayDialogActivity.this, "CartPayAddAct.OnResponse()", Msg.appErr("je9fz3"), ex);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception ex)
        {
            CartPayDialogActivity.this.setGui("ready");

            // Any transport failure shows the same connection error dialog, whatever the tag.
            Box.Sorry(CartPayDialogActivity.this, MsgBox.connJsErr("je9fz4"));
            ErrorHandler.Log("CartPayAddAct.OnError()", ex.getMessage(), ex);
        }
    }
}

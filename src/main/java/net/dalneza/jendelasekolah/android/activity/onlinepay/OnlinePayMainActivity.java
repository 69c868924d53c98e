/*
 * Shows the logged-in student's school and profile header, four quick-info tiles for online
 * payment (invoices, confirmations, verification, cart) and menu entries that open related payment
 * screens. onCreate builds the layout and wires every listener, and onResume checks
 * AppRuntime.StudentSession before either refreshing or redrawing the tiles from the values
 * already held in AppRuntime.OnlinePay. A refresh is a two-step callback chain:
 * ApiUrl.fetchBasePath runs first, and its success starts SchoolDataFactory.fetchInfoQuickPayment,
 * whose success redraws the tiles and records the fetch time. The loading label and the swipe
 * spinner are switched on before the chain starts and switched off again in its callbacks.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataFactory;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class OnlinePayMainActivity extends AppCompatActivity {

    /**
     * Loading label; it starts hidden and is toggled only through setGui.
     */
    private TextView _tvLoading;

    /**
     * Its spinner does not stop by itself, so every exit from refreshPaymentData and the callbacks
     * calls setRefreshing(false).
     */
    private SwipeRefreshLayout _lyReportSwipeRefresh;

    //region procedures
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If this throws partway, later fields such as _lyReportSwipeRefresh stay null, and
            // the refresh path in onResume would then fail inside its own catch.
            initComponents();
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "OnlinePayMainAct.onCreate", Msg.appErr("jav5r"), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // With no session the user is sent to HomeActivity, and returning here avoids reading
            // payment data that belongs to no student.
            if (!isStudentSessionAvailable()) return;

            Intent i = getIntent();
            String action = i.getStringExtra("action");
            // The launching intent is kept, so every resume of an activity started with action
            // "refresh" requests a refresh again, still subject to the fetch throttle. Putting the
            // constant first also covers a missing extra, which is null.
            if ("refresh".equals(action))
                refreshPaymentData();
            else
                showInfoPayment();
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "OnlinePayMainAct.onResume", Msg.appErr("j44wc"), e);
        }
    }
    //endregion

    //region implementations
    private void showUserInfo() {
        // A null decode result leaves the layout's default image in place.
        Bitmap bmSchoolImg = ImageUtil.fromBase64(AppRuntime.StudentSession.Logo);
        if (bmSchoolImg != null) {
            ImageView ivSchoolImage = findViewById(R.id.ivSchoolImage);
            ivSchoolImage.setImageBitmap(bmSchoolImg);
        }
        //Display school name
        TextView tvSchoolFullName = findViewById(R.id.tvSchoolFullName);
        tvSchoolFullName.setText(AppRuntime.StudentSession.SchoolFullName);
        TextView tvSchoolName = findViewById(R.id.tvSchoolName);
        // For example, school name "ABC" and id "123" give "ABC  |  123", with two spaces on each
        // side of the bar.
        String schoolInfo = AppRuntime.StudentSession.SchoolName + "  |  " + AppRuntime.StudentSession.SchoolId;
        tvSchoolName.setText(schoolInfo);
        //Display user pict
        Bitmap bmUserPict = ImageUtil.fromBase64(AppRuntime.StudentSession.Foto);
        if (bmUserPict != null) {
            ImageView ivUserPict = findViewById(R.id.ivCircleUserPict);
            ivUserPict.setImageBitmap(bmUserPict);
        }
        //Display user name
        TextView tvUserName = findViewById(R.id.tvUserName);
        // A non-breaking space is appended after the capitalised name.
        tvUserName.setText(StringUtil.toFirstLetterCase(AppRuntime.StudentSession.UserName) + "\u00A0");
        //Display user id
        TextView tvUserId = findViewById(R.id.tvUserId);
        tvUserId.setText(AppRuntime.StudentSession.UserId);
    }

    private void initComponents() {
        setContentView(R.layout.onlinepay_main_activity);
        //show user info
        if (AppRuntime.StudentSession != null) showUserInfo();

        _tvLoading = findViewById(R.id.tvLoading);
        _tvLoading.setVisibility(View.GONE);

        _lyReportSwipeRefresh = findViewById(R.id.lyReportSwipeRefresh);
        // A pull gesture goes through the same throttle as the reload link, so it may only redraw
        // cached values.
        _lyReportSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPaymentData();
            }
        });

        ImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHomeActivity();
            }
        });

        LinearLayout lyQuickInfoTagihan =
                findViewById(R.id.lyQuickInfoTagihan);
        lyQuickInfoTagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts are held as strings; an empty string (no data yet) or "0" means there is
                // nothing to open, so the tap is ignored. The other tiles below use the same rule.
                if (AppRuntime.OnlinePay.InvoiceCount.equals("")) return;
                if (AppRuntime.OnlinePay.InvoiceCount.equals("0")) return;

                Intent i = new Intent(getApplicationContext(), TagihanActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyQuickInfoKirimBukti =
                findViewById(R.id.lyQuickInfoKirimBukti);
        lyQuickInfoKirimBukti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppRuntime.OnlinePay.ConfirmCount.equals("")) return;
                    if (AppRuntime.OnlinePay.ConfirmCount.equals("0")) return;

                    // Cached entries under both report tags are cleared before the confirmation
                    // list opens, and the list is passed "onlinepay" as its caller.
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

                    Intent i = new Intent(getApplicationContext(), DaftarKonfirmasiActivity.class);
                    i.putExtra("caller", "onlinepay");
                    startActivity(i);
                }
                catch (Exception e) {
                    // Of the tile listeners, only this one catches its own exceptions and reports
                    // them as a toast.
                    ErrorHandler.InformToast(OnlinePayMainActivity.this, "ShowConfirmList", Msg.appErr("jxemt"), e);
                }
            }
        });

        LinearLayout lyQuickInfoStatusPayment =
                findViewById(R.id.lyQuickInfoStatusPayment);
        lyQuickInfoStatusPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppRuntime.OnlinePay.VeriCount.equals("")) return;
                if (AppRuntime.OnlinePay.VeriCount.equals("0")) return;

                //clear cache
                CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

                //start activity
                Intent i = new Intent(getApplicationContext(), VeriPaymentActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyQuickInfoKeranjang =
                findViewById(R.id.lyQuickInfoKeranjang);
        lyQuickInfoKeranjang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppRuntime.OnlinePay.CartCount.equals("")) return;
                if (AppRuntime.OnlinePay.CartCount.equals("0")) return;

                Intent i = new Intent(getApplicationContext(), CartPayListActivity.class);
                // The cart list is opened with checkout shown ("1"), cart status "0" and an empty
                // cart number.
                i.putExtra("showcheckout", "1");
                i.putExtra("cartstatus", "0");
                i.putExtra("cartno", "");
                startActivity(i);
            }
        });

        LinearLayout lyPgBank = findViewById(R.id.lyPgBank);
        lyPgBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), DaftarBankActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyPgCara = findViewById(R.id.lyPgCara);
        lyPgCara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), CaraBayarActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyPgSyarat = findViewById(R.id.lyPgSyarat);
        lyPgSyarat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), TermCondPaymentGatewayActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyPgRiwayat = findViewById(R.id.lyPgRiwayat);
        lyPgRiwayat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first report cache entry is cleared before the history screen opens.
                CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
                Intent i = new Intent(getApplicationContext(), RiwayatTransActivity.class);
                startActivity(i);
            }
        });

        TextView tvMuatUlang = findViewById(R.id.tvMuatUlang);
        tvMuatUlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPaymentData();
            }
        });

        ImageView ivLogoJendelaSekolah = findViewById(R.id.ivLogoJendelaSekolah);
        ivLogoJendelaSekolah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo acts as a back button.
                onBackPressed();
            }
        });
    }

    /**
     * Throttled through AppRuntime.IsAllowedFetchData with the last successful fetch time. When a
     * fetch is not allowed, the spinner is stopped and the tiles are redrawn from the current
     * AppRuntime.OnlinePay values with no network call. Otherwise the loading label is shown and
     * the base-path fetch begins the chain.
     */
    public void refreshPaymentData() {
        if (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoQuickPayment)) {
            _lyReportSwipeRefresh.setRefreshing(false);
            showInfoPayment();
            return;
        }
        // Set before the asynchronous call, so the callbacks are the ones that switch it back to
        // "ready".
        setGui("wait");
        ApiUrl.fetchBasePath(new FetchBasePathCallback("infoquickpayment"));
    }

    protected void showHomeActivity() {
        try {
            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "OnlinePayMainAct.showHomeActivity", Msg.appErr("j3z4a"), e);
        }
    }
    //endregion

    //region gui
    private void setGui(String action) {
        try {
            // Any other string leaves the label unchanged. A null action throws inside the switch,
            // and the empty catch swallows it.
            switch (action) {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;
                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception ignored) {}
    }
    //endregion

    //region validators
    private boolean isStudentSessionAvailable() {
        try {
            if (AppRuntime.StudentSession != null) return true;

            // Redirects to the home screen when no student session exists.
            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
            // finish removes this screen, so pressing back from home does not land here without a
            // session.
            finish();

            return false;
        }
        catch (Exception e) {
            ErrorHandler.Log("OnlinePayMainAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }
    //endregion

    //region shows
    private void showInfoPayment() {
        try {
            TextView t1 = findViewById(R.id.tvQuickInfoTotalTagihan);
            TextView t2 = findViewById(R.id.tvQuickInfoJumlahTagihan);
            // For example, InvoiceCount "3" shows "3 tagihan", and InvoiceSum is formatted by
            // CurrencyUtil.NumberToRupiah for the total line.
            t2.setText(AppRuntime.OnlinePay.InvoiceCount + " tagihan");
            t1.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.InvoiceSum));

            t1 = findViewById(R.id.tvQuickInfoTotalKonfirmasi);
            t2 = findViewById(R.id.tvQuickInfoJumlahKonfirmasi);
            t2.setText(AppRuntime.OnlinePay.ConfirmCount + " transaksi");
            t1.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.ConfirmSum));

            t2 = findViewById(R.id.tvQuickInfoVerifikasiCount);
            t2.setText(AppRuntime.OnlinePay.VeriCount + " transaksi");
            t2 = findViewById(R.id.tvQuickInfoVerifikasiWarn);
            // A warning count of "0" blanks the line; "2" shows "2 perhatian". Only "0" counts as
            // no warnings here, so an empty string would show " perhatian".
            if (AppRuntime.OnlinePay.VeriWarnCount.equals("0"))
                t2.setText("");
            else
                t2.setText(AppRuntime.OnlinePay.VeriWarnCount + " perhatian");

            t1 = findViewById(R.id.tvQuickInfoTotalKeranjang);
            t2 = findViewById(R.id.tvQuickInfoJumlahKeranjang);
            t2.setText(AppRuntime.OnlinePay.CartCount + " item");
            t1.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.CartSum));
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "OnlinePayMainAct.showInfoPayment", Msg.appErr("jsq4x"), e);
        }
    }
    //endregion

    //region something
    public void showToast(String msg) {
        // Uses the application context, so the toast does not depend on this activity still being
        // shown.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region callbacks
    private class FetchBasePathCallback extends GenericCallback {

        public FetchBasePathCallback(String Tag) {
            super(Tag);
        }

        /**
         * The base path is ready, so the second step fetches the quick-payment info itself.
         */
        @Override
        public void OnPositive(Object result) {
            //now fetch the data
            new SchoolDataFactory(OnlinePayMainActivity.this).fetchInfoQuickPayment(
                    new FetchSchoolDataCallback("infoquickpayment"), false
            );
        }

        @Override
        public void OnNegative(Object result) {
            // A failed base-path fetch stops the spinner and hides the label without touching the
            // tiles, which keep their earlier values.
            _lyReportSwipeRefresh.setRefreshing(false);
            setGui("ready");
        }
    }

    private class FetchSchoolDataCallback extends GenericCallback {

        public FetchSchoolDataCallback(String Tag) {
            super(Tag);
        }

        @Override
        public void OnPositive(Object result) {
            try {
                setGui("ready");
                // Compared with "infoquickpayment", the value this callback is created with in the
                // refresh chain, so a successful fetch always redraws the tiles.
                if (Tag.equals("infoquickpayment"))
                    showInfoPayment();
                // The time is stamped only on success, and refreshPaymentData passes it to
                // IsAllowedFetchData, so a failed fetch does not affect the next allowed refresh.
                AppRuntime.LastTimeFetch_InfoQuickPayment = System.currentTimeMillis();
                _lyReportSwipeRefresh.setRefreshing(false);
            }
            catch (Exception e) {
                // On an exception the spinner stop below is skipped, and only a log entry and a
                // toast result.
                ErrorHandler.Log("OnlinePayMainAct.FetchSchoolDataCallback.OnPositive",
                        e.getMessage(), e);
                showToast(Msg.appErr("jfmbc"));
            }
        }

        @Override
        public void OnNegative(Object result) {
            // A failed data fetch resets the spinner and label the same way a failed base-path
            // fetch does, and leaves the tiles as they were.
            _lyReportSwipeRefresh.setRefreshing(false);
            setGui("ready");
        }
    }
    //endregion
}

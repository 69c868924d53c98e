/*
 * Tests the mandatory fee screens that open through the licence gate: the fees list with its count
 * spinner, one fee's payment history, the arrears list, the pay icons that put fees in the payment
 * cart, the empty and failing cases, and ReportKeuActivity started by intent. Each test logs in
 * with AppDriver, opens a screen with AppDriver.behindLicence and its menu key, and reads rows
 * through Keu, which waits for the grid to bind the expected number. Expected counts come from the
 * JB1001 record in stub.Store. Keu.without and Keu.oldServer change that data only while their
 * body runs.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import static net.dalneza.jendelasekolah.android.activity.report.keuangan.Keu.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Mandatory fees and their history, fee arrears, their pay icons, the latest payments list. */
@RunWith(RobolectricTestRunner.class)
public class IuranWajibTest {
    /**
     * Key of the student record in the reports file's siswa object, read by Keu.count and
     * Keu.without.
     */
    private static final String JB = "JB1001";
    /**
     * Each failing screen appends its own code and a slash, for example OFFLINE + "aiw02b/".
     */
    private static final String OFFLINE = "Server SMAN1CTH OFFLINE. Hubungi manajemen SMAN1CTH /";

    private static IuranWajibReportActivity fees(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuWajib, "menu_01_IuranWajib", IuranWajibReportActivity.class);
    }

    private static TunggakanIuranWajibActivity arrears(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuSisaWajib, "menu_01_SisaIuranWajib", TunggakanIuranWajibActivity.class);
    }

    @Test
    public void feesShowTheChosenNumberOfLatestPaymentsAndTheRecapIconOpensArrears() {
        IuranWajibReportActivity a = fees(AppDriver.login());
        // Five rows are shown before any choice is made in the spinner.
        List<String> rows = Keu.rowTexts(a, 5);
        has(rows.get(0), "Uang Pembangunan", "tanggal 2026-11-16", "Rp 500.000");
        has(rows.get(1), "SPP Semester Ganjil 2026/2027", "tanggal 2026-11-06", "Rp 450.000");
        has(rows.get(2), "(LUNAS) Iuran Wajib Seragam", "tanggal 2026-10-14", "Rp 250.000");
        // After choosing position 1, the test expects the row count to equal the full size of the
        // bayarWajib list, so the ninth row holds the oldest entry with its amount, discount and
        // net values.
        Keu.choose(a, 1);
        rows = Keu.rowTexts(a, Keu.count(JB, "bayarWajib"));
        has(rows.get(8), "Uang Pembangunan", "tanggal 2026-07-06", "Rp 2.000.000", "Rp 500.000", "Rp 1.500.000");
        // The first clickable icon in the menu area above the grid opens arrears, which must bind
        // 3 rows.
        Keu.icons(a.findViewById(R.id.lyReportMenu)).get(0).performClick();
        Keu.rowTexts(AppDriver.next(TunggakanIuranWajibActivity.class), 3);
    }

    @Test
    public void eachFeesHistoryShowsThatFeesPayments() {
        IuranWajibReportActivity a = fees(AppDriver.login());
        Keu.rowTexts(a, 5);
        // Icon 0 of a row is its history, and row 0 is the newest payment.
        Keu.icons(Keu.rows(a).get(0)).get(0).performClick();
        IuranWajibDetailReportActivity d = AppDriver.next(IuranWajibDetailReportActivity.class);
        has(AppDriver.text(d), "Riwayat Pembayaran Uang Pembangunan");
        List<String> rows = Keu.rowTexts(d, 2);
        has(rows.get(0), "2026-11-16", "Rp 500.000", "Angsuran 2");
        has(rows.get(1), "2026-07-06", "Rp 2.000.000", "Rp 500.000", "Rp 1.500.000", "Diskon saudara kandung");
        d.finish();
        // a second fee's history: as it comes up (resumed, before its first frame) it holds none of the first
        // fee's payments kept in the cache, then it shows its own
        Keu.icons(Keu.rows(a).get(1)).get(0).performClick();
        Intent i = AppDriver.nextIntent();
        assertEquals(IuranWajibDetailReportActivity.class.getName(), i.getComponent().getClassName());
        // The activity is built by hand from the started intent and stopped after resume, so its
        // rows can be checked before visible() lets the grid lay out and bind.
        ActivityController<IuranWajibDetailReportActivity> c = Robolectric.buildActivity(
                IuranWajibDetailReportActivity.class, i).create().start().postCreate(null).resume();
        IuranWajibDetailReportActivity d2 = c.get();
        has(AppDriver.text(d2), "Riwayat Pembayaran SPP Semester Ganjil 2026/2027");
        // "Angsuran 2" belongs only to the first fee's history, so any row holding it is data
        // carried over from that fee.
        for (View r : Keu.rows(d2)) assertFalse("the first fee's history shown", AppDriver.text(r).contains("Angsuran 2"));
        c.visible();
        rows = Keu.rowTexts(d2, 5);
        has(rows.get(0), "2026-11-06", "Rp 450.000", "Pembayaran online TG-1001-2611-01");
        has(rows.get(4), "2026-07-10", "Juli");
    }

    @Test
    public void arrearsShowWhatRemainsOfEachFeeWithItsHistory() {
        TunggakanIuranWajibActivity t = arrears(AppDriver.login());
        List<String> rows = Keu.rowTexts(t, 3);
        // Remaining = total owed minus paid, here 2.700.000 - 2.250.000 = 450.000; Study Tour,
        // with nothing paid, shows "-" as its last amount, and the fully paid Seragam fee has no
        // row at all.
        has(rows.get(0), "SPP Semester Ganjil 2026/2027", "Sisa Kewajiban: ", "Rp 450.000", "Terbayarkan: ",
                "Rp 2.250.000", "Kewajiban: ", "Rp 2.700.000", "2026-11-06");
        has(rows.get(1), "Uang Pembangunan", "Rp 2.500.000", "Rp 2.000.000", "Rp 5.000.000", "2026-11-16");
        has(rows.get(2), "Study Tour", "Rp 1.200.000", "Jumlah Terakhir: \n-");
        assertFalse(String.join("", rows).contains("Seragam"));
        // A fee with no payments answers the history tap with a toast and starts no screen, so
        // nextIntent must return null.
        Keu.icons(Keu.rows(t).get(2)).get(0).performClick();
        AppDriver.toast("Belum ada pembayaran iuran");
        assertNull(AppDriver.nextIntent());
        Keu.icons(Keu.rows(t).get(1)).get(0).performClick();
        IuranWajibDetailReportActivity d = AppDriver.next(IuranWajibDetailReportActivity.class);
        has(AppDriver.text(d), "Riwayat Pembayaran Uang Pembangunan");
        has(Keu.rowTexts(d, 2).get(1), "Diskon saudara kandung");
    }

    @Test
    public void payIconsPutAnUnpaidFeeIntoTheCart() {
        HomeActivity home = AppDriver.login();
        IuranWajibReportActivity a = fees(home);
        Keu.rowTexts(a, 5);
        // Icon 1 is pay; an unverified user gets a toast instead of the cart dialog.
        Keu.icons(Keu.rows(a).get(0)).get(1).performClick();
        AppDriver.toast("Silahkan verifikasi akun dahulu");
        // Keu.verified marks this device's user as verified and opens home again, and the fees
        // list is opened from that new home.
        IuranWajibReportActivity b = fees(Keu.verified());
        Keu.rowTexts(b, 5);
        // Row 2 is the LUNAS fee, so its pay icon only reports that it is paid.
        Keu.icons(Keu.rows(b).get(2)).get(1).performClick();
        AppDriver.toast("Terima kasih, tagihan telah dilunasi");
        Keu.icons(Keu.rows(b).get(0)).get(1).performClick();
        Keu.addToCart("Uang Pembangunan", null, "Rp 2.500.000", "Rp 500.000");
        // A second tap on the fee already in the cart shows a toast instead of opening the dialog
        // again.
        Keu.icons(Keu.rows(b).get(0)).get(1).performClick();
        AppDriver.toast("Iuran Uang Pembangunan telah ada di keranjang pembayaran");
        // the arrears' pay icon: Study Tour, nothing paid yet, instalment 200.000 of 1.200.000
        Keu.icons(b.findViewById(R.id.lyReportMenu)).get(0).performClick();
        TunggakanIuranWajibActivity t = AppDriver.next(TunggakanIuranWajibActivity.class);
        Keu.rowTexts(t, 3);
        Keu.icons(Keu.rows(t).get(2)).get(1).performClick();
        Keu.addToCart("Study Tour", null, "Rp 1.200.000", "Rp 200.000");
    }

    @Test
    public void payIconsOnlyWhereTheSchoolServerHasTheCart() {
        // With an older version list on the school server, each row keeps a single clickable icon,
        // the history, on both screens.
        Keu.oldServer(() -> {
            HomeActivity home = AppDriver.login();
            IuranWajibReportActivity a = fees(home);
            Keu.rowTexts(a, 5);
            TunggakanIuranWajibActivity t = arrears(home);
            Keu.rowTexts(t, 3);
            for (View r : Keu.rows(a)) assertEquals(1, Keu.icons(r).size());
            for (View r : Keu.rows(t)) assertEquals(1, Keu.icons(r).size());
        });
    }

    @Test
    public void noPaymentsAndServerFailuresShowTheirMessages() {
        HomeActivity home = AppDriver.login();
        // Both lists are empty only inside this body, and both screens show the same empty
        // message.
        Keu.without(JB, () -> {
            IuranWajibReportActivity a = fees(home);
            AppDriver.waitFor("no payments", () -> Keu.content(a).contains("Belum ada data pembayaran Iuran Wajib"));
            TunggakanIuranWajibActivity t = arrears(home);
            AppDriver.waitFor("no arrears", () -> Keu.content(t).contains("Belum ada data pembayaran Iuran Wajib"));
        }, "iuranWajib", "bayarWajib");
        // Under AppDriver.failing, each screen shows the offline toast with its own suffix.
        AppDriver.failing(103, () -> {
            fees(home);
            AppDriver.toast(OFFLINE + "aiw02b/");
        });
        AppDriver.failing(108, () -> {
            arrears(home);
            AppDriver.toast(OFFLINE + "aitw03b/");
        });
    }

    /** ReportKeuActivity: nothing in the app starts it (see the README), so the test starts it. */
    @Test
    public void latestFeePaymentsListStartedDirectly() {
        AppDriver.login();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReportKeuActivity.class);
        // The list holds every payment, newest first, so its first and ninth rows match those of
        // the fees screen.
        List<String> rows = Keu.rowTexts(AppDriver.start(i), Keu.count(JB, "bayarWajib"));
        has(rows.get(0), "Uang Pembangunan", "Tanggal Pembayaran", "2026-11-16", "Rp 500.000");
        has(rows.get(8), "Uang Pembangunan", "2026-07-06", "Rp 2.000.000", "Rp 500.000", "Rp 1.500.000");
        // On failure this screen opens an error dialog rather than a toast, so the wait polls the
        // latest dialog's text.
        AppDriver.failing(103, () -> {
            AppDriver.start(i);
            AppDriver.waitFor("error box", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && AppDriver.text(d.getWindow().getDecorView()).contains("Server sekolah sedang gangguan");
            });
        });
    }
}

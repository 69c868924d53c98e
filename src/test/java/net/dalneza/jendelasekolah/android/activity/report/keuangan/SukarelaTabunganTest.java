/*
 * Drives the voluntary-contribution and savings report screens and their recaps, and checks their
 * rows against the server data. Each screen is opened from Home through AppDriver.behindLicence
 * with its menu id and menu method, using the four private openers that the tests share. Keu reads
 * the rows and the row icons; a tapped icon either opens a history screen, which AppDriver.next
 * returns, or fills the payment cart through Keu.addToCart. The cart tests run on a home screen
 * taken from Keu.verified, the icon-count test runs inside Keu.oldServer, and the last test uses a
 * second login to see empty and failing screens.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import static net.dalneza.jendelasekolah.android.activity.report.keuangan.Keu.has;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voluntary contributions, their recap and history; savings and their recap; pay icons. */
@RunWith(RobolectricTestRunner.class)
public class SukarelaTabunganTest {
    /**
     * Start of the school-offline toast; each failing case appends its screen's own code and a
     * closing slash.
     */
    private static final String OFFLINE = "Server SMAN1CTH OFFLINE. Hubungi manajemen SMAN1CTH /";
    /**
     * Label and amount pairs for the lower and upper payment limits, handed to every Keu.addToCart
     * check in both cart tests.
     */
    private static final String[] LIMITS = {"Minimal: ", "Rp 10.000", "Maksimal: ", "Rp 10.000.000"};

    /**
     * Each opener clicks its menu item through Home's licence check and returns the screen that
     * starts; the recap and history screens can also be reached from icons.
     */
    private static IuranSukarelaReportActivity contributions(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuSukarela, "menu_01_IuranSukarela", IuranSukarelaReportActivity.class);
    }

    private static IuranSukarelaRekapActivity recap(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuRekapSukarela, "menu_01_RekapIuranSukarela", IuranSukarelaRekapActivity.class);
    }

    private static TabunganSiswaActivity savings(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuTabungan, "menu_01_TabunganSiswa", TabunganSiswaActivity.class);
    }

    private static RekapTabunganSiswaActivity savingsRecap(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuRekapTabungan, "menu_01_RekapTabunganSiswa", RekapTabunganSiswaActivity.class);
    }

    @Test
    public void contributionsWithTheirRecapAndEachOnesHistory() {
        IuranSukarelaReportActivity a = contributions(AppDriver.login());
        // rowTexts waits for four rows; rows 0 and 2 are checked, and row 2 is the one whose first
        // icon opens its payment history.
        List<String> rows = Keu.rowTexts(a, 4);
        has(rows.get(0), "Infaq Pembangunan Masjid", "2026-11-20", "Rp 75.000");
        has(rows.get(2), "Dana Sosial Siswa", "2026-09-18", "Rp 25.000");
        Keu.icons(Keu.rows(a).get(2)).get(0).performClick();
        IuranSukarelaDetailReportActivity d = AppDriver.next(IuranSukarelaDetailReportActivity.class);
        has(AppDriver.text(d), "Riwayat Pembayaran Dana Sosial Siswa");
        // The one-row history of a single payment repeats that row's amount.
        has(Keu.rowTexts(d, 1).get(0), "2026-09-18", "Rp 25.000");
        // Finishing the history returns to the report, whose menu bar's first icon opens the
        // recap.
        d.finish();
        Keu.icons(a.findViewById(R.id.lyReportMenu)).get(0).performClick();
        IuranSukarelaRekapActivity r = AppDriver.next(IuranSukarelaRekapActivity.class);
        rows = Keu.rowTexts(r, 2);
        // The recap groups payments per contribution: three for Infaq adding up to Rp 175.000, of
        // which the history below lists Rp 75.000 first and Rp 50.000 last.
        has(rows.get(0), "Infaq Pembangunan Masjid", "3", "Rp 175.000");
        has(rows.get(1), "Dana Sosial Siswa", "1", "Rp 25.000");
        Keu.icons(Keu.rows(r).get(0)).get(0).performClick();
        IuranSukarelaDetailReportActivity d2 = AppDriver.next(IuranSukarelaDetailReportActivity.class);
        has(AppDriver.text(d2), "Riwayat Pembayaran Infaq Pembangunan Masjid");
        rows = Keu.rowTexts(d2, 3);
        has(rows.get(0), "2026-11-20", "Rp 75.000");
        has(rows.get(2), "2026-08-14", "Rp 50.000");
    }

    @Test
    public void savingsShowEachAccountsTransactionsAndTheRecapIconTheBalances() {
        TabunganSiswaActivity a = savings(AppDriver.login());
        List<String> rows = Keu.rowTexts(a, 2);
        // Each account row holds its balance, a Jumlah line of column totals and one line per
        // transaction, newest first; in Tabungan Wajib the Jumlah figure of 310.000 less 50.000
        // gives the 260.000 balance.
        has(rows.get(0), "Tabungan Wajib", "SALDO: Rp 260.000", "Jumlah\nRp 50.000\nRp 310.000\nRp 260.000",
                "2026-10-16\nRp 0\nRp 110.000\nRp 260.000", "2026-09-21\nRp 50.000\nRp 0\nRp 150.000", "2026-07-20");
        has(rows.get(1), "Tabungan Wisata", "SALDO: Rp 400.000", "2026-11-02\nRp 0\nRp 200.000\nRp 400.000");
        // The savings recap, reached from the menu bar, shows only each account's balance.
        Keu.icons(a.findViewById(R.id.lyReportMenu)).get(0).performClick();
        rows = Keu.rowTexts(AppDriver.next(RekapTabunganSiswaActivity.class), 2);
        has(rows.get(0), "Tabungan Wajib", "Rp 260.000");
        has(rows.get(1), "Tabungan Wisata", "Rp 400.000");
    }

    @Test
    public void payIconsPutContributionsIntoTheCart() {
        AppDriver.login();
        HomeActivity home = Keu.verified();
        IuranSukarelaReportActivity a = contributions(home);
        Keu.rowTexts(a, 4);
        // On a server with the cart, the second icon of a contribution row is the pay icon; the
        // first opens the history.
        Keu.icons(Keu.rows(a).get(0)).get(1).performClick();
        Keu.addToCart("Infaq Pembangunan Masjid", "50000", LIMITS);
        IuranSukarelaRekapActivity r = recap(home);
        Keu.rowTexts(r, 2);
        // Infaq was put in the cart from the report just before, so its pay icon on the recap only
        // tells that it is already there instead of opening the cart form.
        Keu.icons(Keu.rows(r).get(0)).get(1).performClick();
        AppDriver.toast("Iuran Infaq Pembangunan Masjid telah ada di keranjang pembayaran");
        Keu.icons(Keu.rows(r).get(1)).get(1).performClick();
        Keu.addToCart("Dana Sosial Siswa", "25000", LIMITS);
    }

    @Test
    public void depositIconsPutSavingsIntoTheCart() {
        AppDriver.login();
        HomeActivity home = Keu.verified();
        TabunganSiswaActivity a = savings(home);
        Keu.rowTexts(a, 2);
        // Savings rows have only the deposit icon, at index 0.
        Keu.icons(Keu.rows(a).get(0)).get(0).performClick();
        Keu.addToCart("Tabungan Wajib", "100000", LIMITS);
        RekapTabunganSiswaActivity r = savingsRecap(home);
        Keu.rowTexts(r, 2);
        // Same refusal as for contributions: Tabungan Wajib is already in the cart.
        Keu.icons(Keu.rows(r).get(0)).get(0).performClick();
        AppDriver.toast("Iuran Tabungan Wajib telah ada di keranjang pembayaran");
        Keu.icons(Keu.rows(r).get(1)).get(0).performClick();
        Keu.addToCart("Tabungan Wisata", "150000", LIMITS);
    }

    @Test
    public void payIconsOnlyWhereTheSchoolServerHasTheCart() {
        // Under Keu.oldServer every screen is loaded first so its rows exist; contribution rows
        // keep only the history icon and savings rows get no icon at all.
        Keu.oldServer(() -> {
            HomeActivity home = AppDriver.login();
            IuranSukarelaReportActivity a = contributions(home);
            Keu.rowTexts(a, 4);
            IuranSukarelaRekapActivity r = recap(home);
            Keu.rowTexts(r, 2);
            TabunganSiswaActivity t = savings(home);
            Keu.rowTexts(t, 2);
            RekapTabunganSiswaActivity rt = savingsRecap(home);
            Keu.rowTexts(rt, 2);
            for (View row : Keu.rows(a)) assertEquals(1, Keu.icons(row).size());
            for (View row : Keu.rows(r)) assertEquals(1, Keu.icons(row).size());
            for (View row : Keu.rows(t)) assertEquals(0, Keu.icons(row).size());
            for (View row : Keu.rows(rt)) assertEquals(0, Keu.icons(row).size());
        });
    }

    @Test
    public void noDataAndServerFailuresShowTheirMessages() {
        // The second account has no voluntary contributions, so the report shows the empty message
        // without any change to the data.
        HomeActivity home = AppDriver.login(AppDriver.NIS2, AppDriver.PIN2);
        IuranSukarelaReportActivity a = contributions(home);
        AppDriver.waitFor("no contributions", () -> Keu.content(a).contains("Belum ada data Iuran Sukarela"));
        // The recap and both savings screens are checked inside Keu.without for JB1002, with the
        // iuranSukarela and tabungan keys.
        Keu.without("JB1002", () -> {
            IuranSukarelaRekapActivity r = recap(home);
            AppDriver.waitFor("no recap", () -> Keu.content(r).contains("Belum ada data Iuran Sukarela"));
            TabunganSiswaActivity t = savings(home);
            AppDriver.waitFor("no savings", () -> Keu.content(t).contains("Belum ada data Tabungan Siswa"));
            RekapTabunganSiswaActivity rt = savingsRecap(home);
            AppDriver.waitFor("no savings recap", () -> Keu.content(rt).contains("Belum ada data Tabungan Siswa"));
        }, "iuranSukarela", "tabungan");
        // Each AppDriver.failing block reopens one screen and expects the offline toast carrying
        // that screen's code.
        AppDriver.failing(109, () -> {
            contributions(home);
            AppDriver.toast(OFFLINE + "ais03b/");
        });
        AppDriver.failing(146, () -> {
            recap(home);
            AppDriver.toast(OFFLINE + "aris03b/");
        });
        AppDriver.failing(111, () -> {
            savings(home);
            AppDriver.toast(OFFLINE + "atb05b/");
        });
        AppDriver.failing(160, () -> {
            savingsRecap(home);
            AppDriver.toast(OFFLINE + "jew912/");
        });
    }
}

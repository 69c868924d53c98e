/*
 * Tests the cashless transaction screens that open through the licence gate: the latest
 * transactions with their count spinner, the monthly recap whose "lihat" links open that month's
 * history, and the empty and failing cases. The flow is the same as in the fee tests:
 * AppDriver.behindLicence opens a screen, Keu.rowTexts waits for the grid to bind a given number
 * of rows, and the JB1001 record's nonTunai list in stub.Store sets the counts.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import static net.dalneza.jendelasekolah.android.activity.report.keuangan.Keu.has;
import static org.junit.Assert.assertEquals;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cashless transactions, their monthly recap and a recap row's history. */
@RunWith(RobolectricTestRunner.class)
public class NonTunaiTest {
    private static final String OFFLINE = "Server SMAN1CTH OFFLINE. Hubungi manajemen SMAN1CTH /";

    private static TransaksiNonTunaiActivity transactions(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuSchoolPay, "menu_01_TransaksiNonTunai", TransaksiNonTunaiActivity.class);
    }

    private static RekapNonTunaiActivity recap(HomeActivity home) {
        return AppDriver.behindLicence(home, R.id.lyKeuSchoolPayRecap, "menu_01_RekapNonTunai", RekapNonTunaiActivity.class);
    }

    @Test
    public void transactionsShowTheChosenNumberOfLatest() {
        TransaksiNonTunaiActivity a = transactions(AppDriver.login());
        // Five rows by default, newest first.
        List<String> rows = Keu.rowTexts(a, 5);
        has(rows.get(0), "2026-12-08 09:55", "Rp 18.000", "Kantin Bu Ani\nKantin", "Makan siang");
        has(rows.get(4), "2026-10-19 09:40", "Rp 8.000", "Koperasi Siswa\nKoperasi", "Alat tulis");
        Keu.choose(a, 1);
        // Position 1 of the spinner should show the whole nonTunai list, whose size comes from the
        // data.
        rows = Keu.rowTexts(a, Keu.count("JB1001", "nonTunai"));
        has(rows.get(5), "2026-10-05 10:15", "Rp 15.000", "Makan siang");
    }

    @Test
    public void recapRowsOpenTheirMonthsHistory() {
        RekapNonTunaiActivity r = recap(AppDriver.login());
        List<String> rows = Keu.rowTexts(r, 3);
        // Each recap row shows the month, the number of transactions and their total; November's
        // 25.000 + 12.000 = 37.000 matches the two rows of its history below.
        has(rows.get(0), "Desember 2026", "2", "Rp 28.000");
        has(rows.get(1), "November 2026", "2", "Rp 37.000");
        has(rows.get(2), "Oktober 2026", "2", "Rp 23.000");
        Keu.tap(Keu.rows(r).get(1), "lihat");
        RiwayatNonTunaiActivity h = AppDriver.next(RiwayatNonTunaiActivity.class);
        has(AppDriver.text(h), "Nopember 2026");
        rows = Keu.rowTexts(h, 2);
        has(rows.get(0), "2026-11-23 12:30", "Rp 25.000", "Koperasi Siswa\nKoperasi", "Buku tulis");
        has(rows.get(1), "2026-11-09 10:05", "Rp 12.000", "Kantin Bu Ani\nKantin", "Makan siang");
        // The first history is finished before the October row's link opens a second one.
        h.finish();
        Keu.tap(Keu.rows(r).get(2), "lihat");
        RiwayatNonTunaiActivity h2 = AppDriver.next(RiwayatNonTunaiActivity.class);
        has(AppDriver.text(h2), "Oktober 2026");
        has(Keu.rowTexts(h2, 2).get(0), "2026-10-19 09:40", "Alat tulis");
    }

    @Test
    public void noTransactionsAndServerFailuresShowTheirMessages() {
        HomeActivity home = AppDriver.login();
        Keu.without("JB1001", () -> {
            TransaksiNonTunaiActivity a = transactions(home);
            AppDriver.waitFor("no transactions", () -> Keu.content(a).contains("Belum ada data Transaksi Non Tunai"));
            RekapNonTunaiActivity r = recap(home);
            AppDriver.waitFor("no recap", () -> Keu.content(r).contains("Belum ada data Transaksi Non Tunai"));
            // back on the screen, drawn again from its cache: the message stands once
            ActivityController<RekapNonTunaiActivity> c = Robolectric.buildActivity(RekapNonTunaiActivity.class,
                    AppDriver.licenceIntent(home, R.id.lyKeuSchoolPayRecap, "menu_01_RekapNonTunai", RekapNonTunaiActivity.class)).setup();
            AppDriver.waitFor("no recap again", () -> Keu.content(c.get()).contains("Belum ada data Transaksi Non Tunai"));
            // Pausing and resuming redraws the screen from its cache; splitting on the message
            // with limit -1 keeps trailing empty parts, so parts minus one counts its copies,
            // which must stay at 1.
            c.pause().resume();
            assertEquals(1, Keu.content(c.get()).split("Belum ada data Transaksi Non Tunai", -1).length - 1);
        }, "nonTunai");
        AppDriver.failing(113, () -> {
            transactions(home);
            AppDriver.toast(OFFLINE + "atnt04b/");
        });
        AppDriver.failing(114, () -> {
            recap(home);
            AppDriver.toast(OFFLINE + "arnt04b/");
        });
        // The recap is loaded while nothing fails, so the failure below covers only the history
        // request behind the link.
        RekapNonTunaiActivity r = recap(home);
        Keu.rowTexts(r, 3);
        AppDriver.failing(147, () -> {
            Keu.tap(Keu.rows(r).get(0), "lihat");
            AppDriver.next(RiwayatNonTunaiActivity.class);
            AppDriver.toast(OFFLINE + "arwtn06b/");
        });
    }
}

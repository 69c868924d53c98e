/*
 * Checks the fingerprint attendance screens, opened through Presensi.open, against the student's
 * scan and scanKegiatan rows. The scans helper rebuilds the grid text the screens show, newest
 * first and cut to the chosen count; kegiatan first narrows the activity rows to one activity.
 * Each empty-then-error test runs a screen while Presensi.without hides one data key. It then
 * repeats the request inside AppDriver.failing and expects the school-offline toast with the
 * screen's code.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import static net.dalneza.jendelasekolah.android.activity.report.presensi.Presensi.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fingerprint attendance: latest daily scans (127), latest activity attendance (128, 129), recap per month and its scans (144, 145). */
@RunWith(RobolectricTestRunner.class)
public class PresensiSptTest {
    /** The newest n of the rows [tanggal, masuk, pulang, telat, keterangan] (all when fewer), as the grid shows them. */
    private static List<String> scans(List<List<String>> rows, int n, String kegiatan) {
        // Copied so that sorting leaves the caller's list alone; column 0 sorts as text,
        // descending.
        List<List<String>> s = new ArrayList<>(rows);
        s.sort(Comparator.comparing((List<String> r) -> r.get(0)).reversed());
        List<String> out = new ArrayList<>();
        // Math.min keeps subList in range: with 6 rows and n at 10, the grid shows rows 1 to 6.
        for (List<String> r : s.subList(0, Math.min(n, s.size())))
            out.add((out.size() + 1) + " | " + r.get(0) + (kegiatan == null ? "" : " | " + kegiatan)
                    + " | " + hm(r.get(1)) + " | " + hm(r.get(2)) + " | " + r.get(3) + " | " + r.get(4));
        return out;
    }

    @Test
    public void latestDailyScansFollowTheChosenCount() {
        PresensiHarianSptActivity a = open(R.id.lyPresensiHarianSpt, "showPresensiHarianSpt", PresensiHarianSptActivity.class);
        assertRows(a, scans(data("scan"), 5, null));
        // Changing the count reloads the grid without a Lihat press.
        AppDriver.select(spinner(a, 0), "10");
        assertRows(a, scans(data("scan"), 10, null));
    }

    @Test
    public void latestDailyScansEmptyThenServerError() {
        without("scan", () -> {
            PresensiHarianSptActivity a = open(R.id.lyPresensiHarianSpt, "showPresensiHarianSpt", PresensiHarianSptActivity.class);
            assertShows(a, "Belum ada data Presensi Harian Siswa dari DALNEZA SPT Fingerprint");
            AppDriver.failing(127, () -> {
                // The new count sends a fresh request while it fails, so the toast appears instead
                // of rows.
                AppDriver.select(spinner(a, 0), "15");
                assertSchoolOffline("aph03b");
            });
        });
    }

    /** The rows of one activity in the student's scanKegiatan data, as [tanggal, masuk, pulang, telat, keterangan]. */
    private static List<List<String>> kegiatan(String id) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> r : data("scanKegiatan"))
            if (r.get(0).equals(id)) out.add(r.subList(1, 6));
        return out;
    }

    @Test
    public void latestActivityAttendanceOfTheChosenActivityAndCount() {
        PresensiKegiatanSptActivity a = open(R.id.lyPresensiKegiatanSpt, "showPresensiKegiatanSpt", PresensiKegiatanSptActivity.class);
        // Waits until the activity spinner lists every activity in the data before choosing.
        AppDriver.waitFor("activities", () -> spinner(a, 0).getCount() == data("kegiatan").size());
        // the first activity (Pramuka, K1) has 6 sessions in the data
        AppDriver.select(spinner(a, 1), "10");
        lihat(a);
        assertRows(a, scans(kegiatan("K1"), 10, "Pramuka"));
        // Six rows despite a count of 10, since Pramuka has only six sessions.
        assertEquals(6, rows(a).size());
        AppDriver.select(spinner(a, 0), "Paskibra");
        AppDriver.select(spinner(a, 1), "5");
        lihat(a);
        assertRows(a, scans(kegiatan("K2"), 5, "Paskibra"));
    }

    @Test
    public void latestActivityAttendanceEmptyThenServerError() {
        PresensiKegiatanSptActivity a = open(R.id.lyPresensiKegiatanSpt, "showPresensiKegiatanSpt", PresensiKegiatanSptActivity.class);
        // The activity list must load before the data key is hidden; only scanKegiatan is removed.
        AppDriver.waitFor("activities", () -> spinner(a, 0).getCount() > 0);
        without("scanKegiatan", () -> {
            lihat(a);
            assertShows(a, "Belum ada data Presensi Kegiatan Siswa dari aplikasi DALNEZA SPT Fingerprint");
        });
        AppDriver.failing(129, () -> {
            lihat(a);
            assertSchoolOffline("apk04b");
        });
    }

    @Test
    public void monthlyRecapAndTheScansOfAMonth() {
        RekapPresensiHarianSptActivity a = open(R.id.lyRekapPresensiHarianSpt, "showRekapPresensiHarianSpt", RekapPresensiHarianSptActivity.class);
        // hadir = the month's scans in the data; belum ada data = weekdays (Dec 2026: 23, Nov 2026: 21) - hadir
        assertRows(a, Arrays.asList("1 | Desember 2026 | 6 | 17", "2 | November 2026 | 2 | 19"));
        // The month row's icon opens that month's scans, which are filtered below by the
        // year-month prefix of column 0.
        clickIcon(a, 0);
        DetailHarianSptActivity d = AppDriver.next(DetailHarianSptActivity.class);
        assertShows(d, "Desember 2026");
        List<List<String>> dec = new ArrayList<>();
        for (List<String> r : data("scan"))
            if (r.get(0).startsWith("2026-12")) dec.add(r);
        assertRows(d, scans(dec, 5, null));
        AppDriver.select(spinner(d, 0), "10");
        assertRows(d, scans(dec, 10, null));
    }

    @Test
    public void monthlyRecapEmptyThenServerError() {
        without("scan", () -> {
            RekapPresensiHarianSptActivity a = open(R.id.lyRekapPresensiHarianSpt, "showRekapPresensiHarianSpt", RekapPresensiHarianSptActivity.class);
            assertShows(a, "Belum ada data Presensi Harian Siswa dari DALNEZA SPT Fingerprint");
        });
        AppDriver.failing(144, () -> {
            // The screen is opened again from Home, since its data loads on opening rather than on
            // Lihat.
            again("showRekapPresensiHarianSpt", RekapPresensiHarianSptActivity.class);
            assertSchoolOffline("aphrf02b");
        });
    }
}

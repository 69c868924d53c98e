/*
 * Checks the attendance recap screens opened through Presensi.open, which are set either by month
 * and year spinners or by a date range through the date helper before Lihat is pressed. The daily
 * and activity recaps are compared with fixed rows. The activity and lesson detail rows are
 * rebuilt from the student's scanKegiatan and presensiPelajaran data. Each test then repeats Lihat
 * inside AppDriver.failing and expects the school-offline toast with that screen's code.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import static net.dalneza.jendelasekolah.android.activity.report.presensi.Presensi.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Attendance recaps per month and year: daily (139), activities (140) with an activity's list (143); lessons in a date range (1533). */
@RunWith(RobolectricTestRunner.class)
public class RekapPresensiTest {
    @Test
    public void dailyRecapOfTheChosenMonth() {
        RekapPresensiHarianActivity a = open(R.id.lyRekapPresensiHarian, "showRekapPresensiHarian", RekapPresensiHarianActivity.class);
        // presensiHarian rows of Nov and Dec 2026: one mark a row in Hadir, Ijin, Cuti, Sakit or Alpa
        AppDriver.select(spinner(a, 0), "Nop");
        AppDriver.select(spinner(a, 1), "2026");
        lihat(a);
        // The mark columns go Hadir, Ijin, Cuti, Sakit, Alpa, while the closing Rekapitulasi row
        // lists Hadir, Ijin, Sakit, Cuti, Alpa; here that gives two Hadir marks and one Alpa.
        assertRows(a, Arrays.asList(
                "1 | 2026-11-26 | 0 | 0 | 0 | 0 | 1 | Tanpa keterangan",
                "2 | 2026-11-27 | 1 | 0 | 0 | 0 | 0 | -",
                "3 | 2026-11-30 | 1 | 0 | 0 | 0 | 0 | -",
                "Rekapitulasi | Hadir:  | 2 | Ijin:  | 0 | Sakit:  | 0 | Cuti:  | 0 | Alpa:  | 1"));
        // Only the month changes and the year stays selected; row 3's mark in the fourth column
        // counts as Sakit, and row 5's mark in the second column counts as Ijin.
        AppDriver.select(spinner(a, 0), "Des");
        lihat(a);
        assertRows(a, Arrays.asList(
                "1 | 2026-12-01 | 1 | 0 | 0 | 0 | 0 | -",
                "2 | 2026-12-02 | 1 | 0 | 0 | 0 | 0 | Terlambat",
                "3 | 2026-12-03 | 0 | 0 | 0 | 1 | 0 | Demam, surat dokter",
                "4 | 2026-12-04 | 1 | 0 | 0 | 0 | 0 | -",
                "5 | 2026-12-07 | 0 | 1 | 0 | 0 | 0 | Acara keluarga",
                "6 | 2026-12-08 | 1 | 0 | 0 | 0 | 0 | -",
                "Rekapitulasi | Hadir:  | 4 | Ijin:  | 1 | Sakit:  | 1 | Cuti:  | 0 | Alpa:  | 0"));
    }

    @Test
    public void dailyRecapEmptyMonthThenServerError() {
        RekapPresensiHarianActivity a = open(R.id.lyRekapPresensiHarian, "showRekapPresensiHarian", RekapPresensiHarianActivity.class);
        // A month with no rows shows the empty message, and the same screen is then reused for the
        // failing request.
        AppDriver.select(spinner(a, 0), "Jan");
        AppDriver.select(spinner(a, 1), "2026");
        lihat(a);
        assertShows(a, "Belum ada data Presensi Harian Siswa");
        AppDriver.failing(139, () -> {
            lihat(a);
            assertSchoolOffline("arph04b");
        });
    }

    @Test
    public void activityRecapOfTheChosenMonthAndAnActivitysList() {
        RekapPresensiKegiatanActivity a = open(R.id.lyRekapPresensiKegiatan, "showRekapPresensiKegiatan", RekapPresensiKegiatanActivity.class);
        AppDriver.select(spinner(a, 0), "Nop");
        AppDriver.select(spinner(a, 1), "2026");
        // Pramuka attended 2 of 3 meetings, 66.7 percent, which the grid shows rounded as 67%.
        lihat(a);
        // Nov 2026: Pramuka met 3 times, attended twice (a "-" masuk is an absence); Paskibra did not meet
        assertRows(a, Arrays.asList("1 | Pramuka | 3 | 2 | 67%"));
        // The row icon opens that activity's list for the chosen month and year, titled with both.
        clickIcon(a, 0);
        DetailKegiatanSptActivity d = AppDriver.next(DetailKegiatanSptActivity.class);
        assertShows(d, "Pramuka");
        assertShows(d, "Nop 2026");
        List<String> expected = new ArrayList<>();
        // add(0, ...) puts each matching row first, reversing the data's order; the numbers are
        // then prefixed starting from 1.
        for (List<String> r : data("scanKegiatan"))
            if (r.get(0).equals("K1") && r.get(1).startsWith("2026-11"))
                expected.add(0, r.get(1) + " | " + hm(r.get(2)) + " | " + hm(r.get(3)) + " | " + r.get(4) + " | " + r.get(5));
        for (int i = 0; i < expected.size(); i++) expected.set(i, (i + 1) + " | " + expected.get(i));
        assertRows(d, expected);
    }

    @Test
    public void activityRecapEmptyMonthThenServerError() {
        RekapPresensiKegiatanActivity a = open(R.id.lyRekapPresensiKegiatan, "showRekapPresensiKegiatan", RekapPresensiKegiatanActivity.class);
        AppDriver.select(spinner(a, 0), "Sep");
        AppDriver.select(spinner(a, 1), "2026");
        lihat(a);
        assertShows(a, "Belum ada data Presensi Kegiatan Siswa dari aplikasi DALNEZA SPT Fingerprint");
        AppDriver.failing(140, () -> {
            lihat(a);
            assertSchoolOffline("arpk04b");
        });
    }

    /** Sets one of the screen's two date pickers through its own dialog and listener. */
    private static void date(RekapPresensiPelajaranActivity a, int picker, int y, int m, int d) {
        // The first child of the selection list is the range row; its children 1 and 3 are the
        // start and end date fields.
        LinearLayout range = (LinearLayout) ((LinearLayout) a.findViewById(R.id.lySelectionList)).getChildAt(0);
        range.getChildAt(picker == 1 ? 1 : 3).performClick();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month is lowered by one.
        dlg.updateDate(y, m - 1, d);
        // The positive button runs the screen's own date listener, which updates the shown date.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);
    }

    @Test
    public void lessonAttendanceInTheChosenRange() {
        RekapPresensiPelajaranActivity a = open(R.id.lyPresensiPelajaran, "showRekapPresensiPelajaran", RekapPresensiPelajaranActivity.class);
        date(a, 1, 2026, 12, 7);
        date(a, 2, 2026, 12, 10);
        assertShows(a, "07 Des 26");
        assertShows(a, "10 Des 26");
        lihat(a);
        String[] status = {"Hadir", "Izin", "Sakit", "Absen", "Cuti"};
        List<String> expected = new ArrayList<>();
        // A row is kept when column 0 falls in the range, both ends included, comparing the
        // year-first date text.
        for (List<String> r : data("presensiPelajaran"))
            if (r.get(0).compareTo("2026-12-07") >= 0 && r.get(0).compareTo("2026-12-10") <= 0)
                expected.add((expected.size() + 1) + " | " + r.get(0) + "\nJam: " + r.get(1) + " | "
                        + status[Integer.parseInt(r.get(5))] + "\nPelajaran: " + r.get(3) + "\nMateri: " + r.get(6) + "\nGuru: " + r.get(4));
        assertRows(a, expected);
    }

    @Test
    public void lessonAttendanceEmptyRangeRefusedRangeThenServerError() {
        RekapPresensiPelajaranActivity a = open(R.id.lyPresensiPelajaran, "showRekapPresensiPelajaran", RekapPresensiPelajaranActivity.class);
        // A whole month with no lessons gives the empty message, naming both ends as picked.
        date(a, 1, 2026, 7, 1);
        date(a, 2, 2026, 7, 31);
        lihat(a);
        assertShows(a, "Belum ada data presensi pelajaran 2026-07-01 s/d 2026-07-31");
        // start after end: sent as it is, refused by a school server that is reached, not told as offline
        date(a, 1, 2026, 8, 1);
        // Only the start date moved, so the start now lies after the end.
        lihat(a);
        AppDriver.toast("Maaf, ada kekeliruan dari server Sekolah :( /asbcp3/");
        AppDriver.failing(1533, () -> {
            lihat(a);
            assertSchoolOffline("asbcp2");
        });
    }
}

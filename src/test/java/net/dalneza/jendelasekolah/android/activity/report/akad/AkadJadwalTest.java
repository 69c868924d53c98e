/*
 * Checks the class timetable and the academic calendar screens against the "jadwal" and "kalender"
 * parts of the reports JSON for the logged-in student's department. The timetable test builds one
 * expected row per lesson hour from the hour table and the chosen schedule's day lists. The
 * calendar test also proves that pausing and resuming redraws the same rows without sending a
 * request. Error tests take protocols down with Akad.down, and @After restores them.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The class timetable and the academic calendar, opened behind Home's licence check. */
@RunWith(RobolectricTestRunner.class)
public class AkadJadwalTest {
    /**
     * Read once when the class loads; the tests only read from it.
     */
    private static final JsonObject DATA = stub.Store.file("reports");

    @After
    public void serverUp() {
        stub.Reports.register();
    }

    @Test
    public void classTimetableOfTheChosenSchedule() {
        HomeActivity h = AppDriver.login(AppDriver.NIS2, AppDriver.PIN2);
        JadwalKelasActivity a = AppDriver.behindLicence(h, R.id.lyJadwalKelas, "showJadwalKelas", JadwalKelasActivity.class);
        Akad.ready(a);
        JsonObject dep = DATA.getAsJsonObject("jadwal").getAsJsonObject(AppRuntime.StudentSession.Departemen);
        List<List<String>> daftar = AppDriver.table(dep.getAsJsonArray("daftar"));
        List<String> labels = new ArrayList<>();
        for (List<String> d : daftar) labels.add(d.get(1));
        assertEquals(labels, Akad.labels(Akad.spinners(a).get(0)));

        // Chooses the last schedule, which differs from the spinner's first item whenever the list
        // holds more than one.
        List<String> chosen = daftar.get(daftar.size() - 1);
        AppDriver.select(Akad.spinners(a).get(0), chosen.get(1));
        Akad.lihat(a);
        // jam row: 0 jam ke, 1 mulai, 2 selesai; the class's rows: Senin .. Minggu
        List<List<String>> jam = AppDriver.table(dep.getAsJsonArray("jam"));
        // The day rows of the student's class for the chosen schedule, looked up by the schedule
        // id in field 0.
        List<List<String>> days = AppDriver.table(dep.getAsJsonObject("kelas")
                .getAsJsonObject(AppRuntime.StudentSession.IdKelas).getAsJsonArray(chosen.get(0)));
        List<String> want = new ArrayList<>();
        // Row i joins hour i with day row i: number, "start - end", then each day's entry on its
        // own line; hour 1 from 07:00 to 07:45 starts "1\n07:00 - 07:45\n".
        for (int i = 0; i < jam.size(); i++)
            want.add((i + 1) + "\n" + jam.get(i).get(1) + " - " + jam.get(i).get(2) + "\n" + String.join("\n", days.get(i)));
        assertEquals(want, Akad.rows(a, want.size()));
    }

    @Test
    public void academicCalendarShownAgainFromTheCacheOnResume() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        ActivityController<KalenderAkademikActivity> c = Robolectric.buildActivity(KalenderAkademikActivity.class,
                AppDriver.licenceIntent(h, R.id.lyKalenderAkademik, "showKalenderAkademik", KalenderAkademikActivity.class)).setup();
        // kalender row: 0 mulai, 1 selesai, 2 kegiatan, 3 keterangan
        List<String> want = new ArrayList<>();
        for (List<String> k : AppDriver.table(DATA.getAsJsonObject("kalender").getAsJsonArray(AppRuntime.StudentSession.Departemen)))
            want.add((want.size() + 1) + "\n" + k.get(0) + "\ns/d\n" + k.get(1) + "\n" + k.get(2) + "\n" + k.get(3));
        assertEquals(want, Akad.rows(c.get(), want.size()));

        // From here any new request on 124 would raise the offline toast.
        Akad.down(124); // a request now would fail
        c.pause().resume();
        AppDriver.settle(1000);
        assertEquals(want, Akad.rows(c.get(), want.size()));
        // no request went out: the latest toast is still Home's licence message, not a server error
        assertEquals(stub.Store.s(stub.Store.school(AppDriver.SCHOOL), "LicenseDesc"), Akad.toast());
    }

    @Test
    public void serverErrorsAreToldAndNothingIsAskedBeforeTheListComes() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        // Both protocols down, so opening the timetable shows the offline toast at once.
        Akad.down(122, 124);
        JadwalKelasActivity a = AppDriver.behindLicence(h, R.id.lyJadwalKelas, "showJadwalKelas", JadwalKelasActivity.class);
        Akad.assertSchoolOffline();
        Akad.assertLihatAsksNothing(a);
        // past the fetch throttle, a pull on the screen with no schedule list asks nothing and its spinner stops
        AppDriver.settle(5100);
        SwipeRefreshLayout swipe = a.findViewById(R.id.lyReportSwipeRefresh);
        // Sets the spinner running by hand; the pull handler itself must stop it, which the next
        // assertion checks.
        swipe.setRefreshing(true);
        AppDriver.refresh(swipe);
        assertFalse(swipe.isRefreshing());

        // Opened while 124 is still down: the toast appears and the content stays empty.
        KalenderAkademikActivity k = AppDriver.behindLicence(h, R.id.lyKalenderAkademik, "showKalenderAkademik", KalenderAkademikActivity.class);
        Akad.assertSchoolOffline();
        assertEquals("", Akad.content(k));

        // Restores every gateway and then downs only 123, so the schedule list loads and only
        // Lihat's request fails.
        stub.Reports.register();
        Akad.down(123);
        JadwalKelasActivity b = AppDriver.behindLicence(h, R.id.lyJadwalKelas, "showJadwalKelas", JadwalKelasActivity.class);
        Akad.ready(b);
        Akad.lihat(b);
        Akad.assertSchoolOffline();
        assertEquals("", Akad.content(b));
    }
}

/*
 * Checks the latest-grades, grades-per-subject and report-card screens against the student's
 * "nilai", "kelas", "rapor" and "komentar" tables and the "semester" table in the reports JSON.
 * Expected rows are rebuilt from those tables in the order and text layout each screen uses, then
 * compared with Akad.rows. Spinners show semester labels while the data stores semester keys, so
 * semesters() and semester() map a department's keys to labels. Error tests take protocols down,
 * and @After restores them.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Latest grades, grades per subject and the report card, opened behind Home's licence check. */
@RunWith(RobolectricTestRunner.class)
public class AkadNilaiTest {
    @After
    public void serverUp() {
        stub.Reports.register();
    }

    @Test
    public void latestGradesShowTheChosenNumberNewestFirst() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        NilaiTerakhirActivity a = AppDriver.behindLicence(h, R.id.lyNilaiTerbaru, "showNilaiTerbaru", NilaiTerakhirActivity.class);
        // nilai row: 0 kelas, 1 semester, 2 idpel, 3 pelajaran, 4 jenis ujian, 5 tanggal, 6 nilai, 7 rerata, 8 persen
        List<List<String>> nilai = Akad.data("nilai");
        // Newest first by comparing the date strings as text, reversed; the stable sort keeps data
        // order for equal dates.
        nilai.sort(Comparator.comparing((List<String> n) -> n.get(5)).reversed());
        List<String> want = new ArrayList<>();
        for (List<String> n : nilai)
            want.add((want.size() + 1) + "\n" + n.get(3) + "\nTanggal: " + n.get(5) + "\nJenis Ujian: " + n.get(4)
                    + "\n" + n.get(6) + "\nRerata Kelas: " + n.get(7) + "\nPersentase: " + n.get(8));
        // The screen opens on five rows; choosing "10" must show every grade, so this holds only
        // while the student has between five and ten grades.
        assertEquals(want.subList(0, 5), Akad.rows(a, 5));

        AppDriver.select(Akad.spinners(a).get(0), "10");
        assertEquals(want, Akad.rows(a, want.size()));
    }

    @Test
    public void gradesPerSubjectFollowClassSubjectAndSemester() {
        HomeActivity h = AppDriver.login(AppDriver.NIS2, AppDriver.PIN2);
        NilaiPelajaranActivity a = AppDriver.behindLicence(h, R.id.lyNilaiPelajaran, "showNilaiPelajaran", NilaiPelajaranActivity.class);
        Akad.ready(a);
        List<Spinner> sp = Akad.spinners(a);
        List<List<String>> kelas = Akad.data("kelas");
        // Each label is the class name and its school year in brackets, in data order.
        List<String> classes = classes();
        assertEquals(classes, Akad.labels(sp.get(0)));

        // the last class of the history, its last grade's subject and semester
        List<String> k = kelas.get(kelas.size() - 1);
        // The last label belongs to the last class row k, since classes() keeps the rows' order.
        AppDriver.select(sp.get(0), classes.get(classes.size() - 1));
        // Choosing a class sends a request for its subjects; ready waits until it is answered.
        Akad.ready(a);
        List<List<String>> nilai = new ArrayList<>();
        Map<String, String> subjects = new LinkedHashMap<>();
        // Keeps the chosen class's grades; the LinkedHashMap gives one subject label per idpel, in
        // first-seen order.
        for (List<String> n : Akad.data("nilai"))
            if (n.get(0).equals(k.get(0))) {
                nilai.add(n);
                subjects.put(n.get(2), n.get(3));
            }
        assertEquals(new ArrayList<>(subjects.values()), Akad.labels(sp.get(1)));
        // The class's last grade in data order supplies the subject and the semester key to
        // choose.
        List<String> last = nilai.get(nilai.size() - 1);
        AppDriver.select(sp.get(1), last.get(3));
        // The semester key becomes its label through the class row's department in field 7.
        AppDriver.select(sp.get(2), semester(k.get(7), last.get(1)));
        Akad.lihat(a);

        List<String> want = new ArrayList<>();
        // Only grades of the same idpel and semester key, each row showing fields 4 to 9 one a
        // line.
        for (List<String> n : nilai)
            if (n.get(2).equals(last.get(2)) && n.get(1).equals(last.get(1)))
                want.add((want.size() + 1) + "\n" + n.get(4) + "\n" + n.get(5) + "\n" + n.get(6) + "\n" + n.get(7)
                        + "\n" + n.get(8) + "\n" + n.get(9));
        assertEquals(want, Akad.rows(a, want.size()));
    }

    @Test
    public void reportCardGradesThenComments() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        RaporActivity a = AppDriver.behindLicence(h, R.id.lyNilaiRapor, "showNilaiRapor", RaporActivity.class);
        Akad.ready(a);
        List<Spinner> sp = Akad.spinners(a);
        assertEquals(classes(), Akad.labels(sp.get(0)));
        // Lihat is pressed without choosing, so the expected rows use the first class and that
        // department's first semester, the spinners' starting items.
        List<String> k = Akad.data("kelas").get(0);
        List<String> sems = new ArrayList<>();
        for (List<String> s : semesters(k.get(7))) sems.add(s.get(1));
        assertEquals(sems, Akad.labels(sp.get(1)));
        assertEquals(List.of("Nilai", "Komentar"), Akad.labels(sp.get(2)));
        String sem = semesters(k.get(7)).get(0).get(0);

        // rapor row: 0 kelas, 1 semester, 2 kelompok, 3 pelajaran, 4 kkm, 5 nilai, 6 huruf; one grid row a group
        Akad.lihat(a);
        Map<String, String> groups = new LinkedHashMap<>();
        // Groups rows by kelompok: subList(3, 7) joins pelajaran, kkm, nilai and huruf, and merge
        // appends later rows of the same group; two rows of group "A" become one grid row of eight
        // lines under "A".
        for (List<String> r : Akad.data("rapor"))
            if (r.get(0).equals(k.get(0)) && r.get(1).equals(sem))
                groups.merge(r.get(2), String.join("\n", r.subList(3, 7)), (x, y) -> x + "\n" + y);
        List<String> want = new ArrayList<>();
        for (Map.Entry<String, String> g : groups.entrySet()) want.add((want.size() + 1) + "\n" + g.getKey() + "\n" + g.getValue());
        assertEquals(want, Akad.rows(a, want.size()));
        // The heading shows "Nilai" and the semester label in brackets on the next line.
        assertTrue(AppDriver.text(a).contains("Nilai\n(" + sems.get(0) + ")"));

        // komentar row: 0 kelas, 1 semester, 2 judul, 3 komentar
        AppDriver.select(sp.get(2), "Komentar");
        Akad.lihat(a);
        want.clear();
        for (List<String> r : Akad.data("komentar"))
            if (r.get(0).equals(k.get(0)) && r.get(1).equals(sem))
                want.add((want.size() + 1) + "\n" + r.get(2) + "\n" + sems.get(0) + ":\n" + r.get(3));
        assertEquals(want, Akad.rows(a, want.size()));
    }

    @Test
    public void gradesAndReportCardTellAnEmptyResult() {
        HomeActivity h = AppDriver.login(AppDriver.NIS2, AppDriver.PIN2);
        // the first class, subject and semester, for which the stand-in holds no grade and no report card
        List<String> k = Akad.data("kelas").get(0);
        NilaiPelajaranActivity p = AppDriver.behindLicence(h, R.id.lyNilaiPelajaran, "showNilaiPelajaran", NilaiPelajaranActivity.class);
        Akad.ready(p);
        String subject = Akad.labels(Akad.spinners(p).get(1)).get(0), sem = Akad.labels(Akad.spinners(p).get(2)).get(0);
        // Proves the premise on the data first, so a change to the data fails here rather than as
        // a puzzling screen result.
        for (List<String> n : Akad.data("nilai"))
            assertFalse(n.get(0).equals(k.get(0)) && n.get(3).equals(subject) && semester(k.get(7), n.get(1)).equals(sem));
        Akad.lihat(p);
        AppDriver.waitFor("no grades", () -> Akad.content(p).equals("Belum ada data nilai pelajaran"));
        Akad.ready(p);
        // A second Lihat must replace the message, not add a second one.
        Akad.lihat(p); // asked again: the line stays single
        Akad.ready(p);
        assertEquals("Belum ada data nilai pelajaran", Akad.content(p));

        RaporActivity r = AppDriver.behindLicence(h, R.id.lyNilaiRapor, "showNilaiRapor", RaporActivity.class);
        Akad.ready(r);
        for (List<String> x : Akad.data("rapor"))
            assertFalse(x.get(0).equals(k.get(0)) && semester(k.get(7), x.get(1)).equals(sem));
        Akad.lihat(r);
        AppDriver.waitFor("empty report card", () -> Akad.content(r).equals("Belum ada data Nilai dan Komentar Rapor Siswa"));
    }

    @Test
    public void serverErrorsAreToldAndNothingIsAskedBeforeTheListsCome() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        // Both protocols down, so each screen's opening request meets the offline toast.
        Akad.down(115, 116);
        NilaiTerakhirActivity t = AppDriver.behindLicence(h, R.id.lyNilaiTerbaru, "showNilaiTerbaru", NilaiTerakhirActivity.class);
        Akad.assertSchoolOffline();
        assertEquals("", Akad.content(t));

        NilaiPelajaranActivity p = AppDriver.behindLicence(h, R.id.lyNilaiPelajaran, "showNilaiPelajaran", NilaiPelajaranActivity.class);
        Akad.assertSchoolOffline();
        Akad.assertLihatAsksNothing(p);

        RaporActivity r = AppDriver.behindLicence(h, R.id.lyNilaiRapor, "showNilaiRapor", RaporActivity.class);
        Akad.assertSchoolOffline();
        Akad.assertLihatAsksNothing(r);
    }

    /** The student's classes as the class spinner labels them (kelas row: 0 id, 1 kelas, 5 tahun ajaran, 7 departemen). */
    private static List<String> classes() {
        List<String> out = new ArrayList<>();
        for (List<String> k : Akad.data("kelas")) out.add(k.get(1) + " (" + k.get(5) + ")");
        return out;
    }

    /** The stand-in's semesters of a department: rows [key, label]. */
    private static List<List<String>> semesters(String dep) {
        return AppDriver.table(stub.Store.file("reports").getAsJsonObject("semester").getAsJsonArray(dep));
    }

    private static String semester(String dep, String key) {
        for (List<String> s : semesters(dep)) if (s.get(0).equals(key)) return s.get(1);
        throw new AssertionError("semester " + key);
    }
}

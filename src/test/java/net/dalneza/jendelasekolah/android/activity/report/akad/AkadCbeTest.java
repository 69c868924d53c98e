/*
 * Drives the CBE score screen and its question review through Robolectric, checking both against
 * the student's rows in the stub's reports JSON, read through Akad. Each test logs in, opens
 * NilaiCbeActivity behind Home's licence check and picks a subject; questions() then follows a
 * score row's icon to CbeSoalUjianActivity. Expected rows are rebuilt from the same JSON, so the
 * screen text must match the data field for field. Tests that take protocols down depend on the
 * @After hook to restore every gateway before the next test runs.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** CBE exam scores and the review of an exam's questions, opened behind Home's licence check. */
@RunWith(RobolectricTestRunner.class)
public class AkadCbeTest {
    // cbe row: 0 id ujian serta, 1 idpel, 2 pelajaran, 3 judul, 4 tanggal, 5 nilai, 6 status, 7 remed, 8 viewKey,
    // 9 viewExp, 10 viewResult, 11 lanjut (0: questions may not be seen), 12 delay in days
    @After
    public void serverUp() {
        // Runs after every test, passed or failed, so gateways switched off by Akad.down never
        // carry over into the next test.
        stub.Reports.register();
    }

    @Test
    public void scoresOfTheChosenSubjectAndAnExamBarredFromReview() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        NilaiCbeActivity a = AppDriver.behindLicence(h, R.id.lyNilaiCbe, "showNilaiCbe", NilaiCbeActivity.class);
        Akad.ready(a);
        // Keyed by idpel in a LinkedHashMap, so a subject with several exams gives one label and
        // labels keep first-seen data order.
        Map<String, String> subjects = new LinkedHashMap<>();
        for (List<String> e : Akad.data("cbe")) subjects.put(e.get(1), e.get(2));
        assertEquals(new ArrayList<>(subjects.values()), Akad.labels(Akad.spinners(a).get(0)));
        // The second spinner holds fixed counts, not data from the server.
        assertEquals(List.of("5", "10", "15", "20"), Akad.labels(Akad.spinners(a).get(1)));

        for (String idpel : subjects.keySet()) {
            AppDriver.select(Akad.spinners(a).get(0), subjects.get(idpel));
            Akad.lihat(a);
            List<List<String>> exams = new ArrayList<>();
            for (List<String> e : Akad.data("cbe")) if (e.get(1).equals(idpel)) exams.add(e);
            // Newest first by comparing the tanggal strings as text, reversed; List.sort is
            // stable, so exams with the same date keep their data order.
            exams.sort(Comparator.comparing((List<String> e) -> e.get(4)).reversed());
            List<String> want = new ArrayList<>();
            // Each expected row is number, title, date, score and a status: status other than "2"
            // gives "Belum selesai", status "2" with remed "1" gives "Remedial", otherwise
            // "Selesai"; for example status 2 with remed 0 reads "Selesai".
            for (List<String> e : exams)
                want.add((want.size() + 1) + "\n" + e.get(3) + "\n" + e.get(4) + "\n" + e.get(5) + "\n"
                        + (!e.get(6).equals("2") ? "Belum selesai" : e.get(7).equals("1") ? "Remedial" : "Selesai"));
            assertEquals(want, Akad.rows(a, want.size()));
            for (int i = 0; i < exams.size(); i++)
                if (exams.get(i).get(11).equals("0")) {
                    icon(Akad.rowViews(a).get(i)).performClick();
                    assertEquals("Maaf, ujian ini tidak diperkenankan untuk melihat soal ujian", Akad.toast());
                    // A barred exam must only toast its refusal; no activity is started, so no
                    // intent is queued.
                    assertNull(AppDriver.nextIntent());
                }
        }
    }

    @Test
    public void questionsColouredRightOrWrongATapShowsItsImageWhichZooms() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        // Uses the first exam with lanjut "1" and no delay, so its review opens at once.
        List<String> exam = reviewable();
        CbeSoalUjianActivity s = questions(h, exam);
        String page = AppDriver.text(s);
        // Fields 3, 2, 4 and 5 are title, subject, date and score; each must stand as a whole line
        // ending in a newline on the review page.
        for (int i : new int[] {3, 2, 4, 5}) assertTrue(page, page.contains(exam.get(i) + "\n"));

        // soal row: 0 id ujian serta, 1 idsoal, 2 jenis, 3 nilai (1 right, -1 wrong), 4 gabung, 5 lainnya, 6 gambar
        List<List<String>> soal = new ArrayList<>();
        // Keeps only the questions of this exam's id, in data order, which is the order of the
        // list.
        for (List<String> q : Akad.data("soal")) if (q.get(0).equals(exam.get(0))) soal.add(q);
        RecyclerView rv = s.findViewById(R.id.rv_soal_list);
        AppDriver.waitFor("questions", () -> rv.getChildCount() == soal.size());
        for (int i = 0; i < soal.size(); i++) {
            TextView no = rv.getChildAt(i).findViewById(R.id.tvNoSoal);
            assertEquals(String.valueOf(i + 1), no.getText().toString());
            String nilai = soal.get(i).get(3);
            // When viewResult (field 10) is not "1" every number is grey; otherwise nilai "1" is
            // green, "-1" red and anything else grey; for example viewResult "1" with nilai "-1"
            // expects #e74c3c.
            String colour = !exam.get(10).equals("1") ? "#aab7b8" : nilai.equals("1") ? "#229954" : nilai.equals("-1") ? "#e74c3c" : "#aab7b8";
            assertEquals(Color.parseColor(colour), ((ColorDrawable) no.getBackground()).getColor());
        }

        ImageView pv = s.findViewById(R.id.pvGambarSoal);
        TextView pct = s.findViewById(R.id.tvZoomPct);
        // Taps from the last question back to the first; each tap must load that question's image,
        // reset the zoom to 100% and mark the tapped row in #b70db4.
        for (int i = soal.size() - 1; i >= 0; i--) {
            Akad.tap(rv, i);
            Bitmap want = image(soal.get(i).get(6));
            AppDriver.waitFor("image of question " + (i + 1), () -> pv.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) pv.getDrawable()).getBitmap().sameAs(want));
            assertEquals("100%", pct.getText().toString());
            assertEquals(Color.parseColor("#b70db4"), ((ColorDrawable) rv.getChildAt(i).getBackground()).getColor());
        }
        // The image of question 1, the last one tapped, is the base every zoom width is computed
        // from.
        Bitmap shown = ((BitmapDrawable) pv.getDrawable()).getBitmap();
        // Pairs of view id name and expected label: zooming in or out moves 50 points, zooming out
        // stops at 50%, and a tap on the percent label resets to 100%.
        String[] steps = {"ivZoomIn", "150%", "ivZoomIn", "200%", "ivZoomOut", "150%", "ivZoomOut", "100%",
                "ivZoomOut", "50%", "ivZoomOut", "50%", "tvZoomPct", "100%"};
        for (int i = 0; i < steps.length; i += 2) {
            // The id is looked up by name at run time, so the steps can name views as strings.
            AppDriver.click(s, s.getResources().getIdentifier(steps[i], "id", s.getPackageName()));
            assertEquals(steps[i + 1], pct.getText().toString());
            // Expected width is base width times percent over 100 in integer arithmetic; a
            // 300-pixel image at 150% must be 450 pixels wide.
            int w = shown.getWidth() * Integer.parseInt(steps[i + 1].replace("%", "")) / 100;
            assertEquals(w, ((BitmapDrawable) pv.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void serverErrorsAreToldAndNothingIsAskedBeforeTheSubjectsCome() {
        HomeActivity h = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        CbeSoalUjianActivity s = questions(h, reviewable());
        RecyclerView rv = s.findViewById(R.id.rv_soal_list);
        AppDriver.waitFor("questions", () -> rv.getChildCount() > 0);
        // With 142 down after the list is shown, tapping a question must toast the offline error
        // and leave the image view empty.
        Akad.down(142);
        Akad.tap(rv, 0);
        Akad.assertSchoolOffline();
        assertNull(((ImageView) s.findViewById(R.id.pvGambarSoal)).getDrawable());

        // With 126 down the screen still becomes ready, but Lihat gets the offline toast and the
        // content stays empty.
        Akad.down(126);
        NilaiCbeActivity a = AppDriver.behindLicence(h, R.id.lyNilaiCbe, "showNilaiCbe", NilaiCbeActivity.class);
        Akad.ready(a);
        Akad.lihat(a);
        Akad.assertSchoolOffline();
        assertEquals("", Akad.content(a));

        // With 125 down the toast comes on opening, before any click, and Lihat then has nothing
        // to choose and sends nothing.
        Akad.down(125);
        NilaiCbeActivity b = AppDriver.behindLicence(h, R.id.lyNilaiCbe, "showNilaiCbe", NilaiCbeActivity.class);
        Akad.assertSchoolOffline();
        Akad.assertLihatAsksNothing(b);
    }

    /** The first exam of the student that may be reviewed now (lanjut 1, no delay). */
    private static List<String> reviewable() {
        // Returns the first match in data order; fields 11 and 12 are lanjut and the delay in
        // days.
        for (List<String> e : Akad.data("cbe")) if (e.get(11).equals("1") && e.get(12).equals("0")) return e;
        throw new AssertionError("no reviewable exam");
    }

    /** From the scores of the exam's subject, its row's icon opens the review of its questions. */
    private static CbeSoalUjianActivity questions(HomeActivity h, List<String> exam) {
        NilaiCbeActivity a = AppDriver.behindLicence(h, R.id.lyNilaiCbe, "showNilaiCbe", NilaiCbeActivity.class);
        Akad.ready(a);
        AppDriver.select(Akad.spinners(a).get(0), exam.get(2));
        Akad.lihat(a);
        // Waits for the score grid before searching it, since the rows come from an answered
        // request.
        AppDriver.waitFor("scores", () -> !Akad.rowViews(a).isEmpty());
        for (View row : Akad.rowViews(a))
            if (AppDriver.text(row).contains(exam.get(3) + "\n")) icon(row).performClick();
        Intent i = AppDriver.nextIntent();
        // The icon must start the review screen; AppDriver.start then launches that intent.
        assertEquals(CbeSoalUjianActivity.class.getName(), i.getComponent().getClassName());
        return AppDriver.start(i);
    }

    private static ImageView icon(View row) {
        // The icon is the first ImageView in the row that has a click listener; images without a
        // listener are passed over.
        for (ImageView v : Akad.find(row, ImageView.class)) if (v.hasOnClickListeners()) return v;
        throw new AssertionError("no icon");
    }

    private static Bitmap image(String name) {
        // Question images are Base64 strings under "gambar", keyed by the question's field 6; the
        // decoded bitmap is later compared pixel by pixel with sameAs.
        byte[] b = Base64.decode(stub.Store.file("reports").getAsJsonObject("gambar").get(name).getAsString(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}

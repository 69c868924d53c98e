/*
 * Checks the library report screens, each opened from Home through AppDriver.behindLicence, by
 * building the expected grid text from the tables in DATA and comparing it with Steps.rows.
 * Steps.login turns on real spinner selection, so the tests wait with AppDriver.waitFor after
 * every selection or click. The pick helper waits for the library spinner to fill, checks its
 * labels and selects one library; the where helper then uses that library's id to filter data
 * rows. The error test replaces the gateway handler for the library list and then changes the
 * server port, restoring the handlers in a finally block.
 */
package net.dalneza.jendelasekolah.android.activity.report.perpus;

import static net.dalneza.jendelasekolah.android.AppDriver.behindLicence;
import static net.dalneza.jendelasekolah.android.activity.report.perpus.Steps.find;
import static net.dalneza.jendelasekolah.android.activity.report.perpus.Steps.rows;
import static net.dalneza.jendelasekolah.android.activity.report.perpus.Steps.table;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The library reports, behind Home's licence check, against the stand-in's reports.json. */
@RunWith(RobolectricTestRunner.class)
public class PerpusJobsTest {
    /**
     * Parsed reports data; each test takes its tables through table and derives the expected rows
     * from them.
     */
    private static final JsonObject DATA = stub.Store.file("reports");

    @Test
    public void borrowingHistoryShowsTheChosenNumberOfLatestLoans() {
        HomeActivity h = Steps.login();
        // The logged-in student's loans; sorting column 2 as plain text, reversed, puts the newest
        // first when that column holds year-first dates.
        List<List<String>> loans = table(DATA.getAsJsonObject("siswa")
                .getAsJsonObject(AppRuntime.StudentSession.DalnezaId), "pinjam");
        loans.sort(Comparator.comparing((List<String> l) -> l.get(2)).reversed());
        List<String> want = new ArrayList<>();
        // After its row number, each grid row reads column 1, column 0, column 2 and column 3, one
        // per line.
        for (List<String> l : loans) want.add(l.get(1) + "\n" + l.get(0) + "\n" + l.get(2) + "\n" + l.get(3));

        PerpusActivity a = behindLicence(h, R.id.lyPerpusPinjam, "showPerpusPinjam", PerpusActivity.class);
        // The screen starts with five loans; subList(0, 5) needs the data to hold at least five.
        AppDriver.waitFor("5 loans", () -> rows(a).size() == 5);
        assertEquals(want.subList(0, 5), rows(a));

        // Item 1 of the count spinner is 10, which covers every loan in the data, so the grid then
        // equals the whole list.
        find(a, Spinner.class, null).setSelection(1); // "10"
        AppDriver.waitFor("all loans", () -> rows(a).size() == want.size());
        assertEquals(want, rows(a));
    }

    @Test
    public void popularBooksOfTheChosenLibrary() {
        HomeActivity h = Steps.login();
        PerpusPopulerActivity a = behindLicence(h, R.id.lyPerpusFav, "showPerpusPopuler", PerpusPopulerActivity.class);
        // pick returns the library row: its column 0 is the id that filters the books and its
        // column 1 is the shown name.
        List<String> lib = pick(a, 1);
        List<List<String>> books = where(table(DATA, "buku"), lib.get(0));
        // Books with a count of 0 are left out, and counts are compared as numbers, so 12 sorts
        // above 9; equal counts keep the data's order.
        books.removeIf(b -> b.get(5).equals("0"));
        books.sort(Comparator.comparing((List<String> b) -> Long.parseLong(b.get(5))).reversed());
        List<String> want = new ArrayList<>();
        for (List<String> b : books) want.add(b.get(2) + "\n" + b.get(5) + " kali");

        // The report loads only on Lihat, after the library has been chosen.
        find(a, Button.class, "Lihat").performClick();
        AppDriver.waitFor("popular books", () -> rows(a).size() > 0);
        assertEquals(want, rows(a));
    }

    @Test
    public void topBorrowersOfTheChosenLibrary() {
        HomeActivity h = Steps.login();
        PerpusUserFavActivity a = behindLicence(h, R.id.lyPerpusUserFav, "showPerpusUserFav", PerpusUserFavActivity.class);
        List<String> lib = pick(a, 0);
        List<List<String>> users = where(table(DATA, "peminjam"), lib.get(0));
        // Borrowers sort by column 3, the loan count, as a number; each line shows column 2,
        // column 1 and the count followed by kali.
        users.sort(Comparator.comparing((List<String> u) -> Long.parseLong(u.get(3))).reversed());
        List<String> want = new ArrayList<>();
        for (List<String> u : users) want.add(u.get(2) + "\n" + u.get(1) + "\n" + u.get(3) + " kali");

        find(a, Button.class, "Lihat").performClick();
        AppDriver.waitFor("top borrowers", () -> rows(a).size() > 0);
        assertEquals(want, rows(a));
    }

    @Test
    public void catalogueSearchFindsTheKeywordInTheChosenLibrary() {
        HomeActivity h = Steps.login();
        PerpusCariActivity a = behindLicence(h, R.id.lyPerpusCari, "showPerpusCari", PerpusCariActivity.class);
        List<String> lib = pick(a, 1);
        List<String> want = new ArrayList<>();
        // Titles are matched on fisika without regard to case; each found book lists its title,
        // the library's name and column 4.
        for (List<String> b : where(table(DATA, "buku"), lib.get(0)))
            if (b.get(2).toLowerCase().contains("fisika")) want.add(b.get(2) + "\n" + lib.get(1) + "\n" + b.get(4));

        // The keyword is padded with spaces, yet the expected rows are those of the bare word.
        find(a, EditText.class, null).setText(" Fisika ");
        find(a, Button.class, "Cari").performClick();
        AppDriver.waitFor("found books", () -> rows(a).size() > 0);
        assertEquals(want, rows(a));
    }

    @Test
    public void catalogueSearchRefusesAShortKeywordAndTellsNothingWasFound() {
        HomeActivity h = Steps.login();
        PerpusCariActivity a = behindLicence(h, R.id.lyPerpusCari, "showPerpusCari", PerpusCariActivity.class);
        pick(a, 0); // the physics books are not in the main library
        // Four spaces fall under the five-character minimum, so the toast is read at once with no
        // wait.
        find(a, EditText.class, null).setText("    ");
        find(a, Button.class, "Cari").performClick();
        assertEquals("Kata kunci minimal 5 karakter", ShadowToast.getTextOfLatestToast());

        // A valid keyword in a library with no physics books yields the no-result line that names
        // the keyword.
        find(a, EditText.class, null).setText("Fisika");
        find(a, Button.class, "Cari").performClick();
        View content = a.findViewById(R.id.lyContent);
        AppDriver.waitFor("no result", () -> AppDriver.text(content).length() > 0);
        assertEquals("tidak ditemukan hasil pencarian pustaka Fisika\n", AppDriver.text(content));
    }

    @Test
    public void popularBooksAndTopBorrowersOfALibraryWithoutLoansSayThereAreNone() {
        HomeActivity h = Steps.login();
        // Both screens take the same path: the library at index 2 has no borrowers in the data,
        // and Lihat shows the same no-loans line.
        for (Activity a : new Activity[] {
                behindLicence(h, R.id.lyPerpusFav, "showPerpusPopuler", PerpusPopulerActivity.class),
                behindLicence(h, R.id.lyPerpusUserFav, "showPerpusUserFav", PerpusUserFavActivity.class)}) {
            List<String> lib = pick(a, 2);
            assertEquals(0, where(table(DATA, "peminjam"), lib.get(0)).size());
            find(a, Button.class, "Lihat").performClick();
            View content = a.findViewById(R.id.lyContent);
            AppDriver.waitFor("no loans", () -> AppDriver.text(content).length() > 0);
            assertEquals("belum ada data peminjaman pustaka\n", AppDriver.text(content));
        }
    }

    @Test
    public void serverErrorsShowTheirToastsAndNoRows() {
        HomeActivity h = Steps.login();
        String school = AppRuntime.StudentSession.SchoolName;
        // the school's server answers the library list as down (ServerStatus -1)
        stub.StubServer.gateway(149, r -> stub.Reply.info(r, -1, -1, "server sekolah mati", ""));
        try {
            // Opening the popular-books screen requests the library list, which now fails, so the
            // toast carries that screen's code and the library spinner stays empty.
            PerpusPopulerActivity p = behindLicence(h, R.id.lyPerpusFav, "showPerpusPopuler", PerpusPopulerActivity.class);
            AppDriver.waitFor("server error", () -> ShadowToast.showedToast(
                    "Server " + school + " OFFLINE. Hubungi manajemen " + school + " /apsf03b/"));
            assertEquals(0, find(p, Spinner.class, null).getCount());
        } finally {
            // Reinstalls the normal report handlers even when an assertion above fails, so the
            // next part and later tests get data again.
            stub.Reports.register();
        }

        // the school's server cannot be reached
        AppRuntime.StudentSession.JsServerPort = "9";
        // With the port changed, the connection itself fails; this gives the app's general offline
        // toast rather than the school's, and the loan grid stays empty.
        PerpusActivity a = behindLicence(h, R.id.lyPerpusPinjam, "showPerpusPinjam", PerpusActivity.class);
        AppDriver.waitFor("connection error", () -> ShadowToast.showedToast("Server Jendela Sekolah OFFLINE :( /app04d/"));
        assertEquals(0, rows(a).size());
    }

    /** Waits for the library list (protocol 149) and picks its i-th library as a user would. */
    private static List<String> pick(Activity a, int i) {
        // The expected list is the perpus table in data order; the spinner must show column 1 of
        // each row at the same position.
        List<List<String>> libs = table(DATA, "perpus");
        Spinner sp = find(a, Spinner.class, null);
        AppDriver.waitFor("libraries", () -> sp.getCount() == libs.size());
        for (int k = 0; k < libs.size(); k++) assertEquals(libs.get(k).get(1), sp.getItemAtPosition(k));
        sp.setSelection(i);
        // settle gives the real spinner selection time to fire before the caller clicks Lihat or
        // reads rows.
        AppDriver.settle(300);
        return libs.get(i);
    }

    /**
     * Removes every row whose column 0 is not the library id from the given list itself, and
     * returns that same list.
     */
    private static List<List<String>> where(List<List<String>> rows, String lib) {
        rows.removeIf(r -> !r.get(0).equals(lib));
        return rows;
    }
}

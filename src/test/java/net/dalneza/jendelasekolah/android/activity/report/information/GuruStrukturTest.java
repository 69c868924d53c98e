/*
 * Opens the teacher list and the organisation structure from Home and checks the HTML each screen
 * gives its WebView against the "departemen", "guru" and "struktur" tables of the reports JSON,
 * using the perpus Steps helpers. page() reads the last loadDataWithBaseURL data through
 * Robolectric's WebView shadow, so null means nothing was loaded. The error test first downs one
 * gateway, then points the session at a port where the connection fails, checking each failure's
 * toast and that no page appears.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import static net.dalneza.jendelasekolah.android.activity.report.perpus.Steps.find;
import static net.dalneza.jendelasekolah.android.activity.report.perpus.Steps.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.report.perpus.Steps;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The teacher list and the organisation structure, opened from Home's information entries. */
@RunWith(RobolectricTestRunner.class)
public class GuruStrukturTest {
    private static final JsonObject DATA = stub.Store.file("reports");

    @Test
    public void teacherListOfTheChosenDepartment() {
        HomeActivity h = Steps.login();
        AppDriver.click(h, R.id.lyDaftarGuru);
        DaftarGuruActivity a = AppDriver.next(DaftarGuruActivity.class);
        List<List<String>> deps = table(DATA, "departemen");
        Spinner sp = find(a, Spinner.class, null);
        AppDriver.waitFor("departments", () -> sp.getCount() == deps.size());
        for (int k = 0; k < deps.size(); k++) assertEquals(deps.get(k).get(1), sp.getItemAtPosition(k));
        // No page is loaded before Lihat is pressed.
        assertNull(page(a));

        find(a, Button.class, "Lihat").performClick();
        AppDriver.waitFor("teachers", () -> page(a) != null);
        String html = page(a);
        // The heading names the first department, the spinner's starting item.
        assertTrue(html, html.contains("Daftar Guru " + deps.get(0).get(1)));
        int n = 0;
        for (List<String> g : table(DATA, "guru")) {
            // Only teachers whose department id in field 0 matches the first department.
            if (!g.get(0).equals(deps.get(0).get(0))) continue;
            assertTrue(g.toString(), html.contains("<td>" + g.get(1) + "</td><td>" + g.get(2) + "</td><td>" + g.get(3) + "</td>"));
            n++;
        }
        // Splitting on "<tr>" gives one piece before the first row plus one per row, so minus 2
        // leaves the data rows after one header row; a header and three teachers give five pieces
        // and a count of 3.
        assertEquals(n, html.split("<tr>").length - 2);
    }

    @Test
    public void organisationStructureOfTheSchool() {
        HomeActivity h = Steps.login();
        AppDriver.click(h, R.id.lyStrukturOrganisasi);
        StrukturOrganisasiActivity a = AppDriver.next(StrukturOrganisasiActivity.class);
        AppDriver.waitFor("structure", () -> page(a) != null);
        String html = page(a);
        List<List<String>> rows = table(DATA, "struktur");
        for (List<String> r : rows) assertTrue(r.toString(), html.contains("<td>" + r.get(0) + "</td><td>" + r.get(1) + "</td>"));
        assertEquals(rows.size(), html.split("<tr>").length - 2);
    }

    @Test
    public void serverErrorsShowTheirToastsAndNoPage() {
        HomeActivity h = Steps.login();
        String school = AppRuntime.StudentSession.SchoolName;
        // the school's server answers the teacher list as down (ServerStatus -1)
        stub.StubServer.gateway(133, r -> stub.Reply.info(r, -1, -1, "server sekolah mati", ""));
        // The finally block restores every gateway even when an assertion fails, since this class
        // has no @After hook.
        try {
            AppDriver.click(h, R.id.lyDaftarGuru);
            DaftarGuruActivity a = AppDriver.next(DaftarGuruActivity.class);
            Spinner sp = find(a, Spinner.class, null);
            AppDriver.waitFor("departments", () -> sp.getCount() > 0);
            find(a, Button.class, "Lihat").performClick();
            AppDriver.waitFor("server error", () -> ShadowToast.showedToast(
                    "Server " + school + " OFFLINE. Hubungi manajemen " + school + " /adg04b/"));
            // After the error toast no HTML may reach the WebView.
            assertNull(page(a));
        } finally {
            stub.Reports.register();
        }

        // the school's server cannot be reached
        AppRuntime.StudentSession.JsServerPort = "9";
        AppDriver.click(h, R.id.lyStrukturOrganisasi);
        StrukturOrganisasiActivity s = AppDriver.next(StrukturOrganisasiActivity.class);
        AppDriver.waitFor("connection error", () -> ShadowToast.showedToast("Server Jendela Sekolah OFFLINE :( /asj04d/"));
        assertNull(page(s));
    }

    /** The HTML the screen's WebView was last given, or null. */
    private static String page(Activity a) {
        WebView wv = find(a, WebView.class, null);
        // The shadow keeps the arguments of the last loadDataWithBaseURL call; its data field is
        // the HTML.
        return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }
}

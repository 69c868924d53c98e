/*
 * Exercises, under Robolectric, the information screens reached from home and from login: the
 * app's about screen with its school counter, random school name and news list, the province to
 * city to school lists that end at a school profile, the profile reached from the home logo, and
 * the school's help and about pages. Each test drives the app through AppDriver (login, click,
 * next, waitFor) and takes its expected values from the school data held by stub.Store. It also
 * checks the intents that taps start. The private helpers walk the visible view tree to reach
 * widgets the tests do not look up by id, such as the spinner, the "lihat" buttons and the
 * WebView. The help and about test changes the shared school record and puts both fields back in a
 * finally block, so tests that follow read the original data.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeSteps;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.activity.login.TermCondActivity;
import net.dalneza.jendelasekolah.android.activity.setting.AlurInteraksiActivity;
import net.dalneza.jendelasekolah.android.include.ApiUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About the app, the community lists and school profiles, school help and about. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    /**
     * Returns the school record from stub.Store; the help test removes fields from this returned
     * object and adds them back afterwards.
     */
    private static JsonObject school(String id) {
        return stub.Store.school(id);
    }

    /**
     * Gson's get returns null for a missing member, so a field absent from the record ends in a
     * NullPointerException here rather than an assertion message.
     */
    private static String s(JsonObject o, String field) {
        return o.get(field).getAsString();
    }

    /** The visible views of a type under root, in screen order. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        // The search stops at any view that is not VISIBLE, so nothing under a hidden parent is
        // returned, and children are visited in index order, depth first; for example, a visible
        // layout holding a Button and a GONE frame with another Button yields only the first
        // Button.
        List<T> l = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return l;
        if (type.isInstance(root)) l.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) l.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return l;
    }

    /**
     * Collects every visible Button whose text is exactly "lihat", in tree order; the tests wait
     * on the size of this list to know the rows are drawn, then click index 0 for the first row.
     */
    private static List<Button> lihat(Activity a) {
        List<Button> l = new ArrayList<>();
        for (Button b : views(a.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals("lihat")) l.add(b);
        return l;
    }

    /** Taps a view and returns the intent it started (checked: action and data). */
    private static Intent tap(Activity a, int id, String action, String data) {
        // The intent is read right after the click; String.valueOf turns a null data Uri into the
        // text "null", so an intent without data fails the comparison instead of throwing.
        AppDriver.click(a, id);
        Intent i = AppDriver.nextIntent();
        assertEquals(action, i.getAction());
        assertEquals(data, String.valueOf(i.getData()));
        return i;
    }

    /**
     * Only the target class name is compared, for taps that open an app screen rather than a
     * viewer intent.
     */
    private static void opens(Activity a, int id, Class<?> cls) {
        AppDriver.click(a, id);
        assertEquals(cls.getName(), AppDriver.nextIntent().getComponent().getClassName());
    }

    @Test
    public void aboutTheAppShowsCounterRandomSchoolVendorNewsAndLinks() {
        HomeActivity h = AppDriver.login();
        AppDriver.click(h, R.id.lyInfoJs);
        JsInfoActivity a = AppDriver.next(JsInfoActivity.class);
        List<String> names = new ArrayList<>();
        // The counter must equal the number of entries in the Schools array of the "school" file,
        // and the random name must be one of their SchoolFullName values.
        for (JsonElement e : stub.Store.file("school").getAsJsonArray("Schools")) names.add(s(e.getAsJsonObject(), "SchoolFullName"));
        TextView counter = a.findViewById(R.id.tvSchoolStatCounter);
        TextView rand = a.findViewById(R.id.tvSchoolStatRandName);
        LinearLayout news = a.findViewById(R.id.lyJsNewsList);
        // All three views fill in asynchronously, so the assertions wait until each one has
        // content.
        AppDriver.waitFor("counter, random school and vendor news",
                () -> counter.getText().length() > 0 && rand.getText().length() > 0 && news.getChildCount() > 0);
        assertEquals(String.valueOf(names.size()), counter.getText().toString());
        assertTrue(names.contains(rand.getText().toString()));
        assertEquals(List.of("Aplikasi versi 3.5 telah tersedia dengan tampilan rapor baru.",
                "Pemeliharaan server dijadwalkan Minggu pukul 01.00-03.00 WIB.",
                "Layanan informasi sekolah kini mendukung pembayaran online."), HomeSteps.column(news, R.id.tvJsNewsText));

        // Clearing the name and waiting for a valid one again shows that the screen refills it on
        // its own, not only on first load.
        rand.setText("");
        AppDriver.waitFor("the random school's refresh", () -> names.contains(rand.getText().toString()));

        // with no base path yet, a pull fetches it first, then the counter
        ApiUrl.LsBasePath = new ArrayList<>();
        // The counter is cleared first, so the wait below can pass only after the pull has written
        // it again.
        counter.setText("");
        AppDriver.refresh(a.findViewById(R.id.lyContentSwipe));
        AppDriver.waitFor("base path, then the counter", () -> ApiUrl.LsBasePath.size() > 0 && counter.getText().length() > 0);

        // Each tap reads the next started intent, so every row is checked right after its own
        // click.
        tap(a, R.id.lyInfoDalneza, Intent.ACTION_VIEW, "http://www.vendor-site.example");
        tap(a, R.id.lyInfoPg, Intent.ACTION_VIEW, "http://www.vendor-site.example/content/paygate/paygate.php");
        tap(a, R.id.lyInfoJs, Intent.ACTION_VIEW, "http://www.vendor-site.example/content/portal/portal.php");
        opens(a, R.id.lyAlurInteraksi2, AlurInteraksiActivity.class);
        opens(a, R.id.lyTermCond2, TermCondActivity.class);
        opens(a, R.id.tvListJsSchool, JsInfoListCityActivity.class);
    }

    @Test
    public void communityListsLeadToASchoolProfileWithItsLinks() {
        // No login here: the community lists are reached from the login screen's link.
        AppDriver.launch();
        LoginActivity login = AppDriver.next(LoginActivity.class);
        AppDriver.click(login, R.id.tvListJsSchool);
        JsInfoListCityActivity cities = AppDriver.next(JsInfoListCityActivity.class);
        // The province spinner is taken as the first visible Spinner of the window.
        Spinner prop = views(cities.getWindow().getDecorView(), Spinner.class).get(0);
        AppDriver.waitFor("provinces", () -> prop.getCount() > 1);
        // Entry 0 is the placeholder, and each province shows its school count in brackets; "Jawa
        // Barat (3)" agrees with its two cities below, Bandung with 2 and Bogor with 1.
        assertEquals(List.of("(pilih propinsi)", "Jawa Barat (3)", "Jawa Tengah (1)", "Jawa Timur (1)"),
                List.of(prop.getItemAtPosition(0), prop.getItemAtPosition(1), prop.getItemAtPosition(2), prop.getItemAtPosition(3)));
        prop.setSelection(1);
        AppDriver.waitFor("cities", () -> lihat(cities).size() == 2);
        assertTrue(AppDriver.text(cities).contains("Bandung\n2\n"));
        assertTrue(AppDriver.text(cities).contains("Bogor\n1\n"));

        // The first city's button starts the school list with province and city extras, and
        // AppDriver.start launches that same intent.
        lihat(cities).get(0).performClick();
        Intent i = AppDriver.nextIntent();
        assertEquals("Jawa Barat", i.getStringExtra("province"));
        assertEquals("Bandung", i.getStringExtra("city"));
        JsInfoListSchoolActivity schools = AppDriver.start(i);
        AppDriver.waitFor("schools", () -> lihat(schools).size() == 2);
        assertTrue(AppDriver.text(schools).contains("SMAN1CTH\nSMA Negeri 1 Contoh\n"));
        assertTrue(AppDriver.text(schools).contains("SMPN2CTH\nSMP Negeri 2 Contoh\n"));

        lihat(schools).get(0).performClick();
        JsInfoSchoolDataActivity p = AppDriver.next(JsInfoSchoolDataActivity.class);
        // The first school of that list is AppDriver.SCHOOL, so its record supplies every expected
        // profile value.
        JsonObject sc = school(AppDriver.SCHOOL);
        AppDriver.waitFor("school profile", () -> ((TextView) p.findViewById(R.id.tvSchoolFullName)).getText().length() > 0);
        assertEquals(s(sc, "SchoolFullName"), HomeSteps.txt(p.getWindow().getDecorView(), R.id.tvSchoolFullName));
        assertEquals(s(sc, "SchoolName"), HomeSteps.txt(p.getWindow().getDecorView(), R.id.tvSchoolName));
        assertEquals(AppDriver.SCHOOL, HomeSteps.txt(p.getWindow().getDecorView(), R.id.tvSchoolId));
        tap(p, R.id.tvLokasi, Intent.ACTION_VIEW, "geo:-6.9175,107.6191");
        tap(p, R.id.tvWebsite, Intent.ACTION_VIEW, s(sc, "Website"));
        tap(p, R.id.tvFacebook, Intent.ACTION_VIEW, s(sc, "Facebook"));
        tap(p, R.id.tvInstagram, Intent.ACTION_VIEW, s(sc, "Instagram"));
        // Without CALL_PHONE the phone tap asks for the permission instead of calling; once the
        // permission is granted through the application shadow, the same tap starts ACTION_CALL
        // with a tel URI made from the record's Phone.
        AppDriver.click(p, R.id.tvTelpon);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppDriver.nextIntent().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(p, R.id.tvTelpon, Intent.ACTION_CALL, "tel:" + s(sc, "Phone"));
    }

    @Test
    public void homeSchoolLogoOpensTheStudentsOwnSchoolProfile() {
        HomeActivity h = AppDriver.login();
        // The logo on home opens the profile of the logged-in student's own school,
        // AppDriver.SCHOOL.
        AppDriver.click(h, R.id.cvCircleLogoPict);
        JsInfoSchoolDataActivity p = AppDriver.next(JsInfoSchoolDataActivity.class);
        AppDriver.waitFor("school profile", () -> ((TextView) p.findViewById(R.id.tvSchoolFullName)).getText().length() > 0);
        assertEquals(s(school(AppDriver.SCHOOL), "SchoolFullName"), HomeSteps.txt(p.getWindow().getDecorView(), R.id.tvSchoolFullName));
        assertEquals(AppDriver.SCHOOL, HomeSteps.txt(p.getWindow().getDecorView(), R.id.tvSchoolId));
    }

    @Test
    public void schoolHelpAndAboutAreFetchedCachedAndShownAgainFromTheCache() {
        HomeActivity h = AppDriver.login();
        JsonObject sc = school(AppDriver.SCHOOL);
        String help = s(sc, "Help"), about = s(sc, "About");
        // In round 0 both fields are present; after it they are removed, so round 1 passes only if
        // the screens show the texts they kept from round 0, and the finally block adds both back
        // even after a failed assertion.
        try {
            for (int round = 0; round < 2; round++) {
                AppDriver.click(h, R.id.lyInfoBantuan);
                Bantuan2Activity b = AppDriver.next(Bantuan2Activity.class);
                AppDriver.waitFor("help " + round, () -> AppDriver.text(b).contains(help));
                AppDriver.click(h, R.id.lyInfoTentang);
                TentangSekolah2Activity t = AppDriver.next(TentangSekolah2Activity.class);
                WebView wv = views(t.getWindow().getDecorView(), WebView.class).get(0);
                // About is shown in a WebView, and its shadow records the last loadDataWithBaseURL
                // call, whose data must equal the About field.
                AppDriver.waitFor("about " + round, () -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
                assertEquals(about, shadowOf(wv).getLastLoadDataWithBaseURL().data);
                // The second round: the school's server has nothing to give, so both come from the cache.
                sc.remove("Help");
                sc.remove("About");
            }
        } finally {
            sc.addProperty("Help", help);
            sc.addProperty("About", about);
        }
    }
}

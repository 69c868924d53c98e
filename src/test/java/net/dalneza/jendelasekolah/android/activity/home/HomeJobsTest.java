/*
 * Drives Home through AppDriver after a log-in and checks what it shows against the school record
 * in the stub Store. Some tests add rows to that record's News or Notif lists and remove them in a
 * finally block, so every other test sees the original data. Home fetches school data again only
 * after THROTTLE of real time, so each refresh step settles for THROTTLE before it clicks or
 * pulls. Toasts are read through ShadowToast, and started activities through AppDriver.next and
 * nextIntent.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ViewNotifFragment;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Home after log-in, its report entries, school news, notifications and the version check. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /** Real time after which Home fetches school data again (Config.LastTimeFetch_AllowedMinRange, 5 s). */
    private static final long THROTTLE = 5100;

    /**
     * Returns the Store's record for AppDriver.SCHOOL. addRow and removeRows change the arrays
     * inside this record, and those changes reach the app's later fetches.
     */
    private static JsonObject school() {
        return stub.Store.school(AppDriver.SCHOOL);
    }

    /**
     * Looks up the view from the window's decor view, so any view in the whole screen can be read
     * by id.
     */
    private static String txt(HomeActivity h, int id) {
        return HomeSteps.txt(h.getWindow().getDecorView(), id);
    }

    /** A copy of the stand-in's first row of a list, with its fields replaced (field, value, ...), added to that list. */
    private static JsonObject addRow(String list, String... fields) {
        // Fields come in name/value pairs, so an odd count throws at fields[i + 1]. For example,
        // addRow("Notif", "IdNotif", "206", "Message", "...") copies row 0, then sets IdNotif to
        // 206 and Message to the new text.
        JsonArray rows = school().getAsJsonArray(list);
        // A deep copy lets the replaced fields leave row 0 unchanged, and any field not named
        // keeps row 0's value.
        JsonObject o = rows.get(0).getAsJsonObject().deepCopy();
        for (int i = 0; i < fields.length; i += 2) o.addProperty(fields[i], fields[i + 1]);
        // The row joins the live list, so the caller must remove it afterwards with removeRows.
        rows.add(o);
        return o;
    }

    /**
     * Removes each row by equality from the live list. A row edited after it was added is still
     * found, because the same object is passed back.
     */
    private static void removeRows(String list, JsonObject... added) {
        for (JsonObject o : added) school().getAsJsonArray(list).remove(o);
    }

    @Test
    public void homeShowsHeaderStatusRunningTextNewsAndNotifications() {
        HomeActivity h = AppDriver.login();
        // The user name label ends with a non-breaking space.
        assertEquals(AppDriver.NAME + "\u00A0", txt(h, R.id.tvUserName));
        assertEquals(AppDriver.NIS, txt(h, R.id.tvUserId));
        assertEquals(school().get("SchoolFullName").getAsString(), txt(h, R.id.tvSchoolName));
        assertEquals("Bandung, Jawa Barat", txt(h, R.id.tvSchoolLocation));
        // The school's short name and its id are joined by "  |  ", the same form LoginJobsTest
        // checks.
        assertEquals("SMAN1CTH  |  JS0001", txt(h, R.id.tvSchoolId));

        String online = "Server SMAN1CTH ONLINE";
        // The status icon's tag is set only after the server replies, so the test waits before it
        // clicks; otherwise the toast would not carry the status text.
        AppDriver.waitFor("server status", () -> online.equals(h.findViewById(R.id.ivSchoolServerStatus).getTag()));
        AppDriver.click(h, R.id.ivSchoolServerStatus);
        assertEquals(online, ShadowToast.getTextOfLatestToast());

        AppDriver.waitFor("running text", () -> txt(h, R.id.tvMarquee).length() > 0);
        // The running text joins the school's messages with "  |  ".
        assertEquals("Selamat datang di SMA Negeri 1 Contoh  |  Penilaian Tengah Semester dimulai 23 September 2024"
                + "  |  Batas pembayaran iuran bulanan tanggal 10 setiap bulan", txt(h, R.id.tvMarquee));

        LinearLayout news = h.findViewById(R.id.lyTabNewsListBerita);
        // Waits for five news rows. Their order, newest first, matches what the refresh test shows
        // for added rows.
        AppDriver.waitFor("news", () -> news.getChildCount() == 5);
        assertEquals(List.of("Libur Hari Kemerdekaan", "Pembinaan Tim Olimpiade Matematika", "Rapat Orang Tua Siswa SMA",
                "Masa Pengenalan Lingkungan Sekolah", "Awal Tahun Pelajaran 2024/2025"), HomeSteps.column(news, R.id.tvLastNewsTitle));

        // The notification list is read after its tab header is clicked. Each row joins a category
        // and its message with three non-breaking spaces.
        AppDriver.click(h, R.id.lyTabNewsHeaderNotif);
        LinearLayout notif = h.findViewById(R.id.lyTabNewsListNotif);
        assertEquals(List.of("Presensi\u00A0\u00A0\u00A0Budi Santoso tercatat terlambat pada 5 Agustus 2024.",
                "Keuangan\u00A0\u00A0\u00A0Iuran bulan Agustus dapat dibayar online sampai tanggal 10.",
                "Pengumuman\u00A0\u00A0\u00A0Kegiatan belajar dimulai 15 Juli 2024.",
                "Pengumuman\u00A0\u00A0\u00A0Pembagian rapor semester genap tanggal 21 Juni 2024."),
                HomeSteps.column(notif, R.id.tvNotifMessageText));
    }

    @Test
    public void refreshLinksAndPullFetchNewsAndNotificationsAgain() {
        // the school id typed in lower case: the stand-in finds the school and its notifications ignoring case
        HomeActivity h = AppDriver.login(AppDriver.SCHOOL.toLowerCase(), AppDriver.NIS, AppDriver.PIN, null);
        LinearLayout news = h.findViewById(R.id.lyTabNewsListBerita);
        LinearLayout notif = h.findViewById(R.id.lyTabNewsListNotif);
        // Waits for the starting counts, five news rows and four notifications, so the later
        // changes can be told apart.
        AppDriver.waitFor("news and notifications", () -> news.getChildCount() == 5 && notif.getChildCount() == 4);
        // Adds two news items, dated 2024-09-02 and 2024-09-04, and one notification dated
        // 2024-09-03. All three are removed in the finally block.
        JsonObject n1 = addRow("News", "IdBerita", "107", "Judul", "Lomba Kebersihan Kelas", "TglTayang", "2024-09-02 08:00:00",
                "DataTs", "2024-09-02 08:00:00");
        JsonObject m1 = addRow("Notif", "IdNotif", "206", "Message", "Ujian susulan hari Senin.", "NotifDate", "2024-09-03 08:00:00");
        JsonObject n2 = addRow("News", "IdBerita", "108", "Judul", "Pentas Seni Akhir Tahun", "TglTayang", "2024-09-04 08:00:00",
                "DataTs", "2024-09-04 08:00:00");
        try {
            // Without this wait the refresh click falls inside the fetch throttle and fetches
            // nothing.
            AppDriver.settle(THROTTLE);
            AppDriver.click(h, R.id.tvTabNewsRefreshBerita);
            // The newest item (09-04) must come first and the 09-02 item second.
            AppDriver.waitFor("refreshed news", () -> HomeSteps.txt(news.getChildAt(0), R.id.tvLastNewsTitle).equals("Pentas Seni Akhir Tahun"));
            assertEquals("Lomba Kebersihan Kelas", HomeSteps.txt(news.getChildAt(1), R.id.tvLastNewsTitle));
            // the school edits a news item it sent before: the refresh shows it once, with its new title
            n1.addProperty("Judul", "Lomba Kebersihan Sekolah");
            n1.addProperty("DataTs", "2024-09-04 09:00:00");
            AppDriver.settle(THROTTLE);
            AppDriver.click(h, R.id.tvTabNewsRefreshBerita);
            AppDriver.waitFor("edited news", () -> HomeSteps.column(news, R.id.tvLastNewsTitle).contains("Lomba Kebersihan Sekolah"));
            assertFalse(HomeSteps.column(news, R.id.tvLastNewsTitle).contains("Lomba Kebersihan Kelas"));

            AppDriver.settle(THROTTLE);
            // The notification refresh link is clicked before the tab is opened. The count rising
            // from 4 to 5 shows that the new row was fetched.
            AppDriver.click(h, R.id.tvTabNewsRefreshNotif);
            AppDriver.click(h, R.id.lyTabNewsHeaderNotif);
            AppDriver.waitFor("refreshed notifications", () -> notif.getChildCount() == 5);
            // The added row copies the first Notif row, so it is shown under Pengumuman, the same
            // category as that row.
            assertEquals("Pengumuman\u00A0\u00A0\u00A0Ujian susulan hari Senin.", HomeSteps.txt(notif.getChildAt(0), R.id.tvNotifMessageText));
        } finally {
            removeRows("News", n1, n2);
            removeRows("Notif", m1);
        }
        // A third item is added after the cleanup, so this pull is checked on its own.
        JsonObject n3 = addRow("News", "IdBerita", "109", "Judul", "Jadwal Ujian Akhir", "TglTayang", "2024-09-05 08:00:00",
                "DataTs", "2024-09-05 08:00:00");
        try {
            AppDriver.settle(THROTTLE);
            // Refreshes by pulling the swipe layout instead of clicking a link.
            HomeSteps.pull(h.findViewById(R.id.lyHomeSwipeRefresh));
            AppDriver.waitFor("pulled news", () -> HomeSteps.txt(news.getChildAt(0), R.id.tvLastNewsTitle).equals("Jadwal Ujian Akhir"));
            // After the pull, the news tab's content and list must still be visible.
            assertTrue(news.getVisibility() == View.VISIBLE && h.findViewById(R.id.lyTabNewsContentBerita).getVisibility() == View.VISIBLE);
        } finally {
            removeRows("News", n3);
        }
    }

    @Test
    public void everyReportEntryStopsAtTheLicenceDescription() {
        HomeActivity h = AppDriver.login();
        // Drains the intents started during log-in, so the assertNull below sees only what a click
        // started.
        while (AppDriver.nextIntent() != null) { }
        int[] entries = { R.id.lyNilaiTerbaru, R.id.lyNilaiPelajaran, R.id.lyNilaiRapor, R.id.lyJadwalKelas, R.id.lyKalenderAkademik,
                R.id.lyNilaiCbe, R.id.lyPresensiHarianSpt, R.id.lyPresensiKegiatanSpt, R.id.lyRekapPresensiHarian,
                R.id.lyRekapPresensiHarianSpt, R.id.lyRekapPresensiKegiatan, R.id.lyPresensiPelajaran, R.id.lyPerpusPinjam,
                R.id.lyPerpusFav, R.id.lyPerpusUserFav, R.id.lyPerpusCari, R.id.lyKeuWajib, R.id.lyKeuSisaWajib, R.id.lyKeuSukarela,
                R.id.lyKeuRekapSukarela, R.id.lyKeuTabungan, R.id.lyKeuSchoolPay, R.id.lyKeuSchoolPayRecap, R.id.lyKeuRekapTabungan };
        for (int id : entries) {
            // Clearing the toasts first means the latest toast belongs to this entry's click.
            ShadowToast.reset();
            AppDriver.click(h, id);
            // Every entry in the array shows the school's LicenseDesc and starts no activity.
            assertEquals(school().get("LicenseDesc").getAsString(), ShadowToast.getTextOfLatestToast());
            assertNull(AppDriver.nextIntent());
        }
    }

    @Test
    public void withoutAccessReportEntriesShowTheAccessDescription() {
        AppDriver.login();
        // Removes this device's registration at the Store, so the next server reply treats the
        // device as having no access.
        stub.Store.unregister("JB1001", AppRuntime.DeviceId);
        // The stored account makes the launch open Home directly.
        HomeActivity h = (HomeActivity) AppDriver.launch();
        // Waits for the server reply so the access state is known before the click.
        AppDriver.waitFor("server reply", () -> AppRuntime.StudentSchoolServerConnected);
        AppDriver.click(h, R.id.lyKeuWajib);
        assertEquals(school().get("NoAccessDesc").getAsString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schoolNewsPagesFilterAndOneItemWithZoom() {
        // An item dated 2024-06-01, older than the five shown items, becomes the sixth and lands
        // on the second page.
        JsonObject old = addRow("News", "IdBerita", "100", "Judul", "Pendaftaran Ekstrakurikuler", "TglTayang", "2024-06-01 08:00:00",
                "DataTs", "2024-06-01 08:00:00");
        try {
            HomeActivity h = AppDriver.login();
            AppDriver.waitFor("news", () -> ((LinearLayout) h.findViewById(R.id.lyTabNewsListBerita)).getChildCount() == 5);
            AppDriver.click(h, R.id.tvTabNewsMoreBerita);
            SchoolNewsListActivity list = AppDriver.next(SchoolNewsListActivity.class);
            RecyclerView rv = list.findViewById(R.id.rvDaftarBerita);
            // The refresh link becomes enabled once the first page has loaded, so the test waits
            // for both.
            AppDriver.waitFor("first page, refresh link ready", () -> rv.getChildCount() > 0 && list.findViewById(R.id.tvSchoolNewsRefresh).isEnabled());
            assertEquals(5, rv.getAdapter().getItemCount());
            assertEquals("Libur Hari Kemerdekaan", HomeSteps.txt(rv.getChildAt(0), R.id.tvNewsTitle));
            assertEquals("Semua Siswa", HomeSteps.txt(rv.getChildAt(0), R.id.tvNewsTarget));
            // Four upward drags of 300 px scroll to the end of the list, which loads the next
            // page: 5 items become 6.
            for (int i = 0; i < 4; i++) HomeSteps.drag(rv, 300);
            assertEquals(6, rv.getAdapter().getItemCount());
            // The older item is the last row shown.
            assertEquals("Pendaftaran Ekstrakurikuler", HomeSteps.txt(rv.getChildAt(rv.getChildCount() - 1), R.id.tvNewsTitle));

            ((Spinner) list.findViewById(R.id.spFilter)).setSelection(1);
            // The filter is applied after the selection changes, so the test waits 300 ms before
            // reading.
            AppDriver.settle(300);
            assertEquals(3, rv.getAdapter().getItemCount());
            assertEquals(List.of("Libur Hari Kemerdekaan", "Awal Tahun Pelajaran 2024/2025"), HomeSteps.column(rv, R.id.tvNewsTitle));

            rv.getChildAt(0).performClick();
            SchoolNewsViewActivity view = AppDriver.next(SchoolNewsViewActivity.class);
            View root = view.getWindow().getDecorView();
            assertEquals("Libur Hari Kemerdekaan", HomeSteps.txt(root, R.id.tvTitle));
            assertEquals("Semua Siswa", HomeSteps.txt(root, R.id.tvTarget));
            // The date is shown with an Indonesian weekday and month name and the time to the
            // second.
            assertEquals("Rabu, 14 Agustus 2024 08:00:00", HomeSteps.txt(root, R.id.tvDateTime));
            assertTrue(HomeSteps.txt(root, R.id.tvNews).startsWith("Sekolah libur pada 17 Agustus 2024."));
            TextView body = view.findViewById(R.id.tvNews);
            // Zoom in must enlarge the text, and zoom out must bring it back to the first size,
            // within 0.01.
            float size = body.getTextSize();
            view.findViewById(R.id.btZoomIn).performClick();
            assertTrue(body.getTextSize() > size);
            view.findViewById(R.id.btZoomOut).performClick();
            assertEquals(size, body.getTextSize(), 0.01);
        } finally {
            removeRows("News", old);
        }
    }

    @Test
    public void notificationsPagesFilterByTitleAndOneInTheDialog() {
        // Adds eight notifications, IdNotif 300 to 307, dated 2024-05-01 to 2024-05-08. With the
        // four already there, the list holds 12.
        JsonObject[] more = new JsonObject[8];
        for (int i = 0; i < more.length; i++)
            more[i] = addRow("Notif", "IdNotif", String.valueOf(300 + i), "Message", "Piket kelas minggu ke-" + (i + 1) + ".",
                    "NotifDate", "2024-05-0" + (i + 1) + " 07:00:00");
        try {
            HomeActivity h = AppDriver.login();
            // Home's tab shows five rows even though 12 exist.
            AppDriver.waitFor("notifications", () -> ((LinearLayout) h.findViewById(R.id.lyTabNewsListNotif)).getChildCount() == 5);
            AppDriver.click(h, R.id.tvTabNewsMoreNotif);
            NotifMessageActivity list = AppDriver.next(NotifMessageActivity.class);
            RecyclerView rv = list.findViewById(R.id.rcNotifMessage);
            AppDriver.waitFor("first page", () -> rv.getChildCount() > 0);
            // The first page holds 10 notifications; scrolling to the end loads the other 2.
            assertEquals(10, rv.getAdapter().getItemCount());
            for (int i = 0; i < 4; i++) HomeSteps.drag(rv, 300);
            assertEquals(12, rv.getAdapter().getItemCount());

            Spinner filter = list.findViewById(R.id.spFilter);
            // Filter position 1 is the Keuangan category, which holds one notification.
            assertEquals("Keuangan", filter.getItemAtPosition(1));
            filter.setSelection(1);
            AppDriver.settle(300);
            assertEquals(List.of("Keuangan\u00A0\u00A0\u00A0Iuran bulan Agustus dapat dibayar online sampai tanggal 10."),
                    HomeSteps.column(rv, R.id.tvNotifMessageText));

            rv.getChildAt(0).findViewById(R.id.tvNotifMessageText).performClick();
            // Runs the pending fragment transaction so the dialog opened by the click can be found
            // by its tag.
            list.getFragmentManager().executePendingTransactions();
            ViewNotifFragment f = (ViewNotifFragment) list.getFragmentManager().findFragmentByTag("ViewNotifFragment");
            AppDriver.settle(200);
            assertEquals("Keuangan\u00A0\u00A0\u00A0Iuran bulan Agustus dapat dibayar online sampai tanggal 10.",
                    HomeSteps.txt(f.getView(), R.id.tvViewNotif));
            // The dialog shows the date with an English month name and the time to the minute.
            assertEquals("01 August 2024 09:00", HomeSteps.txt(f.getView(), R.id.tvViewNotifDate));
        } finally {
            removeRows("Notif", more);
        }
    }

    @Test
    public void versionCheckTellsOfANewerVersionAndServerAddressesAreUpdated() {
        // The notice text is taken from the Store's school file.
        String notice = stub.Store.file("school").get("UpdateNotice").getAsString();
        AppDriver.login();
        AppDriver.settle(THROTTLE);
        // Before the version is raised, no notice for version 3.6 has been shown.
        assertFalse(ShadowToast.showedToast(notice + " (versi 3.6)"));

        // Overwrites the stored ports in the local database with 7999 and 7998, so the later check
        // shows the server's values being written back.
        DbManager.getConnection().execSQL("UPDATE opschoollist SET jsserverport = ?, jsschooldataport = ? WHERE schoolid = ?",
                new Object[] { "7999", "7998", AppDriver.SCHOOL });
        String current = stub.Store.file("school").get("JsAndroidVersion").getAsString();
        // Raises the version the server reports to 3.6. The finally block restores the old value
        // for later tests.
        stub.Store.file("school").addProperty("JsAndroidVersion", "3.6");
        try {
            HomeActivity h = (HomeActivity) AppDriver.launch();
            // The notice toast ends with the new version in the form " (versi 3.6)".
            AppDriver.waitFor("update notice", () -> ShadowToast.showedToast(notice + " (versi 3.6)"));
            AppDriver.waitFor("server status", () -> "Server SMAN1CTH ONLINE".equals(h.findViewById(R.id.ivSchoolServerStatus).getTag()));
        } finally {
            stub.Store.file("school").addProperty("JsAndroidVersion", current);
        }
        // After the launch, the stored ports must equal the school record's JsServerPort and
        // JsSchoolDataPort again.
        DbCursorReader r = new DbCursorReader(DbManager.getConnection().rawQuery(
                "SELECT jsserverport, jsschooldataport FROM opschoollist WHERE schoolid = ?", new String[] { AppDriver.SCHOOL }));
        assertTrue(r.moveToFirst());
        assertEquals(school().get("JsServerPort").getAsString(), r.getString("jsserverport"));
        assertEquals(school().get("JsSchoolDataPort").getAsString(), r.getString("jsschooldataport"));
        // Closes the cursor reader once both ports have been read.
        r.close();
    }
}

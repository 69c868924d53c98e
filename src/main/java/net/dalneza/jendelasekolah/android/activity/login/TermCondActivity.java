/*
 * Shows a fixed terms-and-conditions page in a WebView that fills the content area of the base
 * scroll-report activity. The lifecycle and GUI hooks are empty because nothing is loaded from the
 * network or changed after the view is built. All the work happens in createCustomView, which
 * builds the WebView, adds it to _lyContent and loads the HTML.
 */
package net.dalneza.jendelasekolah.android.activity.login;

import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;

public class TermCondActivity extends BaseScrollReportActivity {
    private WebView
        _wvDaftar;

    public TermCondActivity() {
        super("INFORMASI", "Syarat dan Ketentuan");
    }

    @Override
    protected void onCreateHandler() {

    }

    @Override
    protected void onResumeHandler() {

    }

    @Override
    protected void setGui(String command) {

    }

    @Override
    protected void createCustomView() {
        // The header user-info line is blanked because this page is not tied to any logged-in
        // student.
        _tvUserInfo.setText("");
        _wvDaftar = new WebView(this);
        _wvDaftar.setLayoutParams(cLP(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2, 2, 2, 2));
        // Pinch zoom is allowed, while the built-in on-screen zoom buttons stay hidden.
        _wvDaftar.getSettings().setSupportZoom(true);
        _wvDaftar.getSettings().setBuiltInZoomControls(true);
        _wvDaftar.getSettings().setDisplayZoomControls(false);
        _lyContent.addView(_wvDaftar);

        // The HTML is joined from string pieces into one ordered list. It states that the app only
        // provides the software, and that the data, reports, servers and network belong to the
        // institution using it. Users are told to contact that institution about wrong data or
        // connection problems.
        String htmlStr = "Terima kasih telah menggunakan DALNEZA Jendela Sekolah: Jendela Informasi Sekolah bagi Siswa, Orangtua dan Guru." +
                "<br><br>" +
                "Sebelum menggunakan aplikasi ini, ada beberapa hal yang perlu dipahami:" +
                "<br>" +
                "<ol>" +
                "<li>Kami selaku pengembang DALNEZA Jendela Sekolah hanya membuat aplikasi saja.</li>" +
                "<li>Data, Informasi dan Laporan yang ditampilkan, seluruhnya disiapkan dan dikelola oleh lembaga yang menggunakan aplikasi ini.</li>" +
                "<li>Bila ada kekeliruan data, informasi atau laporan yang ditampilkan, silahkan hubungi manajemen lembaga nya.</li>" +
                "<li>Begitu pula server dan jaringan yang digunakan, sepenuhnya disediakan dan dikelola oleh lembaga yang menggunakan aplikasi ini.</li>" +
                "<li>Bila ada kendala akses atau koneksi, silahkan hubungi manajemen lembaga nya.</li>" +
                "</ol>";
        // The charset in the MIME type and the encoding argument match, so the page is decoded as
        // UTF-8.
        _wvDaftar.loadData(htmlStr, "text/html; charset=utf-8", "UTF-8");
    }
}

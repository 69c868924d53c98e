/*
 * Shows a fixed information page in a WebView that fills the content area of the base
 * scroll-report activity; the page tells the user which three items they need to join (school
 * code, student number and PIN) and to ask school management for them. The lifecycle and GUI hooks
 * are left empty because the page never changes.
 */
package net.dalneza.jendelasekolah.android.activity.login;

import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;

public class HowLoginActivity extends BaseScrollReportActivity {
    private WebView
        _wvDaftar;

    public HowLoginActivity() {
        super("INFORMASI", "Cara Bergabung");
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
        _tvUserInfo.setText("");
        _wvDaftar = new WebView(this);
        _wvDaftar.setLayoutParams(cLP(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2, 2, 2, 2));
        // Zoom is enabled with built-in gestures, but the on-screen zoom buttons are hidden, so
        // only pinch zoom is available.
        _wvDaftar.getSettings().setSupportZoom(true);
        _wvDaftar.getSettings().setBuiltInZoomControls(true);
        _wvDaftar.getSettings().setDisplayZoomControls(false);
        _lyContent.addView(_wvDaftar);

        String htmlStr = "Terima kasih telah menggunakan DALNEZA Jendela Sekolah: Jendela Informasi Sekolah bagi Siswa, Orangtua dan Guru.<br><br>Supaya dapat menggunakan aplikasi ini dan mengakses informasi dan layanan nya, ada beberapa data yang diperlukan, yaitu:<ol><li>Kode Sekolah</li><li>Nomor Induk Siswa (NIS)</li><li>PIN Siswa</li></ol>Silahkan hubungi manajemen sekolah nya untuk mengetahui data-data tersebut.";
        // The MIME type names UTF-8 and the encoding argument is UTF-8 too, so the non-ASCII-safe
        // HTML string renders as written.
        _wvDaftar.loadData(htmlStr, "text/html; charset=utf-8", "UTF-8");
    }
}

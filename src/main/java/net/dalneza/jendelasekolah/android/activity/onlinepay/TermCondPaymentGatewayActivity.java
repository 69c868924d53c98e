/*
 * Displays a fixed HTML terms-and-conditions text for the payment gateway in a WebView inside the
 * scrolling layout supplied by BaseScrollReportActivity. Of the base-class hooks, only
 * onResumeHandler and createCustomView do any work. The session check on resume sends the user
 * back to HomeActivity when there is no student session.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TermCondPaymentGatewayActivity extends BaseScrollReportActivity
{
    private WebView _wvDaftar;

    public TermCondPaymentGatewayActivity()
    {
        // Passes the section title and the page title to the base layout.
        super("PEMBAYARAN", "Syarat dan Ketentuan");
    }

    /**
     * Returns true when a student session exists; otherwise it opens HomeActivity and finishes. An
     * exception only returns false.
     */
    private boolean isStudentSessionAvailable()
    {
        boolean success = false;

        try {
            if(AppRuntime.StudentSession != null)
                success = true;
            else {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
                success = false;
            }
        }
        catch (Exception e) {
            ErrorHandler.Log("TermCondPaymentGatewayAct.isStudentSessionAvailable", e.getMessage(), e);
            success = false;
        }

        return success;
    }

    @Override
    protected void onCreateHandler() { }

    @Override
    protected void onResumeHandler()
    {
        // The result is ignored, because the redirect and finish already happen inside the check.
        isStudentSessionAvailable();
    }

    @Override
    protected void createCustomView()
    {
        try {
            // Empties the inherited user-info line, since this page shows no student data.
            _tvUserInfo.setText("");

            /* Report viewer */
            _wvDaftar = new WebView(this);
            // cLP builds layout parameters from the base class, here filling the parent with a
            // margin of 2 on each side.
            _wvDaftar.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2,2,2,2));
            _wvDaftar.getSettings().setSupportZoom(true);
            _wvDaftar.getSettings().setBuiltInZoomControls(true);
            _wvDaftar.getSettings().setDisplayZoomControls(false);
            _lyContent.addView(_wvDaftar);

            String message = "Terima kasih telah menggunakan DALNEZA Payment Gateway: Aplikasi pembayaran berbagai iuran, tabungan dan transaksi siswa di sekolah.<br><br>Ada beberapa hal yang perlu dipahami:" +
                    "<br><ol><li>Kami selaku pengembang DALNEZA Payment Gateway hanya membuat aplikasi saja.</li><li>Kami tidak terlibat dalam proses transfer dana dari orangtua / siswa ke rekening sekolah.</li>" +
                    "<li>Proses transfer data, sepenuhnya dilakukan oleh pihak ketiga yang digunakan sekolah, seperti: Bank, e-Wallet dan lainnya</li>" +
                    "<li>Bila ada kekeliruan dalam proses transfer dana, silahkan hubungi pihak ketiga atau manajemen sekolah nya.</li>" +
                    "<li>Begitu pula server dan jaringan yang digunakan, sepenuhnya disediakan dan dikelola oleh sekolah yang menggunakan aplikasi ini.</li>" +
                    "<li>Bila ada kendala akses atau koneksi, silahkan hubungi manajemen sekolah nya.</li></ol>";

            // The charset is given in the MIME type so the non-ASCII text is decoded as UTF-8.
            _wvDaftar.loadData(message, "text/html; charset=utf-8", "UTF-8");
        }
        catch (Exception e) {
            ErrorHandler.Log("TermCondPaymentGatewayAct.createCustomView", e.getMessage(), e);
        }
    }

    /**
     * Left empty because this page makes no requests and so has no wait state to show.
     */
    @Override
    protected void setGui(String mode)
    {

    }

}

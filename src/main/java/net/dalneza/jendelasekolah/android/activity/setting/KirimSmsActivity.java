/*
 * Prepares a text message from the JSON list passed in the "datasms" intent extra. Its first
 * element is a JSON matrix of number and name pairs that fills the destination spinner; its second
 * is the message text. One destination is preselected at random. The send button only opens an SMS
 * app through an ACTION_SENDTO smsto: intent with the number and body filled in. On back press the
 * user is asked whether the verification SMS was sent, and only Yes sets
 * AppRuntime.SmsVerificationSent and leaves the screen.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.RandomUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class KirimSmsActivity extends AppCompatActivity {
    private TextView _tvPesanSms;
    private SpinnerLoader _spNomorTujuan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initComponents();
            loadIntentData();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KirimSms_onCreate", ex.getMessage(), ex);
        }
    }

    /**
     * Answering No does nothing, so the user stays on this screen.
     */
    @Override
    public void onBackPressed() {
        try {
            SimpleDialog dlg = new SimpleDialog(this, "KONFIRMASI",
                "Apakah SMS Verifikasi sudah dikirim?", new SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        try {
                            AppRuntime.SmsVerificationSent = true;
                            // Calls the superclass method from inside the anonymous listener,
                            // which skips this override and so does not show the dialog again.
                            KirimSmsActivity.super.onBackPressed();
                        } catch (Exception ex) {
                            ErrorHandler.InformToast(KirimSmsActivity.this, "KirimSmsAct_onBackPressed", Msg.appErr("akir18"), ex);
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            dlg.showYesNo();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KirimSms_onBackPressed()", ex.getMessage(), ex);
        }
    }

    private void initComponents() {
        setContentView(R.layout.setting_07_kirim_sms_activity);
        _tvPesanSms = findViewById(R.id.tvPesanSms);
        // The spinner keys are the phone numbers set in loadIntentData, so getSelectedKey returns
        // a number.
        _spNomorTujuan = new SpinnerLoader(getApplicationContext(), findViewById(R.id.spNomorTujuan), null);
        Button btKirimSms = findViewById(R.id.btKirimSms);
        btKirimSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendSms();
            }
        });
    }

    private void showSendSms() {
        try {
            String nomorTujuan = _spNomorTujuan.getSelectedKey();
            String pesan = _tvPesanSms.getText().toString();

            // The activity does not send anything itself. It starts whichever app handles SENDTO
            // for the smsto: number, passing the text in the sms_body extra.
            Uri uri = Uri.parse("smsto:" + nomorTujuan);
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            it.putExtra("sms_body", pesan);
            startActivity(it);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KirimSms_showSendSms", ex.getMessage(), ex);
        }
    }

    private void loadIntentData() {
        try {
            String strData = getIntent().getStringExtra("datasms");
            List<String> listData = JsonUtil.parseToStringList(strData);

            // Element 0 is itself a JSON string, so it is parsed a second time as a matrix of
            // rows.
            String strSource = listData.get(0);

            List<List<String>> listSource = JsonUtil.parseToStringMatrix(strSource);
            // If the matrix is null, the method returns before the spinner and the message text
            // are filled.
            if (listSource == null)
                return;

            int count = listSource.size();

            // LinkedHashMap keeps the rows in their given order. For example, the row 0812 and Ani
            // gives the key 0812 with the label "Ani | 0812".
            LinkedHashMap lhm = new LinkedHashMap();
            for (int i = 0; i < count; i++) {
                String nomor = listSource.get(i).get(0);
                String namaTujuan = listSource.get(i).get(1) + " | " + nomor;
                lhm.put(nomor, namaTujuan);
            }

            _spNomorTujuan.showData(lhm);

            // The bounds 0 and count-1 passed to RandomUtil cover the rows read above.
            int randomIndex = RandomUtil.NextInt(0, count-1);
            _spNomorTujuan.setPosition(randomIndex);
            // The message text is the second element of the outer list.
            _tvPesanSms.setText(listData.get(1));

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KirimSms_showSendSms", ex.getMessage(), ex);
        }
    }
}

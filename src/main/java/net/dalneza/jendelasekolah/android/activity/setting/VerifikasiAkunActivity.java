/*
 * Collects a user's account-verification details (name, NIK, birth date, phone, email and role),
 * checks them on the device, asks for confirmation and sends them as a JSON string list to the
 * school gateway. The chain runs validateData, then sendVerifikasiData, then doSendVerifikasiData,
 * which keeps the JSON in _jsonRegisData and starts the request. SubmitJsRegistrationListener
 * handles the reply. On success it calls saveJsUserInfo, which reads that same JSON back by list
 * position into a local table and the session, then offers to open the home screen. The list order
 * written by validateData and the indexes read by saveJsUserInfo must stay in step.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class VerifikasiAkunActivity extends AppCompatActivity
{
    /**
     * Wraps the role spinner; its keys are "1" and "2" from mapPeran, and getSelectedKey supplies
     * the role value that is sent and stored.
     */
    private SpinnerLoader _spPeran;
    /**
     * Last submitted JSON list, set just before the request so the response handler can read the
     * same values; empty until the first submission.
     */
    private String _jsonRegisData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Setup errors are caught and shown as a toast, so the screen can stay open with only
            // part of its views wired.
            initComponents();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "VeriAkun_onCreate", ex.getMessage(), ex);
        }
    }

    private void initComponents()
    {
        setContentView(R.layout.setting_06_verifikasi_akun_activity);

        Button btVerifikasi = findViewById(R.id.btVerifikasi);
        btVerifikasi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendVerifikasiData();
            }
        });

        // A LinkedHashMap keeps insertion order, so "Siswa" is listed first and position 0 below
        // selects key "1".
        LinkedHashMap<String,String> mapPeran = new LinkedHashMap<String, String>();
        mapPeran.put("1", "Siswa");
        mapPeran.put("2", "Orangtua / Wali Siswa");

        Spinner cmbPeran = findViewById(R.id.spPeran);
        _spPeran = new SpinnerLoader(getApplicationContext(), cmbPeran, null);
        _spPeran.showData(mapPeran);
        _spPeran.setPosition(0);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, putting the message on
     * that field and returning Value -1. On success it returns Value 1 with Data holding the JSON
     * list: name, birth date, phone, email, role key, NIK.
     */
    private GenericReturn validateData()
    {
        EditText etName = findViewById(R.id.etJsUserName);
        String name = etName.getText().toString().trim();
        if(name.length()==0)
        {
            etName.setError("Nama lengkap belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etNik = findViewById(R.id.etJsUserNik);
        String nik = etNik.getText().toString().trim();
        if(nik.length()==0)
        {
            etNik.setError("NIK belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etBdDay = findViewById(R.id.etJsUserBdDay);
        String bdDayStr = etBdDay.getText().toString().trim();
        if(bdDayStr.length()==0)
        {
            etBdDay.setError("Tanggal lahir belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // -1 is the parse fallback; because it is also out of range, text such as "ab" gets the
        // "must be a number" message rather than the range message.
        int bdDay = TryConvert.toInt(bdDayStr, -1);
        if(bdDay == -1)
        {
            etBdDay.setError("Tanggal lahir harus angka!");
            return GenericReturn.create(-1,"Invalid Input");
        }
        else if((bdDay < 1) || (bdDay > 31))
        {
            etBdDay.setError("Tanggal lahir harus antara 1 - 31!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etBdMonth = findViewById(R.id.etJsUserBdMonth);
        String bdMonthStr = etBdMonth.getText().toString().trim();
        if(bdMonthStr.length()==0)
        {
            etBdMonth.setError("Bulan lahir belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        int bdMonth = TryConvert.toInt(bdMonthStr, -1);
        if(bdMonth == -1)
        {
            etBdMonth.setError("Bulan lahir harus angka!");
            return GenericReturn.create(-1,"Invalid Input");
        }
        else if((bdMonth < 1) || (bdMonth > 12))
        {
            etBdMonth.setError("Bulan lahir harus antara 1 - 12!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etBdYear = findViewById(R.id.etJsUserBdYear);
        String bdYearStr = etBdYear.getText().toString().trim();
        if(bdYearStr.length()==0)
        {
            etBdYear.setError("Tahun lahir belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }
        else if(bdYearStr.length() != 4)
        {
            etBdYear.setError("Tahun lahir harus 4 digit!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        int bdYear = TryConvert.toInt(bdYearStr, -1);
        if(bdYear == -1)
        {
            etBdYear.setError("Tahun lahir harus angka!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // The upper bound is the device's current year, so any later year is refused.
        Calendar cal = Calendar.getInstance();
        int currYear = cal.get(Calendar.YEAR);
        if((bdYear < 1900) || (bdYear > currYear))
        {
            etBdYear.setError("Tahun lahir harus antara 1900 - " + currYear + "!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // The day is checked against the month length only once month and year are both valid; for
        // example, day 31 with month 4 fails here if DateUtil gives 30 for that month, and the
        // message shows that limit.
        int maxD = DateUtil.GetMaxDay(bdYear, bdMonth);
        if(bdDay > maxD)
        {
            etBdDay.setError("Tanggal lahir tidak boleh lebih dari " + maxD + "!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etPhone = findViewById(R.id.etJsUserPhone);
        String phone = etPhone.getText().toString().trim();
        if(phone.length() == 0)
        {
            etPhone.setError("Nomor Handphone belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }
        // The 10–14 length bound guarantees at least four characters, so the substring below
        // cannot go out of range. Beyond the prefix, the characters are not checked to be digits.
        if((phone.length() < 10) || (phone.length() > 14))
        {
            etPhone.setError("Nomor Handphone harus 10 - 14 digit!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // The first four characters must match a listed prefix; "081234567890" gives "0812" and
        // passes, while "+6281234567" gives "+628" and fails.
        String prefix = phone.substring(0, 4);
        if(!isValidPhonePrefix(prefix))
        {
            etPhone.setError("Nomor Handphone tidak dikenali!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        EditText etEmail = findViewById(R.id.etJsUserEmail);
        String email = etEmail.getText().toString().trim();
        if(email.length()==0)
        {
            etEmail.setError("Email belum diisi!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // Uses Android's built-in email pattern; a trimmed value that does not match is refused.
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            etEmail.setError("Email tidak benar!");
            return GenericReturn.create(-1,"Invalid Input");
        }

        // The confirmation box must be ticked, and it is checked last, so it only shows an error
        // once every field is valid.
        CheckBox cbInputValid = findViewById(R.id.cbValidInput);
        if(!cbInputValid.isChecked())
        {
            cbInputValid.setError("Pastikan semua informasi sudah benar dan tepat");
            return GenericReturn.create(-1, "Invalid Input");
        }

        // Builds yyyy-MM-dd from the typed strings, left-padding month and day to two characters;
        // year "2008", month "3", day "5" give "2008-03-05".
        String birthDate = bdYearStr+"-"+ StringUtil.padLeft(bdMonthStr,'0', 2)+"-"+StringUtil.padLeft(bdDayStr,'0', 2);

        // saveJsUserInfo reads these entries back by index 0–5, so any change in order must be
        // made in both places.
        List<String> data = new ArrayList<>();
        data.add(name);
        data.add(birthDate);
        data.add(phone);
        data.add(email);
        data.add(_spPeran.getSelectedKey());
        data.add(nik);

        return GenericReturn.create(1, "OK", JsonUtil.toJson(data));
    }

    /**
     * Returns true only for the four-character prefixes listed; any other string, including one in
     * international format, gives false.
     */
    private boolean isValidPhonePrefix(String prefix)
    {
        switch (prefix)
        {
            case "0811":
            case "0812":
            case "0813":
            case "0814":
            case "0815":
            case "0816":
            case "0817":
            case "0818":
            case "0819":
            case "0821":
            case "0822":
            case "0823":
            case "0831":
            case "0832":
            case "0833":
            case "0838":
            case "0851":
            case "0852":
            case "0853":
            case "0855":
            case "0856":
            case "0857":
            case "0858":
            case "0859":
            case "0877":
            case "0878":
            case "0881":
            case "0882":
            case "0883":
            case "0884":
            case "0885":
            case "0886":
            case "0887":
            case "0888":
            case "0889":
            case "0895":
            case "0896":
            case "0897":
            case "0898":
            case "0899":
                return true;
        }

        return false;
    }

    private void sendVerifikasiData()
    {
        try
        {
            final GenericReturn result = validateData();
            // The failing field already shows its own error, so nothing more is reported here.
            if (result.Value == -1)
                return;

            // Data is sent only when the user confirms; cancelling leaves the form as it is and
            // sends nothing.
            new SimpleDialog(this, "Konfirmasi", "Data sudah benar?", new SimpleDialogListener()
            {
                @Override
                public void onPositive()
                {
                    doSendVerifikasiData(result.Data.toString());
                }

                @Override
                public void onNegative()
                {
                }
            }).showOkCancel();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "VeriAkun_sendVerifikasiData", ex.getMessage(), ex);
        }
    }

    private void doSendVerifikasiData(String jsonData)
    {
        try
        {
            // Stored before the request starts, because the response listener reads this field
            // rather than receiving the data.
            _jsonRegisData = jsonData;

            // The token carries the SubmitJsRegistration2 protocol code with the JSON list as its
            // payload; the other arguments are empty strings.
            String token = RequestBuilder.CreateWithStudentSession("",
                    "", UserProtocol.SubmitJsRegistration2, _jsonRegisData, "");

            // The token goes as the "submitjsregis" query value to the gateway URL; replies and
            // failures arrive through SubmitJsRegistrationListener.
            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new SubmitJsRegistrationListener());
            hm.setQueryString("submitjsregis", token);
            hm.execute();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "VeriAkun_doSendVerifikasiData", ex.getMessage(), ex);
        }
    }

    private void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * userId is the Data value from the server reply. The stored JSON is parsed by position, one
     * row goes into opjsuserinfo with the device id, and then the session is filled. A failure
     * anywhere is caught here and shown as a toast, so the caller still goes on to the thank-you
     * dialog.
     */
    private void saveJsUserInfo(String userId)
    {
        try
        {
            List<String> res = JsonUtil.parseToStringList(_jsonRegisData);
            String name = res.get(0);
            String bday = res.get(1);
            String phone = res.get(2);
            String email = res.get(3);
            String role = res.get(4);
            String nik = res.get(5);
            String devId = AppRuntime.DeviceId;

            SQLiteDatabase conn = DbManager.getConnection();
            SQLiteStatement stmt = conn.compileStatement(
                    "INSERT INTO opjsuserinfo " +
                            "(userid, username, userphone, useremail, userrole, userbday, deviceid, usernik) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
            );
            // The finally block closes the compiled statement even when binding or the insert
            // throws.
            try
            {
                stmt.bindString(1, userId);
                stmt.bindString(2, name);
                stmt.bindString(3, phone);
                stmt.bindString(4, email);
                stmt.bindString(5, role);
                stmt.bindString(6, bday);
                stmt.bindString(7, devId);
                stmt.bindString(8, nik);
                stmt.executeInsert();
            }
            finally
            {
                stmt.close();
            }

            // Runs only after the insert succeeds, so the session is not filled if the row could
            // not be written.
            AppRuntime.JsSession.applyData(userId, name, bday, phone, email, role, true, nik);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "saveJsUserInfo", ex.getMessage(), ex);
        }
    }

    private void showHomeActivity()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            // Finishing this activity keeps Back on the home screen from returning to the form.
            finish();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "VerifikasiAkunAct.showHomeActivity", Msg.appErr("jr0b5"), ex);
        }
    }

    /**
     * Handles the gateway reply in three checks: parse validity, server status and execution code.
     * Each failure shows its own error code and stops. Only a reply that passes all three saves
     * the data and shows the thank-you box.
     */
    private class SubmitJsRegistrationListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String tag, String json)
        {
            try
            {
                ResponseInfo resi = ResponseReader.ParseResponseInfo(json);
                if(!resi.Valid)
                {
                    showToast(Msg.appErr("aver08a"));
                    return;
                }

                if(resi.ServerStatus < 0)
                {
                    showToast(Msg.appErr("aver08b"));
                    return;
                }

                if(resi.ExecCode < 0)
                {
                    showToast(Msg.appErr("aver08c"));
                    return;
                }

                // The reply's Data field is used as the new user id for the local row and the
                // session.
                saveJsUserInfo(resi.Data);

                // Moving to the home screen waits for the user to press OK; the negative action
                // does nothing.
                Box.Information(VerifikasiAkunActivity.this, "Terima kasih, verifikasi akun telah diterima", new SimpleDialogListener()
                {
                    @Override
                    public void onPositive()
                    {
                        showHomeActivity();
                    }

                    @Override
                    public void onNegative()
                    {
                    }
                });
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(VerifikasiAkunActivity.this, "SubmitJsRegistrationListener_OnResponse", ex.getMessage(), ex);
            }
        }

        /**
         * Transport failures are logged and shown as a generic toast; the form stays filled, so
         * the user can submit again, which re-runs validation.
         */
        @Override
        public void OnError(String tag, String error, Exception ex)
        {
            ErrorHandler.Log("SubmitJsRegistrationListener_onError", error, ex);
            showToast(Msg.appErr("aver08d"));
        }
    }
}

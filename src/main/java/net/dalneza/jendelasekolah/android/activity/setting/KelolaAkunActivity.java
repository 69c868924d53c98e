/*
 * Shows the student accounts stored in the local opuserlist table as a grid, with a delete button
 * on each row, and removes an account in stages. A button click copies the row's ids from the
 * button's JSON payload into the *Current fields. A confirmation dialog follows, and then a
 * removal request goes to the school gateway. Only a reply whose server and exec codes are both
 * non-negative lets the local row be deleted. Afterwards the class, grade and department topics
 * are each unsubscribed when no remaining account shares that id in the same school, and the list
 * is rebuilt. While the request is pending, _isLoading makes further delete clicks do nothing.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.fcm.FirebaseManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class KelolaAkunActivity extends AppCompatActivity {
    private TextView _tvLoading;
    private LinearLayout _lyDaftarAkun;
    /**
     * True from setGui("wait") until setGui("ready"). HapusButtonListener checks it so that a
     * second delete cannot start while a removal request is in flight.
     */
    private boolean _isLoading;

    /**
     * These ids describe the account chosen for deletion. HapusButtonListener sets them, and the
     * later steps read them across the dialog and the asynchronous HTTP reply, so they keep the
     * last clicked row's values until the next click.
     */
    private String _dalnezaIdCurrent;
    private String _idKelasCurrent;
    private String _idTingkatCurrent;
    private String _idDepartemenCurrent;
    private String _schoolIdCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initSettings();
            initComponents();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KelolaAkunAct_onCreate", Msg.appErr("akla01"), ex);
        }
    }

    /**
     * The list is rebuilt on every resume; doRemoveLocalData also rebuilds it directly after a
     * deletion.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showDaftarAkun();
    }

    /**
     * onCreate runs before onResume, so the connection opened here exists when showDaftarAkun
     * calls DbManager.getConnection.
     */
    private void initSettings() {
        DbManager.connect(getApplicationContext());
    }

    private void initComponents() {
        setContentView(R.layout.setting_04_kelola_akun_activity);
        _lyDaftarAkun = findViewById(R.id.lyDaftarAkun);
        _tvLoading = findViewById(R.id.tvLoading);
        _tvLoading.setText("");
        _isLoading = false;
    }

    private void showDaftarAkun() {
        try {
            SQLiteDatabase db = DbManager.getConnection();

            // Maps schoolid to a display name. DISTINCT applies to the id and name pair, so one id
            // can appear with several names; the containsKey check keeps only the first name seen.
            Hashtable htSchoolName = new Hashtable();
            String queryOpSchool = "SELECT DISTINCT schoolid, schoolfullname FROM opschoollist";
            Cursor cursorOpSchool = db.rawQuery(queryOpSchool, null);
            DbCursorReader dbcOpSchool = new DbCursorReader(cursorOpSchool);
            if (dbcOpSchool.moveToFirst()) {
                do {
                    String schoolId = dbcOpSchool.getString("schoolid");
                    String schoolName = dbcOpSchool.getString("schoolfullname");
                    if (!htSchoolName.containsKey(schoolId)) {
                        htSchoolName.put(schoolId, schoolName);
                    }
                } while (dbcOpSchool.moveToNext());
            }
            dbcOpSchool.close();

            // Each inner list holds 11 strings in a fixed order, and the loop below reads them by
            // index 0 to 10. Any change to the order here must be mirrored there.
            List<List<String>> listDataSiswa = new ArrayList<>();
            String query = "SELECT jibasid, userid, username, kelas, tingkat, departemen, schoolid, idkelas, idtingkat, iddepartemen FROM opuserlist ORDER BY username";
            Cursor cursor = db.rawQuery(query, null);
            DbCursorReader dbc = new DbCursorReader(cursor);
            if (dbc.moveToFirst()) {
                do {
                    List<String> dataSiswa = new ArrayList<>();
                    dataSiswa.add(dbc.getString("jibasid"));
                    dataSiswa.add(dbc.getString("userid"));
                    dataSiswa.add(dbc.getString("username"));
                    dataSiswa.add(dbc.getString("kelas"));
                    dataSiswa.add(dbc.getString("tingkat"));
                    dataSiswa.add(dbc.getString("departemen"));
                    String schoolId = dbc.getString("schoolid");
                    // A school id that has no entry in opschoollist shows an empty name instead of
                    // failing.
                    String schoolName = "";
                    if (htSchoolName.containsKey(schoolId)) {
                        schoolName = (String)htSchoolName.get(schoolId);
                    }
                    dataSiswa.add(schoolId);
                    dataSiswa.add(schoolName);
                    dataSiswa.add(dbc.getString("idkelas"));
                    dataSiswa.add(dbc.getString("idtingkat"));
                    dataSiswa.add(dbc.getString("iddepartemen"));
                    listDataSiswa.add(dataSiswa);
                } while (dbc.moveToNext());
            }
            dbc.close();

            // Headers and column styles pair up by position: number, button, text. Each row below
            // adds a button cell and then a text cell to match.
            TableGridDesignLayout layout = new TableGridDesignLayout();
            layout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            layout.HeaderList.addHeader("No", Gravity.CENTER, 100);
            layout.HeaderList.addHeader("Hapus", 150);
            layout.HeaderList.addHeader("Siswa", 800);

            layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            layout.ColumnStyleList.addButtonStyle(TableGridCellStyle.defaultButtonStyle());
            layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            TableGridData data = new TableGridData();

            for (int i = 0; i < listDataSiswa.size(); i++) {
                List<String> dataSiswa = listDataSiswa.get(i);
                String dalnezaId = dataSiswa.get(0);
                String userId = dataSiswa.get(1);
                String userName = dataSiswa.get(2);
                String kelas = dataSiswa.get(3);
                String tingkat = dataSiswa.get(4);
                String departemen = dataSiswa.get(5);
                String schoolId = dataSiswa.get(6);
                String schoolName = dataSiswa.get(7);
                String idKelas = dataSiswa.get(8);
                String idTingkat = dataSiswa.get(9);
                String idDepartemen = dataSiswa.get(10);

                String strKelas = kelas + ", " + tingkat + ", " + departemen;
                // For example, username Ani, userid U01, kelas 7A, tingkat 7, departemen SMP and
                // school S1 give five lines: Ani, U01, Kelas 7A, 7, SMP, the school name, then S1.
                String strText = userName + "\n" + userId + "\nKelas " +  strKelas + "\n" + schoolName + "\n" + schoolId;

                // The button payload is a JSON list of five ids: dalneza id, class, grade,
                // department, school. HapusButtonListener reads them back by these exact indexes,
                // so both places must change together.
                List<String> listBtnDat = new ArrayList<>();
                listBtnDat.add(dalnezaId);
                listBtnDat.add(idKelas);
                listBtnDat.add(idTingkat);
                listBtnDat.add(idDepartemen);
                listBtnDat.add(schoolId);
                String btnDat = JsonUtil.toJson(listBtnDat);

                TableGridData.RowData rowData = data.newRowData();
                rowData.addButton("hapus", btnDat, new HapusButtonListener());
                rowData.addText(strText);
                data.addRowData(rowData);
            }

            // A new container is built over _lyDaftarAkun on every refresh.
            TableGridContainer tableContainer = new TableGridContainer(this, _lyDaftarAkun);
            tableContainer.show(layout, data);
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KelolaAkunAct_showDaftarAkun", Msg.appErr("akla02"), ex);
        }
    }

    private class HapusButtonListener implements TableGridCellListener {
        @Override
        public void OnCellClick(String btnDat, Object tag) {
            // Ignores clicks while a removal is pending, so the *Current fields cannot be
            // overwritten mid-request.
            if (_isLoading) {
                return;
            }

            try {
                List<String> listBtnDat = JsonUtil.parseToStringList(btnDat);

                // These shared fields are the only way the chosen row reaches hapusAkun,
                // doRemoveAccount, doRemoveLocalData and the topic checks.
                _dalnezaIdCurrent = listBtnDat.get(0);
                _idKelasCurrent = listBtnDat.get(1);
                _idTingkatCurrent = listBtnDat.get(2);
                _idDepartemenCurrent = listBtnDat.get(3);
                _schoolIdCurrent = listBtnDat.get(4);

                hapusAkun();
            } catch (Exception ex) {
                ErrorHandler.InformToast(KelolaAkunActivity.this, "KelolaAkunAct.HapusListener", Msg.appErr("akla03"), ex);
            }
        }
    }

    private void hapusAkun() {
        try {
            // Refuses to delete the account of the active session, comparing the session's
            // DalnezaId with the clicked row's id.
            if (AppRuntime.StudentSession.DalnezaId.equals(_dalnezaIdCurrent)) {
                Box.Exclamation(this, "Tidak dapat menghapus akun yang sedang aktif!");
                return;
            }

            // Only the positive answer continues to doRemoveAccount; cancelling leaves everything
            // unchanged.
            new SimpleDialog(this, "Konfirmasi", "Hapus akun ini?", new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    doRemoveAccount();
                }

                @Override
                public void onNegative() {

                }
            }).showOkCancel();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "KelolaAkunAct_hapusAkun", Msg.appErr("akla04"), ex);
        }
    }

    private void doRemoveAccount() {
        try {
            // The wait state is set before the request so that clicks are blocked until the reply
            // arrives; the catch block restores the ready state if sending fails.
            setGui("wait");

            // Builds a RemoveStudentRegistration request for the chosen id and sends it as the
            // checkuser query parameter to the school gateway. The reply arrives later in
            // RemoveServerRegistrationListener.
            String checkUser = RequestBuilder.CreateWithStudentSession(
                "", "", UserProtocol.RemoveStudentRegistration, _dalnezaIdCurrent, "");
            HttpManager httpMan = new HttpManager(JsServer.SchoolGateway.getUrl(), new RemoveServerRegistrationListener());
            httpMan.setQueryString("checkuser", checkUser);
            httpMan.execute();

        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "KelolaAkunAct_doRemoveAccount", Msg.appErr("akla05"), ex);
        }
    }

    private class RemoveServerRegistrationListener implements HttpManagerListener {
        @Override
        public void OnResponse(String url, String html) {
            try {
                ResponseInfo respInfo = ResponseReader.ParseResponseInfo(html);

                // A negative ServerStatus or ExecCode counts as failure. The local row is then
                // kept and the account stays listed, so deletion on the server comes first.
                if (respInfo.ServerStatus < 0 || respInfo.ExecCode < 0) {
                    setGui("ready");
                    showToast(Msg.connSchoolErr("akla04a"));
                } else {
                    doRemoveLocalData();
                }
            } catch (Exception ex) {
                setGui("ready");
                ErrorHandler.InformToast(
                    KelolaAkunActivity.this, "KelolaAkunAct.RemoveServerRegistrationListener", Msg.appErr("akla08"), ex);
            }
        }

        /**
         * On a network error the screen returns to ready, and no local data is touched.
         */
        @Override
        public void OnError(String url, String reason, Exception ex) {
            setGui("ready");
            showToast(Msg.connJsErr("akla04c"));
        }
    }

    /**
     * Any state other than "wait" is treated as ready.
     */
    private void setGui(String state) {
        if (state.equals("wait")) {
            _isLoading = true;
            _tvLoading.setText("memuat ..");
        } else {
            _isLoading = false;
            _tvLoading.setText("");
        }
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String sqlEscape(String value) {
        // For example, O'Brien becomes O''Brien. A null value is returned unchanged, and
        // String.format then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private void doRemoveLocalData() {
        try {
            // jibasid holds the same value that was stored as the dalneza id at index 0 of each
            // row. The statement is closed in finally even if the delete throws.
            String del = String.format(
                "DELETE FROM opuserlist WHERE jibasid = '%s'", sqlEscape(_dalnezaIdCurrent));
            SQLiteDatabase db = DbManager.getConnection();
            SQLiteStatement stmt = db.compileStatement(del);
            try {
                stmt.executeUpdateDelete();
            } finally {
                stmt.close();
            }

            // The topic checks run after the delete, so their counts exclude the removed account.
            // Run before it, each count would be at least one and no topic would ever be
            // unsubscribed.
            checkUnsubsribeKelasTopic();
            checkUnsubsribeTingkatTopic();
            checkUnsubsribeDepartemenTopic();

            // The list is refreshed first, then the ready state is restored so that clicks work
            // again.
            showDaftarAkun();
            setGui("ready");
        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(this, "KelolaAkunAct_doRemoveLocalData", Msg.appErr("akla07"), ex);
        }
    }

    /**
     * Counts the accounts left in the same school with the same class id. For example, if two
     * accounts share class K1 in school S1, removing one leaves a count of 1 and the topic stays;
     * removing the second leaves 0 and triggers the unsubscribe. A failure is only logged, so the
     * other two checks still run.
     */
    private void checkUnsubsribeKelasTopic() {
        try {
            String query = String.format("SELECT COUNT(*) FROM opuserlist WHERE idkelas = '%s' AND schoolid = '%s'",
                sqlEscape(_idKelasCurrent), sqlEscape(_schoolIdCurrent));
            int count = DbManager.execScalarInt(query);
            if (count == 0) {
                String topicId = FirebaseManager.TopicId_BeritaSiswaKelas(_schoolIdCurrent, _idKelasCurrent);
                FirebaseManager.UnsubscribeTopic(topicId, new FirebaseManagerCallback());
            }
        } catch (Exception ex) {
            ErrorHandler.Log("KelolaAkunAct.checkUnsubsribeKelasTopic", ex.getMessage(), ex);
        }
    }

    /**
     * Same rule as the class check, applied to the grade id within the same school.
     */
    private void checkUnsubsribeTingkatTopic() {
        try {
            String query = String.format("SELECT COUNT(*) FROM opuserlist WHERE idtingkat = '%s' AND schoolid = '%s'",
                sqlEscape(_idTingkatCurrent), sqlEscape(_schoolIdCurrent));
            int count = DbManager.execScalarInt(query);
            if (count == 0) {
                String topicId = FirebaseManager.TopicId_BeritaSiswaTingkat(_schoolIdCurrent, _idTingkatCurrent);
                FirebaseManager.UnsubscribeTopic(topicId, new FirebaseManagerCallback());
            }
        } catch (Exception ex) {
            ErrorHandler.Log("KelolaAkunAct.checkUnsubsribeTingkatTopic", ex.getMessage(), ex);
        }
    }

    /**
     * Same rule as the class check, applied to the department id within the same school.
     */
    private void checkUnsubsribeDepartemenTopic() {
        try {
            String query = String.format("SELECT COUNT(*) FROM opuserlist WHERE iddepartemen = '%s' AND schoolid = '%s'",
                sqlEscape(_idDepartemenCurrent), sqlEscape(_schoolIdCurrent));
            int count = DbManager.execScalarInt(query);
            if (count == 0) {
                String topicId = FirebaseManager.TopicId_BeritaSiswaDepartemen(_schoolIdCurrent, _idDepartemenCurrent);
                FirebaseManager.UnsubscribeTopic(topicId, new FirebaseManagerCallback());
            }
        } catch (Exception ex) {
            ErrorHandler.Log("KelolaAkunAct.checkUnsubsribeDepartemenTopic", ex.getMessage(), ex);
        }
    }

    /**
     * Both outcomes are ignored, so the result of an unsubscribe is never shown or retried.
     */
    private static class FirebaseManagerCallback extends GenericCallback {
        @Override
        public void OnPositive(Object tag) {

        }

        @Override
        public void OnNegative(Object tag) {

        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

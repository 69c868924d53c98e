/*
 * Lists the devices that have access to the current student account, fetched from the school
 * gateway, and shows them as a grid. Each row is joined with user details cached in the local
 * SQLite table opjsuserinfo. The call path is onCreate, then getDaftarAkses, then
 * ListAccessListener, showDaftarAkses and displayDaftarAkses. The "ambil" button fetches a
 * device's user info from the server, caches it, and redraws the grid from the stored response
 * JSON. The "lapor" button opens ConfirmRemoveAccessFragment, which is given this activity;
 * handleRemoveRequest then sends the removal request. setGui toggles the loading label around
 * every request.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.app.FragmentManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ConfirmRemoveAccessFragment;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;

public class DaftarAksesActivity extends AppCompatActivity {

    private TextView _tvLoading;
    private LinearLayout _lyDaftarAkses;

    /**
     * Used only to serialize the removal request payload in handleRemoveRequest.
     */
    private Gson _gson = new Gson();
    /**
     * Set to true by setGui("wait") and to false by any other status.
     */
    private boolean _isLoading;
    /**
     * Data from the last successful list response. An empty string means there is nothing to draw.
     * The grid can be rebuilt from it after user info is cached, without asking the server for the
     * list again.
     */
    private String _jsonDaftarPengakses = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters. The database must be connected before the grid draws, because
        // fetchJsUserInfo uses the connection. The views must exist before getDaftarAkses, because
        // setGui writes to _tvLoading.
        try {
            initSettings();
            initComponents();

            getDaftarAkses();
        } catch (Exception e) {
            // Any setup failure is reported as a toast, and the activity stays open.
            ErrorHandler.InformToast(this, "DaftarAksesAct_onCreate", Msg.appErr("ada01"), e);
        }
    }

    private void initSettings() {
        // Must run before any DbManager.getConnection call in this class, which happens when rows
        // are drawn or user info is cached.
        DbManager.connect(getApplicationContext());
    }

    private void initComponents() {
        setContentView(R.layout.setting_05_daftar_akses_activity);

        TextView tvReportTitle = findViewById(R.id.tvReportTitle);
        // The title shows the session user name followed by the user id in parentheses.
        tvReportTitle.setText("Daftar Pengakses Akun " + AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");

        _lyDaftarAkses = findViewById(R.id.lyDaftarAkses);
        _tvLoading = findViewById(R.id.tvLoading);

        // The screen starts idle. getDaftarAkses switches it to wait right after.
        setGui("ready");
    }

    /**
     * Only the exact string "wait" shows the loading text. Every other value, not just "ready",
     * clears it.
     */
    private void setGui(String status) {
        if (status.equals("wait")) {
            _isLoading = true;
            _tvLoading.setText("memuat ..");
        } else {
            _isLoading = false;
            _tvLoading.setText("");
        }
    }

    /*** Getting Data ****/
    private void getDaftarAkses() {
        try {
            // The loading state is shown before the request. The failure paths below, in OnError
            // and in showDaftarAkses, set it back to ready.
            setGui("wait");

            // The request body is built from the student session with the ListStudentRegistration
            // protocol and empty other arguments. It is sent as the "listaccess" query value.
            String json = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ListStudentRegistration, "", "");

            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new ListAccessListener());
            http.setQueryString("listaccess", json);

            // The result does not come back here. It arrives later through ListAccessListener.
            http.execute();
        } catch (Exception e) {
            setGui("ready");

            ErrorHandler.InformToast(this, "DaftarAksesAct_getDaftarAkses", Msg.appErr("ada02"), e);
        }
    }

    private class ListAccessListener implements HttpManagerListener {

        @Override
        public void OnResponse(String id, String response) {
            // Does not reset the loading state itself. showDaftarAkses does that on failure, and
            // displayDaftarAkses does it after drawing.
            showDaftarAkses(response);
        }

        @Override
        public void OnError(String id, String url, Exception ex) {
            setGui("ready");
            showToast(Msg.connSchoolErr("ada03"));
        }
    }

    private void showDaftarAkses(String response) {
        try {
            ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(response);
            // Any negative server status or exec code counts as failure and shows the server's
            // message. Zero or positive values go on to drawing.
            if ((responseInfo.ServerStatus < 0) || (responseInfo.ExecCode < 0)) {
                setGui("ready");
                showToast(responseInfo.Message);
                return;
            }

            // Stored before drawing so that GetJsUserInfoListener can redraw later from the same
            // data.
            _jsonDaftarPengakses = responseInfo.Data;
            displayDaftarAkses();
        } catch (Exception e) {
            setGui("ready");

            ErrorHandler.InformToast(this, "DaftarAksesAct_showDaftarAkses", Msg.appErr("ada04"), e);
        }
    }

    /*** Manage Layout ****/
    private void displayDaftarAkses() {
        // Returns at once when no data has been stored yet.
        if (_jsonDaftarPengakses.equals("")) return;

        try {
            //all data
            List<List<String>> listData = JsonUtil.parseToStringMatrix(_jsonDaftarPengakses);

            //layout
            TableGridDesignLayout layoutDesign = new TableGridDesignLayout();

            //header style
            layoutDesign.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();

            //judul kolom
            layoutDesign.HeaderList.addHeader("No", 17, 100);
            layoutDesign.HeaderList.addHeader("Tgl Daftar", 270);
            layoutDesign.HeaderList.addHeader("Perangkat", 500);
            layoutDesign.HeaderList.addHeader("Pengguna", 500);
            layoutDesign.HeaderList.addHeader("Informasi", 190);
            layoutDesign.HeaderList.addHeader("Lapor", 17, 190);

            //jenis kolom
            layoutDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            layoutDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            layoutDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            layoutDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            layoutDesign.ColumnStyleList.addButtonStyle(TableGridCellStyle.defaultButtonStyle());

            // A separate style object, so the first button column keeps the default look while the
            // last one gets the #950000 background.
            TableGridCellStyle cellStyle = TableGridCellStyle.defaultButtonStyle();
            cellStyle.BgColor = "#950000";
            layoutDesign.ColumnStyleList.addButtonStyle(cellStyle);

            //data
            TableGridData dataGrid = new TableGridData();
            for (int i=0;i<listData.size();i++) {
                List<String> rowData = listData.get(i);
                // Index 3 is the device id. It keys the local lookup and is passed as cell data to
                // both row buttons.
                String deviceId = rowData.get(3);
                // Runs one local query per row on each draw.
                String jsUserInfo = fetchJsUserInfo(deviceId);

                TableGridData.RowData row = dataGrid.newRowData();

                row.addText(rowData.get(0));
                // Stacks two source fields in one cell, index 2 above index 1. For example,
                // ["1","X","Y","d1"] shows "Y\nX".
                row.addText(rowData.get(2) + "\n" + rowData.get(1));

                // With nothing cached, the row shows "?" and a fetch button. Once info is cached,
                // a redraw takes the else branch: the info text and an empty button with no
                // listener.
                if (jsUserInfo.equals("")) {
                    row.addText("?");
                    row.addButton("ambil", deviceId, new GetJsUserInfo());
                } else {
                    row.addText(jsUserInfo);
                    row.addButton("", "", null);
                }

                // Every row gets the report button, whether or not user info is cached.
                row.addButton("lapor", deviceId, new ConfirmRemoveAccess());

                dataGrid.addRowData(row);
            }

            // A new container is built on the same layout every time this method runs, including
            // redraws after caching.
            TableGridContainer grid = new TableGridContainer(this, _lyDaftarAkses);
            grid.show(layoutDesign, dataGrid);

            setGui("ready");
        } catch (Exception e) {
            setGui("ready");

            ErrorHandler.InformToast(this, "DaftarAksesAct_displayDaftarAkses", Msg.appErr("ada34"), e);
        }
    }

    /**
     * Returns an empty string when no row matches or any error occurs. The caller reads that as
     * "not cached yet".
     */
    private String fetchJsUserInfo(String deviceId) {
        try {
            SQLiteDatabase db = DbManager.getConnection();
            String query = "SELECT username, userphone, useremail, " +
                           "userrole, userbday FROM opjsuserinfo " +
                           "WHERE deviceid = ?";

            // The device id is bound as a query argument instead of being joined into the SQL
            // text.
            Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(deviceId) });
            DbCursorReader reader = new DbCursorReader(cursor);

            String data = "";
            // If several rows match the device, each one overwrites data, so the last row read is
            // the one shown.
            if (reader.moveToFirst()) {
                do {
                    String username = reader.getString("username");
                    String userphone = reader.getString("userphone");
                    String useremail = reader.getString("useremail");
                    String userrole = reader.getString("userrole");
                    String userbday = reader.getString("userbday");
                    // A role of "1" gets the first label and any other value gets the second. A
                    // null role throws, so the method returns "".
                    if (userrole.equals("1"))
                        userrole = "Siswa";
                    else
                        userrole = "Orangtua / Wali";

                    // Builds five lines in this order: name, birthday, phone, email, role label.
                    data = username + "\n" + userbday + "\n" + userphone + "\n" + useremail + "\n" + userrole;
                } while (reader.moveToNext());
            }
            reader.close();

            return data;
        } catch (Exception e) {
            ErrorHandler.Log("DaftarAksesAct_displayDaftarAkses", e.getMessage(), e);
            return "";
        }
    }

    /*** Handling Request ****/
    private class GetJsUserInfo implements TableGridCellListener {

        @Override
        public void OnCellClick(String cellData1, Object cellData2) {
            try {
                // Unverified sessions get only a toast. No request is sent and the loading state
                // is not touched.
                if (! AppRuntime.JsSession.IsVerified()) {
                    showToast("Akun belum terverifikasi. Silahkan verifikasi akun dahulu!");
                    return;
                }

                setGui("wait");

                // cellData1 holds the device id that displayDaftarAkses passed to addButton.
                String deviceId = cellData1;
                // The device id goes in as the data argument of the GetJsUserInfo protocol. The
                // request is sent as "getjsuserinfo".
                String json = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.GetJsUserInfo, deviceId, "");

                HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new GetJsUserInfoListener());
                http.setQueryString("getjsuserinfo", json);

                http.execute();
            } catch (Exception e) {
                setGui("ready");

                ErrorHandler.InformToast(DaftarAksesActivity.this,
                        "DaftarAksesAct_GetJsUserInfo", Msg.appErr("ada26"), e);
            }
        }
    }

    private class GetJsUserInfoListener implements HttpManagerListener {

        @Override
        public void OnResponse(String id, String response) {
            try {
                // Ready is set first, so every exit below, including the early returns, leaves the
                // loading label cleared.
                setGui("ready");

                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(response);
                // Only a value of exactly -1 in either field is handled as an error here.
                if ((responseInfo.ServerStatus == -1) || (responseInfo.ExecCode == -1)) {
                    showToast(Msg.appErr("ada43"));
                    return;
                }
                // An exec code of 0 means the server has no info for that user yet. A toast is
                // shown and nothing is cached.
                if (responseInfo.ExecCode == 0) {
                    showToast("Belum ada informasi pengguna, karena akun pengguna belum terverifikasi");
                    return;
                }

                // A null parse ends quietly. Otherwise the list needs at least eight items,
                // indices 0 to 7, or get throws and the catch below reports it.
                List<String> dataUserInfo = JsonUtil.parseToStringList(responseInfo.Data);
                if (dataUserInfo == null) return;

                String userId = dataUserInfo.get(0);
                String userName = dataUserInfo.get(1);
                String userPhone = dataUserInfo.get(2);
                String userEmail = dataUserInfo.get(3);
                String userRole = dataUserInfo.get(4);
                String userBday = dataUserInfo.get(5);
                String deviceId = dataUserInfo.get(6);
                String userNik = dataUserInfo.get(7);

                SQLiteDatabase db = DbManager.getConnection();
                // Writes the row that fetchJsUserInfo later finds by deviceid, which is what makes
                // the redraw show the info.
                SQLiteStatement stmt = db.compileStatement("INSERT INTO opjsuserinfo (userid, username, userphone, useremail, userrole, userbday, deviceid, usernik) " +
                                                           "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

                stmt.bindString(1, userId);
                stmt.bindString(2, userName);
                stmt.bindString(3, userPhone);
                stmt.bindString(4, userEmail);
                stmt.bindString(5, userRole);
                stmt.bindString(6, userBday);
                stmt.bindString(7, deviceId);
                stmt.bindString(8, userNik);

                // The statement is closed even when the insert throws. The exception then reaches
                // the outer catch.
                try {
                    stmt.executeInsert();
                } finally {
                    stmt.close();
                }

                /*** update display ****/
                displayDaftarAkses();
            } catch (Exception e) {
                setGui("ready");

                ErrorHandler.InformToast(DaftarAksesActivity.this,
                        "DaftarAksesAct_GetJsUserInfoListener", Msg.appErr("ada23"), e);
            }
        }

        @Override
        public void OnError(String id, String url, Exception ex) {
            // A connection failure clears the loading state and shows a connection error toast.
            setGui("ready");

            showToast(Msg.connSchoolErr("ada61"));
        }
    }

    private class ConfirmRemoveAccess implements TableGridCellListener  {

        @Override
        public void OnCellClick(String cellData1, Object cellData2) {
            try {
                // Two gates must both pass before the dialog opens: the account must be verified,
                // then the user must be active.
                if (! AppRuntime.JsSession.IsVerified()) {
                    showToast("Akun belum terverifikasi. Silahkan verifikasi akun dahulu!");
                    return;
                }

                if (! AppRuntime.JsSession.UserActive) {
                    showToast("Status pengguna tidak aktif");
                    return;
                }

                // The device id of the clicked row, from cellData1, becomes the subject of the
                // confirmation dialog.
                showConfirmRemoveAccessFragment(cellData1);
            } catch (Exception e) {
                ErrorHandler.InformToast(DaftarAksesActivity.this,
                        "DaftarAksesAct_showPilihSiswa", Msg.appErr("ada05"), e);
            }
        }
    }

    private void showConfirmRemoveAccessFragment(String deviceId) {
        FragmentManager fm = getFragmentManager();
        ConfirmRemoveAccessFragment confirmRemoveAccess = new ConfirmRemoveAccessFragment();
        // The fragment receives this activity along with the application context and the device
        // id.
        confirmRemoveAccess.setData(this, getApplicationContext(), deviceId);
        confirmRemoveAccess.show(fm, "ConfirmRemove");
    }

    /**
     * Public so the confirmation step can call it. It packs the three values, in order, into a
     * JSON array such as ["d1","u7","n1"]. This is sent with the RequestRemoveStudentAccess
     * protocol as the "requestremove" query value.
     */
    public void handleRemoveRequest(String deviceId, String userId, String userName) {
        try {
            setGui("wait");

            List<String> dataUserInfo = new ArrayList<>();
            dataUserInfo.add(deviceId);
            dataUserInfo.add(userId);
            dataUserInfo.add(userName);

            // The Gson output becomes the data argument of the request envelope.
            String dataJson = _gson.toJson(dataUserInfo);
            String json = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.RequestRemoveStudentAccess, dataJson, "");

            HttpManager http = new HttpManager(JsServer.SchoolGateway.getUrl(), new RequestRemoveListener());
            http.setQueryString("requestremove", json);

            http.execute();
        } catch (Exception e) {
            setGui("ready");

            ErrorHandler.InformToast(this, "DaftarAksesAct_getDaftarAkses", Msg.appErr("ada06"), e);
        }
    }

    private class RequestRemoveListener implements HttpManagerListener {

        @Override
        public void OnResponse(String id, String response) {
            // A negative server status or exec code shows the server's message. Any other reply is
            // shown as an accepted request, and the removal itself is left to school management.
            try {
                setGui("ready");

                ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(response);
                if ((responseInfo.ServerStatus < 0) || (responseInfo.ExecCode < 0)) {
                    showToast(responseInfo.Message);
                    return;
                }

                String message = "Permintaaan hapus akses telah diterima. Silahkan hubungi manajemen sekolah untuk memproses penghapusan";
                // Shown as an OK dialog instead of a toast, so the user sees the follow-up
                // instruction before it goes away.
                SimpleDialog dialog = new SimpleDialog(DaftarAksesActivity.this, "Informasi", message, null);
                dialog.showOk();
            } catch (Exception e) {
                setGui("ready");

                ErrorHandler.InformToast(DaftarAksesActivity.this,
                        "DaftarAksesAct_showPilihSiswa", Msg.appErr("ada07"), e);
            }
        }

        @Override
        public void OnError(String id, String url, Exception ex) {
            // A network failure only clears the loading state and shows a connection error toast.
            // Nothing is retried.
            setGui("ready");

            showToast(Msg.connSchoolErr("ada08"));
        }
    }

    private void showToast(String message) {
        // Every user message on this screen goes through this short toast, apart from the removal
        // confirmation dialog and the ErrorHandler toasts.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

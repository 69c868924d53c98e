/*
 * Lists the current student's ten newest stored error records as a table and lets the user open or
 * send each one. On the first resume, showErrorLog reads the rows from the local database and
 * packs each row's date, source, message, detail and rowid into one JSON list. That list becomes
 * the tag of two icons on the row: one opens ErrorLogRincianActivity with it, the other goes to
 * sendSchoolLog. sendSchoolLog checks a local sent-log and asks for confirmation before
 * doSendSchoolLog posts the record over HTTP. setGui toggles the loading view and the
 * _isSendingData flag that blocks a second send. SchoolDataListener resets that flag and, on
 * success, records the row as sent using the _logData built for the request.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.data.api.SchoolLogData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.GeneralLog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class ErrorLogActivity extends BaseScrollReportActivity {
    /**
     * Makes the table get built only on the first resume, so returning from the detail screen
     * keeps the existing list instead of querying again.
     */
    private boolean _firstResume = true;
    private boolean _isSendingData = false;
    /**
     * Holds the request of the latest send so the response listener can record it in the sent-log;
     * each new send overwrites it.
     */
    private SchoolLogData _logData = null;

    public ErrorLogActivity() {
        super("PENGATURAN", "Informasi Kesalahan");
    }

    @Override
    protected void onCreateHandler() {
    }

    @Override
    protected void createCustomView() {
    }

    @Override
    protected void onResumeHandler() {
        if (!_firstResume)
            return;

        showErrorLog();

        _firstResume = false;
    }

    private void showErrorLog()
    {
        try {
            // Without a session there is no student id to query, so the content area is left as it
            // is.
            if (AppRuntime.StudentSession == null)
                return;

            //-- render mode
            TableGridDesignLayout design = new TableGridDesignLayout();

            design.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            design.HeaderList.addHeader("No", Gravity.CENTER | Gravity.CENTER, 100);
            design.HeaderList.addHeader("Kesalahan", 900);

            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            design.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            design.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());
            design.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            TableGridData tgData = new TableGridData();

            SQLiteDatabase db = DbManager.getConnection();
            // SQLite's rowid is selected explicitly because SELECT * does not include it on an
            // ordinary table, and it is the key later used to tell whether a record was sent. The
            // student's DalnezaId is matched against the jibasid column as a string, and only the
            // 10 newest rows by tanggal are returned.
            Cursor c = db.rawQuery("SELECT *, rowid FROM operrorlog WHERE jibasid = ? " +
                            "ORDER BY tanggal DESC LIMIT 10",
                    new String[] { String.valueOf(AppRuntime.StudentSession.DalnezaId) });
            int count = 0;
            final DbCursorReader rdr = new DbCursorReader(c);
            if (rdr.moveToFirst())
                do {
                    String tanggal = rdr.getString("tanggal");
                    String sumber  = rdr.getString("sumber");
                    String pesan   = rdr.getString("pesan");
                    String rincian = rdr.getString("rincian");
                    String rowid   = rdr.getString("rowid");

                    // The table cell is HTML with an italic date, a bold source and the message;
                    // the detail text is left out here and shown only on the detail screen.
                    String text = "<i>" + tanggal + "</i><br>";
                    text += "<b>" + sumber + "</b><br>";
                    text += pesan;

                    // The list order is a contract with the readers of the tag: index 0 date, 1
                    // source, 2 message, 3 detail, 4 rowid. ErrorLogRincianActivity reads 0 to 3,
                    // and the send methods read 4.
                    List<String> temp = new ArrayList<String>();
                    temp.add(tanggal);
                    temp.add(sumber);
                    temp.add(pesan);
                    temp.add(rincian);
                    temp.add(rowid);

                    // The same tag is given to both icons, and the grid hands it back to each
                    // listener as its first argument.
                    final String jsonTag = JsonUtil.toJson(temp);
                    TableGridData.RowData rd = tgData.newRowData();

                    rd.addText(text);
                    // The view icon passes the tag on unchanged as the "jsontag" extra of the
                    // detail screen.
                    rd.SubBitmapList.addBitmap(ImageUtil.fromResource(ErrorLogActivity.this, R.drawable.ic_lihat), jsonTag,
                            new TableGridCellListener() {
                                @Override
                                public void OnCellClick(String tag, Object obj) {
                                    Intent i = new Intent(ErrorLogActivity.this, ErrorLogRincianActivity.class);
                                    i.putExtra("jsontag", tag);
                                    startActivity(i);
                                }
                            });

                    // The send icon starts the duplicate check and confirmation in sendSchoolLog.
                    rd.SubBitmapList.addBitmap(ImageUtil.fromResource(ErrorLogActivity.this, R.drawable.ic_kirim), jsonTag,
                            new TableGridCellListener() {
                                @Override
                                public void OnCellClick(String payload, Object meta) {
                                    sendSchoolLog(payload);
                                }
                            });

                    tgData.addRowData(rd);
                    // The count decides below whether a placeholder text or the table is shown.
                    ++count;

                } while (rdr.moveToNext());
            rdr.close();

            // Old content is cleared first so that neither the placeholder nor the table is added
            // on top of an earlier view.
            _lyContent.removeAllViews();

            if (count == 0) {
                TextView t = new TextView(this);
                t.setText("belum ada pesan kesalahan");

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                t.setLayoutParams(p);
                _lyContent.addView(t);
            }
            else {
                final TableGridContainer tgTable = new TableGridContainer(ErrorLogActivity.this, _lyContent);
                tgTable.show(design, tgData);
            }
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "ErrorLogAct.showErrorLog", Msg.appErr("em26n"), ex);
        }
    }

    private void sendSchoolLog(String jsonTag)
    {
        try {
            // A tag that does not parse makes the click do nothing.
            List<String> temp = JsonUtil.parseToStringList(jsonTag);
            if (temp == null)
                return;

            final String rowid = temp.get(4);
            // Looks up the sent-log under the same key that saveToGeneralLog writes after a
            // successful send: category "ERRLOG", subcategory "-" and the rowid. A record is
            // therefore offered for sending until one send has succeeded.
            final long count = GeneralLog.countLog(AppRuntime.StudentSession.DalnezaId, "ERRLOG", "-", rowid);
            if (count == 0) {
                Box.Confirm(ErrorLogActivity.this, "Kirim informasi kesalahan ini?",
                        new SimpleDialogListener() {
                            @Override
                            public void onPositive() {
                                doSendSchoolLog(jsonTag);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            }
            else {
                Box.Information(ErrorLogActivity.this, "Informasi kesalahan ini sudah pernah dikirimkan");
            }
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "ErrorLogAct.showErrorLog", Msg.appErr("em26n"), ex);
        }
    }

    private void doSendSchoolLog(String jsonTag)
    {
        try {
            // Ignores a send while a request is in flight. The flag is set by setGui("wait") and
            // cleared by setGui("ready") in the listener or in the catch below.
            if (_isSendingData)
                return;

            List<String> temp = JsonUtil.parseToStringList(jsonTag);
            if (temp == null)
                return;

            // Enters the wait state before the request is built, so any exception after this point
            // is undone by setGui("ready") in the catch.
            setGui("wait");

            //-- send to server
            String rowid = temp.get(4);
            // The payload text joins the four display fields with newlines, for example
            // "date\nsource\nmessage\ndetail". The rowid travels separately in IdData.
            String text = temp.get(0) + "\n" + temp.get(1) + "\n" + temp.get(2) + "\n" + temp.get(3);

            _logData = new SchoolLogData();
            _logData.Op = "LogError";
            _logData.SchoolId = AppRuntime.StudentSession.SchoolId;
            _logData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
            _logData.Kategori = "ERRLOG";
            _logData.SubKategori = "-";
            _logData.IdData = rowid;
            _logData.Data = text;

            String schoolData = JsonUtil.toJson(_logData);
            String q = RequestBuilder.CreateSchoolDataQs(schoolData);

            HttpManager http = new HttpManager(ApiUrl.JsSchoolData_SchoolLog(),
                    new SchoolDataListener());
            // The key "savelog" comes back as the key argument of OnResponse, and only that key
            // leads to the record being marked as sent.
            http.setQueryString("savelog", q);
            http.execute();
        } catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(getApplicationContext(), "ErrorLogAct.doSendSchoolLog", Msg.appErr("dex2j"), ex);
        }
    }

    @Override
    protected void setGui(String flag) {
        // Only "wait" and "ready" have an effect; any other flag leaves the view and the send flag
        // unchanged.
        switch (flag)
        {
            case "wait":
                _tvLoading.setVisibility(View.VISIBLE);
                _isSendingData = true;
                break;
            case "ready":
                _tvLoading.setVisibility(View.GONE);
                _isSendingData = false;
                break;
        }
    }

    private void showToast(String msg)
    {
        Toast.makeText(ErrorLogActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    private void saveToGeneralLog()
    {
        try {
            // Writes the same DalnezaId, category, subcategory and rowid that countLog checks in
            // sendSchoolLog, with an empty last value.
            GeneralLog.saveLog(
                    _logData.DalnezaId,
                    _logData.Kategori,
                    _logData.SubKategori,
                    _logData.IdData,
                    "");
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "ErrorLogAct.saveToGeneralLog", Msg.appErr("dt073"), ex);
        }
    }

    /**
     * Receives the result of the send request started in doSendSchoolLog.
     */
    private class SchoolDataListener implements HttpManagerListener {
        @Override
        public void OnResponse(String key, String data) {
            try {
                // The send state is reset first so every exit path, including the early returns,
                // allows sending again.
                setGui("ready");

                // The response has two levels. The outer result is parsed with
                // SecureData.DeltaResponse, and its Data holds a second GenericReturn as JSON. A
                // negative Value at either level is a failure whose Text is shown as a toast.
                GenericReturn ret = ResponseReader.ParseString(data, SecureData.DeltaResponse);
                if (ret.Value < 0) {
                    showToast(ret.Text);
                    return;
                }

                GenericReturn retObj = GenericReturn.fromJson(ret.Data.toString());

                if (retObj.Value < 0) {
                    showToast(retObj.Text);
                    return;
                } else {
                    if (key.equals("savelog")) {
                        // The record is marked as sent only here; any failure leaves it unmarked,
                        // so it can be sent again.
                        saveToGeneralLog();
                        showToast("Terkirim");
                    }
                }

            } catch (Exception ex) {
                showToast(ex.getMessage());
                ErrorHandler.Log("SchoolDataFactory.FetchSchoolDataListener.OnResponse", ex.getMessage(), ex);
            }
        }

        @Override
        public void OnError(String key, String error, Exception ex) {
            // A transport error also ends the wait state, so the user can try again.
            setGui("ready");
            showToast(error);
            ErrorHandler.Log("SchoolDataFactory.FetchRunTextListener.OnError", error, ex);
        }
    }


}

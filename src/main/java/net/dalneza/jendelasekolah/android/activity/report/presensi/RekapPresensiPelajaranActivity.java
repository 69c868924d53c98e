/*
 * Shows one student's attendance for each lesson over a chosen date range. createCustomView builds
 * two tappable dates, which default to today and seven days earlier, and a "Lihat" button. The
 * activity's date fields are read by fetchRekapPresensiPelajaran, which sends the user id and both
 * dates to the school gateway. ServerResultListener checks the reply step by step, and
 * showPresensiPelajaran then caches the raw data and draws it as a table grid. setGui switches the
 * loading label and the button between the request and its reply, and picking a new date clears
 * the table already shown.
 */
package net.dalneza.jendelasekolah.android.activity.report.presensi;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.FontUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class RekapPresensiPelajaranActivity extends BaseScrollReportActivity {
    private Button _btShow;
    /**
     * Start of the range, in the parts Calendar and DatePicker use: the month is zero-based (0 =
     * January), so one is added wherever a date is formatted.
     */
    private int _selYear1, _selMonth1, _selDay1;
    /**
     * End of the range, in the same zero-based month form as the start fields.
     */
    private int _selYear2, _selMonth2, _selDay2;
    /**
     * Dates in MySQL format as sent to the server; each date listener recomputes its string
     * together with the int fields, so the two forms stay in step.
     */
    private String _selTanggal1, _selTanggal2;

    public RekapPresensiPelajaranActivity() {
        super("Presensi Siswa", "Presensi Pelajaran");
    }

    @Override
    protected void onCreateHandler() { }

    @Override
    protected void onResumeHandler() { }

    /**
     * Modes other than "wait" and "ready" fall through and change nothing. This must not run
     * before createCustomView has assigned _btShow.
     */
    @Override
    protected void setGui(String mode) {
        switch (mode)
        {
            case "wait":
                _tvLoading.setVisibility(View.VISIBLE);
                _btShow.setEnabled(false);
                break;
            case "ready":
                _tvLoading.setVisibility(View.GONE);
                _btShow.setEnabled(true);
                break;
        }
    }

    @Override
    protected void createCustomView() {
        // The end fields are read first because the same Calendar is shifted back afterwards.
        // Example: today March 3 of a non-leap year gives an end of 2023-03-03-style output, and
        // going back seven days crosses the month to February 24, with Calendar handling the month
        // and year carry.
        Calendar cal = Calendar.getInstance();
        _selYear2 = cal.get(Calendar.YEAR);
        _selMonth2 = cal.get(Calendar.MONTH);
        _selDay2 = cal.get(Calendar.DAY_OF_MONTH);
        _selTanggal2 = DateUtil.MySqlDateFormat(_selYear2, _selMonth2+1, _selDay2);

        //1 minggu default
        cal.add(Calendar.DATE, -7);
        // cal now holds the date seven days earlier, which becomes the default start.
        _selYear1 = cal.get(Calendar.YEAR);
        _selMonth1 = cal.get(Calendar.MONTH);
        _selDay1 = cal.get(Calendar.DAY_OF_MONTH);
        _selTanggal1 = DateUtil.MySqlDateFormat(_selYear1, _selMonth1+1, _selDay1);

        // Row that holds the range label and both date pickers, placed in the base class's
        // selection area.
        LinearLayout lyTanggal = new LinearLayout(this);
        lyTanggal.setOrientation(LinearLayout.HORIZONTAL);
        lyTanggal.setLayoutParams(cLP(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        lyTanggal.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _lySelectionList.addView(lyTanggal);

        TextView tvRentang = new TextView(this);
        tvRentang.setLayoutParams(cLP(AppRuntime.adjustScreenWidth(150), LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvRentang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvRentang.setText("Rentang: ");
        lyTanggal.addView(tvRentang);

        TextView tvTanggalPick1 = new TextView(this);
        tvTanggalPick1.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvTanggalPick1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTanggalPick1.setTypeface(FontUtil.B());
        tvTanggalPick1.setText(DateUtil.onlyDateMonth(_selYear1, _selMonth1+1, _selDay1));
        tvTanggalPick1.setTextColor(Color.parseColor("#0000FF"));
        lyTanggal.addView(tvTanggalPick1);

        // Stores the picked start date as DatePicker reports it, with a zero-based month, and
        // refreshes both the label and the request string. Clearing _lyContent keeps a table from
        // the old range from showing under the new dates until "Lihat" is tapped again.
        DatePickerDialog.OnDateSetListener dateListener1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                _selYear1 = y;
                _selMonth1 = m;
                _selDay1 = d;
                tvTanggalPick1.setText(DateUtil.onlyDateMonth(_selYear1, _selMonth1+1, _selDay1));
                _selTanggal1 = DateUtil.MySqlDateFormat(_selYear1, _selMonth1+1, _selDay1);
                _lyContent.removeAllViews();
            }
        };

        // The dialog opens on the currently selected start date, not on today.
        tvTanggalPick1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new DatePickerDialog(RekapPresensiPelajaranActivity.this, dateListener1, _selYear1, _selMonth1, _selDay1)).show();
            }
        });

        TextView tvSd = new TextView(this);
        tvSd.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvSd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvSd.setText("  s/d  ");
        lyTanggal.addView(tvSd);

        TextView tvTanggalPick2 = new TextView(this);
        tvTanggalPick2.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        tvTanggalPick2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTanggalPick2.setTypeface(FontUtil.B());
        tvTanggalPick2.setText(DateUtil.onlyDateMonth(_selYear2, _selMonth2+1, _selDay2));
        tvTanggalPick2.setTextColor(Color.parseColor("#0000FF"));
        lyTanggal.addView(tvTanggalPick2);

        // Works the same way as the start listener, but for the end of the range.
        DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                _selYear2 = y;
                _selMonth2 = m;
                _selDay2 = d;
                tvTanggalPick2.setText(DateUtil.onlyDateMonth(_selYear2, _selMonth2+1, _selDay2));
                _selTanggal2 = DateUtil.MySqlDateFormat(_selYear2, _selMonth2+1, _selDay2);
                _lyContent.removeAllViews();
            }
        };

        // Opens the picker on the current end date.
        tvTanggalPick2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new DatePickerDialog(RekapPresensiPelajaranActivity.this, dateListener2, _selYear2, _selMonth2, _selDay2)).show();
            }
        });

        //============BUTTON LIHAT============
        _btShow = new Button(this);
        // The button goes into _lySelectionButton, a container separate from the date row.
        _btShow.setLayoutParams(cLP(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 2, 2, 2));
        _btShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        _btShow.setText("Lihat");
        _btShow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btPositive)));
        _btShow.setTextColor(Color.parseColor("#FFFFFF"));
        _lySelectionButton.addView(_btShow);

        // Each tap sends a new request; setGui("wait") inside the fetch disables the button until
        // a reply or an error comes back.
        _btShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRekapPresensiPelajaran();
            }
        });
    }

    /**
     * The server reads the list by position, in this order: user id, start date, end date. If
     * building or starting the request throws, the catch restores the ready state so the button
     * works again.
     */
    private void fetchRekapPresensiPelajaran() {
        try {
            setGui("wait");

            List<String> sl = new ArrayList<String>();
            sl.add(AppRuntime.StudentSession.UserId);
            sl.add(_selTanggal1);
            sl.add(_selTanggal2);

            String data = JsonUtil.toJson(sl);
            // The built request travels as the "report" query parameter to the school gateway URL.
            String request = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportPresensiPelajaran, data, "");
            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            hm.setQueryString("report", request);
            // The result comes back through ServerResultListener's OnResponse or OnError.
            hm.execute();
        }
        catch (Exception ex) {
            setGui("ready");
            ErrorHandler.InformToast(getApplicationContext(), "RekapPresensiPelajaranAct.fetchRekapPresensiPelajaran",
                    Msg.appErr("epm97"), ex);
        }
    }

    private class ServerResultListener implements HttpManagerListener {
        @Override
        public void OnResponse(String code, String response) {
            // The ready state and onDataReceived run before any check, so every early return below
            // still leaves the button enabled.
            setGui("ready");
            onDataReceived();

            try {
                // The old table is removed before the checks, so an error reply also leaves the
                // content area empty.
                _lyContent.removeAllViews();
                ResponseInfo ri = ResponseReader.ParseResponseInfo(response);
                // The checks run in order: an unparsable reply, then a negative server status,
                // then a negative exec code, each of which shows a different toast and logs the
                // message.
                if (!ri.Valid) {
                    showToast(Msg.appErr("asbcp1"));
                    ErrorHandler.Log("RekapPresensiPelajaranAct.OnResponse", ri.Message, null);
                    return;
                }
                if (ri.ServerStatus < 0) {
                    showToast(Msg.connSchoolErr("asbcp2"));
                    ErrorHandler.Log("RekapPresensiPelajaranAct.OnResponse", ri.Message, null);
                    return;
                }
                if (ri.ExecCode < 0) {
                    showToast(Msg.appSchoolErr("asbcp3"));
                    ErrorHandler.Log("RekapPresensiPelajaranAct.OnResponse", ri.Message, null);
                    return;
                }
                // An exec code of zero means no records, and the server's message is shown as
                // plain text. A positive code goes on to render and cache ri.Data.
                if (ri.ExecCode == 0) {
                    displayNoResult(ri.Message);
                    return;
                }

                //cache data
                showPresensiPelajaran(ri.Data, true);
            }
            catch (Exception ex) {
                // Covers failures in parsing or rendering; the toast carries its own error code,
                // so the source can be told apart from the fetch failure.
                setGui("ready");
                ErrorHandler.InformToast(getApplicationContext(), "RekapPresensiPelajaranAct.OnResponse", Msg.appErr("asbcp4"), ex);
            }
        }

        @Override
        public void OnError(String code, String response, Exception ex) {
            // The same ready state and onDataReceived call as in OnResponse, followed by a
            // connection toast and a log entry with the exception.
            setGui("ready");
            onDataReceived();
            showToast(Msg.connJsErr("asbcp5"));
            ErrorHandler.Log("RekapPresensiPelajaranAct.onError", ex.getMessage(), ex);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used for the exec-code-zero case; the message goes into the same content area the table
     * would use.
     */
    private void displayNoResult(String msg) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lyContent.addView(tv);
    }

    /**
     * A null matrix returns without drawing or caching anything. Data is cached only after it
     * parses; saveClear's returned id is kept in AppRuntime.CACHE_ID_1.
     */
    private void showPresensiPelajaran(String data, boolean cache) {
        try
        {
            List<List<String>> dsl = JsonUtil.parseToStringMatrix(data);
            if (dsl == null) return;

            if (cache) AppRuntime.CACHE_ID_1 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_1, data);

            //============================================
            TableGridDesignLayout tdd = new TableGridDesignLayout();
            // Rows with an even index are white and odd ones take a light tint, which gives
            // striped rows.
            tdd.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int column) {
                    if (row % 2 == 0) return (Color.parseColor("#FFFFFF"));
                    return (Color.parseColor("#fef8ff"));
                }
            };

            tdd.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // Three headers and three column styles, the first being the row-number style. Each
            // row built below adds only two texts, for date/time and for lesson details.
            tdd.HeaderList.addHeader("No", Gravity.CENTER, 100);
            tdd.HeaderList.addHeader("Tanggal", Gravity.LEFT, 300);
            tdd.HeaderList.addHeader("Pelajaran/Guru", Gravity.LEFT, 580);

            tdd.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            tdd.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
            tdd.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());

            //============================================
            TableGridData tdt = new TableGridData();
            // Each record must have at least seven fields (indices 0 to 6), and index 2 is not
            // read. A shorter record throws, and the catch turns that into a toast. Example: a
            // record [d, j, x, s, t, "1", m] gives the cells "<b>d</b><br>Jam: j" and
            // "<b>Izin</b><br>Pelajaran: s<br>Materi: m<br>Guru: t".
            for (int i = 0; i < dsl.size(); i++) {
                String c0 = "<b>" + dsl.get(i).get(0) + "</b><br>";
                c0 += "Jam: " + dsl.get(i).get(1);

                String c3 = "<b>" + getStatusHadir(dsl.get(i).get(5)) + "</b><br>";
                c3 += "Pelajaran: " + dsl.get(i).get(3) + "<br>";
                c3 += "Materi: " + dsl.get(i).get(6) + "<br>";
                c3 += "Guru: " + dsl.get(i).get(4);

                TableGridData.RowData tdr = tdt.newRowData();
                tdr.addText(c0);
                tdr.addText(c3);
                tdt.addRowData(tdr);
            }

            //============================================
            TableGridContainer tg = new TableGridContainer(this, _lyContent);
            // The grid is drawn into _lyContent, which was emptied in OnResponse before this call.
            tg.show(tdd, tdt);
        }
        catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "RekapPresensiPelajaranAct.showPresensiPelajaran",
                    Msg.appErr("ady5c"), ex);
        }
    }

    /**
     * Maps the codes "0" to "4" to status words. Any other value, including an empty string, keeps
     * the default "Belum ada data". A null code throws in the switch, and that is caught in
     * showPresensiPelajaran.
     */
    private String getStatusHadir(String code) {
        String hadir = "Belum ada data";

        switch (code) {
            case "0":
                hadir = "Hadir";
                break;
            case "1":
                hadir = "Izin";
                break;
            case "2":
                hadir = "Sakit";
                break;
            case "3":
                hadir = "Absen";
                break;
            case "4":
                hadir = "Cuti";
                break;
        }

        return hadir;
    }
}

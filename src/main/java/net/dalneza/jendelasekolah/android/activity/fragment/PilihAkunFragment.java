/*
 * Lets the user switch between the accounts logged in on the device. Each time the dialog resumes,
 * loadUserList reads the school table into a map keyed by school id, then reads logged-in users
 * sorted by name. It joins each user with their school in memory and renders one grid row per
 * account with a select icon. Tapping the icon of an account other than the current session's
 * calls HomeActivity.acceptPilihSiswa and closes the dialog. setData must be called first so that
 * the host and context are set.
 */
package net.dalneza.jendelasekolah.android.activity.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.library.datatable.DataRow;
import net.dalneza.jendelasekolah.android.library.datatable.DataTable;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class PilihAkunFragment extends DialogFragment {
    private Context _context;
    private HomeActivity _activity;

    private LinearLayout _lyDaftarAkun;
    /**
     * Set on the first accepted tap and never cleared in this class, so at most one selection is
     * forwarded per fragment instance.
     */
    private boolean _btPilihClicked;

    public void setData(HomeActivity activity, Context context) {
        _activity = activity;
        _context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pilih_akun, container, false);

        _lyDaftarAkun = view.findViewById(R.id.lyDaftarAkun);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so it reflects the database as it is whenever the
        // dialog comes back to the foreground.
        loadUserList();
    }

    private void loadUserList() {
        try {
            DataTable dt = new DataTable();

            // School rows are loaded first so each account can look up its school by id without a
            // SQL join.
            LinkedHashMap<String, SchoolInfo> schoolInfoHashMap = new LinkedHashMap<>();

            Cursor csr = DbManager.getConnection().rawQuery("SELECT schoolid, schoolname, schoolfullname, city, province FROM opschoollist", null);
            DbCursorReader schools = new DbCursorReader(csr);
            if (schools.moveToFirst()) {
                do {
                    SchoolInfo si = new SchoolInfo();
                    si.SchoolFullName = schools.getString("schoolfullname");
                    si.SchoolName = schools.getString("schoolname");
                    si.City = schools.getString("city");
                    si.Province = schools.getString("province");

                    // If a school id appears twice, the later row overwrites the earlier one in
                    // the map.
                    schoolInfoHashMap.put(schools.getString("schoolid"), si);
                } while (schools.moveToNext());
            }

            schools.close();

            // Only rows with loggedin = 1 are listed, and they are ordered by username, which
            // fixes the numbering in the grid.
            Cursor ccsr = DbManager.getConnection().rawQuery("SELECT jibasid, userid, username, schoolid FROM opuserlist WHERE loggedin = 1 ORDER BY username", null);
            DbCursorReader accounts = new DbCursorReader(ccsr);
            if (accounts.moveToFirst()) {
                do {
                    String schoolid = accounts.getString("schoolid");
                    SchoolInfo si;
                    // An account whose school is absent gets a default SchoolInfo, so its school
                    // fields show as empty strings instead of "null".
                    if (schoolInfoHashMap.containsKey(schoolid))
                        si = schoolInfoHashMap.get(schoolid);
                    else
                        si = new SchoolInfo();

                    // The column order is fixed: 0 jibasid, 1 userid, 2 username, 3 schoolid, 4
                    // full school name, 5 short school name, 6 city and 7 province. The cell text
                    // below reads these by index.
                    DataRow dr = new DataRow();
                    dr.addString(accounts.getString("jibasid"));
                    dr.addString(accounts.getString("userid"));
                    dr.addString(accounts.getString("username"));

                    dr.addString(schoolid);
                    dr.addString(si.SchoolFullName);
                    dr.addString(si.SchoolName);
                    dr.addString(si.City);
                    dr.addString(si.Province);

                    dt.add(dr);
                } while (accounts.moveToNext());
            }

            accounts.close();

            TableGridDesignLayout gridDesign = new TableGridDesignLayout();
            gridDesign.CustomCellColor = new TableGridCustomCellColor() {
                @Override
                public int cellColor(int row, int column) {
                    // Even-indexed rows get the first color and odd-indexed rows the second, so
                    // row 0 and row 1 differ and the pattern alternates down the list.
                    int bgColor = row % 2 == 0 ? (Color.parseColor("#ffffff")) : (Color.parseColor("#eaf6ff"));
                    return bgColor;
                }
            };

            gridDesign.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
            // There are two headers, a narrow centred number column of width 75 and an account
            // column of width 740. The two text styles added next apply to these columns in the
            // same order.
            gridDesign.HeaderList.addHeader("No", Gravity.CENTER, 75);
            gridDesign.HeaderList.addHeader("Akun", 740);

            gridDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
            gridDesign.ColumnStyleList.addTextStyle(TableGridCellStyle.setTextStyle(12, Gravity.LEFT));
            gridDesign.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());

            TableGridData gridData = new TableGridData();
            for (int i = 0; i < dt.rowCount(); i++) {
                // This builds a four-line cell: "username (userid)", the full school name, "school
                // name  |  schoolid", then "city, province".
                String cell = dt.getString(i, 2) + " (" + dt.getString(i, 1) + ")\n";
                cell = cell + dt.getString(i, 4) + "\n";
                cell = cell + dt.getString(i, 5) + "  |  " + dt.getString(i, 3) + "\n";
                cell = cell + dt.getString(i, 6) + ", " + dt.getString(i, 7);

                final String dalnezaId = dt.getString(i, 0);

                TableGridData.RowData frow = gridData.newRowData();
                frow.addText(cell);
                // The listener compares cellRef with the session DalnezaId, treating it as this
                // row's jibasid.
                frow.SubBitmapList.addBitmap(ImageUtil.fromResource(_context, R.drawable.ic_pilih), dalnezaId, new TableGridCellListener() {
                    @Override
                    public void OnCellClick(String cellRef, Object tag) {
                        // Taps that arrive after a selection has started are ignored.
                        if (_btPilihClicked)
                            return;

                        // Choosing the account that is already active only shows a toast, and the
                        // dialog stays open.
                        if (AppRuntime.StudentSession.DalnezaId.equals(cellRef)) {
                            showToast("Akun " + AppRuntime.StudentSession.UserName + " sudah terpilih");
                            return;
                        }

                        // The flag is set before switching, so a quick second tap on another row
                        // cannot start a second switch.
                        _btPilihClicked = true;

                        pilihAkun(cellRef);
                    }
                });

                gridData.addRowData(frow);
            }

            TableGridContainer grid = new TableGridContainer(_context, _lyDaftarAkun);
            grid.show(gridDesign, gridData);
        } catch (Exception ex) {
            // The toast shows the exception's own message rather than a fixed text.
            ErrorHandler.InformToast(getContext(), "PilihAkunFragment_loadUserList()", ex.getMessage(), ex);
        }
    }

    private void showToast(String message) {
        Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The chosen id is handed to the host first, and then the dialog closes.
     */
    private void pilihAkun(String dalnezaId) {
        _activity.acceptPilihSiswa(dalnezaId);
        dismiss();
    }

    /**
     * The fields default to empty strings so that accounts without a matching school row still
     * produce readable cells.
     */
    private class SchoolInfo {
        public String SchoolFullName;
        public String SchoolName;
        public String City;
        public String Province;

        public SchoolInfo() {
            SchoolFullName = "";
            SchoolName = "";
            City = "";
            Province = "";
        }
    }
}

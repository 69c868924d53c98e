/*
 * Shows the questions of one exam report: it reads the exam details from an intent extra, loads a
 * horizontal list of numbered questions, and on a tap loads that question's image, with buttons to
 * zoom it. Both loads first look in the local opcbecache table and otherwise send an HttpManager
 * request, whose ServerResultListener uses the query-string tag ("daftarsoal" or "gambarsoal") to
 * cache the reply and then display it. _isFetchData is shared between the tap handler and the
 * listener so the selection cannot change while a request is in flight. onCreate must call
 * initComponents, then loadIntentData, then getDaftarSoalUjian, because the fetch reads fields
 * that loadIntentData sets.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.library.photoview.PhotoView;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class CbeSoalUjianActivity extends AppCompatActivity
{
    /**
     * Measured size of the image view, captured once after the first layout; setPvGambarSoal never
     * sizes the view below it. Both stay 0 until the posted runnable runs.
     */
    private int _pvGambarSoalMinW;
    private int _pvGambarSoalMinH;

    /**
     * The decoded image at scale 1.0; every zoom step rescales from this bitmap rather than from
     * the last scaled one, so resampling loss does not build up.
     */
    private Bitmap _origImSoal;
    /**
     * Changes in steps of 0.5 within 0.5..5.0 and is reset to 1.0 whenever a new image is shown.
     */
    private float _zoomScale;
    private PhotoView _pvGambarSoal;
    private TextView _tvZoomPct;

    private SoalListAdapter _soalAdapter;
    private RecyclerView _rcSoal;
    /**
     * Backs the adapter; showDaftarSoal appends to it and nothing clears it.
     */
    private final List<SoalListItem> _lsSoal = new ArrayList<>();

    /**
     * Set while a server request is pending; the tap handler ignores taps then, so _idSoalSelected
     * still matches the request when OnResponse caches the reply under it.
     */
    private boolean _isFetchData;
    private TextView _tvLoading;

    /**
     * Filled from positions 5 to 10 of the intent's list; the flags are compared as strings such
     * as "0", "1" and "2".
     */
    private String _idUjianSerta;
    private String _isRemed;
    private String _viewResult;
    private String _viewKey;
    private String _viewExp;
    private String _statusUjian;
    private String _allowView;
    /**
     * Selection state taken from the tapped SoalListItem; it supplies the image request parameters
     * and the cache key.
     */
    private int _idSoalSelected;
    private int _idxSoalSelected;
    private int _jenisSoalSelected;
    private int _soalGabungJawabanSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            initComponents();
            loadIntentData();
            getDaftarSoalUjian();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.onCreate", Msg.appErr("acsu01"), ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Without a student session, this screen hands over to HomeActivity and closes, because
        // the requests and cache rows depend on the session's DalnezaId.
        isStudentSessionAvailable();
    }

    private boolean isStudentSessionAvailable()
    {
        try
        {
            if (AppRuntime.StudentSession != null)
                return true;
            else
            {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.isStudentSessionAvailable", ex.getMessage(), ex);
            return false;
        }
    }

    private void initComponents()
    {
        setContentView(R.layout.cbe_soal_ujian_activity);

        _pvGambarSoal = findViewById(R.id.pvGambarSoal);
        // Runs after the view has been laid out, when getWidth and getHeight return the real size;
        // read directly in onCreate they would be 0.
        _pvGambarSoal.post(new Runnable()
        {
            @Override
            public void run(){
                _pvGambarSoalMinW = _pvGambarSoal.getWidth();
                _pvGambarSoalMinH = _pvGambarSoal.getHeight();
            }
        });

        _soalAdapter = new SoalListAdapter(_lsSoal);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        _rcSoal = findViewById(R.id.rv_soal_list);
        _rcSoal.setLayoutManager(mLayoutManager);
        _rcSoal.setItemAnimator(new DefaultItemAnimator());
        _rcSoal.setAdapter(_soalAdapter);

        // Adds the divider and tap listener and installs a fresh adapter over _lsSoal, so
        // _soalAdapter ends up pointing at that instance.
        initRecyclerView();

        _tvLoading = findViewById(R.id.tvLoading);
        _tvZoomPct = findViewById(R.id.tvZoomPct);
        // Tapping the percentage label resets the image to 100%.
        _tvZoomPct.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                zoomNormalGambarSoal();
            }
        });

        ImageView btnZoomIn = findViewById(R.id.ivZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                zoomInGambarSoal();
            }
        });

        ImageView btnZoomOut = findViewById(R.id.ivZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                zoomOutGambarSoal();
            }
        });
    }

    private void loadIntentData()
    {
        // Expects a JSON string list with at least 11 entries; a shorter list throws here and the
        // exception reaches onCreate's toast.
        String jsonData = getIntent().getStringExtra("jsoninfoujian");
        List<String> lsData = JsonUtil.parseToStringList(jsonData);
        // With no usable extra the fields stay null and getDaftarSoalUjian then fails inside its
        // own try block, showing its error toast.
        if (lsData == null)
            return;

        TextView tv = findViewById(R.id.tvJudulUjian);
        tv.setText(lsData.get(0));

        tv = findViewById(R.id.tvPelajaranUjian);
        tv.setText(lsData.get(1));

        tv = findViewById(R.id.tvTanggalUjian);
        tv.setText(lsData.get(2));

        tv = findViewById(R.id.tvNilai);
        tv.setText(lsData.get(3));

        LinearLayout ly = findViewById(R.id.lyNilai);
        // Entry 4 must be a color string such as "#229954"; Color.parseColor throws on anything
        // else.
        ly.setBackgroundColor(Color.parseColor(lsData.get(4)));

        _idUjianSerta = lsData.get(5);
        _statusUjian = lsData.get(6);
        _isRemed = lsData.get(7);
        _viewKey = lsData.get(8);
        _viewExp = lsData.get(9);
        _viewResult = lsData.get(10);
        // When results may not be viewed, the key slot of every image request becomes "0".
        if (_viewResult.equals("0"))
            _viewKey = "0";
    }

    private void initRecyclerView()
    {
        _soalAdapter = new SoalListAdapter(_lsSoal);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        _rcSoal = findViewById(R.id.rv_soal_list);
        _rcSoal.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
        _rcSoal.setLayoutManager(mLayoutManager);
        _rcSoal.setItemAnimator(new DefaultItemAnimator());
        _rcSoal.setAdapter(_soalAdapter);

        _rcSoal.addOnItemTouchListener(new SoalListListener(getApplicationContext(), _rcSoal, new SoalListListener.ClickListener()
        {
            @Override
            public void onClick(View view, final int position)
            {
                // Taps during a fetch, and positions outside the list (for example -1), are
                // ignored.
                if (_isFetchData)
                    return;

                if (position >= _lsSoal.size())
                    return;

                if (position < 0)
                    return;

                SoalListItem lItem = _lsSoal.get(position);

                _idxSoalSelected = position;
                // These fields are parsed as integers; a non-numeric value throws from this
                // handler.
                _idSoalSelected = Integer.parseInt(lItem.IdSoal);
                _jenisSoalSelected = Integer.parseInt(lItem.Jenis);
                _soalGabungJawabanSelected = Integer.parseInt(lItem.SoalGabungJawaban);

                displaySoal();
            }

            @Override
            public void onLongClick(View view, int position)
            {

            }
        }));
    }

    private void zoomNormalGambarSoal()
    {
        try
        {
            if (_origImSoal == null)
                return;

            _zoomScale = 1.0f;
            setPvGambarSoal(_origImSoal);
            updateZoomPct();
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.zoomNormalGambarSoal", ex.getMessage(), ex);
        }
    }

    private void zoomOutGambarSoal()
    {
        try
        {
            if (_origImSoal == null)
                return;

            // Lower bound: from 1.0 one zoom-out gives 0.5, and the next press returns here.
            if (_zoomScale <= 0.5f)
                return;

            _zoomScale = _zoomScale - 0.5f;

            // Example: an 800x600 original at scale 1.5 becomes 1200x900.
            int newW = Math.round(_origImSoal.getWidth() * _zoomScale);
            int newH = Math.round(_origImSoal.getHeight() * _zoomScale);

            // Filtering is off, so pixels are sampled without smoothing.
            Bitmap newB = Bitmap.createScaledBitmap(_origImSoal, newW, newH, false);
            setPvGambarSoal(newB);
            updateZoomPct();
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.zoomOutGambarSoal", ex.getMessage(), ex);
        }
    }

    private void zoomInGambarSoal()
    {
        try
        {
            if (_origImSoal == null)
                return;

            // Upper bound: starting from 1.0, eight zoom-ins reach 5.0.
            if (_zoomScale >= 5.0f)
                return;

            _zoomScale = _zoomScale + 0.5f;

            int newW = Math.round(_origImSoal.getWidth() * _zoomScale);
            int newH = Math.round(_origImSoal.getHeight() * _zoomScale);

            Bitmap newB = Bitmap.createScaledBitmap(_origImSoal, newW, newH, false);
            setPvGambarSoal(newB);
            updateZoomPct();
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.zoomInGambarSoal", ex.getMessage(), ex);
        }
    }

    private void displaySoal()
    {
        // 0 is the field's initial value, so nothing loads before a tap; an item whose IdSoal
        // parses to 0 is skipped as well.
        if (_idSoalSelected == 0)
            return;

        try
        {
            showSoal();
            setSelectedSoalColor();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.displaySoal", Msg.appErr("acsu04"), ex);
        }
    }

    private void setSelectedSoalColor()
    {
        if (_soalAdapter == null)
            return;

        // The adapter highlights the item with this id; a full refresh moves the highlight off the
        // previous item.
        _soalAdapter.setCurrentIdSoal(_idSoalSelected);
        _soalAdapter.notifyDataSetChanged();
    }

    private void setGui(String state)
    {
        // Any other state string leaves the loading label unchanged.
        switch (state)
        {
            case "wait":
                _tvLoading.setVisibility(View.VISIBLE);
                break;
            case "ready":
                _tvLoading.setVisibility(View.GONE);
                break;
        }
    }

    private void showSoal()
    {
        getGambarSoalUjian();
    }

    private void getGambarSoalUjian()
    {
        try
        {
            setGui("wait");

            // Images are cached per question under jenisdata 2; the list uses jenisdata 1 with
            // idsoal 0.
            int jenisData = 2; // gambar soal

            String jsonValue = getCbeCacheData(jenisData, _idSoalSelected);
            // A cache hit shows the image without a request and never sets _isFetchData.
            if (!jsonValue.equals("")) {
                showGambarSoal(jsonValue);
                return;
            }

            _isFetchData = true;

            // The server reads these parameters by position: participant id, question id, question
            // type, SoalGabungJawaban, then the key flag.
            List<String> lsParam = new ArrayList<String>();
            lsParam.add(String.valueOf(_idUjianSerta));
            lsParam.add(String.valueOf(_idSoalSelected));
            lsParam.add(String.valueOf(_jenisSoalSelected));
            lsParam.add(String.valueOf(_soalGabungJawabanSelected));

            // When the status is not "2" and the question type is 3, "0" goes in the key slot
            // whatever _viewKey holds.
            if (!_statusUjian.equals("2") && (_jenisSoalSelected == 3))
                lsParam.add("0");
            else
                lsParam.add(_viewKey);

            String jsonQuery = JsonUtil.toJson(lsParam);
            String szRequest = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportCbeGambarSoalUjian, jsonQuery, "");

            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            // The tag passed here comes back to OnResponse as queryString and selects the handler
            // there.
            hm.setQueryString("gambarsoal", szRequest);
            hm.execute();
        } catch (Exception ex) {
            _isFetchData = false;
            setGui("ready");
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.getDaftarSoalUjian()", Msg.appErr("acsu02"), ex);
        }
    }

    /**
     * Upsert keyed by (jibasid, idujianserta, jenisdata, idsoal): a count query decides between
     * insert and update, so each key keeps a single row. Failures are only logged, and OnResponse
     * still displays the data afterwards.
     */
    private void cacheCbeData(int jenisData, int idSoal, String jsonData)
    {
        try
        {
            SQLiteDatabase db = DbManager.getConnection();

            String szSql = "SELECT COUNT(*) FROM opcbecache WHERE jibasid = ? AND idujianserta = ? AND jenisdata = ? AND idsoal = ?";
            SQLiteStatement stm = db.compileStatement(szSql);
            // The session's DalnezaId fills the jibasid column; _idUjianSerta must parse as an
            // integer or the method throws and logs.
            stm.bindString(1, AppRuntime.StudentSession.DalnezaId);
            stm.bindLong(2, Integer.parseInt(_idUjianSerta));
            stm.bindLong(3, jenisData);
            stm.bindLong(4, idSoal);

            long found = stm.simpleQueryForLong();
            stm.close();
            if (found == 0) {
                szSql = "INSERT INTO opcbecache (jibasid, idujianserta, jenisdata, idsoal, data) "
                    + " VALUES (?, ?, ?, ?, ?)";
                stm = db.compileStatement(szSql);
                stm.bindString(1, AppRuntime.StudentSession.DalnezaId);
                stm.bindLong(2, Integer.parseInt(_idUjianSerta));
                stm.bindLong(3, jenisData);
                stm.bindLong(4, idSoal);
                stm.bindString(5, jsonData);
                stm.executeInsert();
                stm.close();
            } else {
                szSql = "UPDATE opcbecache SET data = ? WHERE jibasid = ? AND idujianserta = ? AND jenisdata = ? AND idsoal = ?";
                stm = db.compileStatement(szSql);
                stm.bindString(1, jsonData);
                stm.bindString(2, AppRuntime.StudentSession.DalnezaId);
                stm.bindLong(3, Integer.parseInt(_idUjianSerta));
                stm.bindLong(4, jenisData);
                stm.bindLong(5, idSoal);
                stm.executeUpdateDelete();
                stm.close();
            }
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.cacheCbeData", Msg.appErr("acsu05"), ex);
        }
    }

    /**
     * Returns the cached JSON, or "" on a miss or any error; callers treat "" as a miss and go to
     * the server.
     */
    private String getCbeCacheData(int jenisData, int idSoal)
    {
        try
        {
            // The three numeric keys are formatted in with %d, so only digits reach the SQL text;
            // DalnezaId is bound as a parameter.
            String szSql = String.format("SELECT data FROM opcbecache WHERE jibasid = ? AND idujianserta = %d AND jenisdata = %d AND idsoal = %d",
                    Integer.parseInt(_idUjianSerta), jenisData, idSoal);
            SQLiteDatabase db = DbManager.getConnection();
            Cursor c = db.rawQuery(szSql, new String[] { String.valueOf(AppRuntime.StudentSession.DalnezaId) });
            DbCursorReader dbr = new DbCursorReader(c);

            String jsonValue = "";
            if (dbr.moveToFirst())
                jsonValue = dbr.getString("data");
            dbr.close();

            return jsonValue;
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.cacheCbeData", Msg.appErr("acsu06"), ex);
            return "";
        }
    }

    private void getDaftarSoalUjian()
    {
        try
        {
            setGui("wait");

            int jenisData = 1; // daftar soal

            // The list is read from and written to the cache only when the status is "2";
            // otherwise it is always fetched.
            if (_statusUjian.equals("2")) {
                String jsonValue = getCbeCacheData(jenisData, 0);
                if (!jsonValue.equals("")) {
                    showDaftarSoal(jsonValue);
                    return;
                }
            }

            _isFetchData = true;

            // The request body here is the raw participant id, not a JSON list.
            String szRequest = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportCbeDaftarSoalUjian, _idUjianSerta, "");

            HttpManager hm = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
            hm.setQueryString("daftarsoal", szRequest);
            hm.execute();
        } catch (Exception ex) {
            _isFetchData = false;
            setGui("ready");
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.getDaftarSoalUjian()", Msg.appErr("acsu02"), ex);
        }
    }

    private void showToast(String errMsg)
    {
        Toast.makeText(CbeSoalUjianActivity.this, errMsg, Toast.LENGTH_SHORT).show();
    }

    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String queryString, String response)
        {
            // The loading label and the fetch flag are cleared before parsing, so every path below
            // re-enables taps.
            setGui("ready");
            _isFetchData = false;

            try
            {
                // The checks run in order: unparsable reply, negative server status, negative exec
                // code, zero exec code (no data), and only then the data itself.
                ResponseInfo rInfo = ResponseReader.ParseResponseInfo(response);
                if (!rInfo.Valid)
                {
                    showToast(Msg.appErr("acsu03a"));
                    ErrorHandler.Log("CbeSoalUjianAct.OnResponse", rInfo.Message, null);
                    return;
                }

                if (rInfo.ServerStatus < 0)
                {
                    showToast(Msg.connSchoolErr("acsu03b"));
                    ErrorHandler.Log("CbeSoalUjianAct.OnResponse", rInfo.Message, null);
                    return;
                }

                if (rInfo.ExecCode < 0)
                {
                    showToast(Msg.appSchoolErr("acsu03c"));
                    ErrorHandler.Log("CbeSoalUjianAct.OnResponse", rInfo.Message, null);
                    return;
                }

                if (rInfo.ExecCode == 0) // no result, not an error
                {
                    displayNoResult(rInfo.Data);
                    return;
                }

                String jsonValue = rInfo.Data;
                if (queryString.equals("daftarsoal")) {
                    // The list is cached under the same status rule getDaftarSoalUjian uses for
                    // reading it.
                    if (_statusUjian.equals("2"))
                        cacheCbeData(1, 0, jsonValue);

                    // Each list reply appends its rows to _lsSoal.
                    showDaftarSoal(jsonValue);
                } else if (queryString.equals("gambarsoal")) {
                    // Image replies are always cached, under the question selected when the
                    // request was sent.
                    cacheCbeData(2, _idSoalSelected, jsonValue);
                    showGambarSoal(jsonValue);
                }
            } catch (Exception ex) {
                ErrorHandler.InformToast(CbeSoalUjianActivity.this, "CbeSoalUjianAct.OnResponse", Msg.appErr("acsu03d"), ex);
            }
        }

        @Override
        public void OnError(String queryString, String response, Exception ex)
        {
            setGui("ready");
            _isFetchData = false;

            // Transport failures only show a toast; the user can tap the question again to retry.
            showToast(Msg.connJsErr("acsu03e"));
            ErrorHandler.Log("CbeSoalUjianAct.SonError()", ex.getMessage(), ex);
        }
    }

    private void displayNoResult(String jsonValue)
    {

    }

    private void showDaftarSoal(String jsonValue)
    {
        setGui("ready");

        try
        {
            // Each row holds IdSoal, Jenis, Nilai, SoalGabungJawaban and Lainnya in that order; a
            // shorter row throws, and rows added before it stay in the list.
            List<List<String>> lsDaftar = JsonUtil.parseToStringMatrix(jsonValue);
            for (int i = 0; i < lsDaftar.size(); i++)
            {
                List<String> lsRow = lsDaftar.get(i);

                String IdSoal = lsRow.get(0);
                String Jenis = lsRow.get(1);
                String Nilai = lsRow.get(2);
                String SoalGabungJawaban = lsRow.get(3);
                String Lainnya = lsRow.get(4);
                // Titles are 1-based positions, so the third row is shown as "3".
                String title = String.valueOf(i + 1);

                // Grey unless results may be viewed; then Nilai "1" gives green, "-1" gives red
                // and any other value stays grey. Example: with results viewable, a third row with
                // Nilai "-1" gets title "3" and a red background.
                String bgcolor = "#aab7b8";
                if (_viewResult.equals("1"))
                {
                    if (Nilai.equals("1"))
                        bgcolor = "#229954"; // green
                    else if (Nilai.equals("-1"))
                        bgcolor = "#e74c3c"; // red
                }

                _lsSoal.add(new SoalListItem(String.valueOf(IdSoal), title, "", bgcolor, Nilai, Lainnya, Jenis, SoalGabungJawaban));
            }
            _soalAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.showDaftarSoal", Msg.appErr("acsu07"), ex);
        }
    }

    private void setPvGambarSoal(Bitmap b)
    {
        // The view takes the larger of the bitmap size and its first measured size. Example: with
        // a 1080x600 view, a 1200x900 bitmap grows it to 1200x900, while a 400x300 bitmap leaves
        // it at 1080x600.
        _pvGambarSoal.getLayoutParams().height = Math.max(b.getHeight(), _pvGambarSoalMinH);
        _pvGambarSoal.getLayoutParams().width = Math.max(b.getWidth(), _pvGambarSoalMinW);
        _pvGambarSoal.requestLayout();
        // FIT_START anchors the image at the top-left of the enlarged view.
        _pvGambarSoal.setScaleType(ImageView.ScaleType.FIT_START);
        _pvGambarSoal.setImageBitmap(b);
    }

    private void showGambarSoal(String jsonValue)
    {
        setGui("ready");

        try {
            // The reply is a base64 image; if it does not decode to a bitmap, the method returns
            // and the previous image stays on screen.
            byte[] data = ImageUtil.base64Decode(jsonValue);
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b == null)
                return;

            // Kept as the unscaled source for later zoom steps.
            _origImSoal = b;

            setPvGambarSoal(b);
            _zoomScale = 1.0f;
            updateZoomPct();
        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "CbeSoalUjianAct.showGambarSoal", Msg.appErr("acsu08"), ex);
        }
    }

    private void updateZoomPct()
    {
        try
        {
            // Example: a scale of 1.5 shows "150%".
            int zoom = Math.round(_zoomScale * 100);
            _tvZoomPct.setText(String.valueOf(zoom) + "%");
        } catch (Exception ex) {
            ErrorHandler.Log("CbeSoalUjianAct.zoomInGambarSoal", ex.getMessage(), ex);
        }
    }
}

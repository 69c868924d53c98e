/*
 * Checks the connection to the school server: the Start/Stop button runs a TestConnTask, and the
 * task's callbacks add one list line per reply, timeout or error while two labels keep the success
 * and failure totals. onCreate builds the task before the views; this works because the callbacks
 * that touch the views fire only after startTestConn, which only the button calls. The button's
 * own label holds the state: "Start" means idle, and onError, onFinish and stopTestConn set it
 * back. Each run clears the list and the totals before it starts.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class TestConnActivity extends AppCompatActivity
{
    @SuppressWarnings("FieldCanBeLocal")
    private TestConnTask _testConnTask;

    //Component
    private ListView _lvTestConnList;
    private ArrayAdapter<String> _adapter;
    /**
     * Backing list for _adapter; changes show only after notifyDataSetChanged, which showList and
     * startTestConn call.
     */
    ArrayList<String> _listItems = new ArrayList<String>();

    private Button _btStartStop;
    private TextView _tvLoading;
    private TextView _tvSuccess;
    private TextView _tvFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            //Initialization
            initPreferences();
            initTask();
            initComponents();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "TestConnAct_onCreate", ex.getMessage(), ex);
        }
    }


    //Method
    //------
    private void initPreferences()
    {

    }

    /**
     * Toggles the loading label: "wait" shows it, "ready" hides it, and any other action does
     * nothing; any exception, such as a view not yet bound, is ignored.
     */
    private void setGui(String action)
    {
        try
        {
            switch (action)
            {
                case "wait":
                    _tvLoading.setVisibility(View.VISIBLE);
                    break;

                case "ready":
                    _tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void initTask()
    {
        // The task raises these callbacks through runOnUiThread, so they update views directly;
        // each count passed in is the task's running total, so each label shows the latest value.
        _testConnTask = new TestConnTask(this)
        {
            @Override
            public void onSuccess(double waktu, int jumlah)
            {
                _tvSuccess.setText("Berhasil: " + jumlah);
                showList("  Reply " + waktu + " s");
            }

            @Override
            public void onFailed(int jumlah)
            {
                _tvFailed.setText("Gagal: " + jumlah);
                showList("  TIMEOUT");
            }

            @Override
            public void onError(String message)
            {
                // Resetting the label makes the next press call startTestConn instead of
                // stopTestConn.
                _btStartStop.setText("Start");
                Toast(message);
                showList("  ERROR: " + message);
            }

            @Override
            public void onFinish(String message)
            {
                _btStartStop.setText("Start");
                setGui("ready");
                showList("  " + message);
            }
        };
    }

    private void showList(String item)
    {
        _listItems.add(item);
        _adapter.notifyDataSetChanged();
    }

    private void Toast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void initComponents()
    {
        //Form
        setContentView(R.layout.setting_02_testconn_activity);

        _tvSuccess = findViewById(R.id.tvTestConnDataSuccess);
        _tvFailed = findViewById(R.id.tvTestConnDataFailed);
        _tvLoading = findViewById(R.id.tvLoading);

        _btStartStop = findViewById(R.id.btTestConnStartStop);
        _btStartStop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label text decides the action, so any label other than exactly "Start" is
                // treated as running and stops the task.
                if (_btStartStop.getText().equals("Start"))
                    startTestConn();
                else
                    stopTestConn();
            }
        });

        _lvTestConnList = findViewById(R.id.lvTestConnList);
        _adapter = new ArrayAdapter<String>(this, R.layout.listview_style, _listItems);
        _lvTestConnList.setAdapter(_adapter);

        //Info
        TextView tvSchoolName = findViewById(R.id.tvSchoolName);
        tvSchoolName.setText(AppRuntime.StudentSession.SchoolFullName);

        TextView tvSchoolLocation = findViewById(R.id.tvSchoolLocation);
        tvSchoolLocation.setText(AppRuntime.StudentSession.getSchoolLocation());
    }

    private void stopTestConn()
    {
        try
        {
            setGui("ready");
            _testConnTask.Stop();

            _btStartStop.setText("Start");
            // Stop raises no onFinish, so the end marker is added here.
            showList("--- selesai ---");
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(getApplicationContext(), "TestConn_stopTestConn()", ex.getMessage(), ex);
        }
    }

    private void startTestConn()
    {
        try
        {
            setGui("wait");
            _btStartStop.setText("Stop");

            _tvSuccess.setText("Berhasil: 0");
            _tvFailed.setText("Gagal: 0");

            // The list is cleared in place so the adapter stays bound to the same ArrayList.
            _listItems.clear();
            _adapter.notifyDataSetChanged();

            //untuk nama sekolah, kita gunakan nama FULL-nya
            showList("PING " + AppRuntime.StudentSession.SchoolFullName);

            String sign = getString(R.string.data4);
            // Five requests, one every 1000 ms; the worker pauses only between sends, so sending
            // ends after about four seconds while replies may still arrive later.
            _testConnTask.Start(1000, 5, sign);
        }
        catch (Exception ex)
        {
            setGui("ready");
            ErrorHandler.InformToast(getApplicationContext(), "TestConn_startTestConn()", ex.getMessage(), ex);
        }
    }

}

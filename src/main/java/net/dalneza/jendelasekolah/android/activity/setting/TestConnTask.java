/*
 * Sends a fixed number of ping requests to the school gateway on a background thread, spaced by a
 * timed wait, and counts how many replies succeed or fail. Start stores the settings, increments a
 * run number, resets the counters and starts a TestConnProcess worker. Each send builds its own
 * TestSchoolServerListener, which keeps the run number and send time that were current when it was
 * made. Workers and listeners compare their saved number with _run, so after a restart late
 * replies from an older run are ignored. Results reach the abstract callbacks on the activity's UI
 * thread, and onFinish fires when successes plus failures equal the repetition count.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.app.Activity;

import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public abstract class TestConnTask
{
    /**
     * Written by Start, Stop and the worker and read by the worker's loop; volatile so a change
     * made on one thread is seen on the other.
     */
    private volatile Boolean _isStarted = false;
    private int _interval;
    private int _repetition;
    private String _data;

    private int _count;
    private int _success;
    private int _failed;

    private long _startTime;

    private Activity _activity;

    private Thread _thread;
    /**
     * Serves only as the monitor for the worker's timed wait; Object.wait must be called while
     * holding it.
     */
    private final Object _syncToken = new Object();
    /**
     * Run number: each Start increments it, and a worker or listener whose saved copy differs
     * belongs to an older run and stops or ignores its reply.
     */
    private volatile int _run;

    public TestConnTask(Activity activity)
    {
        _activity = activity;
    }

    public abstract void onSuccess(double waktu, int jumlah);
    public abstract void onFailed(int jumlah);
    public abstract void onError(String message);
    public abstract void onFinish(String message);

    public void Start(int interval, int repetition, String data)
    {
        _interval = interval;
        _repetition = repetition;
        _data = data;

        // Incremented before the worker is built, so the new TestConnProcess captures the new
        // value in its field initializer.
        _run++;
        _count = 0;
        _success = 0;
        _failed = 0;

        _isStarted = true;

        // Each Start makes a new thread; a worker from an earlier run that is still pausing exits
        // after its pause because its run number no longer matches.
        _thread = new Thread(new TestConnProcess());
        _thread.start();
    }

    /**
     * Only clears the flag. The worker sees it after its current pause, since nothing in this
     * class notifies _syncToken. Requests already sent are still counted when they answer,
     * unless a new run has been started.
     */
    public void Stop()
    {
        _isStarted = false;
    }

    private void SendTestConn()
    {
        try
        {
            // Each request's listener keeps this send time, so a reply's time is measured from its own send.
            _startTime = System.currentTimeMillis();

            // _data is the value the caller passed to Start, placed into the ping request built
            // with the student session.
            String data = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.TestSchoolServerPing, _data, "");
            // A fresh listener per request, created after _startTime is set, so it captures this
            // send's time and the current run.
            HttpManager httpManager = new HttpManager(JsServer.SchoolGateway.getUrl(), new TestSchoolServerListener());
            httpManager.setQueryString("checkuser", data);
            httpManager.execute();
        }
        catch (Exception ex)
        {
            // A send that throws is reported through onError and is not added to _success or
            // _failed.
            this.raiseOnError(ex.getMessage());
        }
    }

    //Events Raiser
    //------------
    private void raiseOnSuccess(final double waktu, final int jumlah)
    {
        // Posting to the UI thread lets subclasses update views; the parameters are final so the
        // Runnable can capture them.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onSuccess(waktu, jumlah);
            }
        });
    }

    private void raiseOnFailed(final int jumlah)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onFailed(jumlah);
            }
        });
    }

    private void raiseOnError(final String message)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onError(message);
            }
        });
    }

    private void raiseOnFinish(final String message)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onFinish(message);
            }
        });
    }

    //Worker
    //------
    private class TestConnProcess implements  Runnable
    {
        /**
         * Set when Start constructs the worker, after _run was incremented.
         */
        private final int _myRun = _run;

        @Override
        public void run()
        {
            try
            {
                while (_isStarted && _myRun == _run)
                {
                    SendTestConn();

                    _count++;
                    // The count is checked after sending, so with repetition 5 the loop sends five
                    // times and pauses only four times; a repetition of zero or less still sends
                    // one request.
                    if (_count >= _repetition)
                    {
                        _isStarted = false;
                        break;
                    }

                    synchronized (_syncToken)
                    {
                        try
                        {
                            // The timed wait serves as a pause of _interval ms; an interrupt or
                            // any other exception just ends the pause early.
                            _syncToken.wait(_interval);
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.Log("TestConnProcess", ex.getMessage(), ex);
            }
        }
    }

    //Web Service Listener
    //--------------------
    private class TestSchoolServerListener implements HttpManagerListener
    {
        private final int _myRun = _run;
        private final long _sentAt = _startTime;

        @Override
        public void OnResponse(String tag, String data)
        {
            // A reply from an earlier run is dropped without touching the counters.
            if (_myRun != _run)
            {
                return;
            }

            try
            {
                ResponseInfo ri = ResponseReader.ParseResponseInfo(data);
                // An unparseable response, a negative server status and a negative execution code
                // each count as a failure.
                if (!ri.Valid)
                {
                    _failed++;
                    raiseOnFailed(_failed);
                    return;
                }

                if (ri.ServerStatus < 0)
                {
                    _failed++;
                    raiseOnFailed(_failed);
                    return;
                }

                if (ri.ExecCode < 0)
                {
                    _failed++;
                    raiseOnFailed(_failed);
                    return;
                }

                // Elapsed ms become seconds rounded to two decimals: 1234 ms gives 1.234, times
                // 100 is 123.4, which rounds to 123, and divided by 100 gives 1.23.
                double waktuBalas =  System.currentTimeMillis() - _sentAt;
                waktuBalas = waktuBalas / 1000;
                waktuBalas = Math.round(waktuBalas * 100) / 100d;

                _success++;
                raiseOnSuccess(waktuBalas, _success);
            }
            catch (Exception ex)
            {
                _failed++;
                raiseOnFailed(_failed);
            }
            finally
            {
                // The early returns above still pass through this finally, so a failed reply can
                // also be the one that completes the run; the equality test fires when the total
                // reaches the repetition count.
                if ((_success + _failed) == _repetition)
                {
                    raiseOnFinish("--- selesai ---");
                }
            }
        }

        @Override
        public void OnError(String tag, String message, Exception ex)
        {
            if (_myRun != _run)
            {
                return;
            }

            // Transport errors count as failures just like bad replies, and can also complete the
            // run.
            _failed++;
            raiseOnFailed(_failed);

            if ((_success + _failed) == _repetition)
            {
                raiseOnFinish("--- selesai ---");
            }
        }
    }
}

/*
 * Runs a callback on the Activity's UI thread after a delay. Run starts a background thread that
 * sleeps for the given milliseconds, then posts the callback through runOnUiThread with the value
 * "OK". Each Run call starts its own thread, so calling it twice invokes the callback twice.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.app.Activity;

import net.dalneza.jendelasekolah.android.data.common.SimpleCallback;

public class DelayInvoker
{
    private Activity _activity;
    private int _msDelay;
    private SimpleCallback _callback;

    public DelayInvoker(Activity activity, int msDelay, SimpleCallback callback)
    {
        _activity = activity;
        _msDelay = msDelay;
        _callback = callback;
    }

    public void Run()
    {
        try
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // If the thread is interrupted during the sleep, the callback is skipped
                        // and only the stack trace is printed.
                        Thread.sleep(_msDelay);
                        invokeCallback();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception e)
        {
            ErrorHandler.Log("DelayInvoker.Run", e.getMessage(), e);
        }
    }

    private void invokeCallback()
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _callback.OnInvoke("OK");
            }
        });
    }
}

package com.fenlalin.homebound.logic;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Runs initWatchdog off the main thread and reports the result to the job callback.
 */
public class CheckInJobTask extends AsyncTask<Object,Object,Object> {
    private CheckInJobCallback callback;
    /**
     * Held weakly so the task does not keep the context alive. get() may return null when the task
     * runs.
     */
    private WeakReference<Context> contextRef;

    public CheckInJobTask(Context context, CheckInJobCallback cb){
        contextRef = new WeakReference<>(context);
        callback = cb;
    }

    @Override
    public Object doInBackground(Object[] params) {
        WatchdogHelper.initWatchdog(contextRef.get());
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        callback.onError(new Exception("CheckInJobTask Cancelled"));
    }

    @Override
    public void onPostExecute(Object o) {
        super.onPostExecute(o);
        callback.onCompleted("CheckInJobTask complete");
    }
}

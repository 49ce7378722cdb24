package com.weldevia.autovumobile;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public abstract class FlexibleAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Executes the task in the current thread.
     *
     * @param params Parameters for doInBackground
     * @return The result of execution
     */
    @SafeVarargs
    public final Result executeSynchronously(Params... params) {
        // The pre- and post-execute callbacks are posted to the UI thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::onPreExecute);

        // doInBackground runs on the calling thread. onPreExecute is only posted, so it may run
        // after doInBackground has started, or after it returns when called from the main thread.
        Result returnValue = doInBackground(params);
        handler.post(() -> onPostExecute(returnValue));
        return returnValue;
    }

}

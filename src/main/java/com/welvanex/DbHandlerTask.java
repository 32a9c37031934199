/*
 * Wraps AsyncTask so callers supply the work through CallBacks: doInBackGround runs on a
 * background thread, and its return value is handed to onResultReceived on the main thread.
 */
package com.welvanex;

import android.os.AsyncTask;

public class DbHandlerTask<Result> extends AsyncTask<Void, Void, Result> {

    private CallBacks<Result> mCallBacks;

    public DbHandlerTask(CallBacks<Result> callBacks) {
        this.mCallBacks = callBacks;
    }

    @Override
    protected Result doInBackground(Void... params) {
        return mCallBacks.doInBackGround();
    }

    @Override
    protected void onPostExecute(Result aVoid) {
        mCallBacks.onResultReceived(aVoid);
    }

    public interface CallBacks<T> {
        T doInBackGround();

        void onResultReceived(T result);
    }
}

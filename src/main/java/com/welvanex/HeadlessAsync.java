/*
 * Runs one background database job inside a retained child fragment with no view, so the job and
 * its result survive recreation of the parent. The parent fragment supplies the work and receives
 * progress through AsyncCallBacks, and this fragment relays DbHandlerTask's callbacks to it. Each
 * time the view is created, it either starts the job, replays the cached result, or signals again
 * that work is still running.
 */
package com.welvanex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welvanex.fenvomex.util.Logger;

public class HeadlessAsync<Result> extends Fragment implements DbHandlerTask.CallBacks<Result> {

    private static final String TAG = "HeadlessAsync";
    private AsyncCallBacks<Result> mAsyncCallBacks;
    private boolean mIsExecuting;
    private DbHandlerTask<Result> mTask;
    private Result mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTask, mIsExecuting and mResult across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onAttachToParent();
        // A null result looks the same as never having run, so a job that returns null is started
        // again on the next view creation.
        if (!mIsExecuting && mResult == null) {
            mIsExecuting = true;
            mTask = new DbHandlerTask<>(this);
            mTask.execute();
            if (mAsyncCallBacks != null) {
                mAsyncCallBacks.onPreExecute();
            }
            Logger.log(TAG, "Started First Time");
        } else if (mResult != null) {
            Logger.log(TAG, "Just passing the result");
            if (mAsyncCallBacks != null) {
                mAsyncCallBacks.onPostExecute(mResult);
            }
        } else {
            if (mAsyncCallBacks != null) {
                mAsyncCallBacks.onPreExecute();
            }
        }
        return null;
    }

    private void onAttachToParent() {
        if (getParentFragment() instanceof AsyncCallBacks) {
            mAsyncCallBacks = (AsyncCallBacks) getParentFragment();
            Logger.log(TAG, "Attached to parent");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAsyncCallBacks = null;
    }

    @Override
    public Result doInBackGround() {
        // The field is read into a local once, because onDetach may clear it on the main thread
        // while this runs in the background.
        AsyncCallBacks<Result> callBacks = mAsyncCallBacks;
        if (callBacks != null) {
            return callBacks.doInBackGround();
        }
        return null;
    }

    @Override
    public void onResultReceived(Result result) {
        mIsExecuting = false;
        mResult = result;
        if (mAsyncCallBacks != null) {
            mAsyncCallBacks.onPostExecute(result);
        }
    }

    public interface AsyncCallBacks<T> {
        T doInBackGround();

        void onPostExecute(T result);

        void onPreExecute();
    }
}

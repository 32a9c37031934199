/*
 * Tracks its own DbHandlerTask: doInBackGround marks WORKING, onResultReceived marks IDLE, onPause
 * cancels the task, and getState reads the volatile flag from any thread.
 */
package com.welvanex;

public class MemorizeItPresenter implements DbHandlerTask.CallBacks<Void> {
    private static final int IDLE = 0;
    private static final int WORKING = 1;

    private volatile int mState;
    private DbHandlerTask<Void> mTask;

    public MemorizeItPresenter() {
        mTask = new DbHandlerTask<>(this);
    }

    public void startWorking() {
        mTask.execute();
    }

    @Override
    public Void doInBackGround() {
        mState = WORKING;
        return null;
    }

    @Override
    public void onResultReceived(Void aVoid) {
        mState = IDLE;
    }

    public void onPause() {
        if (mTask != null) mTask.cancel(true);
    }

    public int getState(){
        return mState;
    }
}

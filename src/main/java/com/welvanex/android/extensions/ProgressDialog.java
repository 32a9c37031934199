package com.welvanex.android.extensions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welvanex.fenvomex.ProgressDialogHelper;

/**
 * A non-cancelable spinner dialog with a message (ProgressDialogHelper under the show/dismiss
 * names). setMessage may be called from a background thread.
 */
public class ProgressDialog extends ProgressDialogHelper {

    public ProgressDialog(Context context) {
        super(context);
    }

    public void show() {
        startProgressDialog();
    }

    public void dismiss() {
        stopProgressDialog();
    }

    @Override
    public void setMessage(String message) {
        if (Looper.myLooper() == Looper.getMainLooper())
            super.setMessage(message);
        else
            new Handler(Looper.getMainLooper()).post(() -> super.setMessage(message));
    }
}

/*
 * Wraps one ProgressDialog tied to the given Context, shown as a non-cancelable spinner and hidden
 * on demand. Starting, getting the dialog and setting a message rebuild it if destroyProgress has
 * cleared it, so these calls still work after a destroy. A message may be set before or after
 * starting.
 */
package com.welvanex.fenvomex;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {

    private ProgressDialog progressDialog = null;
    private Context context;

    public ProgressDialogHelper(Context parent) {
        context = parent;
        progressDialog = new ProgressDialog(context);
    }

    public void startProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // The isShowing guard keeps repeated start calls from showing the same dialog twice.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Unlike destroyProgress, this keeps the instance, so a later start reuses it with its
     * message.
     */
    public void stopProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Dismisses a dialog still on screen, then drops the reference.
     */
    public void destroyProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public ProgressDialog getProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        return progressDialog;
    }

    public void setMessage(String message) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
    }

    public void setMessage(int resId) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        // The resource id is resolved through the Context stored at construction.
        progressDialog.setMessage(context.getString(resId));
    }
}

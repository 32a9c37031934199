/*
 * Builds an error title and message from a billing result and shows them in an alert posted to the
 * activity's UI thread. The message is the result's detail, a blank line, then the app's
 * upgrade-failure text; error supplies the title and detail supplies the first part of the
 * message. Pressing OK finishes onboarding only when shouldPopOnError is true, which the
 * two-argument constructor always passes.
 */
package com.welvanex.iab;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.welvanex.fenvomex.AlertStacked;
import com.welvanex.fenvomex.OnboardingState;
import com.welvanex.fenvomex.R;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Displays a dialog with a billing error message.
 * Upon dismissal of the alert dialog, the onboarding state may be finished.
 */
@ParametersAreNonnullByDefault
class BillingErrorDialog {

    public BillingErrorDialog(FragmentActivity context, BillingResult billingResult) {
        this(context, billingResult, true);
    }

    /**
     * With shouldPopOnError false, onboarding keeps running after OK.
     */
    public BillingErrorDialog(FragmentActivity context, BillingResult billingResult,
                              final boolean shouldPopOnError) {

        String detail = detail(billingResult);
        // An empty detail gets no separator, so the message is just the failure text.
        if (!detail.isEmpty()) {
            detail += "\n\n";
        }
        final String finalMessage = detail + context.getString(R.string.upgrade_fail_msg);

        // Posting through runOnUiThread lets the constructor be called from any thread while the
        // dialog is built on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is not cancelable, so the OK button is the only way to dismiss it and
                // reach the onboarding check.
                new AlertStacked(context)
                        .setTitle(error(billingResult.getResponseCode()))
                        .setMessage(finalMessage)
                        .setCancelable(false)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (shouldPopOnError) {
                                    OnboardingState.finish(context);
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Maps response codes to titles; codes not listed, such as 5, give an empty title.
     */
    static String error(int responseCode) {
        switch (responseCode) {
            case 0:
                return "Success!";
            case 1:
                return "User Cancelled.";
            case -1:
                return "Service Disconnected.";
            case -2:
                return "Billing is not supported.";
            case 2:
                return "Service unavailable/timeout";
            case 3:
                return "Billing is unavailable.";
            case 4:
                return "Out of stock";
            case 12:
                return "Network connection is down.";
            case 6:
                return "Server error";
            case 7:
                return "You already own this product.";
            case 8:
                return "You don't yet own this product.";
            default:
                return "";
        }
    }

    /**
     * A debug message of "An internal error occurred." becomes empty, and this check runs first,
     * even for BILLING_UNAVAILABLE. Any other BILLING_UNAVAILABLE result gets a settings hint in
     * place of its debug text. All other results keep their debug message unchanged.
     */
    private String detail(BillingResult billingResult) {
        String detail = billingResult.getDebugMessage();
        if ("An internal error occurred.".equals(detail)) {
            detail = "";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            detail = "Check your device's Settings > Google";
        }
        return detail;
    }
}

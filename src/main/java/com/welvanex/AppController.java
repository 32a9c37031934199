package com.welvanex;

import android.app.Application;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.iab.BillingManager;

/**
 * The application: sets up the preference store and the billing manager before any screen runs,
 * and lends itself as the Context to code that has none.
 */
public class AppController extends Application {

    public static BillingManager mBillingManager;
    private static AppController mInstance;

    public static AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Preferences.init(this);
        mBillingManager = BillingManager.init(this);
    }
}

package com.welvanex;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.FacebookSdk;

/** Robolectric's stand-in for the system starting the manifest's WorkManager provider. */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        super.onCreate();
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        // and for the system starting facebook-core's FacebookInitProvider
        FacebookSdk.sdkInitialize(this);
    }
}

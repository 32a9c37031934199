package com.welvanex;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.FacebookSdk;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application as Robolectric starts it for each test: a fresh process would hold none of the
 * singletons that the tests before it left behind (Robolectric keeps one class loader), and the
 * system would start the manifest's WorkManager and Facebook providers.
 */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DBAccess.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ScriptureBrain.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Versification.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.welvanex.iab.BillingManager.class, "mManager", null);
        super.onCreate();
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        FacebookSdk.sdkInitialize(this);
    }
}

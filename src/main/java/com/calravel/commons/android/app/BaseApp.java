package com.calravel.commons.android.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Application that keeps its one instance for static access and sends the app's local
 * broadcasts.
 */
public class BaseApp extends Application {

    /**
     * Set in attachBaseContext and never cleared; null before the application has attached.
     */
    private static BaseApp sInstance;

    public static BaseApp getInstance() {
        return sInstance;
    }

    /**
     * Set here, before onCreate, so that what is injected into the application while it is
     * created can already reach it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    public void sendLocalBroadcast(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // With no actions, the filter matches no intent.
        for (String action : actions) filter.addAction(action);
        registerLocalReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        // Removes this receiver for every filter it was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

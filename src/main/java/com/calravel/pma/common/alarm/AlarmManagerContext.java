package com.calravel.pma.common.alarm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one set of alarm managers, one for each target (the part of the app its alarms are
 * for).
 */
public class AlarmManagerContext {

    private static AlarmManagerContext sharedInstance;

    private final Context context;
    private final Map<String, AlarmManager> managers = new HashMap<>();

    private AlarmManagerContext(Context context) {
        // Keeps the application context, so no activity is held. The context passed on later calls
        // is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized AlarmManagerContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new AlarmManagerContext(context);
        return sharedInstance;
    }

    /** The target's manager, made on first use. */
    public synchronized AlarmManager createManager(String target) {
        // The same target always gets the same manager.
        AlarmManager manager = managers.get(target);
        if (manager == null) {
            manager = new AlarmManager(context, target);
            managers.put(target, manager);
        }
        return manager;
    }
}

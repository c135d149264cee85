package com.calravel.pma.common.alarm;

import android.content.Context;

/**
 * The alarms of one target, set through the system's alarm service.
 */
public class AlarmManager {

    final Context context;
    final String target;

    AlarmManager(Context context, String target) {
        this.context = context;
        this.target = target;
    }
}

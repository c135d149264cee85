package com.calravel.pma.feature.pbs.tvss.ui.alarm;

import android.content.Context;

import com.calravel.pma.common.alarm.AlarmManager;

/**
 * Reminders of TV programs, kept by the app's "ProgramManager" alarm manager.
 */
public class ProgramAlarmManager {

    private final Context context;
    private final AlarmManager alarmManager;

    public ProgramAlarmManager(Context context, AlarmManager alarmManager) {
        this.context = context;
        this.alarmManager = alarmManager;
    }
}

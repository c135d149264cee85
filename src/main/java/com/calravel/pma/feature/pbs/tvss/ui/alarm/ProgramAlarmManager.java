package com.calravel.pma.feature.pbs.tvss.ui.alarm;

import android.content.Context;

import com.calravel.pma.common.alarm.AlarmManager;

/**
 * Reminders of TV programs, kept by the app's "ProgramManager" alarm manager. A reminder is known
 * by the id of the program's schedule slot.
 */
public class ProgramAlarmManager {

    private final Context context;
    private final AlarmManager alarmManager;

    public ProgramAlarmManager(Context context, AlarmManager alarmManager) {
        this.context = context;
        this.alarmManager = alarmManager;
    }

    /**
     * The slot id is the alarm's key: hasAlarm and cancelAlarm find a reminder only by the same
     * slot id it was set with.
     */
    public void setAlarm(int slotId, long startMillis) {
        alarmManager.set(slotId, startMillis);
    }

    public boolean hasAlarm(int slotId) {
        return alarmManager.isSet(slotId);
    }

    public void cancelAlarm(int slotId) {
        alarmManager.cancel(slotId);
    }
}

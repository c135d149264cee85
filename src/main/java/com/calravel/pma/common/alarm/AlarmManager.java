package com.calravel.pma.common.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravel.pma.feature.alarm.data.AlarmService;

/**
 * The alarms of one target, set through the system's alarm service. Each alarm, known by its id,
 * sends AlarmService's ACTION_ALARM broadcast when it goes off.
 */
public class AlarmManager {

    final Context context;
    final String target;

    AlarmManager(Context context, String target) {
        this.context = context;
        this.target = target;
    }

    /** Sets the alarm exactly at the time (call it once exact alarms are allowed). */
    public void set(int id, long triggerAtMillis) {
        // With FLAG_UPDATE_CURRENT, setting an id again moves its alarm instead of adding a second
        // one.
        system().setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAtMillis,
                intent(id, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public boolean isSet(int id) {
        return intent(id, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancel(int id) {
        PendingIntent intent = intent(id, PendingIntent.FLAG_NO_CREATE);
        if (intent == null) return;
        system().cancel(intent);
        // The PendingIntent itself is cancelled too, so isSet reports false afterwards.
        intent.cancel();
    }

    private android.app.AlarmManager system() {
        return (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent intent(int id, int flags) {
        // The category makes each target's intents differ, so the same id in two targets gives two
        // separate alarms.
        Intent alarm = new Intent(AlarmService.ACTION_ALARM).setPackage(context.getPackageName())
                .addCategory(target);
        // Android 12 and up require a mutability flag on every PendingIntent.
        return PendingIntent.getBroadcast(context, id, alarm, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}

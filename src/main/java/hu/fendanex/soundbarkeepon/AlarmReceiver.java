/*
 * Keeps a chain of exact alarms running. Each alarm broadcast starts BackgroundSoundService and
 * then schedules the next alarm. Both steps stop once DataHolder reports the service as disabled.
 */
package hu.fendanex.soundbarkeepon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the service
        if(!general.dataHolder(context).serviceEnabled()) return;
        context.startService(new Intent(context, BackgroundSoundService.class));
        this.setAlarm(context);
    }

    public void setAlarm(Context context) {
        Log.d("setAlarm","serviceEnabled: "+general.dataHolder(context).serviceEnabled());
        if(!general.dataHolder(context).serviceEnabled()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with an intent for this receiver gives the same PendingIntent each time,
        // so a new schedule replaces the pending alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // Cuts the current time down to whole seconds and adds the period, so with period 120 and
        // now at 1000.5 s the alarm fires at 1120000 ms.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() / 1000 + general.dataHolder(context).getPeriod()) * 1000, pendingIntent);
    }
}

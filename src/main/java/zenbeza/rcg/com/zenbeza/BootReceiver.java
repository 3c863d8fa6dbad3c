package zenbeza.rcg.com.zenbeza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Seconds between changes, as stored by the sync_frequency list preference.
     */
    public static final String DEFAULT_SYNC_FREQUENCY = "3600";

    public static boolean alarmStarted = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(Constants.TAG, "Boot completed, scheduling wallpaper changes");
            scheduleAlarm(context, -1);
        }
    }

    /**
     * (Re)schedules the repeating wallpaper change every given number of seconds; -1 reads the
     * interval from the sync_frequency preference. Replaces any alarm scheduled before.
     */
    public static void scheduleAlarm(Context context, int seconds) {
        if (seconds == -1) {
            String frequency = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("sync_frequency", DEFAULT_SYNC_FREQUENCY);
            try {
                seconds = Integer.parseInt(frequency);
            } catch (NumberFormatException e) {
                Log.w(Constants.TAG, "Invalid sync frequency " + frequency + ", using default");
                seconds = Integer.parseInt(DEFAULT_SYNC_FREQUENCY);
            }
        }

        long interval = seconds * 1000L;

        Intent intent = new Intent(context, ChangeWallpaperService.class)
                .setAction("zenbeza.rcg.com.zenbeza.action.CHANGE");
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pi);

        alarmStarted = true;
        Log.i(Constants.TAG, "Scheduled wallpaper change every " + seconds + " seconds");
    }
}

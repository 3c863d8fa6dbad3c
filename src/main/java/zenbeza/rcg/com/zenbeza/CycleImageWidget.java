package zenbeza.rcg.com.zenbeza;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;

/**
 * Receives the actions of the notifications and the settings screen: next wallpaper, block the
 * current one, open the location settings, and change once over mobile data.
 */
public class CycleImageWidget extends BroadcastReceiver {
    private static final String ACTION_CYCLE = "cycle_wallpaper";
    private static final String ACTION_BLOCK = "cycle_block";
    private static final String ACTION_LOCATION = "cycle_location";
    private static final String ACTION_USE_DATA = "cycle_use_data";

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(Constants.TAG, "CycleImageWidget received " + action);
        if (action == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        switch (action) {
            case ACTION_CYCLE:
                forceRefresh(context);
                break;
            case ACTION_BLOCK: {
                String url = prefs.getString("last_image_url", null);
                if (url != null) {
                    // The stored set must not be modified in place, so a copy is written back.
                    HashSet<String> blocked = new HashSet<>(
                            prefs.getStringSet("user_blocked_images", new HashSet<String>()));
                    blocked.add(url);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet("user_blocked_images", blocked);
                    editor.commit();
                    Log.i(Constants.TAG, "Blocked image " + url);
                }
                forceRefresh(context);
                break;
            }
            case ACTION_LOCATION: {
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                break;
            }
            case ACTION_USE_DATA: {
                // ChangeWallpaperService reads and clears this flag on its next run.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("use_data_once", true);
                editor.commit();
                forceRefresh(context);
                break;
            }
            default:
                Log.w(Constants.TAG, "Unknown action " + action);
                break;
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static void forceRefresh(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_updated", 0l);
        editor.putString("previous_weather", null);
        editor.putBoolean("widget_force", true);
        editor.commit();

        ChangeWallpaperService.startActionChange(context);
    }

    /**
     * Shows why a change did not happen: type 2 for WiFi not available (notification id 3), type 3
     * for changes disabled (id 4). A successful change cancels both.
     */
    public static void showErrorNotification(Context context, int type) {
        NotificationCompat.Builder builder;
        int id;
        String text;

        if (type == 2) {
            id = 3;
            text = "Wallpaper changes need a WiFi connection. Connect to WiFi, or allow mobile data in the "
                    + Constants.APP_TITLE + " settings.";

            Intent useData = new Intent(context, CycleImageWidget.class);
            useData.setAction(ACTION_USE_DATA);
            PendingIntent useDataIntent = PendingIntent.getBroadcast(context, 0, useData, 0);

            builder = new NotificationCompat.Builder(context)
                    .setContentTitle("WiFi not available")
                    .addAction(android.R.drawable.ic_popup_sync, "Use Data Once", useDataIntent);
        } else if (type == 3) {
            id = 4;
            text = "Switch wallpaper changes on in the " + Constants.APP_TITLE + " settings to get new wallpapers.";

            builder = new NotificationCompat.Builder(context)
                    .setContentTitle("Wallpaper changes are disabled");
        } else {
            Log.w(Constants.TAG, "Unknown error notification type " + type);
            return;
        }

        Intent settings = new Intent(context, WallpaperSettings.class);
        PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, settings,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(settingsIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}

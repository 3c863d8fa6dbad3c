/*
 * Listens for network broadcasts. When Wi-Fi reports connected while the stored
 * "last_update_status" says "WiFi not available", it schedules a forced wallpaper change 30
 * seconds later. The forced change resets "last_updated" to 0 and clears "previous_weather" before
 * it starts ChangeWallpaperService. It then sends an analytics event labelled with the image URL
 * stored at that moment.
 */
package zenbeza.rcg.com.zenbeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        NetworkInfo activeWifi = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        if( activeWifi!= null && activeWifi.isConnected()){
            Log.w("WifiReceiver", "Wifi connected");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastUpdateStatus = prefs.getString("last_update_status", "Ready");
            // A retry is queued only for this status. The status is then set to "Retrying with
            // WiFi", so further connect broadcasts queue no more retries until something sets it
            // back.
            if(lastUpdateStatus.equals("WiFi not available")) {
                // The Handler posts to the looper of the thread calling onReceive, which is the
                // main thread for broadcast receivers by default.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        forceRefresh(context);
                    }
                };
                handler.postDelayed(runnable, 30000); //Delay 30 seconds for WiFi
                SharedPreferences.Editor e = prefs.edit();
                e.putString("last_update_status", "Retrying with WiFi");
                e.commit();
                Log.w("WifiReceiver", "Updating wallpaper");
            }
        }
    }

    private void forceRefresh(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        // These values are written and committed before the service starts, so the service reads
        // the reset values.
        editor.putLong("last_updated", 0);
        editor.putString("previous_weather", null);
        editor.commit();
        ChangeWallpaperService.startActionChange(context); //Change wallpaper

        // Defaults to "No URL" when no image has been recorded yet, so the event always has a
        // label.
        String previousImageUrl = prefs.getString("last_image_url", "No URL");

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Change Wallpaper")
                .setAction("Skip Image")
                .setLabel(previousImageUrl)
                .build()
        );
    }
}

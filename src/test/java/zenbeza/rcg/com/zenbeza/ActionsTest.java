package zenbeza.rcg.com.zenbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import com.github.johnpersano.supertoasts.SuperToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private String server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        prefs = Host.prefs();
        // The toast library's queue outlives each test's application: start it empty.
        SuperToast.cancelAllSuperToasts();
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The next service the app started, which must be a forced change. */
    private void assertChangeForced() {
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ChangeWallpaperService.class.getName(), started.getComponent().getClassName());
        assertEquals(0, prefs.getLong("last_updated", -1));
        assertTrue(prefs.getBoolean("widget_force", false));
    }

    @Test
    public void enableSwitchStoresBothCopiesSchedulesAndForcesAChange() {
        WallpaperSettings screen = SettingsScreenTest.launch();
        Switch enable = (Switch) screen.findViewById(R.id.sync_enabled);
        View actions = screen.findViewById(R.id.actions_layout);
        SharedPreferences mirror = screen.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        shadowOf(Host.app()).clearStartedServices();

        enable.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("sync_enabled", true));
        assertFalse(mirror.getBoolean("sync_enabled_two", true));
        assertEquals(View.GONE, actions.getVisibility());
        assertNull(shadowOf(Host.app()).getNextStartedService());

        alarms().clear();
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs.getBoolean("sync_enabled", false));
        assertTrue(mirror.getBoolean("sync_enabled_two", false));
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(3600 * 1000L, alarms().get(0).interval);
        assertChangeForced();
    }

    @Test
    public void thumbsDownBlocksOnTheFirstReasonAndSkipsOnTheOthers() {
        String url = server + "/image/800x600/disliked.png";
        prefs.edit().putString("last_image_url", url).commit();
        WallpaperSettings screen = SettingsScreenTest.launch();
        shadowOf(Host.app()).clearStartedServices();

        screen.findViewById(R.id.thumbs_down).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getStringSet("user_blocked_images", null).contains(url));
        assertChangeForced();
        Host.until(() -> Host.toasts().contains(screen.getString(R.string.thanks_block_toast)));

        prefs.edit().putString("last_image_url", server + "/image/800x600/dull.png").commit();
        screen.findViewById(R.id.thumbs_down).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getStringSet("user_blocked_images", null).size());
        assertChangeForced();
        Host.until(() -> Host.toasts().contains(screen.getString(R.string.thanks_feedback_toast)));
    }

    @Test
    public void downloadSavesTheCurrentImageOrSaysWhyNot() {
        WallpaperSettings screen = SettingsScreenTest.launch();
        screen.findViewById(R.id.download).performClick();
        Host.until(() -> Host.toasts().contains("No image to download yet"));

        prefs.edit().putString("last_image_url", server + "/image/640x480/saved.png").commit();
        screen.findViewById(R.id.download).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "saved.png");
        Host.until(() -> Host.toasts().contains("Saved to " + saved.getAbsolutePath()));
        assertTrue(saved.length() > 0);

        prefs.edit().putString("last_image_url", server + "/missing.png").commit();
        screen.findViewById(R.id.download).performClick();
        Host.until(() -> Host.toasts().contains("Failed to download image"));
    }

    @Test
    public void bootAndFrequencyScheduleTheAlarmThatStartsTheChange() throws Exception {
        prefs.edit().putString("sync_frequency", "900").commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BootReceiver.alarmStarted);
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(900 * 1000L, alarm.interval);

        alarm.operation.send();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ChangeWallpaperService.class.getName(), started.getComponent().getClassName());
        assertEquals("zenbeza.rcg.com.zenbeza.action.CHANGE", started.getAction());

        WallpaperSettings screen = SettingsScreenTest.launch();
        Preference frequency = screen.findPreference("sync_frequency");
        assertTrue(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "86400"));
        assertEquals(86400 * 1000L, alarms().get(0).interval);
        assertEquals("1 day", frequency.getSummary().toString());
    }

    private void wifiBroadcast(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        Host.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiConnectingRetriesOnlyAChangeThatWantedWifi() {
        prefs.edit().putString("last_update_status", "Successful").putLong("last_updated", 5).commit();
        wifiBroadcast(NetworkInfo.State.CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Successful", prefs.getString("last_update_status", null));
        assertNull(shadowOf(Host.app()).getNextStartedService());

        prefs.edit().putString("last_update_status", "WiFi not available").commit();
        wifiBroadcast(NetworkInfo.State.DISCONNECTED);
        assertEquals("WiFi not available", prefs.getString("last_update_status", null));

        wifiBroadcast(NetworkInfo.State.CONNECTED);
        assertEquals("Retrying with WiFi", prefs.getString("last_update_status", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(0, prefs.getLong("last_updated", -1));
    }

    @Test
    public void notificationActionsAndErrorNotifications() throws Exception {
        Host.device(51.5, -0.12, false);
        prefs.edit().putBoolean("widget_force", true).putBoolean("show_notifications", true).commit();
        Host.change();
        Notification wifi = shadowOf(Host.notifications()).getNotification(3);
        assertEquals("Use Data Once", wifi.actions[0].title.toString());

        wifi.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("use_data_once", false));
        Host.runServices();
        assertFalse(prefs.getBoolean("use_data_once", true));
        Host.until(() -> Host.wallpaper() != null);
        assertNull(shadowOf(Host.notifications()).getNotification(3));

        Notification shown = shadowOf(Host.notifications()).getNotification(1);
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertChangeForced();
        shown.actions[1].actionIntent.send();
        String url = prefs.getString("last_image_url", null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                url.substring(url.lastIndexOf('/') + 1));
        Host.until(saved::exists);

        Host.app().sendBroadcast(new Intent(Host.app(), CycleImageWidget.class).setAction("cycle_location"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }
}

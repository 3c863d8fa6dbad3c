/*
 * Tests the Muzei art source and the settings screen under Robolectric, with setUp starting the
 * local server and placing the device in London on WiFi. The Muzei tests drive MuzeiSource through
 * a ServiceController using protocol intents. send runs the changes these start through
 * Host.runServices, decodes the publish-state intents addressed to the Muzei component, and polls
 * until a new artwork's URI matches last_muzei_url. The settings tests launch WallpaperSettings
 * through SettingsScreenTest.launch, fire preference click listeners directly, and inspect started
 * intents, shown dialogs and stored preferences.
 */
package zenbeza.rcg.com.zenbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MuzeiAndSettingsTest {
    /**
     * Subscriber component given in the subscribe intent; send fails on any other service intent,
     * since each one must be a publish-state intent to this component.
     */
    private static final ComponentName MUZEI = new ComponentName("net.nurik.roman.muzei", "Subscriber");
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        prefs = Host.prefs();
    }

    /** Sends Muzei's intent to the source, runs the changes it starts and returns what it newly publishes. */
    private Artwork send(ServiceController<MuzeiSource> source, Intent intent) {
        // The URL published before this command; an artwork with the same URI is ignored, so the
        // loop waits for a fresh one.
        String before = prefs.getString("last_muzei_url", null);
        source.withIntent(intent.setClass(Host.app(), MuzeiSource.class)).startCommand(0, 1);
        // A one-element array lets the lambda below store its result.
        Artwork[] published = new Artwork[1];
        Host.until(() -> {
            for (Intent sent : Host.runServices()) {
                assertEquals(ProtocolConstants.ACTION_PUBLISH_STATE, sent.getAction());
                assertEquals(MUZEI, sent.getComponent());
                Artwork artwork = SourceState.fromBundle(sent.getBundleExtra(ProtocolConstants.EXTRA_STATE))
                        .getCurrentArtwork();
                if (artwork != null && !artwork.getImageUri().toString().equals(before)) {
                    published[0] = artwork;
                }
            }
            // Also requires last_muzei_url to already hold the artwork's URI, so the source has
            // recorded it by the time send returns.
            return published[0] != null && published[0].getImageUri().toString()
                    .equals(prefs.getString("last_muzei_url", null));
        });
        return published[0];
    }

    private void assertPublishedCurrentImage(Artwork artwork) {
        String url = prefs.getString("last_image_url", null);
        assertEquals(url, artwork.getImageUri().toString());
        assertEquals(url, artwork.getViewIntent().getData().toString());
        assertEquals(prefs.getString("last_image_name", null), artwork.getTitle());
        // The byline starts with the description of the server's London weather.
        assertTrue(artwork.getByline(), artwork.getByline().startsWith("Light Rain"));
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        Host.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The next update must be scheduled about an hour ahead: more than 3500 and at most 3600
        // seconds from now, which leaves up to 100 seconds for the test itself.
        long next = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("next update in " + next, next > 3500 * 1000L && next <= 3600 * 1000L);
    }

    @Test
    public void muzeiSubscribesPublishesTheChangedImageAndUnsubscribes() {
        // Stores the curated list fetched from the server, so the change does not need the
        // settings screen to fetch it.
        prefs.edit().putString("curated_json", new CuratedHttpClient().getCuratedData()).commit();
        ServiceController<MuzeiSource> source = Robolectric.buildService(MuzeiSource.class).create();

        Artwork first = send(source, new Intent(ProtocolConstants.ACTION_SUBSCRIBE)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, MUZEI)
                .putExtra(ProtocolConstants.EXTRA_TOKEN, "token"));
        assertTrue(prefs.getBoolean("muzei_enabled", false));
        assertPublishedCurrentImage(first);
        assertEquals("Controlled by Muzei", prefs.getString("last_update_status", null));
        // In Muzei mode the image goes only to Muzei, so the system wallpaper stays unset.
        assertNull(Host.wallpaper());

        Artwork next = send(source, new Intent(ProtocolConstants.ACTION_HANDLE_COMMAND)
                .putExtra(ProtocolConstants.EXTRA_COMMAND_ID, MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK));
        assertPublishedCurrentImage(next);
        assertFalse(next.getImageUri().equals(first.getImageUri()));

        // A subscribe intent with no token, on start id 2, is what switches Muzei mode off here.
        source.withIntent(new Intent(ProtocolConstants.ACTION_SUBSCRIBE).setClass(Host.app(), MuzeiSource.class)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, MUZEI)).startCommand(0, 2);
        Host.until(() -> !prefs.getBoolean("muzei_enabled", true));
    }

    @Test
    public void unchangedImageMakesMuzeiRetry() throws Exception {
        MuzeiSource source = Robolectric.buildService(MuzeiSource.class).create().get();
        // Both a null URL on both keys and two equal URLs count as unchanged, and each must make
        // onTryUpdate throw RetryException.
        for (String url : new String[] {null, "http://127.0.0.1/same.png"}) {
            prefs.edit().putString("last_image_url", url).putString("last_muzei_url", url).commit();
            try {
                source.onTryUpdate(MuzeiArtSource.UPDATE_REASON_USER_NEXT);
                fail("no retry for " + url);
            } catch (RemoteMuzeiArtSource.RetryException expected) {
                    }
        }
    }

    @Test
    public void muzeiModeScreenHidesOwnControlsAndLeavesMuzeiMode() {
        prefs.edit().putBoolean("muzei_enabled", true).commit();
        WallpaperSettings screen = SettingsScreenTest.launch();
        PreferenceScreen preferences = screen.getPreferenceScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.enable_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.skip).getVisibility());
        for (String key : new String[] {"use_data", "blur_radius", "show_notifications"}) {
            assertNull(key, preferences.findPreference(key));
        }
        // Clearing the queue ensures the next started service checked below comes from the disable
        // click.
        shadowOf(Host.app()).clearStartedServices();

        Preference disable = preferences.findPreference("disable_muzei");
        disable.getOnPreferenceClickListener().onPreferenceClick(disable);
        assertFalse(prefs.getBoolean("muzei_enabled", true));
        assertEquals(ChangeWallpaperService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call returns the intent
     * from its own click.
     */
    private static Intent clickAndGetIntent(WallpaperSettings screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void shareRateTryAndImageOptions() {
        WallpaperSettings screen = SettingsScreenTest.launch();
        Intent chooser = clickAndGetIntent(screen, "share_ww");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.share_description) + screen.getString(R.string.share_link),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Rate and try both open store pages by package id.
        assertEquals("market://details?id=zenbeza.rcg.com.zenbeza", clickAndGetIntent(screen, "rate_ww").getDataString());
        assertEquals("market://details?id=zenbeza.rcg.com.tags", clickAndGetIntent(screen, "try_fcm").getDataString());

        // Defaults: blur 0, darkness 25 and notifications off.
        assertEquals(0, prefs.getInt("blur_radius", -1));
        assertEquals(25, prefs.getInt("color_overlay_darkness", -1));
        Preference blur = screen.findPreference("blur_radius");
        // Inflating the preference row through getView gives access to its SeekBar; its maximum of
        // 25 caps the blur radius.
        SeekBar slider = (SeekBar) blur.getView(null, screen.getListView()).findViewById(android.R.id.progress);
        assertEquals(25, slider.getMax());
        // A single progress change is stored at once, with no confirm step.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 12, true);
        assertEquals(12, prefs.getInt("blur_radius", -1));
        assertFalse(prefs.getBoolean("show_notifications", true));
    }

    @Test
    public void tagsAppConflictDialogSwitchesItOffOrStaysQuiet() throws Exception {
        PackageInfo tags = new PackageInfo();
        tags.packageName = "zenbeza.rcg.com.tags";
        tags.applicationInfo = new ApplicationInfo();
        tags.applicationInfo.packageName = tags.packageName;
        // A data directory lets createPackageContext open the other app's preferences.
        tags.applicationInfo.dataDir = Files.createTempDirectory("tags").toString();
        shadowOf(Host.app().getPackageManager()).installPackage(tags);
        SharedPreferences tagsSync = Host.app().createPackageContext(tags.packageName, 0)
                .getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // With the other app's sync turned on, launching the screen shows a conflict dialog.
        tagsSync.edit().putBoolean("sync_enabled_two", true).commit();

        SettingsScreenTest.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button switches sync off in the other app's preferences.
        assertFalse(tagsSync.getBoolean("sync_enabled_two", true));

        tagsSync.edit().putBoolean("sync_enabled_two", true).commit();
        SettingsScreenTest.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("tag_installed_never_again", false));
        // Resetting the recorded dialogs means a null below shows that no dialog appeared on the
        // next launch.
        ShadowAlertDialog.reset();
        SettingsScreenTest.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingPromptWaitsForDaysAndLaunchesAndStopsOnNever() {
        SharedPreferences rater = Host.app().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The first three launches never prompt, even after the first-launch date is set three
        // days back following each one.
        for (int launch = 1; launch <= 3; launch++) {
            SettingsScreenTest.launch();
            assertNull("launch " + launch, ShadowAlertDialog.getLatestAlertDialog());
            rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        }
        // Even after three launches, a first launch only one day back is still too recent.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        SettingsScreenTest.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        SettingsScreenTest.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Smart Weather Wallpaper?", shadowOf(prompt).getTitle().toString());
        // The negative button is the never choice; after it, a launch that would otherwise qualify
        // shows no prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        SettingsScreenTest.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

package zenbeza.rcg.com.zenbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    static WallpaperSettings launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), WallpaperSettings.class);
        return Robolectric.buildActivity(WallpaperSettings.class, intent).setup().get();
    }

    @Test
    public void opensWithBarsSectionsAndFetchesListsOnFirstLaunch() throws Exception {
        Host.startServer();
        WallpaperSettings activity = launch();

        LinearLayout root = (LinearLayout) activity.findViewById(R.id.rootView).getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_bar).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.sync_enabled)).isChecked());
        assertEquals("On", ((TextView) activity.findViewById(R.id.enable_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actions_layout).getVisibility());
        assertEquals("Press Home To Update...", ((TextView) activity.findViewById(R.id.current)).getText().toString());

        PreferenceScreen screen = activity.getPreferenceScreen();
        for (String key : new String[] {"sync_frequency", "use_data", "blur_radius", "color_overlay_darkness",
                "show_notifications", "share_ww", "rate_ww", "try_fcm"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        for (String key : new String[] {"disable_muzei", "nearby_images", "refresh_on_change_only",
                "use_time_of_day", "use_season"}) {
            assertNull(key, screen.findPreference(key));
        }
        assertEquals("1 hour", screen.findPreference("sync_frequency").getSummary().toString());
        assertTrue(Host.prefs().getBoolean("settings_updated_1", false));

        Host.until(() -> Host.prefs().contains("curated_json") && Host.prefs().contains("block_list"));
        assertTrue(Host.prefs().getString("curated_json", "").contains("/image/"));
        assertTrue(Host.prefs().getStringSet("block_list", null).size() > 0);

        TextView status = (TextView) activity.findViewById(R.id.status);
        ChangeWallpaperService.triggerStatusStarting(activity);
        Host.until(() -> status.getText().toString().equals("Updating now..."));
        Host.prefs().edit().putString("last_update_status", "WiFi not available").commit();
        ChangeWallpaperService.triggerStatusUpdate(activity);
        Host.until(() -> status.getText().toString().equals("Update failed: WiFi not available"));
    }
}

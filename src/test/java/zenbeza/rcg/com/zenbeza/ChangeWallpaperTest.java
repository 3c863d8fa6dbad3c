/*
 * Tests the wallpaper change end to end under Robolectric against the local HTTP server that Host
 * starts, with the device in London on WiFi. Most tests write settings into the default shared
 * preferences and trigger a change through Host.change, the skip button or the service intent.
 * They then wait with Host.until until the system wallpaper becomes a different Bitmap object, and
 * read back what the service recorded, such as last_image_url, last_image_tag and
 * last_update_status. One test calls JSONCuratedParser directly, and season mirrors the
 * month-to-season table that expected tags end with.
 */
package zenbeza.rcg.com.zenbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * Native graphics mode makes Canvas drawing and PNG compression produce real pixels, which the
 * blur and darkness test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeWallpaperTest {
    /**
     * Indexed by Calendar.MONTH, where 0 is January: months 0, 1, 10 and 11 are Winter, 2 and 3
     * Spring, 4 to 7 Summer, and 8 and 9 Fall.
     */
    private static final String[] NORTH = {"Winter", "Winter", "Spring", "Spring", "Summer", "Summer",
            "Summer", "Summer", "Fall", "Fall", "Winter", "Winter"};
    /**
     * Base address of the shared server; the time-of-day test points the app elsewhere for a while
     * and restores this value in its finally block.
     */
    private String server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Also places the device in London with connected WiFi, so each test starts from that
        // location unless it calls Host.device.
        server = Host.start();
        prefs = Host.prefs();
    }

    /**
     * The southern hemisphere shifts the month by six: in July (month 6) the north gets NORTH[6] =
     * Summer and the south gets NORTH[(6 + 6) % 12] = NORTH[0] = Winter.
     */
    private static String season(boolean north) {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return north ? NORTH[month] : NORTH[(month + 6) % 12];
    }

    /** Runs one change with curated images for "light+rain" only, and returns the chosen URL. */
    private String changeWith(String curatedImages) {
        // With time of day and season off, the tag stays at the weather words alone, so it can
        // match the single curated key; commit writes synchronously, so the service reads these
        // values.
        prefs.edit().putBoolean("use_time_of_day", false).putBoolean("use_season", false)
                .putString("curated_json", "{\"light+rain\":[" + curatedImages + "]}").commit();
        // The wait compares object identity, so a new wallpaper is detected even when its pixels
        // equal the old ones.
        Bitmap before = Host.wallpaper();
        Host.change();
        Host.until(() -> Host.wallpaper() != before);
        return prefs.getString("last_image_url", null);
    }

    /**
     * The URL carries the size, e.g. image("good", 900, 600) gives <server>/image/900x600/good.png
     * with width 900 and height 600; the skip test parses those numbers back out of the chosen
     * URL.
     */
    private String image(String name, int width, int height) {
        return "{\"url\":\"" + server + "/image/" + width + "x" + height + "/" + name + ".png\",\"width\":"
                + width + ",\"height\":" + height + "}";
    }

    @Test
    public void skipButtonSetsAWallpaperChosenForTheWeather() {
        prefs.edit().putBoolean("show_notifications", true).commit();
        WallpaperSettings screen = SettingsScreenTest.launch();
        // Launching the screen fetches the curated list; waiting until it is stored means the skip
        // below chooses from it.
        Host.until(() -> prefs.contains("curated_json"));

        Bitmap before = Host.wallpaper();
        screen.findViewById(R.id.skip).performClick();
        // The click only queues the service intent; runServices handles it on this thread.
        Host.runServices();
        Host.until(() -> Host.wallpaper() != before);

        String url = prefs.getString("last_image_url", "");
        assertTrue(url, url.startsWith(server + "/image/") && url.contains("curated-rain"));
        // Captures the two numbers of the /image/WxH/ path; the wallpaper must have exactly those
        // dimensions, so the image is set at its own size.
        Matcher size = Pattern.compile("/image/(\\d+)x(\\d+)/").matcher(url);
        assertTrue(size.find());
        assertEquals(Integer.parseInt(size.group(1)), Host.wallpaper().getWidth());
        assertEquals(Integer.parseInt(size.group(2)), Host.wallpaper().getHeight());

        String tag = prefs.getString("last_image_tag", "");
        // Expected tag shape is weather words, then further words, then the season; London lies in
        // the north, so season(true) applies.
        assertTrue(tag, tag.startsWith("light+rain+") && tag.endsWith("+" + season(true)));
        assertEquals("Successful", prefs.getString("last_update_status", null));
        assertEquals("in London", prefs.getString("last_image_city", null));
        TextView status = (TextView) screen.findViewById(R.id.status);
        Host.until(() -> status.getText().toString().startsWith("Last updated "));

        // Notification id 1 is the image notification, shown because show_notifications was
        // switched on first; it must offer Next and then Download.
        Notification shown = shadowOf(Host.notifications()).getNotification(1);
        assertNotNull(shown);
        assertEquals("Unnamed Image", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Next", shown.actions[0].title.toString());
        assertEquals("Download", shown.actions[1].title.toString());
        Host.until(() -> prefs.getLong("last_updated_block_list", 0) > 0);
    }

    @Test
    public void gatesStopTheChangeUntilItMayRun() {
        // Each gate below is met in turn, and each failing one must leave a status and, for the
        // first two, a notification (ids 4 and 3).
        prefs.edit().putBoolean("sync_enabled", false).putBoolean("widget_force", true).commit();
        Host.change();
        assertEquals("Disabled", prefs.getString("last_update_status", null));
        assertNotNull(shadowOf(Host.notifications()).getNotification(4));

        prefs.edit().putBoolean("sync_enabled", true).commit();
        Host.device(51.5, -0.12, false);
        Host.change();
        assertEquals("WiFi not available", prefs.getString("last_update_status", null));
        assertNotNull(shadowOf(Host.notifications()).getNotification(3));
        assertTrue(prefs.getBoolean("shown_wifi_warning_once", false));

        // From here startActionChange is called directly rather than Host.change, because
        // Host.change resets last_updated and last_updated_widget, which are the guards under
        // test; widget_force staying true shows the change did not run.
        Host.device(51.5, -0.12, true);
        long now = System.currentTimeMillis();
        prefs.edit().putBoolean("widget_force", true).commit();
        prefs.edit().putLong("last_updated", now - 60000).commit();
        ChangeWallpaperService.startActionChange(Host.app());
        Host.runServices();
        assertTrue("15-minute guard", prefs.getBoolean("widget_force", false));

        // With last_updated cleared, only the widget stamp one second ago blocks; at six seconds
        // ago the change runs, clears widget_force and stamps last_updated_widget at or after now.
        prefs.edit().putLong("last_updated", 0).putLong("last_updated_widget", now - 1000).commit();
        ChangeWallpaperService.startActionChange(Host.app());
        Host.runServices();
        assertTrue("5-second throttle", prefs.getBoolean("widget_force", false));

        prefs.edit().putLong("last_updated_widget", now - 6000).commit();
        ChangeWallpaperService.startActionChange(Host.app());
        Host.runServices();
        assertFalse(prefs.getBoolean("widget_force", true));
        assertTrue(prefs.getLong("last_updated_widget", 0) >= now);
        Host.until(() -> Host.wallpaper() != null);
        assertEquals("Successful", prefs.getString("last_update_status", null));
    }

    @Test
    public void tagNamesTimeOfDayAndSeasonForBothHemispheres() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Shifts the default zone so local time is near noon, e.g. UTC 09:xx gives offset 3 and
        // GMT+03:00 gives 12:xx, keeping every ±30 minute and −2 hour time inside the same day.
        int offset = 12 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        HttpServer places = null;
        try {
            LocalTime now = LocalTime.now();
            // substring(0, 5) keeps HH:mm and drops the seconds and fractions of
            // LocalTime.toString.
            String before = now.minusMinutes(30).toString().substring(0, 5);
            String after = now.plusMinutes(30).toString().substring(0, 5);
            // Each row is latitude (also the place name suffix), sunrise, sunset and expected tag:
            // sunset two hours ago gives night, sunrise half an hour ago gives sunrise, sunrise
            // half an hour ahead gives dawn, sunset half an hour ago gives dusk, sunset half an
            // hour ahead gives sunset, and latitude -40 in daytime gives no time word plus the
            // southern season.
            String[][] cases = {
                    {"10", "06:00", now.minusHours(2).toString().substring(0, 5), "clear+sky+night+" + season(true)},
                    {"20", before, "20:00", "clear+sky+sunrise+" + season(true)},
                    {"30", after, "20:00", "clear+sky+dawn+" + season(true)},
                    {"40", "06:00", before, "clear+sky+dusk+" + season(true)},
                    {"50", "06:00", after, "clear+sky+sunset+" + season(true)},
                    {"-40", "06:00", "20:00", "clear+sky+" + season(false)},
            };
            // A second server serves a copy of the shared data files plus a places.tsv written for
            // these cases.
            File dir = Files.createTempDirectory("places").toFile();
            for (String name : new String[] {"photos.tsv", "curated.json", "blocked.json"}) {
                Files.copy(new File("stubs/standin", name).toPath(), new File(dir, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Each row is named Place<lat>, has the case latitude, longitude 10 and the
            // description "clear sky", which is why every expected tag starts with clear+sky.
            StringBuilder tsv = new StringBuilder("name\tlat\tlon\tdescription\tsunrise\tsunset\n");
            for (String[] c : cases) {
                tsv.append("Place").append(c[0]).append('\t').append(c[0]).append("\t10\tclear sky\t")
                        .append(c[1]).append('\t').append(c[2]).append('\n');
            }
            Files.write(new File(dir, "places.tsv").toPath(), tsv.toString().getBytes("UTF-8"));
            // Six 800x600 images, one per case, all under the "clear+sky" key.
            String images = "";
            for (String[] c : cases) {
                images += (images.isEmpty() ? "" : ",") + image("place" + c[0], 800, 600);
            }
            prefs.edit().putString("curated_json", "{\"clear+sky\":[" + images + "]}").commit();
            places = StandInServer.start(0, dir);
            System.setProperty("zenbeza.server", "http://127.0.0.1:" + places.getAddress().getPort());

            for (String[] c : cases) {
                // Moves the device to the latitude of one row, with the same longitude 10 the row
                // carries.
                Host.device(Double.parseDouble(c[0]), 10, true);
                Bitmap previous = Host.wallpaper();
                Host.change();
                Host.until(() -> Host.wallpaper() != previous);
                assertEquals(c[3], prefs.getString("last_image_tag", null));
            }
        } finally {
            TimeZone.setDefault(zone);
            System.setProperty("zenbeza.server", server);
            if (places != null) {
                places.stop(0);
            }
        }
    }

    @Test
    public void curatedTagFallsBackByDroppingTheLastWord() throws Exception {
        // Two keys, "a+b" and "a", each with one image whose URL names its key.
        String json = "{\"a+b\":[{\"url\":\"ab\",\"width\":800,\"height\":600}],"
                + "\"a\":[{\"url\":\"a\",\"width\":800,\"height\":600}]}";
        // "a+b+c" has no key, so the last word is dropped and "a+b" matches; "a+c" falls back to
        // "a".
        assertEquals("ab", JSONCuratedParser.getCuratedImagesForTag(json, "a+b+c").get(0).url);
        assertEquals("a", JSONCuratedParser.getCuratedImagesForTag(json, "a+c").get(0).url);
        // "b+a" shortens only to "b", which has no key, so the result is empty; input that is not
        // JSON also gives an empty list rather than an exception.
        assertTrue(JSONCuratedParser.getCuratedImagesForTag(json, "b+a").isEmpty());
        assertTrue(JSONCuratedParser.getCuratedImagesForTag("not json", "a").isEmpty());
    }

    @Test
    public void choiceSkipsRecentBlockedPortraitAndTinyImagesThenFallsBack() {
        String recent = server + "/image/800x600/recent.png";
        String listed = server + "/image/800x600/listed.png";
        String mine = server + "/image/800x600/mine.png";
        // The first three entries below are excluded in three ways: as recently shown, on the
        // block list, or blocked by the user.
        prefs.edit().putStringSet("last_image_urls", new HashSet<>(Arrays.asList(recent)))
                .putStringSet("block_list", new HashSet<>(Arrays.asList(listed)))
                .putStringSet("user_blocked_images", new HashSet<>(Arrays.asList(mine))).commit();
        // Of the six entries, portrait is taller than wide and tiny is 100x80, so only good at
        // 900x600 is expected.
        String chosen = changeWith(String.join(",", image("recent", 800, 600), image("listed", 800, 600),
                image("mine", 800, 600), image("portrait", 600, 800), image("tiny", 100, 80),
                image("good", 900, 600)));
        assertEquals(server + "/image/900x600/good.png", chosen);

        // The single 2000x1000 entry is not chosen; a URL ending /image/WxH/p<digits>.png shows
        // the image came from outside the curated list, and it still gets a name.
        chosen = changeWith(image("huge", 2000, 1000));
        assertTrue(chosen, chosen.matches(".*/image/\\d+x\\d+/p\\d+\\.png"));
        assertFalse(prefs.getString("last_image_name", "").isEmpty());
    }

    @Test
    public void locationThatArrivesAfterTheServiceStopsStillChangesTheWallpaper() {
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        Location london = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // With no last known location, the service has to wait for an update; the saved London fix
        // is delivered later.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ChangeWallpaperService.startActionChange(Host.app());
        // Built from the queued intent and started as Android would, rather than by runServices,
        // so the service can stop itself and be destroyed before the location arrives.
        ServiceController<ChangeWallpaperService> service = Robolectric.buildService(ChangeWallpaperService.class,
                shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
        Host.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(lm).simulateLocation(london);
        Host.until(() -> Host.wallpaper() != null);
        assertEquals("in London", prefs.getString("last_image_city", null));
    }

    @Test
    public void noNearbyResultsRetriesWithoutLocation() {
        prefs.edit().putBoolean("nearby_images", true).putBoolean("use_time_of_day", false)
                .putBoolean("use_season", false).commit();
        // Latitude 0, longitude -160 is the point where the nearby search is expected to find
        // nothing; the service then sets skip_location and queues another change, which
        // runServices handles.
        Host.device(0, -160, true);
        Host.change();
        Host.until(() -> prefs.getBoolean("skip_location", false));
        assertNotNull(shadowOf(Host.app()).peekNextStartedService());
        Host.runServices();
        Host.until(() -> Host.wallpaper() != null);
        assertFalse(prefs.getBoolean("last_request_used_location", true));
        assertEquals("heavy+rain", prefs.getString("last_image_tag", null));
    }

    @Test
    public void blurAndDarknessChangeThePixels() throws Exception {
        // The left half is black and the right half from x = 400 is white, giving one sharp
        // vertical edge.
        Bitmap edge = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(edge);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(400, 0, 800, 600, white);
        File file = File.createTempFile("edge", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            edge.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String image = "{\"url\":\"file://" + file.getAbsolutePath() + "\",\"width\":800,\"height\":600}";

        prefs.edit().putInt("blur_radius", 10).putInt("color_overlay_darkness", 0).commit();
        changeWith(image);
        Bitmap blurred = Host.wallpaper();
        assertEquals(Color.BLACK, blurred.getPixel(100, 300));
        assertEquals(Color.WHITE, blurred.getPixel(700, 300));
        // x = 398 lies two pixels left of the edge; with radius 10 its red channel must be a mix,
        // strictly between 20 and 235, while pixels far from the edge stay pure.
        int nearEdge = Color.red(blurred.getPixel(398, 300));
        assertTrue("blurred edge " + nearEdge, nearEdge > 20 && nearEdge < 235);

        // Clearing last_image_urls stops the same URL from being skipped as recent on the second
        // change.
        prefs.edit().putInt("blur_radius", 0).putInt("color_overlay_darkness", 50)
                .putStringSet("last_image_urls", new HashSet<String>()).commit();
        changeWith(image);
        int darkened = Color.red(Host.wallpaper().getPixel(700, 300));
        // Darkness 50 roughly halves white, so red 255 must land between 115 and 140, while black
        // stays black.
        assertTrue("darkened white " + darkened, darkened > 115 && darkened < 140);
        assertEquals(Color.BLACK, Host.wallpaper().getPixel(100, 300));
    }
}

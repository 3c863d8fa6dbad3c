package zenbeza.rcg.com.zenbeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Does the host's part around the app under Robolectric: the stand-in server, the device's
 * location and WiFi, and running the services that the app starts, as Android would.
 */
public final class Host {
    private static HttpServer server;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts the stand-in server once and points every server address of the app at it. */
    public static String startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, new File("stubs/standin"));
        }
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("zenbeza.server", address);
        return address;
    }

    /** Gives the device a last known location and connected WiFi, with the permissions to use them. */
    public static void device(double lat, double lng, boolean wifi) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SET_WALLPAPER);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a change as the alarm does, with the guards reset, and runs the service. */
    public static void change() {
        prefs().edit().putLong("last_updated", 0).putLong("last_updated_widget", 0)
                .putString("previous_weather", null).commit();
        ChangeWallpaperService.startActionChange(app());
        runServices();
    }

    /** The bitmap last set as the wallpaper, or null. */
    public static Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Runs the services the app has started, as Android would, until none is left. */
    public static int runServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            count++;
            String name = intent.getComponent().getClassName();
            if (name.equals(ChangeWallpaperService.class.getName())) {
                Robolectric.buildService(ChangeWallpaperService.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }
}

package zenbeza.rcg.com.zenbeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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

    /** Starts the stand-in server and gives the device a location in London and WiFi. */
    public static String start() throws Exception {
        String address = startServer();
        device(51.5, -0.12, true);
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

    /**
     * Runs the main looper until the condition holds, while background threads do their work; its
     * clock goes on as the real one does.
     */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The bitmap last set as the wallpaper, or null. */
    public static Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** The texts of the toasts shown in windows of their own. */
    public static String toasts() {
        StringBuilder texts = new StringBuilder();
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            texts.append(text(view));
        }
        return texts.toString();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Runs the changes the app has started, as Android would, until none is left, and returns the
     * other services it started.
     */
    public static List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ChangeWallpaperService.class.getName())) {
                Robolectric.buildService(ChangeWallpaperService.class, intent).create().get()
                        .onHandleIntent(intent);
            } else {
                others.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}

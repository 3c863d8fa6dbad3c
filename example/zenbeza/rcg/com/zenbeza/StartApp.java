package zenbeza.rcg.com.zenbeza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would: the host's part only. It starts the stand-in server, gives the
 * device a location and WiFi, launches the settings screen from the launcher, presses Skip, runs
 * the service that the app starts, then prints what the screen shows and saves a screenshot.
 * Run it with the README's start command; -Dlat and -Dlng choose the place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + Host.startServer());
        Host.device(Double.parseDouble(System.getProperty("lat", "51.5")),
                Double.parseDouble(System.getProperty("lng", "-0.12")), true);

        WallpaperSettings screen = SettingsScreenTest.launch();
        Host.until(() -> Host.prefs().contains("curated_json"));

        screen.findViewById(R.id.skip).performClick();
        Host.runServices();
        Host.until(() -> Host.wallpaper() != null);

        Bitmap wallpaper = Host.wallpaper();
        System.out.println("Wallpaper: " + Host.prefs().getString("last_image_url", null)
                + " (" + wallpaper.getWidth() + "x" + wallpaper.getHeight() + ")");
        System.out.println("Current tag: " + ((TextView) screen.findViewById(R.id.current)).getText());
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.status)).getText());

        View decor = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}

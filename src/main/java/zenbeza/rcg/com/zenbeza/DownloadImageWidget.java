package zenbeza.rcg.com.zenbeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the current wallpaper's original image to the public Pictures folder.
 */
public class DownloadImageWidget extends BroadcastReceiver {
    public static final String DOWNLOAD_ACTION = "zenbeza.rcg.com.zenbeza.DOWNLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DOWNLOAD_ACTION.equals(intent.getAction())) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        final String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_image_url", null);
        if (url == null) {
            WallpaperToast.showErrorToast(appContext, "No image to download yet");
            return;
        }

        Log.i(Constants.TAG, "Downloading " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = download(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            WallpaperToast.showInfoToast(appContext, "Saved to " + file.getAbsolutePath());
                        } else {
                            WallpaperToast.showErrorToast(appContext, "Failed to download image");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @return the saved file, or null on any failure
     */
    private static File download(String url) {
        byte[] data = WeatherHttpClient.getBytes(url);
        if (data == null) {
            return null;
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(Constants.TAG, "Could not create " + dir);
            return null;
        }

        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "wallpaper_" + System.currentTimeMillis() + ".jpg";
        }

        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            Log.i(Constants.TAG, "Saved image to " + file.getAbsolutePath());
            return file;
        } catch (Exception e) {
            Log.e(Constants.TAG, "Failed to save image: " + e.getLocalizedMessage());
            return null;
        }
    }
}

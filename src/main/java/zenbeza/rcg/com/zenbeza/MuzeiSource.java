/*
 * Acts as a Muzei art source that publishes the wallpaper chosen by ChangeWallpaperService instead
 * of fetching art itself. An update starts that service, waits five seconds, and then reads the
 * image URL, name and tag that are stored in default shared preferences. The "last_muzei_url" key
 * records what was last published, so an unchanged URL leads to a retry instead of a repeat
 * publish. The subscribe and enable callbacks keep a "muzei_enabled" flag in the same preferences.
 */
package zenbeza.rcg.com.zenbeza;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MuzeiSource extends RemoteMuzeiArtSource {
    public MuzeiSource() {
        super(Constants.TAG);
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        Log.d(Constants.TAG, "Starting update for Muzei...");
        try {
            // The sleep below gives the service time to store a new image. If it takes longer than
            // that, the old URL is still stored, and the check below throws RetryException.
            ChangeWallpaperService.startActionChange(this);
            Thread.sleep(5000);
            Log.d(Constants.TAG, "Wait complete, checking for updated URL...");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lastUrl = prefs.getString("last_image_url", null);
            String lastMuzeiUrl = prefs.getString("last_muzei_url", null);
            // Both cases throw RetryException: a null URL, where no image has been stored yet, and
            // a URL that has already been published. The base class then retries later.
            if (lastUrl == null || lastUrl.equals(lastMuzeiUrl)) {
                Log.w(Constants.TAG, "URL and last used Muzei URL are the same, skipping to try again.");
                throw new RetryException();
            }

            String lastTitle = prefs.getString("last_image_name", null);
            String lastConditions = prefs.getString("last_image_tag", null);
            // If UTF-8 decoding fails, the raw tag is kept for the byline. URLDecoder turns "+"
            // into a space, so "light+rain" becomes "light rain" before title-casing.
            String decodedTag = lastConditions;
            try {
                decodedTag = URLDecoder.decode(lastConditions, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(Constants.TAG, "Failed to decode last tag: " + e.getLocalizedMessage());
            }

            publishArtwork(new Artwork.Builder()
                    .imageUri(Uri.parse(lastUrl))
                    .title(lastTitle)
                    .byline(WallpaperSettings.toTitleCase(decodedTag))
                    .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl)))
                    .build());
            // The URL is stored only after publishArtwork runs. This is what lets the check above
            // skip the next run when no new image has been chosen.
            SharedPreferences.Editor e = prefs.edit();
            e.putString("last_muzei_url", lastUrl);
            e.commit();

            String intervalString = prefs.getString("sync_frequency", BootReceiver.DEFAULT_SYNC_FREQUENCY);

            // The setting is held as a string of seconds, so "3600" gives 3,600,000 ms and the
            // next update is scheduled one hour from now.
            long interval = Long.parseLong(intervalString) * 1000;

            scheduleUpdate(System.currentTimeMillis() + interval);
        } catch (InterruptedException e) {
            Log.e(Constants.TAG, "Sleep interrupted.");
            throw new RetryException();
        }
    }

    @Override
    protected void onSubscriberAdded(ComponentName subscriber) {
        super.onSubscriberAdded(subscriber);
        Log.d(Constants.TAG, "Subscriber added as Muzei source...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("muzei_enabled", true);
        e.commit();
        // Exposes Muzei's built-in "next artwork" command, which leads back into onTryUpdate.
        setUserCommands(new int[] {BUILTIN_COMMAND_ID_NEXT_ARTWORK});
    }

    @Override
    protected void onSubscriberRemoved(ComponentName subscriber) {
        super.onSubscriberRemoved(subscriber);
        Log.d(Constants.TAG, "Subscriber removed as Muzei source...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("muzei_enabled", false);
        e.commit();
    }

    @Override
    protected void onEnabled() {
        super.onEnabled();
        Log.d(Constants.TAG, "Enabled as Muzei source...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("muzei_enabled", true);
        e.commit();
        setUserCommands(new int[] {BUILTIN_COMMAND_ID_NEXT_ARTWORK});

    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        Log.d(Constants.TAG, "Disabled as Muzei source...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("muzei_enabled", false);
        e.commit();
    }
}

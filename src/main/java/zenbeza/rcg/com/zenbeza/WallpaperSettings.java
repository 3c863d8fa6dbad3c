/*
 * Runs the wallpaper settings screen. onCreate records an analytics screen view, migrates old
 * preference flags and registers a receiver for status broadcasts. onPostCreate then builds the
 * preference categories, the enable switch and the action buttons; while first_launch is still set
 * it also fetches the curated and block lists, and it may prompt about the package
 * zenbeza.rcg.com.tags. The default SharedPreferences are the state shared with the rest of the
 * app: forceRefresh zeroes last_updated and starts ChangeWallpaperService, and updateCurrentStatus
 * reads last_image_tag, last_update_status and last_updated back into the status text. onPause
 * acts on the changesMade flag, clears first_launch and unregisters the receiver, and onResume
 * registers it again.
 */
package zenbeza.rcg.com.zenbeza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class WallpaperSettings extends PreferenceActivity {
    /**
     * Set when the screen should force a new wallpaper on leaving. onPause calls forceRefresh when
     * it is true and then clears it, and onPause also sets it on the first launch.
     */
    boolean changesMade = false;
    /**
     * Registration runs in onCreate, so the first onResume sees true and skips registering a
     * second time. onPause unregisters and sets it false, so each later onResume registers exactly
     * one receiver.
     */
    boolean receiverRegistered = false;

    /**
     * Replaced by a fresh instance on each registerUpdateReceiver call; onPause unregisters
     * whichever instance is current.
     */
    UpdateStatusReceiver receiver;

    /**
     * @param s
     * @return title cased version of string
     */
    public static String toTitleCase(String s) {

        // A null input is returned as null rather than throwing.
        if (s == null) {
            return null;
        }

        // space starts true, so the first non-whitespace character is title-cased, and every later
        // character of a word is lower-cased. Example: "heavy RAIN" becomes "Heavy Rain".
        boolean space = true;
        StringBuilder builder = new StringBuilder(s);
        // setCharAt never changes the length, so the bound read once stays valid for the whole
        // loop.
        final int len = builder.length();

        for (int i = 0; i < len; ++i) {
            char c = builder.charAt(i);
            if (space) {
                if (!Character.isWhitespace(c)) {
                    // Convert to title case and switch out of whitespace
                    // mode.
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } else if (Character.isWhitespace(c)) {
                // Whitespace characters are left as they are; the next non-whitespace character
                // starts a new word.
                space = true;
            } else {
                // Lower-cases the rest of the word, for example "RAIN" becomes "Rain" after its
                // first letter.
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the rest of setup, so failures in the steps below are
        // reported.
        Crashlytics.start(this);

        //Obtain a Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // A new tracker is created for each hit in this class; the screen name "Settings" labels
        // this app-view hit.
        Tracker t = analytics.newTracker(Constants.ANALYTICS_ID);
        t.setScreenName("Settings");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The migration runs before onPostCreate builds the preference UI, so the screens show the
        // migrated values.
        uprevSettings();

        // Broadcasts sent while the screen is open update the status text through
        // UpdateStatusReceiver.
        registerUpdateReceiver();
    }

    /**
     * One-time migration guarded by settings_updated_1. On its first run it forces four flags to
     * fixed values, marks itself done and drops the older settings_updated marker; every later run
     * does nothing.
     */
    private void uprevSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.getBoolean("settings_updated_1", false)) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("refresh_on_change_only", false);
            editor.putBoolean("nearby_images", false);
            editor.putBoolean("use_time_of_day", true);
            editor.putBoolean("use_season", true);

            editor.putBoolean("settings_updated_1", true);

            if (prefs.contains("settings_updated")) {
                // The old marker is removed through its own editor and applied asynchronously,
                // separately from the batch committed below.
                prefs.edit().remove("settings_updated").apply();
            }

            // commit writes synchronously, so the migrated flags are stored before onPostCreate
            // reads them.
            editor.commit();
        }
    }

    /**
     * Each call listens for both status actions on a new receiver and sets the flag that onPause
     * and onResume use to pair registration with unregistration.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("zenbeza.rcg.com.zenbeza.STATUS_UPDATE");
        filter.addAction("zenbeza.rcg.com.zenbeza.STATUS_STARTING");
        receiver = new UpdateStatusReceiver();
        registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // "first_launch" stays true until the first onPause clears it, so the curated list and the
        // block list are fetched on every creation before that first pause.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_launch", true)) {
            Log.i(Constants.TAG, "First launch detected! Fetching curated list...");
            // Both tasks fetch in the background and store their results in default preferences
            // (curated_json and block_list) when they finish.
            JSONCuratedTask task = new JSONCuratedTask();
            task.execute();
            new JSONBlockTask().execute();
        }

        SharedPreferences prefs2 = this.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // sync_enabled_two is seeded as true only when the key is absent, so a value written
        // earlier by the enable switch is kept.
        if (!prefs2.contains("sync_enabled_two")) {
            SharedPreferences.Editor editor = prefs2.edit();
            editor.putBoolean("sync_enabled_two", true);
            editor.commit();
        }

        // May show the zenbeza.rcg.com.tags dialog before the preference screen is built.
        checkOtherApps();
        setupSimplePreferencesScreen();

        // The prompt thresholds are 2 days and 4 launches; AppRater decides whether to show
        // anything when show() is called.
        AppRater appRater = new AppRater(this);
        appRater.setDaysBeforePrompt(2);
        appRater.setLaunchesBeforePrompt(4);
        appRater.setPhrases("Enjoying " + Constants.APP_TITLE + "?",
                "If you are enjoying " + Constants.APP_TITLE + ", please rate us in the Play Store!",
                "Rate Us!", "Later", "Don't Ask Again");
        appRater.show();
    }

    /**
     * Builds the single-pane settings UI, including the toolbar, the enable
     * switch and the preference listeners.
     */
    private void setupSimplePreferencesScreen() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When muzei_enabled is true the screen is reduced: image options, notifications, use_data
        // and the enable bar are left out or hidden, and disable_muzei stays visible.
        boolean isMuzei = prefs.getBoolean("muzei_enabled", false);

        // pref_fake is loaded first so a PreferenceScreen exists before categories are added. Each
        // header is added just before the XML it introduces, so those items are listed under it.
        addPreferencesFromResource(R.xml.pref_fake);
        PreferenceCategory fakeHeader = new MyPreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_data_sync);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_data_sync);

        if (!isMuzei) {
            // only show these options if it's not the muzei distribution.
            PreferenceCategory fakeHeader_three = new MyPreferenceCategory(this);
            fakeHeader_three.setTitle(R.string.pref_header_image_opts);
            getPreferenceScreen().addPreference(fakeHeader_three);
            addPreferencesFromResource(R.xml.pref_image_opts);

            PreferenceCategory fakeHeader_two = new MyPreferenceCategory(this);
            fakeHeader_two.setTitle(R.string.pref_header_notifications);
            getPreferenceScreen().addPreference(fakeHeader_two);
            addPreferencesFromResource(R.xml.pref_notifications);

        }

        PreferenceCategory fakeHeader_four = new MyPreferenceCategory(this);
        fakeHeader_four.setTitle(R.string.pref_header_more);
        getPreferenceScreen().addPreference(fakeHeader_four);
        addPreferencesFromResource(R.xml.pref_more);

        // The content view is set after the preferences are added. The layout supplies the views
        // looked up below: the enable switch, status text and action buttons.
        setContentView(R.layout.preferences);

        // The toolbar is inserted at index 0 of the view two levels above rootView, which places
        // it above the rest of the content; the cast requires that view to be a LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(R.id.rootView).getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.toolbar, root, false);

        // setElevation exists only from Lollipop (API 21), so older versions show the toolbar
        // without elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setElevation(10);
        }
        root.addView(bar, 0);

        //add the enable switch
        boolean isEnabled = prefs.getBoolean("sync_enabled", true);

        // The enable switch drives the actions bar: the switch's state decides whether the bar is
        // shown.
        final TextView enableText = (TextView) findViewById(R.id.enable_text);
        final LinearLayout actionsView = (LinearLayout) findViewById(R.id.actions_layout);

        // The actions start hidden when syncing is off, which matches the switch state set below.
        if (!isEnabled) {
            actionsView.setVisibility(View.GONE);
        }

        Switch syncEnable = (Switch) findViewById(R.id.sync_enabled);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and does not trigger a refresh.
        syncEnable.setChecked(isEnabled);
        enableText.setText(isEnabled ? "On" : "Off");
        // Turning the switch on slides the actions in, schedules the alarm with -1, checks the
        // other package again and forces a refresh. Turning it off only slides the actions out.
        // Both paths store the new state.
        syncEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();

                SharedPreferences prefs2 = WallpaperSettings.this.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = prefs2.edit();

                if (isChecked) {
                    enableText.setText("On");
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_in);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Made visible when the slide-in starts so the view is seen moving in.
                            // The off branch hides it only at animation end, so the slide-out
                            // stays visible.
                            actionsView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    actionsView.startAnimation(anim);

                    //Schedule the alarm
                    BootReceiver.scheduleAlarm(WallpaperSettings.this, -1);
                    // Re-enabling may show the dialog about zenbeza.rcg.com.tags again if that
                    // package has its own sync turned on.
                    checkOtherApps();

                    // Passing true also sets widget_force for the refresh.
                    forceRefresh(true);
                } else {
                    enableText.setText("Off");
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_out);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionsView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    actionsView.startAnimation(animation);
                }
                // Both files get the same value for either state, keeping sync_enabled and
                // sync_enabled_two in step. commit blocks until each file is written.
                editor.putBoolean("sync_enabled", isChecked);
                editor2.putBoolean("sync_enabled_two", isChecked);
                editor.commit();
                editor2.commit();
            }
        });

        Preference disableMuzei = findPreference("disable_muzei");
        // In the muzei_enabled mode, disable_muzei clears the flag, starts a wallpaper change and
        // closes the screen. In the normal mode that preference is removed from the screen.
        if (isMuzei) {
            RelativeLayout enableBar = (RelativeLayout) findViewById(R.id.enable_bar);
            enableBar.setVisibility(View.GONE);

            disableMuzei.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    //disable the preference
                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("muzei_enabled", false);
                    e.commit();

                    //trigger a wallpaper change
                    ChangeWallpaperService.startActionChange(WallpaperSettings.this);

                    //close the settings
                    WallpaperSettings.this.finish();
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });
        } else {
            getPreferenceScreen().removePreference(disableMuzei);
        }

        // The status is filled from stored values before the buttons in the custom layout are
        // wired.
        updateCurrentStatus();
        setUpCurrentActions();

        final Preference share_ww = findPreference("share_ww");
        share_ww.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Log.i(Constants.TAG, "Share Weather Wallpaper!");

                //Share the app with your friends.
                try {
                    // The share text is the description resource followed by the link resource.
                    // Any exception while starting the chooser is only logged, so the screen stays
                    // open.
                    Intent i1 = new Intent(Intent.ACTION_SEND);
                    i1.setType("text/plain");
                    i1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

                    String sAux = getString(R.string.share_description);
                    sAux = sAux + getString(R.string.share_link);

                    i1.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i1, "Choose app:"));

                } catch (Exception e) {
                    Log.e(Constants.TAG, "Failed to send intent to share: " + e.getLocalizedMessage());
                }

                return false;
            }
        });

        final Preference try_fcm = findPreference("try_fcm");
        try_fcm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the market details page for zenbeza.rcg.com.tags through a market: URI.
                intent.setData(Uri.parse("market://details?id=zenbeza.rcg.com.tags"));
                startActivity(intent);
                return false;
            }
        });

        final Preference rate_ww = findPreference("rate_ww");
        rate_ww.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the market details page for this app's own package name.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
                return false;
            }
        });

        Preference time_of_day = findPreference("use_time_of_day");
        time_of_day.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Only marks that a refresh is needed; the refresh happens when onPause sees the
                // flag.
                changesMade = true;
                return false;
            }
        });

        Preference season = findPreference("use_season");
        season.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                changesMade = true;
                return false;
            }
        });

        if (isMuzei) {
            // use_data is dropped only in the muzei_enabled mode.
            Preference useData = findPreference("use_data");
            getPreferenceScreen().removePreference(useData);
        }

        //hide these options
        Preference useLocation = findPreference("nearby_images");
        Preference refreshOnChange = findPreference("refresh_on_change_only");
        // Removing these preferences only hides them. Values stored under their keys, such as the
        // ones uprevSettings writes, remain in storage. The lookups happen before removal because
        // findPreference cannot find them afterwards.
        getPreferenceScreen().removePreference(useLocation);
        getPreferenceScreen().removePreference(refreshOnChange);
        getPreferenceScreen().removePreference(time_of_day);
        getPreferenceScreen().removePreference(season);

        // Bind the summary of the sync frequency preference to its value.
        // When the value changes, the summary is updated to reflect it.
        bindPreferenceSummaryToValue(findPreference("sync_frequency"));
    }

    private void setUpCurrentActions() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Wires the skip, thumbs-down and download buttons from the custom layout, each acting on
        // the current wallpaper.
        final RelativeLayout skip = (RelativeLayout) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Constants.TAG, "Change wallpaper now!");
                // Skip disables itself for 5 seconds (5 * 1000 ms) after a tap, so repeated taps
                // within that window do not start more forced refreshes.
                skip.setEnabled(false);
                forceRefresh(true);

                // The Handler is created in onClick on the UI thread and binds to that thread's
                // looper, so the re-enable runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skip.setEnabled(true);
                    }
                }, 5 * 1000);
            }
        });

        boolean isMuzei = prefs.getBoolean("muzei_enabled", false);
        if (isMuzei) {
            // Skip is hidden in the muzei_enabled mode.
            skip.setVisibility(View.GONE);
        }

        final RelativeLayout thumbsDown = (RelativeLayout) findViewById(R.id.thumbs_down);
        thumbsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Constants.TAG, "Block wallpaper now!");

                AlertDialog.Builder b = new AlertDialog.Builder(WallpaperSettings.this);
                b.setTitle("What's wrong with this image?");
                // Index 0 blocks the current image. The other three choices only force a new
                // image. The order of this array is what the which checks below depend on.
                final CharSequence[] strings = {
                        "I never want to see it again.",
                        "It doesn't match the weather.",
                        "I see it too much.",
                        "It's just not that good.",
                };

                b.setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every choice is first sent as a Thumbs Down event whose action is the
                        // chosen text and whose label is last_image_url, or "No URL" if unset.
                        String previousImageUrl = prefs.getString("last_image_url", "No URL");

                        //Resolve the item clicked.
                        GoogleAnalytics analytics = GoogleAnalytics.getInstance(WallpaperSettings.this);
                        Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Thumbs Down")
                                .setAction(strings[which].toString())
                                .setLabel(previousImageUrl)
                                .build());

                        if (which == 0) {
                            // Blocking is handed off by broadcasting cycle_block to
                            // CycleImageWidget rather than being done here.
                            Intent intent = new Intent(WallpaperSettings.this, CycleImageWidget.class);
                            intent.setAction("cycle_block");
                            WallpaperSettings.this.sendBroadcast(intent);

                            WallpaperToast.showInfoToast(WallpaperSettings.this,
                                    WallpaperSettings.this.getString(R.string.thanks_block_toast));
                        } else {
                            forceRefresh(true);
                            WallpaperToast.showInfoToast(WallpaperSettings.this,
                                    WallpaperSettings.this.getString(R.string.thanks_feedback_toast));
                        }
                    }
                });

                b.show();
            }
        });

        final RelativeLayout download = (RelativeLayout) findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Constants.TAG, "Download wallpaper now!");

                // Download is handed off by broadcasting DOWNLOAD_ACTION to DownloadImageWidget.
                Intent intent = new Intent(WallpaperSettings.this, DownloadImageWidget.class);
                intent.setAction(DownloadImageWidget.DOWNLOAD_ACTION);
                WallpaperSettings.this.sendBroadcast(intent);
            }
        });
    }

    private void updateCurrentStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The defaults cover a fresh install: a hint as the tag, "Ready" as the status and 0 as
        // the last update time.
        final String currentTag = prefs.getString("last_image_tag",
                "Press Home to update...");
        final String lastStatus = prefs.getString("last_update_status", "Ready");
        final long lastUpdated = prefs.getLong("last_updated", 0);

        final TextView current = (TextView) findViewById(R.id.current);
        TextView status = (TextView) findViewById(R.id.status);

        // The tag is URL-decoded as UTF-8 before title casing. For example "light+rain" decodes to
        // "light rain" and then shows as "Light Rain". If the charset is unsupported, the raw tag
        // is shown.
        String decodedTag = currentTag;
        try {
            decodedTag = URLDecoder.decode(currentTag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(Constants.TAG, "Failed to decode last tag: " + e.getLocalizedMessage());
        }
        current.setText(toTitleCase(decodedTag));

        // A "Successful" status with last_updated 0, which forceRefresh writes, shows a hint
        // instead of a time. Otherwise PrettyTime gives a relative phrase such as "5 minutes ago".
        // Any status besides the three known strings is shown as a failure reason.
        switch (lastStatus) {
            case "Successful":
                if (lastUpdated == 0) {
                    status.setText("No updates in a while? Try toggling Enable");
                } else {
                    PrettyTime p = new PrettyTime();
                    String lastUpdatedString = p.format(new Date(lastUpdated));
                    status.setText("Last updated " + lastUpdatedString);
                }
                break;
            case "Controlled by Muzei":
                status.setText("Updates controlled by Muzei");
                break;
            case "Ready":
                status.setText("");
                break;
            default:
                status.setText("Update failed: " + lastStatus);
                break;
        }
    }

    /**
     * Runs when STATUS_STARTING arrives. The text stays until a STATUS_UPDATE makes
     * updateCurrentStatus rewrite it from stored values.
     */
    public void updateStatusNow() {
        TextView status = (TextView) findViewById(R.id.status);
        status.setText("Updating now...");
    }

    private void checkOtherApps() {
        // Acts only when zenbeza.rcg.com.tags is installed. It reads that package's
        // sync_enabled_two through a package context and shows dialog 1 if the value is true and
        // tag_installed_never_again is not set. If the context cannot be created, tagsWallEnabled
        // stays false and no dialog appears.
        if (isPackageExisted("zenbeza.rcg.com.tags")) {
            boolean tagsWallEnabled = false;
            try {

                Context otherContext =
                        this.createPackageContext("zenbeza.rcg.com.tags",
                                Context.CONTEXT_IGNORE_SECURITY);

                SharedPreferences prefs = otherContext.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                tagsWallEnabled = prefs.getBoolean("sync_enabled_two", false);

                SharedPreferences normalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                Log.d(Constants.TAG, "Tags Enabled: " + tagsWallEnabled);
                Log.d(Constants.TAG, "Popup Enabled: " + normalPrefs.getBoolean("tag_installed_never_again", false));

            } catch (PackageManager.NameNotFoundException e) {
                Log.d(Constants.TAG, e.getLocalizedMessage());
            }

            SharedPreferences normalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (tagsWallEnabled
                    && !normalPrefs.getBoolean("tag_installed_never_again", false)) {
                // showDialog(1) goes through onCreateDialog, which builds the same dialog for
                // every id.
                showDialog(1);
            }
        }
    }

    /**
     * Every caller in this class passes true except onPause after a non-first launch, which passes
     * false and so leaves widget_force untouched.
     */
    @SuppressLint("CommitPrefEdits")
    private void forceRefresh(boolean fromWidget) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        // last_updated of 0 also makes updateCurrentStatus show its hint until a new time is
        // stored. Putting null for previous_weather removes that key.
        editor.putLong("last_updated", 0l);
        editor.putString("previous_weather", null);
        if (fromWidget) {
            editor.putBoolean("widget_force", true);
        }
        // The commit is synchronous, so the reset values are written before ChangeWallpaperService
        // is started.
        editor.commit();

        ChangeWallpaperService.startActionChange(this);

        // The analytics label is the last image URL, or "No URL" if none is stored; this method
        // does not change it.
        String previousImageUrl = prefs.getString("last_image_url", "No URL");

        //Report the skipped image to Analytics
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Change Wallpaper")
                .setAction("Skip Image")
                .setLabel(previousImageUrl)
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is re-read because broadcasts sent while paused were missed; the receiver is
        // unregistered in onPause.
        updateCurrentStatus();
        if (!receiverRegistered) {
            registerUpdateReceiver();
        }

        // BootReceiver.alarmStarted is a static flag. While it is unset, opening the screen
        // schedules the alarm with -1.
        if (!BootReceiver.alarmStarted) {
            Log.w(Constants.TAG, "Alarm not set yet while resuming settings, scheduling...");
            BootReceiver.scheduleAlarm(this, -1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean wasFirstLaunch = false;
        // first_launch defaults to true and is cleared here, so the list fetch in onPostCreate
        // stops after the first pause. That first pause also forces a refresh with widget_force
        // set.
        if (prefs.getBoolean("first_launch", true)) {
            //always expire the cache on first launch
            changesMade = true;
            wasFirstLaunch = true;

            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("first_launch", false);
            e.commit();
        }

        if (changesMade) {
            //reset the timer to 0 to quickly force a change.
            forceRefresh(wasFirstLaunch);
            // Cleared after use, so the next pause forces a refresh only if something sets the
            // flag again.
            changesMade = false;
        }

        // Every onPause unregisters, which pairs with the single registration made in onCreate or
        // onResume.
        unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // bindPreferenceSummaryToValue passes the stored string or "", so that call never
            // hands in null.
            final String stringValue = value.toString();
            Log.i(Constants.TAG, "Preference updated: " + preference);

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                final ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entry values. In that case
                // the summary is cleared to null instead of indexing out of range.
                final int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                // Check if the sync frequency has changed.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperSettings.this);
                // This runs before the new value is saved, so the stored value is still the old
                // one. For example, stored "60" and new "180" leads to scheduleAlarm(this, 180).
                // On the initial bind the passed value comes from the same key, so the two match
                // whenever the key is stored.
                String current_sync_frequency = prefs.getString("sync_frequency", BootReceiver.DEFAULT_SYNC_FREQUENCY);

                if (!current_sync_frequency.equals(stringValue)) {
                    Log.d(Constants.TAG, "Detected change in frequency from " + current_sync_frequency + " to " + stringValue);
                    BootReceiver.scheduleAlarm(WallpaperSettings.this, Integer.parseInt(stringValue));
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true accepts the change, so the new value is then saved.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Builds the same dialog for any id; only showDialog(1) in checkOtherApps uses it. Positive
     * turns off sync in the other package, and neutral stores tag_installed_never_again so
     * checkOtherApps stops asking. The dialog cannot be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tags_installed_header))
                .setMessage(getString(R.string.tags_installed_message))
                .setPositiveButton(getString(R.string.tags_installed_disable),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Context otherContext =
                                            WallpaperSettings.this.createPackageContext("zenbeza.rcg.com.tags",
                                                    Context.CONTEXT_IGNORE_SECURITY);

                                    // zenbeza.rcg.com.tags_preferences is that package's
                                    // default-preferences file name (package name plus
                                    // "_preferences"), so this writes its sync_enabled setting.
                                    // myAppPrefs then receives the mirrored sync_enabled_two.
                                    SharedPreferences prefs = otherContext
                                            .getSharedPreferences("zenbeza.rcg.com.tags_preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putBoolean("sync_enabled", false);
                                    ed.commit();

                                    SharedPreferences prefs2 = otherContext
                                            .getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();
                                    editor2.putBoolean("sync_enabled_two", false);
                                    editor2.commit();

                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.d(Constants.TAG, "Failed to find other app.");
                                }
                            }
                        })
                .setNeutralButton(getString(R.string.tags_installed_dont_show_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only this app's own flag is written; the other package's
                                // settings are left as they are.
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(WallpaperSettings.this);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putBoolean("tag_installed_never_again", true);
                                ed.commit();
                            }
                        })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                        // Every key event, including Back, closes the whole settings screen rather
                        // than only the dialog, and is reported as consumed.
                        WallpaperSettings.this.finish();
                        return true;
                    }
                })
                .create();
    }

    /**
     * Linear scan over all installed applications comparing package names. It returns false when
     * the list is empty or has no match.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean found = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Fetches the curated list off the UI thread, and any exception yields null. onPostExecute
     * runs on the UI thread: it stores the raw string as curated_json with the current time in
     * last_updated_curated_list, and on null it only logs.
     */
    private class JSONCuratedTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            Log.d(Constants.TAG, "Starting curated list task.");

            String data = null;
            try {
                data = new CuratedHttpClient().getCuratedData();
            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to get curated list: " + e.getLocalizedMessage());
            }

            return data;
        }

        @Override
        protected void onPostExecute(String curated) {
            super.onPostExecute(curated);

            if (curated == null) {
                Log.e(Constants.TAG, "Got null curated list from server");
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperSettings.this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("curated_json", curated);
                ed.putLong("last_updated_curated_list", System.currentTimeMillis());
                ed.commit();

                Log.d(Constants.TAG, "Curated list updated");
            }
        }
    }

    /**
     * Download and parse run together in the background, so a failure in either yields null. On
     * success the set is stored as block_list and a toast reports its size. On null an error toast
     * is shown and the stored list is left unchanged.
     */
    private class JSONBlockTask extends AsyncTask<String, Void, HashSet<String>> {
        @Override
        protected HashSet<String> doInBackground(String... args) {
            Log.d(Constants.TAG, "Starting block list task.");

            HashSet<String> blocked = null;
            try {
                String data = new BlockedHttpClient().getBlockedData();
                blocked = JSONBlockedParser.getBlockedList(data);
            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to parse block list: " + e.getLocalizedMessage());
            }

            return blocked;
        }

        @Override
        protected void onPostExecute(HashSet<String> blocked) {
            super.onPostExecute(blocked);

            if (blocked == null) {
                WallpaperToast.showErrorToast(WallpaperSettings.this,
                        WallpaperSettings.this.getString(R.string.failed_update_block_toast));
                Log.e(Constants.TAG, "Got null blacklist from server");
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperSettings.this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putStringSet("block_list", blocked);
                ed.commit();

                WallpaperToast.showInfoToast(WallpaperSettings.this,
                        "Block list updated with " + blocked.size() + " entries.");
                Log.d(Constants.TAG,"Block list updated with " + blocked.size() + " entries.");
            }
        }
    }

    /**
     * Category header used for every section added in setupSimplePreferencesScreen; its title is
     * tinted with colorPrimary each time its view is bound.
     */
    public class MyPreferenceCategory extends  PreferenceCategory {
        public MyPreferenceCategory(Context context) {
            super(context);
        }

        @Override
        protected void onBindView(@NonNull View view) {
            super.onBindView(view);

            // The title is found by android.R.id.title inside the bound view, after
            // super.onBindView has filled it.
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may update views
     * directly. STATUS_UPDATE re-reads the stored status, and STATUS_STARTING shows "Updating
     * now...".
     */
    public class UpdateStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("zenbeza.rcg.com.zenbeza.STATUS_UPDATE")) {
                updateCurrentStatus();
            } else if (intent.getAction().equals("zenbeza.rcg.com.zenbeza.STATUS_STARTING")) {
                updateStatusNow();
            }
        }
    }
}

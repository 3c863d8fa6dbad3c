/*
 * Picks a wallpaper that matches the current weather and applies it from a background service. A
 * change request first passes preference, network and rate checks in onHandleIntent. A location
 * then comes from the last known fix or a single update. A weather task turns that location into a
 * search tag with time-of-day and season suffixes, and handleActionChange tries curated images
 * before an image search whose results come back to UIHandler. selectImageFromList picks an image,
 * beginWallpaperChangeWithImage records it and starts a download thread, and UIHandler blurs,
 * darkens and sets the bitmap. Most coordination state lives in the default SharedPreferences,
 * which each step reads and rewrites, and retries start the service again through forceRefresh or
 * startActionChange.
 */
package zenbeza.rcg.com.zenbeza;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import zenbeza.rcg.com.zenbeza.model.Weather;

/**
 * Each queued intent runs onHandleIntent on the IntentService worker thread. The weather, image
 * and wallpaper steps continue later through location callbacks on the main looper, AsyncTask
 * callbacks and UIHandler, after onHandleIntent has returned.
 */
public class ChangeWallpaperService extends IntentService {
	/**
	 * Created anew in handleActionChange, so it binds to the looper of the thread that calls it;
	 * that call comes from JSONWeatherTask.onPostExecute, which places it on the main thread. It
	 * is handed to the image search and to GetLargePhotoThread, which posts ID_SHOW_IMAGE to it.
	 */
	public UIHandler uiHandler;
	
	/**
	 * Bitmap being prepared as the wallpaper: set from an ID_SHOW_IMAGE message, overwritten in
	 * place by the blur, then replaced by the darkened copy before it is applied.
	 */
	private Bitmap tempImage;

	private LocationManager locationManager;
	private MyLocationListener locationListener;
	/**
	 * Set by MyLocationListener on any fix; the 30-second timer task in onHandleIntent reads it to
	 * decide whether to warn about a missing location.
	 */
	public boolean gotLocation = false;
	/**
	 * Indexed by Calendar.MONTH, which is 0-based: index 0 is January, so January is Winter here
	 * and Summer in seasons_south. Both arrays have 12 entries, one per month.
	 */
	private static final String[] seasons ={"Winter", "Winter", "Spring","Spring","Summer","Summer", "Summer", "Summer","Fall","Fall", "Winter", "Winter"};
	private static final String[] seasons_south ={"Summer", "Summer", "Fall","Fall","Winter","Winter", "Winter", "Winter","Spring","Spring", "Summer", "Summer"};

	/**
	 * Used in int arithmetic as milliseconds: 1000*60*60*24*1 = 86,400,000, which fits in an int,
	 * while a value of 25 or more would exceed the int range before the comparison widens it.
	 */
	private static final int BLOCK_LIST_FREQUENCY = 1; //days between updates
	/**
	 * Once the recent-URL history in last_image_urls holds this many entries,
	 * beginWallpaperChangeWithImage empties it so older images may be shown again.
	 */
	private static final int MAX_BEFORE_REPEAT = 20;
	
	/**
	 * Starts this service to change the wallpaper. If
	 * the service is already performing a task this action will be queued.
	 * @see IntentService
	 */
	public static void startActionChange(Context context) {
		Intent intent = new Intent(context, ChangeWallpaperService.class);
		// onHandleIntent never reads the action, so any intent delivered to this service runs the
		// full change.
		intent.setAction("zenbeza.rcg.com.zenbeza.action.CHANGE");
		context.startService(intent);
	}

	/**
	 * Carries no extras, so the status itself travels only through the last_update_status
	 * preference.
	 */
	public static void triggerStatusUpdate(Context context) {
		Intent intent = new Intent("zenbeza.rcg.com.zenbeza.STATUS_UPDATE");
		context.sendBroadcast(intent);
	}

	/**
	 * Sent at the start of every onHandleIntent run, before any check can end it.
	 */
	public static void triggerStatusStarting(Context context) {
		Intent intent = new Intent("zenbeza.rcg.com.zenbeza.STATUS_STARTING");
		context.sendBroadcast(intent);
	}

	public ChangeWallpaperService() {
		super("ChangeWallpaperService");
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	protected void onHandleIntent(Intent intent) {
		Log.i(Constants.TAG, "Intent received for changing wallpaper.");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isMuzei = prefs.getBoolean("muzei_enabled", false);

		triggerStatusStarting(this);

		// The status is reported here, and the run then continues: the sync, WiFi and 15-minute
		// checks below all test !isMuzei and so are bypassed, but the 5-second widget throttle
		// still applies.
		if (isMuzei) {

			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_update_status", "Controlled by Muzei");
			// commit writes synchronously, so the status is stored before the broadcast that
			// follows.
			e.commit();

			triggerStatusUpdate(this);
		}
		
		if (!isMuzei && !prefs.getBoolean("sync_enabled",true)) {
			Log.w(Constants.TAG,"Skipping update since disabled.");
			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_update_status", "Disabled");
			e.commit();

			// widget_force marks a refresh asked for from the widget; only then is the error
			// shown, on the main looper rather than this worker thread, and the flag is cleared so
			// it applies to this one request.
			if (prefs.getBoolean("widget_force", false)) {
				Handler mHandler = new Handler(getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						CycleImageWidget.showErrorNotification(ChangeWallpaperService.this, 3);
					}
				});
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("widget_force",false);
				editor.commit();
			}
			
			triggerStatusUpdate(this);
			
		}

		else {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Mobile data is allowed when use_data is set, or for a single run when use_data_once
			// is set; otherwise WiFi must be connected.
			if (!isMuzei && !prefs.getBoolean("use_data",false) && !prefs.getBoolean("use_data_once",false) && !mWifi.isConnected()) {

				Log.w(Constants.TAG,"Skipping update since WiFi not available, but required.");

				SharedPreferences.Editor e = prefs.edit();
				e.putString("last_update_status", "WiFi not available");
				e.commit();

				// The WiFi warning shows on a widget request, or the first time ever while
				// shown_wifi_warning_once is false; that flag is then set so scheduled runs do not
				// warn again.
				if (prefs.getBoolean("widget_force", false) || !prefs.getBoolean("shown_wifi_warning_once",false)) {
					Handler mHandler = new Handler(getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CycleImageWidget.showErrorNotification(ChangeWallpaperService.this, 2);
						}
					});
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("widget_force",false);
					if (!prefs.getBoolean("shown_wifi_warning_once",false)) {
						editor.putBoolean("shown_wifi_warning_once",true);
					}
					editor.commit();
				}

				triggerStatusUpdate(this);
			}

			else {

				// use_data_once is consumed as soon as the network check passes, even if a
				// throttle below then drops this run.
				if (prefs.getBoolean("use_data_once",false)) {
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("use_data_once",false);
					e.commit();
				}

				long lastUpdated = prefs.getLong("last_updated", 0);
				
				// 900000 ms is 15 minutes. last_updated is written when an image is chosen, so a
				// second alarm inside that window does nothing. forceRefresh sets last_updated to
				// 0, which makes the difference large enough to let a forced run through.
				if (!isMuzei && (System.currentTimeMillis() - lastUpdated < 900000L)) { //15 minutes
					Log.w(Constants.TAG, "Duplicate alarms scheduled. Time since last update: " + (System.currentTimeMillis() - lastUpdated));
				}

				else {
					long lastUpdatedFromWidget = prefs.getLong("last_updated_widget", 0);
					
					// A separate 5-second guard against repeated widget taps, keyed on
					// last_updated_widget, which is stamped just below only for widget-forced
					// runs.
					if (System.currentTimeMillis() - lastUpdatedFromWidget < 5000) {
						Log.w(Constants.TAG, "Trying to refresh too fast. Time since last update: " + (System.currentTimeMillis() - lastUpdatedFromWidget));
						//IGNORE IT
					}
					else {

						SharedPreferences.Editor editor = prefs.edit();
						if (prefs.getBoolean("widget_force",false)) {
							editor.putLong("last_updated_widget",System.currentTimeMillis());
						}
						// widget_force is cleared on every run that gets this far, so it does not
						// carry into a later request.
						editor.putBoolean("widget_force",false);
						editor.commit();

						// Kept in fields so MyLocationListener and the timer task can remove
						// updates after onHandleIntent has returned.
						locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						locationListener = new MyLocationListener();

						Location bestResult = null;
						float bestAccuracy = Float.MAX_VALUE;
						long bestTime = 0;

						//Get last known location as result
						long minTime = 0;

						// With minTime 0, any last known fix with a positive time enters the first
						// branch, and among those the smallest accuracy radius wins. For example,
						// fixes of 20 m and 150 m leave the 20 m one.
						List<String> matchingProviders = locationManager.getAllProviders();

						for (String providerString: matchingProviders) {

							Location location = locationManager.getLastKnownLocation(providerString);
							if (location != null) {
								float accuracy = location.getAccuracy();
								long time = location.getTime();

								if (time > minTime && accuracy < bestAccuracy) {

									bestResult = location;
									bestAccuracy = accuracy;
									bestTime = time;
								}

								else if (time < minTime &&
										bestAccuracy == Float.MAX_VALUE && time > bestTime){

									bestResult = location;
									bestTime = time;

								}
							}


						}

						// A known fix goes straight to the listener on this worker thread, so the
						// weather task starts without waiting for a provider.
						if (bestResult != null) {

							Log.d(Constants.TAG, "Using existing location.");
							locationListener.onLocationChanged(bestResult);
						}
						else {

							Log.d(Constants.TAG, "Starting location update as no current location known.");

							// A single update is requested from every provider. The first one to
							// answer wins, and the listener then removes the rest. The answers come
							// on the main looper, since this worker's looper quits once
							// onHandleIntent returns.
							for (String p: matchingProviders) {
								Log.d(Constants.TAG, "Requesting update for " + p);
								locationManager.requestSingleUpdate(p, locationListener, getMainLooper());
							}

							// The warning is armed at most once between successful changes:
							// show_location_warning is set false right after scheduling and set
							// back to true only when ID_SHOW_IMAGE applies a wallpaper.
							if (prefs.getBoolean("show_location_warning",true)) {
								// Timer runs the task on its own thread after 30000 ms. If no fix
								// has arrived by then, the user is notified, pending single
								// updates are removed and the run is reported as failed.
								Timer t = new Timer();
								t.schedule(new TimerTask() { 
									@Override
									public void run() { 						
										if (!gotLocation) {
											Log.e(Constants.TAG, "Failed to get location!");

											Intent intent = new Intent(ChangeWallpaperService.this, CycleImageWidget.class);
											intent.setAction("cycle_location");
											// Tapping the notification or its action broadcasts
											// cycle_location to CycleImageWidget.
											PendingIntent pendingIntent = PendingIntent.getBroadcast(ChangeWallpaperService.this, 0, intent, 0);

											NotificationCompat.Builder mBuilder =
													new NotificationCompat.Builder(ChangeWallpaperService.this)
											.setSmallIcon(android.R.drawable.ic_menu_gallery)
											.setPriority(NotificationCompat.PRIORITY_DEFAULT)
											.setContentTitle("Could not find your location")
											.setContentText("Please enable Location Services for Smart Weather Wallpaper to find you images.")
											.setStyle(new NotificationCompat.BigTextStyle()
											.bigText("Please enable Location Services for Smart Weather Wallpaper to find you images."))
											.addAction (android.R.drawable.ic_menu_compass,
											"Fix Issue", pendingIntent);
											
											mBuilder.setContentIntent(pendingIntent);

											// A fixed id, so a repeated warning replaces the
											// earlier one instead of stacking.
											int mNotificationId = 2;

											NotificationManager mNotifyMgr = 
											        (NotificationManager) ChangeWallpaperService.this.getSystemService(Context.NOTIFICATION_SERVICE);

											mNotifyMgr.notify(mNotificationId, mBuilder.build());
				

											Log.w(Constants.TAG, "Removing location updates after timeout...Canceling wallpaper update entirely.");
											locationManager.removeUpdates(locationListener);
											
											SharedPreferences.Editor e = prefs.edit();
											e.putString("last_update_status", "Location not available");
											e.commit();
											
											triggerStatusUpdate(ChangeWallpaperService.this);
										}
									} 
								}, 30000);
								
								SharedPreferences.Editor ed = prefs.edit();
								ed.putBoolean("show_location_warning", false);
								ed.commit();
							}
						}
						
						// Runs whether or not a location was found. With no stored time the
						// default 0 forces a refresh; a refresh 30 hours ago is also past the
						// 24-hour limit, so JSONBlockTask starts.
						long lastUpdatedBlockList = prefs.getLong("last_updated_block_list", 0);
						if (lastUpdatedBlockList < System.currentTimeMillis() - 1000*60*60*24*BLOCK_LIST_FREQUENCY) { //check if need to refresh block list
							JSONBlockTask task = new JSONBlockTask();
							task.execute();
						}
						
					}
				} 
			}
		}
	}
	
	/**
	 * Returns true when the stored tag equals the new one and the last change is over a day old
	 * (86,400,000 ms), so refresh_on_change_only still rotates images daily. It expects
	 * previous_weather to be non-null; handleActionChange checks that before calling.
	 */
	boolean tooLongOnCondition (String condition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String previous = prefs.getString("previous_weather",null);
		long lastUpdated = prefs.getLong("last_updated",0);
		
		if (previous.equals(condition) && System.currentTimeMillis() - lastUpdated > 1000*60*60*24) {
			Log.d(Constants.TAG,"Forcing update since too long on same condition. Time since last update: " + (System.currentTimeMillis() - lastUpdated));
			return true;
		}
		return false;
	}
	
	@SuppressLint("CommitPrefEdits")
	private void handleActionChange(String condition, Double lat, Double lng) {
		// A new handler for each change, bound to the calling thread's looper; see the uiHandler
		// field.
		uiHandler = new UIHandler();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String previous = prefs.getString("previous_weather",null);
		
		// With refresh_on_change_only set, an unchanged tag skips the change unless
		// tooLongOnCondition says it has held for over a day. The && order null-checks previous
		// before equals and before tooLongOnCondition reads it again.
		if (prefs.getBoolean("refresh_on_change_only", false) && previous != null &&  previous.equals(condition) && !tooLongOnCondition(condition)) {
			Log.w(Constants.TAG,"Skipping update since condition " + condition + " is unchanged.");
		}

		else {
			Log.w(Constants.TAG, "Starting search for " + condition);
			
			SharedPreferences.Editor e = prefs.edit();
			// The stored tag is the URL-encoded form built by JSONWeatherTask, and the next run
			// compares against it.
			e.putString("previous_weather", condition);
			e.commit();
			
			// Location is kept only when nearby_images is on and no retry has set skip_location.
			// last_request_used_location records the choice, so an empty or exhausted result can
			// retry once without location.
			if (prefs.getBoolean("nearby_images", false) && !prefs.getBoolean("skip_location", false)) {
				e.putBoolean("last_request_used_location", true);
				e.commit();
			}
			else {
				Log.i(Constants.TAG, "Dropping location due to preference/retry");
				lat = null;
				lng = null;
				e.putBoolean("last_request_used_location", false);
				e.commit();
			}
			
			e.putString("last_image_tag",condition);
			e.commit();

			// Curated images come first, and a successful pick returns early. Otherwise, including
			// a parse error or no entries for the tag, the search task runs with the same tag and
			// coordinates.
			String curatedJson = prefs.getString("curated_json", null);
			if (curatedJson != null && curatedJson.length() > 0)  {
				try {

					ArrayList<CuratedImage> curatedImages = JSONCuratedParser.getCuratedImagesForTag(curatedJson, condition);
					if (curatedImages != null && curatedImages.size() > 0) {

						if (selectImageFromList(curatedImages, true)) {
							//SUCCESS
							return;
						}
						
						Log.w(Constants.TAG, "Needed to skip all curated images, going to Flickr...");
					}
				}
				catch (JSONException ex) {
					Log.e(Constants.TAG, "Failed to get curated images for " + condition + ": " + ex.getLocalizedMessage());
				}
			}
			
			//no usable curated image...query Flickr instead
			QueryFlickrTask task = new QueryFlickrTask(lat,lng);
			task.execute(condition);			

		}
	}
	
	/**
	 * Runs the image search off the main thread. Results reach the service only through uiHandler,
	 * so the task returns null and onPostExecute adds nothing.
	 */
	private class QueryFlickrTask extends AsyncTask <String, Void, String> {
		
		private Double lat;
		private Double lng;
		
		public QueryFlickrTask(Double lat, Double lng) {
			this.lat = lat;
			this.lng = lng;
		}
		
		@Override
		protected String doInBackground(String... strings) {
			
            String condition = strings[0];
			FlickrManager.searchImagesByTag(uiHandler, ChangeWallpaperService.this.getApplicationContext(), condition, lat, lng);
			
			return null;

		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}
	
	/**
	 * Writes the status and, once the history holds MAX_BEFORE_REPEAT URLs, empties it, so with 20
	 * stored URLs any image is accepted. It then returns false when the URL is still in the
	 * history. Otherwise it clears notifications 3 and 4, starts the download unless muzei_enabled
	 * is set, records the URL, title and time, and sends an analytics event.
	 */
	private boolean beginWallpaperChangeWithImage(CuratedImage image) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean isMuzei = prefs.getBoolean("muzei_enabled",false);
		HashSet<String> previous = (HashSet<String>) prefs.getStringSet("last_image_urls", new HashSet<String>());
		
		if (!isMuzei) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_update_status", "Successful");
			e.commit();
		}
		
		if (previous.size() >= MAX_BEFORE_REPEAT) {
			Log.i(Constants.TAG, "Clearing recent URLs as size " + previous.size() + " exceeds max of " + MAX_BEFORE_REPEAT);
			previous.clear();
			SharedPreferences.Editor  editor = prefs.edit();
			//noinspection CommitPrefEdits
			editor.putStringSet("last_image_urls", previous);
			editor.commit();
		}
		
		if (!previous.contains(image.url)) {
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(3);
			notificationManager.cancel(4);
			
			if (!isMuzei) { 
				Log.i(Constants.TAG, "Fetching image of size " + image.width + "x" + image.height);
				new GetLargePhotoThread(image, uiHandler).start();
			}

			SharedPreferences.Editor editor = prefs.edit();
			previous.add(image.url);
			//noinspection CommitPrefEdits
			editor.putStringSet("last_image_urls", previous);
			editor.putString("last_image_name", image.title + "");
			editor.putString("last_image_url", image.url);
			// Stamping last_updated here starts the 15-minute window checked in onHandleIntent.
			editor.putLong("last_updated", System.currentTimeMillis());
			
			Log.d(Constants.TAG, "Now " + previous.size() + " previous URLs saved");
			editor.commit();
			
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Change Wallpaper")
			.setAction(isMuzei?"Successful Muzei":"Successful")
			.setLabel(prefs.getString("last_image_tag", "No Tag"))
			.build());
			
			return true;
		}
		
		return false;
	}

	/**
	 * Compares times of day only, and strictly, so equal times return false. Hours outside 0-23,
	 * such as sunriseHour-1 = -1 for a 00:xx sunrise, are compared as plain numbers without
	 * wrapping.
	 */
	public boolean compareDates(int firstHour, int firstMinute, int secondHour, int secondMinute) 
	{
		//returns true if first hour:minute is LATER than second hour:minute
		if (firstHour == secondHour) {
			return firstMinute > secondMinute;
		}
		else {
			return firstHour > secondHour;
		}
	}

	/**
	 * Fetches weather for the coordinates passed to execute, latitude first, then on the main
	 * thread builds the search tag and hands it to handleActionChange. The coordinates are kept in
	 * fields so onPostExecute can pass them on.
	 */
	private class JSONWeatherTask extends AsyncTask<Double, Void, Weather> {

		private Double lat;
		private Double lng;

		@Override
		protected Weather doInBackground(Double... params) {

		    Log.d(Constants.TAG, "Starting weather task.");
		    
			Weather weather = new Weather();
			lat = params[0];
			lng = params[1];
			// If parsing fails, the empty Weather created above is returned rather than null.
			String data = ( (new WeatherHttpClient()).getWeatherData(params[0].toString(), params[1].toString()));

			try {
				weather = JSONWeatherParser.getWeather(data);

			} catch (JSONException e) {
				Log.e(Constants.TAG, "Failed to parse weather: " + e.getLocalizedMessage());
			}
			return weather;
		}


		@Override
		protected void onPostExecute(Weather weather) {
			super.onPostExecute(weather);
			if (weather != null) {


				String condition = weather.currentCondition.getDescr();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this);

				// Dropping these words widens the search: "light intensity drizzle" becomes "light
				// drizzle" and "moderate rain" becomes "rain".
				if (condition.contains("intensity ")) {
					condition = condition.replace("intensity ", "");
					Log.d(Constants.TAG,"Removed intensity from condition for more results");
				}

				if (condition.contains("moderate ")) {
					condition = condition.replace("moderate ", "");
					Log.d(Constants.TAG,"Removed moderate from condition for more results");
				}


				SharedPreferences.Editor ed = prefs.edit();
				// City and conditions are stored before the time and season suffixes are added;
				// ID_SHOW_IMAGE builds the notification subtitle from them.
				ed.putString("last_image_city","in " + weather.location.getCity());
				ed.commit();

				ed.putString("last_image_conditions",condition);
				ed.commit();

				Calendar currentCal = Calendar.getInstance();

				if (prefs.getBoolean("use_time_of_day", true)) {
					
					Calendar sunriseCal = Calendar.getInstance();
					// Sunrise and sunset arrive in seconds. Hours are then read in the device's
					// default time zone.
					sunriseCal.setTimeInMillis(weather.location.getSunrise() * 1000);

					Calendar sunsetCal = Calendar.getInstance();
					sunsetCal.setTimeInMillis(weather.location.getSunset() * 1000);

					int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
					int currentMinute = currentCal.get(Calendar.MINUTE);

					int sunriseHour = sunriseCal.get(Calendar.HOUR_OF_DAY);
					int sunriseMinute = sunriseCal.get(Calendar.MINUTE);

					int sunsetHour = sunsetCal.get(Calendar.HOUR_OF_DAY);
					int sunsetMinute = sunsetCal.get(Calendar.MINUTE);

					Log.d(Constants.TAG, "Current: " + currentHour + ":" + currentMinute
							+ ", Sunrise: " + sunriseHour + ":" + sunriseMinute + ", Sunset: " + sunsetHour + ":" + sunsetMinute);

					// The first matching window wins, in this order: night (after sunset+1h or
					// before sunrise-1h), the hour after sunrise, the hour before it, the hour
					// after sunset, the hour before it, else daytime. With sunrise 06:20 and
					// sunset 18:10: 19:30 is night, being later than 19:10; 06:45 is sunrise,
					// 05:50 dawn, 18:40 dusk and 17:30 sunset.
					if (compareDates(currentHour, currentMinute, sunsetHour+1, sunsetMinute) ||
							compareDates(sunriseHour-1, sunriseMinute, currentHour, currentMinute)) {

						condition = condition + " night";
						Log.d(Constants.TAG,"Detected night");
					}

					else if (compareDates(currentHour, currentMinute, sunriseHour, sunriseMinute) &&
							compareDates(sunriseHour+1, sunriseMinute, currentHour, currentMinute)) {

						condition = condition + " sunrise";
						Log.d(Constants.TAG,"Detected sunrise");
					}

					else if (compareDates(currentHour, currentMinute, sunriseHour-1, sunriseMinute) &&
							compareDates(sunriseHour, sunriseMinute, currentHour, currentMinute)) {

						condition = condition + " dawn";
						Log.d(Constants.TAG,"Detected dawn");
					}

					else if (compareDates(currentHour, currentMinute, sunsetHour, sunsetMinute) &&
							compareDates(sunsetHour+1, sunsetMinute, currentHour, currentMinute)) {

						condition = condition + " dusk";
						Log.d(Constants.TAG,"Detected dusk");
					}

					else if (compareDates(currentHour, currentMinute, sunsetHour-1, sunsetMinute) &&
							compareDates(sunsetHour, sunsetMinute, currentHour, currentMinute)) {

						condition = condition + " sunset";
						Log.d(Constants.TAG,"Detected sunset");
					}


					else {
						Log.d(Constants.TAG,"Detected daytime");
					}
				}

				// The month comes from the device clock, and a negative latitude from the weather
				// response selects the southern table: March is Spring in the north and Fall in
				// the south.
				if (prefs.getBoolean("use_season", true)) {
					int month = currentCal.get(Calendar.MONTH);
					if (month >= 0 && month < seasons.length) {
						String season = seasons[month];
						if (weather.location.getLatitude() < 0) { //southern hemisphere
							Log.d(Constants.TAG,"Reversing seasons as lat < 0");
							season = seasons_south[month];
						}
						
						Log.d(Constants.TAG,"Detected season: " + season);
					
						condition = condition + " " + season;
					}
				}
				
				try {
					// URLEncoder turns spaces into '+', so "light rain night Spring" becomes
					// "light+rain+night+Spring"; if encoding throws, the unencoded string is used.
					condition = URLEncoder.encode(condition, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(Constants.TAG,"Unable to parse condition: " + condition);      
				}
				
				Log.d(Constants.TAG, "Current conditions: " + condition);

				handleActionChange(condition, lat, lng);

			}
		}
	}

	/**
	 * Handles messages on the looper it was created on. ID_METADATA_DOWNLOADED carries a list of
	 * candidate images, and ID_SHOW_IMAGE carries the downloaded bitmap to apply.
	 */
	class UIHandler extends Handler {
		public final static int ID_METADATA_DOWNLOADED = 0;
		public final static int ID_SHOW_IMAGE = 1;

		@Override
		@SuppressLint("CommitPrefEdits")
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case ID_METADATA_DOWNLOADED:

				if (msg.obj != null) {
					ArrayList<CuratedImage> imageList = (ArrayList<CuratedImage>) msg.obj;
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this);
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(ChangeWallpaperService.this);
					Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
					
					// An empty result after a location-based search retries once without location.
					// skip_location makes handleActionChange drop the coordinates, and
					// forceRefresh clears the rate and unchanged-tag guards so the new run is not
					// dropped.
					if (imageList.size() == 0) {
						if (prefs.getBoolean("last_request_used_location", false)) {
							Log.i(Constants.TAG, "No results found with location. Retrying without location");
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("skip_location",true);
							editor.commit();
							forceRefresh(false);
						}
						else {
							SharedPreferences.Editor e = prefs.edit();
							e.putString("last_update_status", "No results found");
							e.commit();
							Log.w(Constants.TAG, "Empty image list returned for query. Skipping...");
							String lastSearch = prefs.getString("last_image_tag", "No Tag");
							tracker.send(new HitBuilders.EventBuilder()
				            .setCategory("Change Wallpaper")
				            .setAction("Results")
				            .setLabel(lastSearch)
				            .setValue(0)
				            .build());
						}
						return;
					}
					
					String lastSearch = prefs.getString("last_image_tag", "No Tag");
					tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Change Wallpaper")
		            .setAction("Results")
		            .setLabel(lastSearch)
		            .setValue(imageList.size())
		            .build());
					
					// Search results are passed as not curated, so selectImageFromList uses its
					// looser size rules and may fall back to the closest or largest image.
					selectImageFromList(imageList, false);
				}
				break;
				
			case ID_SHOW_IMAGE:
				// A null obj keeps the previous tempImage, which is then processed and applied
				// again.
				if (msg.obj != null)
					tempImage = (Bitmap)msg.obj;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this);
				
				//blur the image if a blur radius is set
				if (prefs.getInt("blur_radius", 0) > 0) {
					RenderScript rs = RenderScript.create(ChangeWallpaperService.this);

					Allocation input = Allocation.createFromBitmap(rs, tempImage);
					Allocation output = Allocation.createTyped(rs, input.getType());
					
					ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
					script.setRadius(prefs.getInt("blur_radius", 4));
					Log.d(Constants.TAG,"Blur Radius: " + prefs.getInt("blur_radius", 4));
					
					script.setInput(input);
					script.forEach(output);

					output.copyTo(tempImage);
					input.destroy();
					output.destroy();
					script.destroy();
					rs.destroy();
				}
				
				// Darkness is stored on a 0-100 scale and multiplied by 2.55 for the paint alpha:
				// 40 gives 102 and 100 gives 255. The bitmap is copied to a mutable ARGB_8888 one
				// so a Canvas can draw the black layer over it.
				if (prefs.getInt("color_overlay_darkness", 25) > 0) { //0-100 scale
					Paint semitransparentPaint = new Paint();
					semitransparentPaint.setColor(Color.BLACK);
					
					int alpha = prefs.getInt("color_overlay_darkness",35);
					//need to scale it to 0-255
					semitransparentPaint.setAlpha((int)(((double)alpha) * 2.55));
					
					Bitmap mutableBitmap = tempImage.copy(Bitmap.Config.ARGB_8888, true);
					Canvas canvas = new Canvas(mutableBitmap);
					canvas.drawPaint(semitransparentPaint);
					
					tempImage = mutableBitmap;
				}

				// run() is called directly, so this executes synchronously on the handler's thread
				// and starts no new thread. A failed setBitmap starts another change request.
				new Runnable() {

					@Override
					public void run() {
						try {
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
							wallpaperManager.setBitmap(tempImage);

						} catch (IOException e) {
							e.printStackTrace();
							
							Log.e(Constants.TAG, "Failed to set wallpaper! Forcing another try...");
							
							GoogleAnalytics analytics = GoogleAnalytics.getInstance(ChangeWallpaperService.this);
							Tracker tracker = analytics.newTracker(Constants.ANALYTICS_ID);
							tracker.send(new HitBuilders.EventBuilder()
				            .setCategory("Change Wallpaper")
				            .setAction("Failed to Update")
				            .setLabel(e.getLocalizedMessage())
				            .build());
							
							startActionChange(ChangeWallpaperService.this);
						}
					}

				}.run();

				// The text is read back from what beginWallpaperChangeWithImage and
				// JSONWeatherTask stored; an empty title falls back to "Unnamed Image".
				String title = prefs.getString("last_image_name", "Unnamed Image");
				if (title.length() < 1) {
					title = "Unnamed Image";
				}

				String subtitle = prefs.getString("last_image_conditions", "Conditions");
				String city = prefs.getString("last_image_city", "at your location");

				try {
					subtitle = URLDecoder.decode(subtitle, "UTF-8") +  " " + city;
				} catch (UnsupportedEncodingException e) {
					Log.e(Constants.TAG, "Failed to decode: " + e.getLocalizedMessage());
					subtitle = "Failed to decode";
					
				}

				if (prefs.getBoolean("show_notifications",false)) {
					showNotification(title, WallpaperSettings.toTitleCase(subtitle));
				}

				// Re-arms the one-time location warning now that a wallpaper has been applied.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_location_warning",true);
				editor.commit();
				
				triggerStatusUpdate(ChangeWallpaperService.this);
				
				break;
			}

			super.handleMessage(msg);
		}

		/**
		 * Notification id 1 is reused, so each change replaces the last notice. Next broadcasts
		 * cycle_wallpaper to CycleImageWidget, Download broadcasts DOWNLOAD_ACTION to
		 * DownloadImageWidget, and tapping the body opens WallpaperSettings.
		 */
		public void showNotification(String title, String subtitle) {

			Intent intent = new Intent(ChangeWallpaperService.this, CycleImageWidget.class);
			intent.setAction("cycle_wallpaper");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ChangeWallpaperService.this, 0, intent, 0);
			
			Intent downloadIntent = new Intent(ChangeWallpaperService.this, DownloadImageWidget.class);
			downloadIntent.setAction(DownloadImageWidget.DOWNLOAD_ACTION);
			PendingIntent pendingDownloadIntent = PendingIntent.getBroadcast(ChangeWallpaperService.this, 0, downloadIntent, 0);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(ChangeWallpaperService.this)
			.setSmallIcon(android.R.drawable.ic_menu_gallery)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setContentTitle(title)
			.setContentText(subtitle)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(subtitle))
			.addAction (android.R.drawable.ic_media_next,
			"Next", pendingIntent)
			.addAction (android.R.drawable.ic_menu_save, "Download", pendingDownloadIntent);
			// Creates an Intent for the Activity
			Intent resultIntent = new Intent(ChangeWallpaperService.this, WallpaperSettings.class);
			// Creates the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(ChangeWallpaperService.this,0,resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			int mNotificationId = 1;

			NotificationManager mNotifyMgr = 
			        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mNotifyMgr.notify(mNotificationId, mBuilder.build());
		}

	}

	/**
	 * Downloads the chosen image synchronously on its own thread and posts it to the handler as
	 * ID_SHOW_IMAGE. ImageLoader is set up on first use with disk and memory caching off. If
	 * loading returns null, nothing is posted, so this run sets no wallpaper and sends no status
	 * broadcast.
	 */
	public class GetLargePhotoThread extends Thread {
		CuratedImage ic;
		UIHandler uih;

		public GetLargePhotoThread(CuratedImage ic, UIHandler uih) {
			this.ic = ic;
			this.uih = uih;
		}

		@Override
		public void run() {
			if (!ImageLoader.getInstance().isInited()) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(false)
				.cacheInMemory(false)
				.build();

				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ChangeWallpaperService.this)
				.defaultDisplayImageOptions(options)
				.build();

				ImageLoader.getInstance().init(config);
			}

			ImageLoader loader = ImageLoader.getInstance();
			Log.d(Constants.TAG,"Loading bitmap at " + ic.url);
			Bitmap bmp = loader.loadImageSync(ic.url);
			Log.d(Constants.TAG,"Bitmap loaded.");

			if (bmp != null) {
				Message msg = Message.obtain(uih, UIHandler.ID_SHOW_IMAGE);
				msg.obj = bmp;

				uih.sendMessage(msg);
			}
		}
	}
	
	/**
	 * theImageList must not be empty, since Random.nextInt(0) throws; both callers check this. The
	 * scan starts at a random index and wraps: with 5 images and a start of 3 the order is 3, 4,
	 * 0, 1, 2. The first image that passes the filters, is not blocked or recent, and fits is
	 * applied. Fitting means width at least the screen's and height from the screen height up to
	 * just under twice it. Otherwise the tallest image and the one closest in height are kept for
	 * the fallbacks.
	 */
	private boolean selectImageFromList(ArrayList<CuratedImage> theImageList, boolean curated) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this);
		
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		
		int largestHeight = 0;
		int smallestDifference = Integer.MAX_VALUE;
		CuratedImage largestHeightImage = null;
		CuratedImage closestMatch = null;

		int randomStart = new Random().nextInt(theImageList.size());
		Log.d(Constants.TAG, "Using random start of " + randomStart + " for total of " + theImageList.size());

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("last_image_count", theImageList.size() + " Images");
		ed.commit();
		
		HashSet<String> previous = (HashSet<String>) prefs.getStringSet("last_image_urls", new HashSet<String>());
		
		boolean skippedAny = false;
		
		for (int i=0; i < theImageList.size(); i++) {
			int adjustedPosition = (i+randomStart) % theImageList.size();
			CuratedImage image = theImageList.get (adjustedPosition);
			
			// With a 1080x1920 screen, a 1000x1500 portrait image is skipped, while a 2000x4000
			// one passes this check but, at 3840 or more, only counts toward the fallbacks.
			if (image.height > image.width && image.height < height * 2) {
				//skip portrait images unless they are at least twice the screen height
				continue;
			}
			
			// For curated lists only, images narrower than half the screen width are dropped:
			// under 540 px on a 1080-wide screen.
			if (curated && image.width < width /2) {
				//if curated, skip extremely small images
				continue;
			}
			
			if (isInBlockList(image.url)) {
				Log.d(Constants.TAG, "Skipping blocked image: " + image.url);
				continue;
			}
			
			// Recent images are skipped but noted in skippedAny, which decides below whether to
			// clear the history or retry without location.
			if (previous.contains(image.url)) {
				skippedAny = true;
				continue;
			}
			
			if (image.width >= width && image.height >= height && image.height < height * 2) {
				Log.d(Constants.TAG, "Found image (" + image.url + ") size " + image.width + "x" + image.height + " for screen size of " + width + "x" + height);
				
				// beginWallpaperChangeWithImage reads the history again and can still return
				// false, in which case scanning continues.
				if (beginWallpaperChangeWithImage(image)) {
					return true;
				}
				
				Log.d(Constants.TAG, "Skipping image as it was same as previous image.");
				continue;
			}
			
			//save the largest image in case there's no big enough
			if (image.height > largestHeight) {
				largestHeight = image.height;
				largestHeightImage = image;
			}
			
			int diff = Math.abs(image.height - height);
			if (diff < smallestDifference) {
				smallestDifference = diff;
				closestMatch = image;
			}
		}

		// If even the tallest image exceeds twice the screen height, curated lists give up so the
		// search runs instead, and search results use the closest height. If the tallest is
		// shorter than the screen, it is used. After either fallback change the method still
		// resets the location flags and returns false.
		if (largestHeight > height *2) {
			if (curated) {
				Log.w(Constants.TAG, "All images are too large, skipping curation");
				return false;
			}
			
			Log.w(Constants.TAG, "All images are too large, choose the closest fit");
			beginWallpaperChangeWithImage(closestMatch);
		}
		
		else if (largestHeight > 0 && largestHeight < height) {
			Log.w(Constants.TAG, "All images too small, choose biggest");
			beginWallpaperChangeWithImage(largestHeightImage);
		}
		
		else {
			if (!curated) {
				Log.w(Constants.TAG, "Failed to find image large enough for screen size of " + width + "x" + height + ". Largest found was height=" + largestHeight + ". Closest match had a height difference of " + smallestDifference);
				
				// For search results with some skipped as recent, a location-based search is
				// retried without location. A search already made without location instead empties
				// the history, so the next run can reuse those images.
				if (skippedAny && previous.size() > 0) {
					if (prefs.getBoolean("last_request_used_location", false)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("last_request_used_location", false);
						editor.putBoolean("skip_location", true); //redo the change without using location
						editor.commit();
	
						forceRefresh(false);
						return true;
					}
					else {
						SharedPreferences.Editor editor = prefs.edit();
						previous.clear();
						editor.putStringSet("last_image_urls", previous);
						editor.commit();
					}
				}
			}
		}
		
		// Each path that reaches here clears both location flags, so the next scheduled change
		// starts with location allowed again.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("last_request_used_location", false);
		editor.putBoolean("skip_location", false);
		editor.commit();
		
		return false;
	}

	@SuppressLint("CommitPrefEdits")
	private void forceRefresh(boolean fromWidget) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_updated",0);
		editor.putString("previous_weather",null);
		if (fromWidget)
			editor.putBoolean("widget_force", true);
		editor.commit();
		
		startActionChange(ChangeWallpaperService.this);
	}
	
	/**
	 * On the first fix, removeUpdates cancels the single-update requests still pending on other
	 * providers, and gotLocation stops the 30-second warning. The weather task gets latitude then
	 * longitude, matching JSONWeatherTask's parameter order.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			//LOAD WEATHER
			
			Log.d(Constants.TAG, "Got new location from listener");
			gotLocation = true;
			locationManager.removeUpdates(locationListener);
			JSONWeatherTask task = new JSONWeatherTask();
			task.execute(location.getLatitude(), location.getLongitude());

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(Constants.TAG, "Provider " + provider + " disabled.");
		}


		@Override
		public void onProviderEnabled(String provider) {
			Log.d(Constants.TAG, "Provider " + provider + " enabled.");
		}


		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(Constants.TAG, "Status of provider " + provider + " changed to " + status);
		}

	}

	/**
	 * Both sets are re-read from preferences on each call, once per candidate image; a match in
	 * either the server list or the user's own list blocks the URL.
	 */
	private boolean isInBlockList(String largeURL) {
		Set <String> blockList = getBlockList();
		Set <String> userBlockList = getUserBlockList();

		return (blockList.contains(largeURL) || userBlockList.contains(largeURL));
	}
	
	private Set<String> getUserBlockList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getStringSet("user_blocked_images",new HashSet<String>());
	}
	
	private Set<String> getBlockList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getStringSet("block_list",new HashSet<String>());
	}
	
	/**
	 * Downloads and parses the server block list in the background, and any exception leaves the
	 * result null. On null the stored list and its timestamp are left alone, so the next change
	 * request tries again; on success both are replaced.
	 */
	private class JSONBlockTask extends AsyncTask<String, Void, HashSet<String>> {

		@Override
		protected HashSet<String> doInBackground(String... params) {
		    Log.d(Constants.TAG, "Starting block list task.");
		    
			HashSet <String> blocked = null;
			
			try {
			String data = ( (new BlockedHttpClient()).getBlockedData());
			blocked = JSONBlockedParser.getBlockedList(data);
			}
			catch (Exception e) {
				Log.e(Constants.TAG, "Failed to parse block list: " + e.getLocalizedMessage());
			}
			
			return blocked;
			
		}


		@Override
		protected void onPostExecute(HashSet <String> blocked) {
			super.onPostExecute(blocked);
			if (blocked == null) {
				Log.e(Constants.TAG,"Got null blacklist from server");
			}
			else {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeWallpaperService.this); 
				
				SharedPreferences.Editor ed = prefs.edit();
				ed.putStringSet("block_list", blocked);
				ed.putLong("last_updated_block_list", System.currentTimeMillis());
				ed.commit();
								
				Log.d(Constants.TAG, "Block list updated with " + blocked.size() + " entries.");
			}
		}
	}
}

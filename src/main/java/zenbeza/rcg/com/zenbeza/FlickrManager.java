package zenbeza.rcg.com.zenbeza;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrManager {
    private static final String SEARCH_URL = "https://api.flickr.com/services/rest/"
            + "?method=flickr.photos.search&format=json&nojsoncallback=1&extras=url_l&tag_mode=all";

    /**
     * Searches Flickr for photos carrying all words of tag (URL-encoded, e.g.
     * "light+rain+night+Winter") and sends the results to handler as an ArrayList of
     * CuratedImage, or null when the search failed. Runs the request on the calling thread.
     */
    public static void searchImagesByTag(Handler handler, Context context, String tag, Double lat, Double lng) {
        ArrayList<CuratedImage> images = null;
        try {
            String[] words = URLDecoder.decode(tag, "UTF-8").trim().split("\\s+");
            String url = SEARCH_URL + "&tags=" + URLEncoder.encode(TextUtils.join(",", words), "UTF-8");
            if (lat != null && lng != null) {
                url += "&lat=" + lat + "&lon=" + lng + "&radius=32";
            }

            Log.d(Constants.TAG, "Searching Flickr for " + TextUtils.join(",", words));
            String data = WeatherHttpClient.get(Constants.server(url));
            if (data == null) {
                throw new Exception("No response from Flickr");
            }

            JSONObject jObj = new JSONObject(data);
            if (!"ok".equals(jObj.optString("stat"))) {
                throw new Exception("Flickr search failed: " + jObj.optString("message"));
            }

            JSONArray photos = jObj.getJSONObject("photos").getJSONArray("photo");
            images = new ArrayList<>();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                String imageUrl = photo.optString("url_l", null);
                if (imageUrl == null || imageUrl.length() == 0) {
                    continue;
                }
                CuratedImage image = new CuratedImage(imageUrl,
                        photo.optInt("width_l", 0), photo.optInt("height_l", 0));
                image.title = photo.optString("title", "");
                images.add(image);
            }
            Log.i(Constants.TAG, "Flickr returned " + images.size() + " usable images");
        } catch (Exception e) {
            Log.e(Constants.TAG, "Failed to search Flickr: " + e.getLocalizedMessage());
            images = null;
        }

        Message msg = Message.obtain(handler, ChangeWallpaperService.UIHandler.ID_METADATA_DOWNLOADED);
        msg.obj = images;
        handler.sendMessage(msg);
    }
}

/*
 * Turns a JSON object keyed by tag into a list of CuratedImage entries, each built from an entry's
 * "url", "width" and "height". Text that does not parse as a JSON object yields an empty list. A
 * tag with no key of its own is retried with its last "+" segment removed, step by step, until a
 * key matches or no usable "+" is left.
 */
package zenbeza.rcg.com.zenbeza;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCuratedParser {

    public static ArrayList<CuratedImage> getCuratedImagesForTag(String jsonData, String tag) throws JSONException {
        final JSONObject jObj;

        try {
            jObj = new JSONObject(jsonData);
        }catch (Exception e) {
            Log.e(Constants.TAG, "Failed to parse curated list: " + e.getLocalizedMessage());
            return new ArrayList<CuratedImage>();
        }

        return getCuratedImagesFromParsedJson(tag, jObj);
    }

    private static ArrayList<CuratedImage> getCuratedImagesFromParsedJson(String tag, JSONObject jObj) throws JSONException {
        ArrayList<CuratedImage> images = new ArrayList<>();

        JSONArray imagesByTag = null;
        try {
            imagesByTag = jObj.getJSONArray(tag);
        } catch (Exception e) {
            //Let's try chopping off the last + in the tag if the curated list doesn't have that combination
            Log.w(Constants.TAG, "No direct match for tag search: " + e.getLocalizedMessage());
            // For example, if there is no key for "rain+night+cold", the lookup tries "rain+night"
            // and then "rain". A "+" at index 0 is not treated as a separator, so "+rain" falls
            // through to the empty-result branch below.
            if (tag.indexOf('+') > 0) {
                int lastPlus = tag.lastIndexOf('+');
                images = getCuratedImagesFromParsedJson(tag.substring(0, lastPlus), jObj);
                return images;
            }
        }

        if (imagesByTag == null || imagesByTag.length() == 0) { //No images for this tag, return an empty list
            Log.w(Constants.TAG, "No results for " + tag);
        } else {
            Log.i(Constants.TAG, "Found " + imagesByTag.length() + " images for " + tag);
            for (int i = 0; i < imagesByTag.length(); i++) {
                // A missing field or a value of the wrong type here throws JSONException to the
                // caller, unlike the tag lookup above.
                JSONObject image = imagesByTag.getJSONObject(i);
                String url = image.getString("url");
                int width = image.getInt("width");
                int height = image.getInt("height");
                CuratedImage curated = new CuratedImage(url, width, height);
                images.add(curated);
            }
        }
        return images;
    }
}

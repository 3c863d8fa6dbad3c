/*
 * Reads a JSON object whose "blocked" array holds objects with a "url" string, and collects those
 * URLs into a set, so duplicate URLs appear once. Any failure while parsing or looking up a field
 * is logged and makes the result null, never a partial set.
 */
package zenbeza.rcg.com.zenbeza;

import android.util.Log;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBlockedParser {
    public static HashSet<String> getBlockedList(String jsonData) throws JSONException {
        HashSet<String> blockedList = new HashSet<String>();
        try {
            final JSONObject jObj = new JSONObject(jsonData);
            JSONArray jArr = jObj.getJSONArray("blocked");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject outer = jArr.getJSONObject(i);
                String url = outer.getString("url");
                blockedList.add(url);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "Failed to parse blocked list: " + e.getLocalizedMessage());
            blockedList = null;
        }
        return blockedList;
    }
}

package zenbeza.rcg.com.zenbeza;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import zenbeza.rcg.com.zenbeza.model.Weather;

public class JSONWeatherParser {

    /**
     * Parses an OpenWeatherMap current-weather response. Returns null when there is no data or it
     * lacks any of the fields used, so the caller skips the change instead of working on an empty
     * Weather.
     */
    public static Weather getWeather(String data) throws JSONException {
        if (data == null) {
            Log.e(Constants.TAG, "No weather data to parse");
            return null;
        }

        try {
            JSONObject jObj = new JSONObject(data);
            Weather weather = new Weather();

            weather.currentCondition.setDescr(
                    jObj.getJSONArray("weather").getJSONObject(0).getString("description"));

            weather.location.setCity(jObj.getString("name"));

            JSONObject sys = jObj.getJSONObject("sys");
            weather.location.setSunrise(sys.getLong("sunrise"));
            weather.location.setSunset(sys.getLong("sunset"));

            weather.location.setLatitude(jObj.getJSONObject("coord").getDouble("lat"));

            return weather;
        } catch (JSONException e) {
            // The caller would otherwise go on with a Weather whose description is null.
            Log.e(Constants.TAG, "Failed to parse weather: " + e.getLocalizedMessage());
            return null;
        }
    }
}

package zenbeza.rcg.com.zenbeza;

public class CuratedHttpClient {
    private static final String CURATED_URL = "http://localhost:8089/curated.json";

    public String getCuratedData() {
        return WeatherHttpClient.get(Constants.server(CURATED_URL));
    }
}

package zenbeza.rcg.com.zenbeza;

public class BlockedHttpClient {
    private static final String BLOCKED_URL = "http://localhost:8089/blocked.json";

    public String getBlockedData() {
        return WeatherHttpClient.get(Constants.server(BLOCKED_URL));
    }
}

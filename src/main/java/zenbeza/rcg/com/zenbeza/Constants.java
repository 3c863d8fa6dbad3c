package zenbeza.rcg.com.zenbeza;

public class Constants {
    public static final String TAG = "ZenBeza";

    /**
     * Placeholder Google Analytics tracking id.
     */
    public static final String ANALYTICS_ID = "UA-00000000-0";

    public static final String APP_TITLE = "Smart Weather Wallpaper";

    /**
     * System property naming a server (scheme, host and port, e.g. "http://127.0.0.1:8089") that
     * replaces the server of every URL requested by the HTTP clients.
     */
    public static final String SERVER_PROPERTY = "zenbeza.server";

    /**
     * Returns url with its scheme, host and port replaced by the zenbeza.server system property,
     * keeping path and query. The property is read on every call; when it is not set, url is
     * returned unchanged.
     */
    public static String server(String url) {
        String override = System.getProperty(SERVER_PROPERTY);
        if (override == null || override.length() == 0 || url == null) {
            return url;
        }

        while (override.endsWith("/")) {
            override = override.substring(0, override.length() - 1);
        }

        int schemeEnd = url.indexOf("://");
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int rest = url.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = url.indexOf(c, hostStart);
            if (i >= 0 && i < rest) {
                rest = i;
            }
        }

        return override + url.substring(rest);
    }
}

package zenbeza.rcg.com.zenbeza;

public class CuratedImage {
    public String url;
    public int width;
    public int height;
    public String title = "";

    public CuratedImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}

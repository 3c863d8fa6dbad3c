// Stand-in for the support RenderScript blur (not served by a registry); it really blurs, in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private int radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /** Nothing native to release here: the pixels live on the Java heap. */
    public void destroy() {
    }

    public void setRadius(float radius) {
        this.radius = Math.max(0, Math.round(radius));
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Separable box blur of each byte channel: horizontal, then vertical, clamping at the edges. */
    public void forEach(Allocation output) {
        Type t = input.type;
        byte[] tmp = new byte[input.data.length];
        blur(input.data, tmp, t.width, t.height, t.bytesPerPixel, 1, t.width);
        blur(tmp, output.data, t.height, t.width, t.bytesPerPixel, t.width, 1);
    }

    // Blurs along lines of length n (step between pixels: along), for count lines (step between lines: across).
    private void blur(byte[] src, byte[] dst, int n, int count, int bpp, int along, int across) {
        int size = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            for (int c = 0; c < bpp; c++) {
                int base = line * across * bpp + c;
                int sum = 0;
                for (int k = -radius; k <= radius; k++) {
                    sum += src[base + clamp(k, n) * along * bpp] & 0xff;
                }
                for (int i = 0; i < n; i++) {
                    dst[base + i * along * bpp] = (byte) (sum / size);
                    sum += (src[base + clamp(i + radius + 1, n) * along * bpp] & 0xff)
                            - (src[base + clamp(i - radius, n) * along * bpp] & 0xff);
                }
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}

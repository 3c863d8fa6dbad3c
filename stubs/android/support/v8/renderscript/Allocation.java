// Stand-in for the support RenderScript Allocation (not served by a registry); the blur really runs in plain Java.
package android.support.v8.renderscript;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

public class Allocation {
    final Type type;
    final byte[] data;

    Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.width * type.height * type.bytesPerPixel];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int w = bitmap.getWidth();
        Allocation a = new Allocation(new Type(w, bitmap.getHeight(), bitmap.getRowBytes() / w));
        ByteBuffer buffer = ByteBuffer.wrap(a.data);
        bitmap.copyPixelsToBuffer(buffer);
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    /** Nothing native to release here: the pixels live on the Java heap. */
    public void destroy() {
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }
}

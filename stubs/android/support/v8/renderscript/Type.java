// Stand-in for the support RenderScript Type (not served by a registry); the blur really runs in plain Java.
package android.support.v8.renderscript;

public class Type {
    final int width, height, bytesPerPixel;

    Type(int width, int height, int bytesPerPixel) {
        this.width = width;
        this.height = height;
        this.bytesPerPixel = bytesPerPixel;
    }
}

// Stand-in for the support RenderScript Element (not served by a registry); the blur really runs in plain Java.
package android.support.v8.renderscript;

public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}

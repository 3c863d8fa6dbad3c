// Stand-in for the support RenderScript class (not served by a registry); the blur really runs in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native to release here: the blur runs in plain Java. */
    public void destroy() {
    }
}

/*
 * Shows SuperToast messages in two fixed styles. Errors stay on screen long, in red with a pop-up
 * animation, while info messages flash very briefly in black with a fade.
 */
package zenbeza.rcg.com.zenbeza;

import android.content.Context;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

public class WallpaperToast {

    public static void showErrorToast(Context context, String text) {
        SuperToast error = SuperToast.create(context, text, SuperToast.Duration.LONG,
                Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
        error.show();
    }

    public static void showInfoToast(Context context, String text) {
        SuperToast info = SuperToast.create(context, text, SuperToast.Duration.VERY_SHORT,
                Style.getStyle(Style.BLACK, SuperToast.Animations.FADE));
        info.show();
    }

}

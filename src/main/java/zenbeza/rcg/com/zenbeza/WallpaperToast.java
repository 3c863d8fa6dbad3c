package zenbeza.rcg.com.zenbeza;

import android.content.Context;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

public class WallpaperToast {

    public static void showErrorToast(Context context, String text) {
        // Errors stay on screen 3.5 s with a pop-up animation, and info messages stay 1.5 s with a
        // fade.
        SuperToast error = SuperToast.create(context, text, 3500,
                Style.getStyle(6, SuperToast.Animations.POPUP));
        error.show();
    }

    public static void showInfoToast(Context context, String text) {
        SuperToast info = SuperToast.create(context, text, 1500,
                Style.getStyle(0, SuperToast.Animations.FADE));
        info.show();
    }

}

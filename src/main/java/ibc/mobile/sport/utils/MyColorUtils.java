package ibc.mobile.sport.utils;

import android.graphics.Color;

/**
 * Colores para el modo noche.
 */
public final class MyColorUtils {

    private MyColorUtils() {
    }

    // Color complementario (RGB invertido), conservando la opacidad
    public static int getComplimentColor(int color) {
        return Color.argb(Color.alpha(color),
                255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }
}

package ibc.mobile.sport.utils;

/**
 * Converts packed ARGB ints into upper-case hex colour strings.
 */
public class ColorUtils {

    public static String colorToHex(int color) {
        // Masks off alpha: 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String colorToHexWithAlpha(int color) {
        return String.format("#%08X", (0xFFFFFFFF & color));
    }

}

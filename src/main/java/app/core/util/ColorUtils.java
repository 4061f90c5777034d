/*
 * Picks black or white text for a background colour.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * White or black, whichever reads on the given colour: black on light colours, white on dark
     * ones, by the colour's perceived brightness.
     */
    public static int getContrastColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // The weights sum to 1, so brightness runs 0 to 255. Pure red gives 0.299 × 255 ≈ 76,
        // which is not over 150, so the result is white.
        return brightness > 150 ? Color.BLACK : Color.WHITE;
    }
}

/*
 * Derives colors from an ARGB int by scaling its alpha, or its red, green and blue channels.
 */
package net.raltenix.supermidibox.utils;

import android.graphics.Color;

public class MyColorUtils
{
    public static int setAlpha(int color, float alphaFactor)
    {
        // Example: alpha 255 with factor 0.5 gives 127, and the color channels are kept.
        int alpha = (int) (Color.alpha(color) * alphaFactor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return  Color.argb(alpha, red, green, blue);
    }

    public static int darken(final int color, final float fraction)
    {
        // Each channel is multiplied by fraction and alpha is kept: 200 with 0.8 becomes 160.
        int red = (int) (Color.red(color) * fraction);
        int green = (int) (Color.green(color) * fraction);
        int blue = (int) (Color.blue(color) * fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    public static int lighten(final int color, final float fraction)
    {
        // Divides by (1 - fraction) and caps at 255: 200 with 0.2 becomes 250, and with 0.5
        // becomes 255; fraction 0 leaves the color unchanged.
        int red = (int) (Color.red(color) / (1 - fraction));
        int green = (int) (Color.green(color) / (1 - fraction));
        int blue = (int) (Color.blue(color) / (1 - fraction));
        int alpha = Color.alpha(color);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

}

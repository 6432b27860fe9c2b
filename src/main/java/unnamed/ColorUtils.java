/*
 * Maps numbers into the 0..255 channel range. clampToByte clamps a double and then rounds it, and
 * getLuminance weights the red, green and blue bytes of a packed color into one brightness value.
 */
package unnamed;

public final class ColorUtils {
    public static int clampToByte(double value) {
        if (value > 255.0d) {
            return 255;
        }
        if (value < 0.0d) {
            return 0;
        }
        return (int) Math.round(value);
    }

    public static int getLuminance(int color) {
        // For example, white 0xFFFFFF gives 255 × (0.21 + 0.72 + 0.07) = 255, and pure red gives
        // 53.55, which is truncated to 53; the alpha byte is masked away.
        float luminance = (((color >> 16) & 255) * 0.21f) + (((color >> 8) & 255) * 0.72f) + ((color & 255) * 0.07f);
        if (luminance >= 0.0f) {
            return luminance > 255.0f ? 255 : (int) luminance;
        }
        return 0;
    }
}

/*
 * decode returns its argument unchanged, so callers compare with the literal text they pass in.
 */
package unnamed;

/**
 * Stand-in for the app's string decoder: it returns its input unchanged and decodes nothing. The
 * comparisons that use it stay as written.
 */
public final class StringDecoder {
    public static String decode(String text) {
        return text;
    }
}

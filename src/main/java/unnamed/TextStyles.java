/*
 * Static helpers that build styled or locale-formatted text. appendVersionText copies the text and
 * appends a bold, accent-colored label, keeping the label and color in static fields after the
 * first call. grayText colors a whole copy gray, and the two format helpers write an int with the
 * default locale's digits.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

import org.syretra.app.tinycore.R;

public final class TextStyles {
    /**
     * Set only while versionText is null and always together with it, so the two are filled at the
     * same time. They are shared by all callers without any lock.
     */
    private static int accentColor;
    private static CharSequence versionText;

    public static SpannableStringBuilder appendVersionText(Context ctx, int res) {
        // getText keeps any styling in the resource, and the CharSequence form then does the work.
        return appendVersionText(ctx, ctx.getText(res));
    }

    /**
     * Returns a copy of text with a space and the version label appended in bold accent color.
     * Label and color are cached on the first call, so later locale or theme changes are not
     * reflected.
     */
    public static SpannableStringBuilder appendVersionText(Context ctx, CharSequence text) {
        // Copying keeps the spans of the input and leaves the input itself unchanged.
        SpannableStringBuilder ret = new SpannableStringBuilder(text);
        if (versionText == null) {
            versionText = ctx.getText(R.string.text_full_version);
            // getColor(int, Theme) exists only from API 23; older releases use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                accentColor = ctx.getResources().getColor(R.color.tinycoreAccent, null);
            } else {
                accentColor = ctx.getResources().getColor(R.color.tinycoreAccent);
            }
        }
        ret.append(' ');
        // n marks where the label starts. For "Pro" plus the space, n is 4, and the spans run from
        // 4 to the end.
        int n = ret.length();
        ret.append(versionText);
        // The color and bold spans cover only the label, not the space before it.
        ret.setSpan(new ForegroundColorSpan(accentColor), n, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ret.setSpan(new StyleSpan(Typeface.BOLD), n, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }

    public static String formatInt(int number) {
        // The default locale can give digits other than ASCII, for example Arabic-Indic digits in
        // an Arabic locale.
        return String.format(Locale.getDefault(), "%d", number);
    }

    /**
     * The number comes first, so ("%", 5) gives "5%". Digits follow the default locale.
     */
    public static String prefixNumber(String suffix, int number) {
        // The suffix is added after formatting, so it is never read as a format pattern.
        return String.format(Locale.getDefault(), "%d", number) + suffix;
    }

    public static SpannableStringBuilder grayText(Context ctx, CharSequence text) {
        SpannableStringBuilder ret = new SpannableStringBuilder(text);
        // The span runs from 0 to the length and covers the whole copy. The single-argument
        // getColor takes no theme.
        ret.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.darker_gray)), 0, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }
}

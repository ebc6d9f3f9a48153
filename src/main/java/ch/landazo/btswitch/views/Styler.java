/*
 * Builds a SpannableString from a plain string or a string resource and styles it through chained
 * calls, each of which returns the same Styler, with get() handing back the current result. Color,
 * bold and italic add spans to the held string, while iconify swaps in a new string built by
 * Iconics from it. The static initialize registers three icon typefaces with Iconics and is
 * guarded by a shared flag.
 */
package ch.landazo.btswitch.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.mikepenz.iconics.Iconics;

public class Styler {
    /**
     * Shared by all instances; once set, later initialize calls skip registering the three
     * typefaces again.
     */
    private static boolean initialized = false;

    private SpannableString mString;
    /**
     * Left null by fromString until context() sets it; iconify hands it to the Iconics builder as
     * is.
     */
    private Context mContext;

    public static void initialize() {
        if (!initialized) {
            Iconics.registerFont(new IconicTypefaceIEC());
            Iconics.registerFont(new IconicTypefaceSHTApp());
            Iconics.registerFont(new IconicTypefaceGlyphicons());
            initialized = true;
        }
    }

    private Styler(String string) {
        mString = new SpannableString(string);
    }

    private Styler(String string, Context context) {
        mString = new SpannableString(string);
        mContext = context;
    }

    public static Styler fromString(String string) {
        return new Styler(string);
    }

    public static Styler fromResource(Context context, int resource) {
        String string = context.getResources().getString(resource);

        return new Styler(string, context);
    }

    public SpannableString get() {
        return mString;
    }

    public Styler context(Context context) {
        this.mContext = context;
        return this;
    }

    /**
     * Replaces mString with the builder's output, so styling calls made after this one work on the
     * new string.
     */
    public Styler iconify(CharacterStyle... styles) {
        mString = new Iconics.IconicsBuilder().ctx(mContext).style(styles).on(mString).build();

        return this;
    }

    /**
     * The whole-string overloads read the length at call time, so for a 5-character string the
     * span runs from 0 to 5.
     */
    public Styler color(int color) {
        return color(color, 0, mString.length());
    }

    public Styler color(int color, int from, int to) {
        mString.setSpan(new ForegroundColorSpan(color), from, to, /* flags= */ 0);

        return this;
    }

    public Styler bold() {
        return bold(0, mString.length());
    }

    public Styler bold(int from, int to) {
        mString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), from, to, /* flags= */ 0);

        return this;
    }

    public Styler italic() {
        return italic(0, mString.length());
    }

    public Styler italic(int from, int to) {
        mString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), from, to, /* flags= */ 0);

        return this;
    }
}

package ch.landazo.btswitch.views;

/**
 * The icon font with the prefix {@code gly} (as in {@code {gly-heart}}).
 */
public class IconicTypefaceGlyphicons extends IconicTypefaceDejaVu {
    public IconicTypefaceGlyphicons() {
        // Names pair in order with the glyph characters, and gly_plus is a plain '+'.
        super("gly", "Glyphicons", "fonts/glyphicons.ttf",
                new String[]{"gly_heart", "gly_minus", "gly_play", "gly_plus"}, "\u2665\u2212\u25b6+");
    }
}

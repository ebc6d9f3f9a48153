/*
 * Maps icon names to single characters of a font file in the app's assets, so Iconics can draw an
 * icon as that character in that typeface. The constructor pairs each name with the glyph at the
 * same index. getIcon wraps one pair in an IIcon that points back to this typeface, and
 * getTypeface loads the font file on first use and keeps it.
 */
package ch.landazo.btswitch.views;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;

/**
 * An icon font for Iconics whose file is a copy of DejaVu Sans: each icon name (prefix, '_', name)
 * stands for one of its glyphs.
 */
public abstract class IconicTypefaceDejaVu implements ITypeface {
    private final String mPrefix;
    private final String mFontName;
    private final String mTtfFile;
    private final HashMap<String, Character> mChars = new HashMap<>();
    private Typeface mTypeface;

    /**
     * names[i] is drawn with the glyph glyphs.charAt(i).
     */
    protected IconicTypefaceDejaVu(String prefix, String fontName, String ttfFile, String[] names, String glyphs) {
        mPrefix = prefix;
        mFontName = fontName;
        mTtfFile = ttfFile;
        // glyphs needs at least names.length characters, or charAt throws. A repeated name keeps
        // the glyph of its last occurrence.
        for (int i = 0; i < names.length; i++) {
            mChars.put(names[i], glyphs.charAt(i));
        }
    }

    @Override
    public IIcon getIcon(final String key) {
        final Character character = mChars.get(key);
        if (character == null) {
            // An unknown key raises an error instead of falling back to some glyph, so a
            // misspelled name fails at lookup.
            throw new IllegalArgumentException("no icon " + key + " in " + mFontName);
        }
        return new IIcon() {
            @Override
            public String getFormattedName() {
                return "{" + key + "}";
            }

            @Override
            public String getName() {
                return key;
            }

            @Override
            public char getCharacter() {
                return character;
            }

            @Override
            public ITypeface getTypeface() {
                return IconicTypefaceDejaVu.this;
            }
        };
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // The live map is returned, so any change a caller makes to it also changes what getIcon
        // finds.
        return mChars;
    }

    @Override
    public String getMappingPrefix() {
        return mPrefix;
    }

    @Override
    public String getFontName() {
        return mFontName;
    }

    @Override
    public String getVersion() {
        return "2.37";
    }

    @Override
    public int getIconCount() {
        return mChars.size();
    }

    @Override
    public Collection<String> getIcons() {
        return mChars.keySet();
    }

    @Override
    public String getAuthor() {
        return "DejaVu fonts";
    }

    @Override
    public String getUrl() {
        return "https://dejavu-fonts.github.io/";
    }

    @Override
    public String getDescription() {
        return "DejaVu Sans glyphs as icons";
    }

    @Override
    public String getLicense() {
        return "Bitstream Vera Fonts licence; DejaVu changes are in the public domain";
    }

    @Override
    public String getLicenseUrl() {
        return "https://dejavu-fonts.github.io/License.html";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (mTypeface == null) {
            try {
                // If the load fails, null is returned and mTypeface stays null, so the next call
                // tries to load the file again.
                mTypeface = Typeface.createFromAsset(context.getAssets(), mTtfFile);
            } catch (Exception e) {
                return null;
            }
        }
        return mTypeface;
    }
}

package ch.landazo.btswitch.views;

/**
 * The icon font with the prefix {@code iec}; the code and strings name none of its icons.
 */
public class IconicTypefaceIEC extends IconicTypefaceDejaVu {
    public IconicTypefaceIEC() {
        // With no names, getIcon throws for every key.
        super("iec", "IEC", "fonts/iec.ttf", new String[0], "");
    }
}

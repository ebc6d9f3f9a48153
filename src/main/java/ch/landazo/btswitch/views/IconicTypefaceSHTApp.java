package ch.landazo.btswitch.views;

/**
 * The icon font with the prefix {@code sht}; the code and strings name none of its icons.
 */
public class IconicTypefaceSHTApp extends IconicTypefaceDejaVu {
    public IconicTypefaceSHTApp() {
        // With no names, getIcon throws for every key.
        super("sht", "SHTApp", "fonts/sht-app.ttf", new String[0], "");
    }
}

/*
 * Decides whether a special mode is active, either because the app's package name contains a fixed
 * marker or because an installed package publishes a content provider under a fixed authority that
 * reports the "enabled" flag as true. The scan over all installed packages runs lazily once, and
 * its result is cached in static fields until updateMasterOfDisasterProvider is called again.
 * Values are read by calling the provider's "getBoolean" method through the ContentResolver, with
 * the caller's fallback used when no answer comes back.
 */
package ch.landazo.btswitch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

public class MasterOfDisaster {
    private static final String AUTHORITY = "ch.landazo.masterofdisaster";

    private static final String KEY_ENABLED = "enabled";

    /**
     * didUpdate marks that a scan has run; until it is true, hasMasterOfDisasterProvider is not
     * returned, because the first query triggers a scan.
     */
    private static boolean didUpdate;
    private static boolean hasMasterOfDisasterProvider;

    static {
        didUpdate = false;
        hasMasterOfDisasterProvider = false;
    }

    public static boolean isMasterOfDisaster() {
        // The package-name test comes first, so the installed-package scan and the provider call
        // happen only when the name does not match.
        return isMasterOfDisasterByPackage() || (hasMasterOfDisasterProvider() && isEnabled());
    }

    public static boolean isMasterOfDisasterByPackage() {
        return MyApp.getContext().getPackageName().contains("masterofdesaster");
    }

    public static boolean hasMasterOfDisasterProvider() {
        if (!didUpdate) {
            updateMasterOfDisasterProvider();
        }
        return hasMasterOfDisasterProvider;
    }

    public static boolean updateMasterOfDisasterProvider() {
        // Cleared before scanning, so a provider removed since the last scan is reported as
        // absent. The break below leaves only the inner loop; later packages are still visited,
        // but nothing sets the flag back to false.
        hasMasterOfDisasterProvider = false;

        for (PackageInfo pack : MyApp.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (pack != null && pack.providers != null) {
                for (ProviderInfo provider : pack.providers) {
                    if (provider != null && provider.authority != null) {
                        if (AUTHORITY.equals(provider.authority)) {
                            hasMasterOfDisasterProvider = true;
                            break;
                        }
                    }
                }
            }
        }
        didUpdate = true;
        return hasMasterOfDisasterProvider;
    }

    private static Uri uri() {
        return Uri.parse("content://" + AUTHORITY);
    }

    public static boolean isEnabled() {
        return getBoolean(KEY_ENABLED, false);
    }

    public static boolean getBoolean(String key, boolean fallback) {
        // Returns fallback when no provider is known, when the call yields no Bundle, or when it
        // throws IllegalArgumentException. A Bundle without a "boolean" entry also gives fallback,
        // so isEnabled reports false in all those cases.
        boolean result = fallback;
        if (hasMasterOfDisasterProvider()) {
            Bundle bundle = null;
            try {
                bundle = MyApp.getContext().getContentResolver().call(uri(), "getBoolean", key, null);
                if (bundle == null) {
                    return result;
                }
            } catch (IllegalArgumentException e) {
                return result;
            }
            result = bundle.getBoolean("boolean", fallback);
        }
        return result;
    }

    public static int getInt(String key, int fallback) {
        int result = fallback;
        if (hasMasterOfDisasterProvider()) {
            // TODO implement
            result = 0;
        }
        return result;
    }

    public static float getFloat(String key, float fallback) {
        float result = fallback;
        if (hasMasterOfDisasterProvider()) {
            // TODO implement
            result = 0.0F;
        }
        return result;
    }

    public static String getString(String key, String fallback) {
        String result = fallback;
        if (hasMasterOfDisasterProvider()) {
            // TODO implement
            result = "";
        }
        return result;
    }
}

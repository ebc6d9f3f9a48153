package ch.landazo.btswitch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the companion app that unlocks the Developer entry: an installed package whose content
 * provider (authority {@value #AUTHORITY}) answers {@code getBoolean} with {@code {"boolean": true}}.
 */
public class Companion extends ContentProvider {
    public static final String AUTHORITY = "ch.landazo.masterofdisaster";

    /** Installs the companion package and its provider on the phone. */
    public static void install() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = Companion.class.getName();
        provider.packageName = AUTHORITY;
        PackageInfo info = new PackageInfo();
        info.packageName = AUTHORITY;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AUTHORITY;
        info.providers = new ProviderInfo[] {provider};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(Companion.class, AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        if (method.equals("getBoolean")) {
            answer.putBoolean("boolean", true);
        }
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

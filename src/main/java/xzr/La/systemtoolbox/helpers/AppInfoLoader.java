/*
 * Looks up an installed package's icon and label through one PackageManager, returning null
 * instead of throwing when the package is absent.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Icon and label of an installed package; null for a package that is not installed.
 */
public class AppInfoLoader {
    /**
     * Fetched once in the constructor and reused by both lookups.
     */
    PackageManager pm;

    public AppInfoLoader(Context context) {
        pm = context.getPackageManager();
    }

    public Drawable loadAppIcon(String packageName) {
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public CharSequence loadAppLabel(String packageName) {
        try {
            // The label needs the ApplicationInfo first. A missing package fails in
            // getApplicationInfo, which gives null.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

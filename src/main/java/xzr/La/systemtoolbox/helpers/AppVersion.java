/*
 * Reads this app's own package record from the PackageManager. getVersionName returns the version
 * name, or an empty string when the lookup fails or the name is null or empty. getVersionCode
 * returns the integer version code, or 0 when the lookup fails.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppVersion {
    public static String getVersionName(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            // Flags 0 asks for no extra package details; any exception from the lookup is printed
            // and the defaults set above stay in place.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (versionName == null || versionName.length() <= 0) {
            return "";
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (versionName != null) {
            versionName.length();
        }
        return versionCode;
    }
}

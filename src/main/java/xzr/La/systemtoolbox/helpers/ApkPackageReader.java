package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ApkPackageReader {
    /**
     * Package name declared by the APK file at apkPath, or null when it cannot be read.
     */
    public String getPackageNameFromApk(String apkPath, Context context) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }
}

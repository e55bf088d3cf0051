/*
 * Asks at runtime for external storage write access on Android 6.0 and later, where it is no
 * longer granted just by install.
 */
package xzr.La.systemtoolbox.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionRequester {
    public static void requestPermission(Activity activity) {
        // Nothing is requested when the permission is already held. Request code 1 is what the
        // activity's permission result callback receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
}

/*
 * Reports whether the app may draw over other apps, and prompts the user when it may not. Before
 * Android M it returns true. From M on, it first calls PermissionRequester.requestPermission and
 * returns true if Settings.canDrawOverlays allows it. Otherwise it shows the caller's message in a
 * dialog whose confirm button opens the system overlay-permission screen for this package.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;

public class OverlayPermission {
    public static boolean checkOverlayPermission(final Activity activity, String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionRequester.requestPermission(activity);
            if (Settings.canDrawOverlays(activity)) {
                return true;
            }
            new AlertDialog.Builder(activity).setTitle(R.string.need_overlay_permission).setMessage(msg).setNegativeButton(StringResources.getString(R.string.cancel, activity), null).setPositiveButton(StringResources.getString(R.string.confirm, activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            }).create().show();
            // Returns at once while the dialog is still open, so granting the permission later
            // does not change this result; callers must check again.
            return false;
        }
        return true;
    }
}

/*
 * Adds a home-screen shortcut that opens ProfileSCActivity for one profile, labelled with the
 * given name and using the settings icon. Below Android O it broadcasts the legacy
 * INSTALL_SHORTCUT intent. From O on, it requests a pinned shortcut through ShortcutManager, which
 * is skipped silently when the launcher cannot pin.
 */
package xzr.La.systemtoolbox.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.activities.ProfileSCActivity;

public class ProfileShortcut {
    @TargetApi(Build.VERSION_CODES.O)
    static void addPinnedProfileShortcut(Context context, long id, String name) {
        ShortcutManager sm = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        if (sm.isRequestPinShortcutSupported()) {
            Intent intent = new Intent(context, ProfileSCActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The profile id travels as a long extra named "id", set the same way on both paths.
            intent.putExtra("id", id);
            Icon icon = Icon.createWithResource(context, R.drawable.ic_settings_white_24dp);
            // The shortcut id is the profile id as text, e.g. 42 gives "42", so repeated requests
            // for one profile share a single id.
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(context, "" + id).setIcon(icon)
                            .setShortLabel(name)
                            .setIntent(intent)
                            .build();

            sm.requestPinShortcut(pinShortcutInfo, null);
        }
    }

    public static void addProfileShortcut(Context context, long id, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Unlike the lock-screen shortcut, the legacy intent here uses an explicit class and
            // ACTION_VIEW, matching the pinned path.
            Intent localIntent = new Intent(context, ProfileSCActivity.class);
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.putExtra("id", id);
            Intent addShortcutIntent = new Intent();
            addShortcutIntent.putExtra("duplicate", false);//不允许重复创建
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, localIntent);//设置快捷方式的启动目标
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);//设置快捷方式的名称
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_settings_white_24dp));//设置快捷方式图标
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addShortcutIntent);
        } else {
            addPinnedProfileShortcut(context, id, name);
        }
    }
}

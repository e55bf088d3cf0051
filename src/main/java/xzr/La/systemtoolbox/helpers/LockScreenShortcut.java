/*
 * Adds a home-screen shortcut that opens LockScreenActivity, with a white or black lock icon
 * chosen by the caller. Below Android O it broadcasts the launcher's legacy INSTALL_SHORTCUT
 * intent. On O and above it asks ShortcutManager to pin a shortcut.
 */
package xzr.La.systemtoolbox.helpers;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.activities.LockScreenActivity;

public class LockScreenShortcut {
    @TargetApi(Build.VERSION_CODES.O)
    static void addPinnedLockShortcut(Context context, boolean useWhiteIcon) {
        ShortcutManager sm = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        // When the launcher cannot pin shortcuts, the method returns without any fallback or
        // feedback.
        if (sm.isRequestPinShortcutSupported()) {
            Intent intent = new Intent(context, LockScreenActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            Icon icon = Icon.createWithResource(context, useWhiteIcon ? R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_outline_black_24dp);
            // The shortcut id is the current time in milliseconds, so each call requests a new,
            // distinct shortcut rather than updating an earlier one.
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(context, System.currentTimeMillis() + "").setIcon(icon)
                            .setShortLabel("一键锁屏")
                            .setIntent(intent)
                            .build();

            sm.requestPinShortcut(pinShortcutInfo, null);
        }
    }

    public static void addLockShortcut(Context context, boolean useWhiteIcon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent localIntent = new Intent();
            // The legacy path targets the activity by explicit package and class name and uses the
            // action "lock_screen". The pinned path uses ACTION_VIEW instead, so the activity can
            // be started with either action.
            ComponentName component = new ComponentName("xzr.La.systemtoolbox", "xzr.La.systemtoolbox.ui.activities.LockScreenActivity");
            localIntent.setComponent(component);
            localIntent.setAction("lock_screen");
            Intent addShortcutIntent = new Intent();
            addShortcutIntent.putExtra("duplicate", false);//不允许重复创建
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, localIntent);//设置快捷方式的启动目标
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "一键锁屏");//设置快捷方式的名称
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, useWhiteIcon ? R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_outline_black_24dp));//设置快捷方式图标
            // Only launchers that listen for this broadcast act on it, and no result comes back to
            // the caller.
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addShortcutIntent);
        } else {
            addPinnedLockShortcut(context, useWhiteIcon);
        }
    }
}

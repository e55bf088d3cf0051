/*
 * Reads, sets and clears the "lf" flag through BaseActivity's shared preference objects. Those
 * must be initialised before any method here runs.
 */
package xzr.La.systemtoolbox.helpers;

import com.avos.avoscloud.AVUser;

import xzr.La.systemtoolbox.ui.activities.BaseActivity;

// The lifetime flag is the core pref "lf".
public class UserStateManager {
    public static boolean hasLifetimeFlag() {
        return BaseActivity.sharedPrefs.getBoolean("lf", false);
    }

    public static void setLifetimeFlag() {
        BaseActivity.prefsEditor.putBoolean("lf", true).commit();
    }

    public static void clearLifetimeFlag() {
        BaseActivity.prefsEditor.putBoolean("lf", false).commit();
    }

    public static void syncUserState() {
        AVUser user = AVUser.getCurrentUser();
        // The flag becomes true only when a user is logged in and that user's "isfull" field is
        // true. commit writes synchronously.
        BaseActivity.prefsEditor.putBoolean("lf", user != null && user.getBoolean("isfull")).commit();
    }
}

/*
 * Both methods open the private "core" preference file. getPrefsEditor returns a new editor on
 * each call, so changes must be committed on that same editor.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences getCorePrefs(Context context) {
        return context.getSharedPreferences("core", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getCorePrefs(context).edit();
    }
}

/*
 * Looks up a string resource by id through the given activity's Resources.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Activity;

public class StringResources {
    public static String getString(int id, Activity activity) {
        return activity.getResources().getString(id);
    }
}

/*
 * Reads a string resource by id through the given context's resources.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;

public class ResourceHelper {
    public static String getStringResource(Context context, int id) {
        return context.getResources().getString(id);
    }
}

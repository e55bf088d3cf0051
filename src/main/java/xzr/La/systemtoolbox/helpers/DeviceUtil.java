/*
 * Returns the device's ANDROID_ID string from Settings.Secure, read through the context's content
 * resolver.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

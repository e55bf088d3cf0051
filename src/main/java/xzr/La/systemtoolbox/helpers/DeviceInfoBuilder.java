/*
 * Builds the four-line device description, each line a localized label followed by values read
 * from Build or the os.version system property.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Activity;
import android.os.Build;

import xzr.La.systemtoolbox.R;

/**
 * Text of the home page's device info card: device, Android version, kernel and hardware.
 */
public class DeviceInfoBuilder {
    public static String buildDeviceInfo(Activity activity) {
        // The kernel line comes from the os.version property. A line reads, for example, the
        // Android label followed by "11 (API 30)".
        return StringResources.getString(R.string.di_model, activity) + Build.BRAND + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + StringResources.getString(R.string.di_android, activity) + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + StringResources.getString(R.string.di_kernel, activity) + System.getProperty("os.version") + "\n"
                + StringResources.getString(R.string.di_hardware, activity) + Build.HARDWARE;
    }
}

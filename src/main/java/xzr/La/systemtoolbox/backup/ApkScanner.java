/*
 * Builds the set of package names that have an APK under the system, vendor and product app
 * directories. It echoes the globbed paths from a root shell and reads each APK's package name.
 * The map is used as a set: every value is true.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import xzr.La.systemtoolbox.helpers.ApkPackageReader;

public class ApkScanner {

	public static HashMap<String, Boolean> scanPackages(final Activity act) {
		HashMap<String, Boolean> retval = new HashMap<String, Boolean>();
		try {
			String cmd = "for i in /system/app/*/*.apk /system/priv-app/*/*.apk /system/app/*.apk /system/priv-app/*.apk /system/vendor/app/*.apk /system/vendor/app/*/*.apk /system/vendor/priv-app/*.apk /system/vendor/priv-app/*/*.apk /system/product/app/*.apk /system/product/app/*/*.apk /system/product/priv-app/*.apk /system/product/priv-app/*/*.apk";
			cmd = cmd + "\ndo\n";
			cmd = cmd + "echo $i\n";
			cmd = cmd + "done\n";
			cmd = cmd + "exit\n";

			Process process = new ProcessBuilder(new String[] { "su" })
					.redirectErrorStream(true).start();
			OutputStreamWriter osw = new OutputStreamWriter(
					process.getOutputStream());
			osw.write(cmd);
			osw.flush();

			String path;
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			while ((path = reader.readLine()) != null) {
				String pkgName = new ApkPackageReader().getPackageNameFromApk(
						path, act);
				retval.put(pkgName, true);
			}
			process.destroy();
		} catch (Exception e) {
		}
		// On any exception the entries read so far are returned, so an empty map can also mean su
		// could not be started.
		return retval;
	}
}

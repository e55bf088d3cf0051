/*
 * Finds the installed APK file of a package by listing candidate paths from a root shell and
 * checking each one. The /data/app install directory is listed first, so a match there is returned
 * before any system copy. Other paths are matched by reading the package name out of each APK.
 * Returns null when nothing matches or anything throws.
 */
package xzr.La.systemtoolbox.backup;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.helpers.ApkPackageReader;

public class ApkPathFinder {

	public static String findApkPath(final String pkg, Context context) {
		//get apk path
		Process process = null;
		try {
			// Only the package name is quoted, so the trailing -* still globs; a pattern that
			// matches nothing is echoed back unchanged, still holding its *.
			String cmd = "for i in /data/app/" + shellQuote(pkg) + "-*/base.apk /system/app/*/*.apk /system/priv-app/*/*.apk /system/app/*.apk /system/priv-app/*.apk /system/vendor/app/*.apk /system/vendor/app/*/*.apk /system/vendor/priv-app/*.apk /system/vendor/priv-app/*/*.apk /system/product/app/*.apk /system/product/app/*/*.apk /system/product/priv-app/*.apk /system/product/priv-app/*/*.apk";
			cmd = cmd + "\ndo\n";
			cmd = cmd + "echo $i\n";
			cmd = cmd + "done\n";
			cmd = cmd + "exit\n";
			process = new ProcessBuilder(new String[] { "su" })
					.redirectErrorStream(true).start();
			OutputStreamWriter osw = new OutputStreamWriter(process.getOutputStream());
			osw.write(cmd);
			osw.flush();

			String path;
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			while ((path = reader.readLine()) != null) {
				if (path.startsWith("/data")) {
					if (path.indexOf("*") == -1)
						return path;
				} else {
					ApkPackageReader r = new ApkPackageReader();
					String apkPackage = r.getPackageNameFromApk(path, context);
					if(apkPackage!=null&&apkPackage.equals(pkg))
						return path;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (process != null)
				process.destroy();
		}
		return null;
	}

	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}

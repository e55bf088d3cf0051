package xzr.La.systemtoolbox.backup;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.helpers.ApkPackageReader;

public class ApkPathFinder {

	public static String findApkPath(final String pkg, Context con) {
		//get apk path
		Process localProcess = null;
		try {
			String cmd = "for i in /data/app/" + shellQuote(pkg) + "-*/base.apk /system/app/*/*.apk /system/priv-app/*/*.apk /system/app/*.apk /system/priv-app/*.apk /system/vendor/app/*.apk /system/vendor/app/*/*.apk /system/vendor/priv-app/*.apk /system/vendor/priv-app/*/*.apk /system/product/app/*.apk /system/product/app/*/*.apk /system/product/priv-app/*.apk /system/product/priv-app/*/*.apk";
			cmd = cmd + "\ndo\n";
			cmd = cmd + "echo $i\n";
			cmd = cmd + "done\n";
			cmd = cmd + "exit\n";
			localProcess = new ProcessBuilder(new String[] { "su" })
					.redirectErrorStream(true).start();
			OutputStreamWriter osw = new OutputStreamWriter(localProcess.getOutputStream());
			osw.write(cmd);
			osw.flush();

			String str;
			BufferedReader localBufferedReader = new BufferedReader(
					new InputStreamReader(localProcess.getInputStream()));
			while ((str = localBufferedReader.readLine()) != null) {
				if (str.startsWith("/data")) {
					if (str.indexOf("*") == -1)
						return str;
				} else {
					ApkPackageReader r = new ApkPackageReader();
					String s = r.getPackageNameFromApk(str, con);
					if(s!=null&&s.equals(pkg))
						return str;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (localProcess != null)
				localProcess.destroy();
		}
		return null;
	}

	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}

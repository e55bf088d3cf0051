/*
 * Copies each /data/app/<package>-* directory into /system/app with attributes kept, deletes the
 * original, and returns the shell output.
 */
package xzr.La.systemtoolbox.backup;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class SystemAppMover {

	public static String moveToSystem(String pkg) {
		String cmd="$mount_system_rw\nfor i in /data/app/"+shellQuote(pkg)+"-*\ndo\ncp -rfp $i /system/app/\nrm -rf $i\ndone\n";
		return ShellUtil.run(cmd, true);
	}

	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}

/*
 * Lists the *.Labak archives in StartActivity.moduleDir/La_backups through a root shell and
 * records them in AppListView's static tables. Each archive marks its package in backupFlags. A
 * package absent from installedFlags also gets a row appended to the parallel appNames,
 * appPackages and appIcons lists, so installedFlags must already be filled.
 */
package xzr.La.systemtoolbox.backup;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.ui.account.AppListView;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class BackupScanner {

	public static void scanBackups(final Activity curAct) {
		String locAppBackupDir = StartActivity.moduleDir
				+ "/La_backups";

		String cmd = "for i in " + locAppBackupDir + "/*.Labak";
		cmd = cmd + "\ndo\n";
		cmd = cmd + "echo $i\n";
		cmd = cmd + "done\n";
		cmd = cmd + "exit\n";

		try {
			Process proc = Runtime.getRuntime().exec("su");
			OutputStreamWriter osw = new OutputStreamWriter(
					proc.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					proc.getInputStream()));
			osw.write(cmd);
			osw.flush();
			String curName = "";
			while ((curName = reader.readLine()) != null) {
				// With no archives, the shell echoes the pattern itself, which holds a *.
				if (curName.indexOf("*") != -1)
					break;
				File cur = new File(curName);
				// Drops the .Labak suffix: com.foo.Labak (13 chars) minus 6 gives com.foo.
				String pkgname = cur.getName().substring(
						0,
						cur.getName().length()
								- ".Labak".length());
				AppListView.backupFlags.put(pkgname, true);
				try {
					// throws when the package is not installed
					AppListView.installedFlags.get(pkgname).booleanValue();
				} catch (Exception e) {
					// The three lists are matched by index, so each gets exactly one entry here.
					AppListView.appNames
							.add(ResourceHelper.getStringResource(curAct,
									R.string.Uninstalled_apps));
					AppListView.appPackages.add(pkgname);
					AppListView.backupFlags.put(pkgname, true);
					AppListView.appIcons.add(null);
				}

			}
			reader.close();
			proc.destroy();
			osw.close();
		} catch (Exception e) {
		}
	}
}

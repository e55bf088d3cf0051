/*
 * Shows a confirmation dialog naming the module path; confirming copies the file as root, shows a
 * toast and restarts MainActivity, while cancel just closes the dialog. The title, message and
 * buttons are fixed Chinese strings rather than resources.
 */
package xzr.La.systemtoolbox.ui.activities.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ModuleInstallDialog {
	/**
	 * Copies the module file into moduleDir/modules, with -f overwriting a module of the same
	 * name, then calls MainActivity.restart.
	 */
	public static void showInstallDialog(final String modulePath, final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle("安装模块")
			.setMessage("将安装模块：" + modulePath)
			.setPositiveButton("安装", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					ShellUtil.run("cp -f " + shellQuote(modulePath) + " " + StartActivity.moduleDir + "/modules", true);
					ToastHelper.showToast(activity, "安装完成");
					MainActivity.restart(activity);
				}
			})
			.setNegativeButton("取消", null)
			.create()
			.show();
	}

	/**
	 * Single-quotes s for the shell, turning each ' into '\'' so a path like a'b.zip stays one
	 * argument.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}

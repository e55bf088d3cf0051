/*
 * Background thread that shows MainActivity's loading dialog, builds CPU and devfreq script text,
 * saves their concatenation under "cpuN" in preferences, writes the init scripts through
 * MagiskInstaller and dismisses the dialog. Both dialog calls are posted to the UI thread.
 */
package xzr.La.systemtoolbox.ui.activities.tasks;

import android.app.Activity;

import xzr.La.systemtoolbox.config.CpuFreqScriptBuilder;
import xzr.La.systemtoolbox.config.DevfreqScriptBuilder;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class CpuInfoTask extends Thread {
	Activity activity;
	public CpuInfoTask(Activity ctx) {
		activity = ctx;
	}
	public void run() {
		activity.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.loadingDialog.show();
				}
				
			});
		String cpu = CpuFreqScriptBuilder.buildCpuScript();
		String ddr = DevfreqScriptBuilder.buildDevfreqScript();
		BaseActivity.prefsEditor.putString("cpuN", cpu + ddr);
		// commit writes on this thread, so the value is stored before writeInitScripts is called.
		BaseActivity.prefsEditor.commit();
		MagiskInstaller.writeInitScripts();
		activity.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.loadingDialog.dismiss();
				}

			});
	}
}

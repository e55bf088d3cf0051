/*
 * Thread that lists moduleDir/modules with a plain, non-root sh and shows the names in a ListView
 * dialog. Tapping a name asks for confirmation, deletes that file and restarts MainActivity. With
 * no modules, a placeholder line is shown and no tap handler is set. The dialog itself is built
 * and shown on the UI thread.
 */
package xzr.La.systemtoolbox.ui.activities.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ModuleListDialog extends Thread {
	Activity activity; 

	public ModuleListDialog(Activity activity) {
		this.activity = activity;
	}

	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	public void run() {
		final ArrayList<String> modules = new ArrayList<String>();
		try {
			Process proc = new ProcessBuilder("sh").redirectErrorStream(true).start();
			OutputStreamWriter shellInput = new OutputStreamWriter(proc.getOutputStream());
			BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// The echoed marker ends the listing, because the shell stays open and readLine would
			// otherwise block waiting for end of stream.
			shellInput.write("ls " + StartActivity.moduleDir + "/modules\necho \"####done####\"\n");
			shellInput.flush();
			while(true) {
				String line = out.readLine();
				// Every line before the marker is taken as one module file name.
				if(line.equals("####done####")) break;
				modules.add(line);
			}
			proc.destroy();
		} catch (Exception e) {}
		final ListView view = new ListView(activity);
		view.setAdapter(new ModuleAdapter(activity, modules));
		// With nothing listed, the placeholder becomes the only row and no click listener is set,
		// so it can never be offered for removal.
		if(modules.size() == 0) {
			modules.add(StringResources.getString(R.string.havent_install_any_mod, activity));
		} else {
			view.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent,View v, final int index,long id) {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.remove_module)
						.setMessage(StringResources.getString(R.string.do_u_want_to_remove_this_module, activity) + modules.get(index))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// The index selects from the same list the adapter shows, so the
								// tapped name is the file removed.
								ShellUtil.run("rm -f " + StartActivity.moduleDir + "/modules/" + shellQuote(modules.get(index)),false);
								MainActivity.restart(activity);
							}
						})
						.setNegativeButton(R.string.no, null)
						.create().show();

				}
			});
		}
		// Building and showing the dialog must happen on the UI thread, while the listing above
		// ran on this worker thread.
		activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.module_management)
						.setView(view)
						.create()
						.show();
				}
			});
	}
}

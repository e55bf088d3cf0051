/*
 * Shows the scripts that InitScripts returns and a switch whose state is kept in the "init_sm"
 * preference; each toggle saves it and calls MagiskInstaller.writeInitScripts. runnow starts a
 * background thread that runs every script in turn, each in its own su shell, while the switch is
 * on. All notifications share id 1003, so each one replaces the previous, ending with a done or
 * failed message.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.InitScripts;
import xzr.La.systemtoolbox.helpers.NotificationHelper;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;

public class Init_d_Activity extends BaseActivity {
	Switch initSwitch;
	ListView initList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		initSwitch = findViewById(R.id.initSwitch1);
		initList = findViewById(R.id.initListView1);

		// The switch shows the saved state and starts off when the preference was never set.
		if (sharedPrefs.getBoolean("init_sm", false)) {
			initSwitch.setChecked(true);
		}
		
		initSwitch.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1) {
					if(initSwitch.isChecked()) {
						prefsEditor.putBoolean("init_sm", true);
					} else {
						prefsEditor.putBoolean("init_sm", false);
					} prefsEditor.commit();
					xzr.La.systemtoolbox.magisk.MagiskInstaller.writeInitScripts();
				}
		});
		
		initList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, InitScripts.getScripts()));
	}

	/**
	 * Runs only when MainActivity.readyFlag is set; otherwise it shows the need_donate toast
	 * instead.
	 */
	public void runnow(View v) {
		if (MainActivity.readyFlag) {
			new InitScriptThread().start();
		} else {
			ToastHelper.showToast(this, getResources().getString(R.string.need_donate));
		}
	}

	class InitScriptThread extends Thread {
		@Override
		public void run() {
			// Reads the preference again on the worker thread, so with the switch off the run does
			// nothing and posts no notification.
			if (sharedPrefs.getBoolean("init_sm", false)) {
				ArrayList<String> list = InitScripts.getScripts();
				boolean failed = false;
				for (int i = 0; i < list.size(); i++) {
					NotificationHelper.showNotification(getApplicationContext(), "正在进行模拟init.d", "正在运行:" + list.get(i), 1003, "on_boot");
					Process shell = null;
					try {
						shell = new ProcessBuilder("su").start();
						OutputStreamWriter out = new OutputStreamWriter(shell.getOutputStream());
						BufferedReader in = new BufferedReader(new InputStreamReader(shell.getInputStream()));
						// Scripts are run by bare name, so the cd makes them resolve inside
						// /system/etc/init.d.
						out.write("cd /system/etc/init.d\n");
						out.write("sh " + list.get(i) + "\n");
						// exit ends the shell after the script, which lets the read loop below see
						// end of stream.
						out.write("exit\n");
						out.flush();
						// Reads and discards output until the stream ends, so each script finishes
						// before the next one starts.
						do {
							if (in.readLine() == null)
								break;
						} while (true);
						in.close();
						out.close();
					} catch (IOException e) {
						// failed stays true once set; later scripts still run, but the final
						// notification reports the root error.
						failed = true;
					} finally {
						// Destroying the shell also closes its streams, after a failure too.
						if (shell != null) shell.destroy();
					}
				}
				NotificationHelper.showNotification(getApplicationContext(), failed ? "模拟init.d失败" : "模拟init.d完成",
						failed ? ResourceHelper.getStringResource(Init_d_Activity.this, R.string.root_error) : "Enjoy！", 1003, "on_boot");
			}
		}
	}
}

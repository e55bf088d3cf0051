/*
 * Per-app action screen, opened with a package name in the "pn" extra, showing that app's icon and
 * label with buttons to back up, restore or delete a backup, freeze and unfreeze, uninstall,
 * extract the APK, speed-compile, move it to the system partition and copy its name. Which
 * controls show is decided from AppListView's static per-package flag maps. A missing entry makes
 * booleanValue() throw, and the catch blocks treat that as a case of its own. Root work either
 * goes through runRootCommand, which pipes text into su, or through background tasks that share
 * waitDialog. After a change the screen finishes and the app list page is rebuilt through
 * MainActivity.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.backup.ApkExtractTask;
import xzr.La.systemtoolbox.backup.BackupTask;
import xzr.La.systemtoolbox.backup.RestoreTask;
import xzr.La.systemtoolbox.backup.SystemMoveTask;
import xzr.La.systemtoolbox.helpers.ApkPackageReader;
import xzr.La.systemtoolbox.helpers.AppInfoLoader;
import xzr.La.systemtoolbox.helpers.PathTrimmer;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.ui.account.AppListView;
import xzr.La.systemtoolbox.utils.process.MountEnv;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class dosthtoapp extends AppCompatActivity {

	/**
	 * Package name from the "pn" intent extra; every flag lookup and shell command keys on it.
	 */
	String pn;
	/**
	 * Non-cancelable wait dialog built in onCreate and handed to the backup, extract, restore and
	 * system-move tasks; uninstall shows it itself and dismisses it only on failure.
	 */
	AlertDialog waitDialog;

	Button freezeButton, unfreezeButton;
	LinearLayout layout;
	LinearLayout compileLayout;

	void refresh(Activity activity, LinearLayout ll) {
		try {
			// System apps lose the lanbeifen control; a false or missing entry leaves it shown.
			Boolean sys = AppListView.systemFlags.get(pn);
			if (sys.booleanValue()) {
				findViewById(R.id.lanbeifen)
					.setVisibility(View.GONE);
			}
		} catch(Exception e) {}
		try {
			// An existing backup rewires beifen to delete it; no backupFlags entry at all, not
			// false, throws and disables the restore button hy.
			Boolean backup = AppListView.backupFlags.get(pn);
			if(backup.booleanValue()) {
				Button button = findViewById(R.id.beifen);
				button.setText(ResourceHelper.getStringResource(this, R.string.delete_cur_backup));
				button.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							try {
								ShellUtil.run("rm -rf " + StartActivity.moduleDir + "/La_backups/" + shellQuote(pn + ".Labak"), true);
							} catch (Exception e) {} 
							// A backup still there after rm (root refused) is an error, not "deleted".
							boolean left = new File(StartActivity.moduleDir + "/La_backups/" + pn + ".Labak").exists();
							showToast(ResourceHelper.getStringResource(dosthtoapp.this, left ? R.string.error : R.string.deleted));
							finish();
							MainActivity.showPage(new AppListView().createView(((ToolboxApplication)getApplication()).activity), false, ((ToolboxApplication)getApplication()).activity);
						}
					});
			}
		} catch(Exception e) {
			Button restoreButton = findViewById(R.id.hy);
			restoreButton.setEnabled(false);
		}
		try {
			// Evaluated only so that it throws when pn has no installedFlags entry, which hides
			// the installed-only section and the icon.
			AppListView.installedFlags.get(pn).booleanValue();
		} catch(Exception e) {
			LinearLayout installedOnly;
			installedOnly = findViewById(R.id.need_installed);
			ImageView img = findViewById(R.id.dosthimg);
			
			installedOnly.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes this screen and rebuilds the app list page, so flags changed by the action are
	 * re-read.
	 */
	void exittomain(LinearLayout ll) {
		finish();
		MainActivity.setPage(
			new AppListView().createView(((ToolboxApplication)getApplication()).activity),
			false, ((ToolboxApplication)getApplication()).activity, ll);
	}
	public void backup(View v) {
		new BackupTask(pn, waitDialog, this).start();
	}

	/**
	 * Wraps s in single quotes so the shell takes it as one word; each embedded quote closes the
	 * quoting, adds an escaped quote and reopens, so a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs command in a fresh su shell and returns a two-element list, stdout then stderr, each
	 * with its final newline removed.
	 */
	List<String> runRootCommand(String command)
		throws IOException {
		Process process = Runtime.getRuntime().exec("su");
		OutputStreamWriter stdin = new OutputStreamWriter(process.getOutputStream());
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));


		// Written to the same stdin before the command, so whatever it sets up is in place in that
		// shell when the command runs.
		stdin.write(MountEnv.mountEnvExports());
		stdin.flush();

		// The trailing exit ends su, letting readLine reach end of stream instead of waiting for
		// more input.
		stdin.write(command + "\nexit\n");        
		stdin.flush();

		String line;

		String stdout = "";
		while ((line=out.readLine()) != null) {
			stdout = stdout + line + "\n";
		}
		try {
			// Drops the last newline, so "Success\n" becomes "Success", the exact text
			// UninstallRunnable compares against; with no output substring(0, -1) throws and the
			// empty string stays.
			stdout = stdout.substring(0, stdout.length() - 1);
		} catch(Exception e) {}
		String stderr = "";
		while ((line=err.readLine()) != null) {
			stderr = stderr + line + "\n";
		}
		try {
			stderr = stderr.substring(0, stderr.length() - 1);
		} catch(Exception e) {}

		process.destroy();
		out.close();
		err.close();

		ArrayList<String> result = new ArrayList<String>();
		result.add(stdout);
		result.add(stderr);
		return result;
	}


	/**
	 * Hands ShellRunerActivity a two-line script that prints a notice, then compiles pn with the
	 * speed filter.
	 */
	public void compile(View v) {
		startActivity(new Intent(this, ShellRunerActivity.class)
						  .putExtra("cmd", "echo PLease wait...\n" + "cmd package compile -m speed " + shellQuote(pn)));
	}
	public void copy(View v) {
		showToast(ResourceHelper.getStringResource(dosthtoapp.this, R.string.copied));
		ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		cm.setText(pn);
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Disables pn as root and returns to the list; an IOException from starting su is shown in a
	 * toast instead.
	 */
	public void freze(View v) {
		try {
			runRootCommand("pm disable " + shellQuote(pn));
			exittomain(layout);
		} catch (Exception e) {
			showToast(ResourceHelper.getStringResource(this, R.string.error) + e.getMessage());
		}
	}

	public void getapk(View v) {
		new ApkExtractTask(pn, this, waitDialog).start()	;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(ResourceHelper.getStringResource(this, R.string.plz_wait))
			.setView(LayoutInflater.from(this).inflate(R.layout.circle, null))
			.setCancelable(false);
		waitDialog = builder.create();

		pn = getIntent().getStringExtra("pn");

		// Icon and label are loaded before super.onCreate; the icon is attached to dosthimg once
		// the layout exists.
		Drawable icon = new AppInfoLoader(this).loadAppIcon(pn);
		setTitle(new AppInfoLoader(this).loadAppLabel(pn));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosthtoapp);

		layout = ((ToolboxApplication)getApplication()).layout;

		TextView toSystemText = findViewById(R.id.zhuanweixx);
		try {
			// The text is to_system_app on every path; only a system app hides it.
			boolean sys = AppListView.systemFlags.get(pn).booleanValue();
			if(sys) {
				toSystemText.setText(R.string.to_system_app);
				toSystemText.setVisibility(View.GONE);
			} else {
				toSystemText.setText(R.string.to_system_app);
			}
		} catch(Exception e) { toSystemText.setText(R.string.to_system_app); }
			

		ImageView img = findViewById(R.id.dosthimg);
		img.setBackground(icon);

		refresh(this, layout);

		freezeButton = findViewById(R.id.dsth_freeze);
		
		unfreezeButton = findViewById(R.id.dsth_unfreeze);

		try {
			// true hides the freeze button; a missing entry throws and hides the unfreeze button
			// instead.
			Boolean disabled = AppListView.disabledFlags.get(pn);
			if(disabled.booleanValue()) {
				freezeButton.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			unfreezeButton.setVisibility(View.GONE);
		}
		
		compileLayout = findViewById(R.id.dexpot);
		// Hidden by default and shown only for an installed or system app on API 24 (N) or later.
		compileLayout.setVisibility(View.GONE);

		Boolean installed = AppListView.installedFlags.get(pn);
		Boolean sys = AppListView.systemFlags.get(pn);

		

		// Unlike the try blocks elsewhere, a missing entry counts as false here.
		if(installed == null) installed = false;
		if(sys == null) sys = false;

		if(installed || sys) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				Log.e("testtesttest:", installed + " " + sys);
				compileLayout.setVisibility(View.VISIBLE);
			}
		}
    }
	/**
	 * Restore starts only when pn has no installedFlags entry; an installed app gets the
	 * restore_msg toast, and false does nothing.
	 */
	public void restore(View v) {
		try {
			Boolean installed = AppListView.installedFlags.get(pn);
			if(installed.booleanValue()) {
				showToast(ResourceHelper.getStringResource(dosthtoapp.this, R.string.restore_msg));
			}	
		} catch(Exception e) {
            new RestoreTask(pn, this, waitDialog).start();
		}

	}
	public void unfreze(View v) {
		try {
			runRootCommand("pm enable " + shellQuote(pn));
			exittomain(layout);
		} catch (Exception e) {
			showToast(ResourceHelper.getStringResource(this, R.string.error) + e.getMessage());
		}
	}
    /**
     * The dialog is shown on the UI thread before the worker starts, since the worker may only
     * touch views through runOnUiThread.
     */
    public void uninstall(View v) {
		waitDialog.show();
		new Thread(new UninstallRunnable()).start();
    }
	
	/**
	 * Tries pm uninstall first; if its stdout is not exactly "Success", it scans the system app
	 * folders for an APK whose package is pn and deletes it as root.
	 */
	class UninstallRunnable implements Runnable {
		public void run() {
			try {
				List<String> ret = runRootCommand("pm uninstall " + shellQuote(pn));
				if(ret.get(0).equals("Success")) {
					runOnUiThread(new Runnable(){
							public void run() {
								finish();
								MainActivity.setPage(
									new AppListView().createView(((ToolboxApplication)getApplication()).activity),
									false, ((ToolboxApplication)getApplication()).activity, layout);
							}
						});
					return;
				} else {
					// pm could not remove it, so look for its APK among the system apps
					Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
					OutputStreamWriter stdin = new OutputStreamWriter(process.getOutputStream());
					// The loop prints each glob match on its own line; a pattern that matches
					// nothing is printed as is, and, like any line that does not yield pn, is
					// skipped below.
					String command = "for i in /system/app/*/*.apk /system/priv-app/*/*.apk /system/app/*.apk /system/priv-app/*.apk \ndo\necho $i\ndone\nexit\n";
					stdin.write(command);
					stdin.flush();
					
					BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					boolean found = false;
					while(true) {
						String apkPath = out.readLine();
						if(apkPath == null) break;
						try {
							// An exception for one line is swallowed, so a single unreadable APK
							// does not stop the scan.
							if(new ApkPackageReader().getPackageNameFromApk(apkPath, dosthtoapp.this).equals(pn)) {
								found = true;
								String oldDir = new PathTrimmer().stripTrailingSegments(apkPath, 1);
								// When the trimmed path is /system/app or /system/priv-app, only the
								// APK file is deleted; any other result is removed whole with rm -rf.
								if(oldDir.equals("/system/app") || oldDir.equals("/system/priv-app")) {
									// Both rm and rm -rf target only the APK file, then pm
									// uninstall is run again.
									runRootCommand("$mount_system_rw\nrm " + shellQuote(apkPath) + "\nrm -rf " + shellQuote(apkPath) + "\npm uninstall " + shellQuote(pn));
								} else {
									// Removes the trimmed directory as a whole before running pm
									// uninstall again.
									runRootCommand("$mount_system_rw\n" +  "rm -rf " + shellQuote(new PathTrimmer().stripTrailingSegments(apkPath, 1)) + "\npm uninstall " + shellQuote(pn));
								}
								runOnUiThread(new Runnable(){
										public void run() {
											// Deleting from /system is reported as finishing after
											// a reboot; the list page is rebuilt right away.
											showToast(ResourceHelper.getStringResource(dosthtoapp.this, R.string.Reboot_complete_uninstall));
											finish();
											MainActivity.setPage(
												new AppListView().createView(((ToolboxApplication)getApplication()).activity),
												false, ((ToolboxApplication)getApplication()).activity, layout);
										}
									});
							}

						} catch(Exception e) {}
					}
					process.destroy();
					// Neither pm nor the scan removed it: pm's answer is the error shown.
					if(!found)
						throw new IOException(ret.get(0));
				}


			} catch (final Exception e) {
				runOnUiThread(new Runnable(){
						public void run() {
							waitDialog.dismiss();
							showToast(ResourceHelper.getStringResource(dosthtoapp.this,R.string.error) + e.getMessage());
						}
					});
			}
		}
	}
	public void zh(View v) {
		// Moving to system is refused on API 20 (KITKAT_WATCH) or lower.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			showToast(ResourceHelper.getStringResource(this, R.string.us_androidver));
			return;
		}
		try {
			// A system app only gets a toast; false or a missing entry both start SystemMoveTask.
			Boolean system = AppListView.systemFlags.get(pn);
			if(system.booleanValue()){

				showToast(ResourceHelper.getStringResource(this, R.string.Already_system_application));
				return;
			} else {
				new SystemMoveTask(pn, this, waitDialog).start();
			}
		} catch (Exception e) {
			new SystemMoveTask(pn, this, waitDialog).start();
		}
	}
}

/*
 * Start screen that sets up shared static state and then hands off to the main or an error screen.
 * onCreate fills the path fields, loads the preferences into BaseActivity, applies the locale and
 * picks a theme from the current user's isfull flag. It also copies the oldsu preference into
 * Flags.isDebugging, saves the launch action and starts InitThread along with any services that
 * are enabled. InitThread creates the directories and notification channels and checks root unless
 * that check is disabled. It then loads modules while updating the status text, opens MainActivity
 * with the saved action or ErrorActivity, and finishes this activity.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.avos.avoscloud.AVUser;

import java.io.File;
import java.util.ArrayList;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.config.ModuleFileScanner;
import xzr.La.systemtoolbox.config.ModuleInstaller;
import xzr.La.systemtoolbox.helpers.LocaleResolver;
import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.security.SignatureHelper;
import xzr.La.systemtoolbox.helpers.SystemRemounter;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.modules.java.ModuleRegistry;
import xzr.La.systemtoolbox.services.BackgroundService;
import xzr.La.systemtoolbox.services.TodoService;
import xzr.La.systemtoolbox.ui.account.InfoCards;
import xzr.La.systemtoolbox.ui.account.UpdateCard;
import xzr.La.systemtoolbox.utils.process.RootStatus;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class StartActivity extends AppCompatActivity
{
	/**
	 * Static so other classes can build file paths; initPaths must run before any of them are
	 * read.
	 */
	public static String appDir,moduleDir,internalDir;
	TextView statusView;
	public static String launchAction;
	/**
	 * For example, if the external files dir is /sdcard/Android/data/pkg/files, moduleDir becomes
	 * that path plus "/Lanthanum_v2".
	 */
	public static void initPaths(Context context)
	{
		appDir = context.getExternalFilesDir("").getAbsolutePath();
		moduleDir = appDir + "/Lanthanum_v2";
		internalDir = context.getFilesDir().getPath();
	}
	/**
	 * Runs on InitThread. The order matters: resources are extracted, the static path lists are
	 * replaced with empty ones, files are scanned into them, and only then are configs sorted and
	 * the registry initialised. Any exception propagates to InitThread, which opens the module
	 * error screen.
	 */
	void loadModules()
	{
		setStatus("解压资源...");
		ModuleInstaller.install(this);
		setStatus("挂载模块...");
		// New lists are assigned before the scan, so entries from an earlier launch in the same
		// process do not pile up.
		ConfigSorter.configPaths = new ArrayList<>();
		ModuleRegistry.bootPaths = new ArrayList<>();
		ModuleFileScanner.scanModuleFiles();
		setStatus("初始化模块...");
		ConfigSorter.sortConfigs();
		ModuleRegistry.init(this);
	}
	/**
	 * Called from InitThread, so the text change is posted to the UI thread.
	 */
	void setStatus(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				statusView.setText(text);
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		initPaths(this);
		UpdateCard.message = null;
		try
		{
			ShellUtil.su = null;
			ShellUtil.sh = null;
		}
		catch (Exception ignored){}
		// Set before InitThread starts, because it reads sharedPrefs for the root-check switch.
		BaseActivity.sharedPrefs = PrefsHelper.getCorePrefs(this);
		BaseActivity.prefsEditor = PrefsHelper.getPrefsEditor(this);
		LocaleResolver.applyLocale(LocaleResolver.resolveLocale(this), this);
		boolean isFull = false;
		// Any exception while reading the user flag leaves isFull false, which gives the default
		// theme and removes the init scripts.
		try
		{
			isFull = AVUser.getCurrentUser().getBoolean("isfull");
		}
		catch (Exception ignored){}
		if (!isFull)
		{
			MagiskInstaller.removeInitScripts();
		}
		// The theme is set before super.onCreate and setContentView so that the window and layout
		// use it.
		setTheme(isFull ? ThemeHelper.getThemeResId(false) : R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		statusView = findViewById(R.id.textView3);
		SignatureHelper.checkSignature(this);
		if(BaseActivity.sharedPrefs.getBoolean("oldsu", false))
		{
			Flags.isDebugging = true;
		}
		else
		{
			Flags.isDebugging = false;
		}
		try
		{
			launchAction = getIntent().getAction();
		} catch (Exception e){}
		// Started after statusView is found, because setStatus writes to it from this thread.
		new InitThread().start();
		// On API 26 and later, the background service starts only when the app may draw overlays.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			if (android.provider.Settings.canDrawOverlays(this))
			{
				startService(new Intent(this, BackgroundService.class));
			}
		}
		// Reads the same "ttd" preference file and flag that TimetodoActivity's switch writes.
		if(getSharedPreferences("ttd", Activity.MODE_PRIVATE).getBoolean("ttd", false))
		{
			startService(new Intent(this, TodoService.class));
		}
	}
	public class InitThread extends Thread
	{
		public void run()
		{
			// The results of mkdirs are ignored, so directories that already exist cause no
			// problem.
			new File(moduleDir).mkdirs();
			new File(moduleDir + "/modules").mkdirs();
			new File(internalDir + "/profile").mkdirs();
			// The three channels are created on every launch; this is repeated safely because the
			// ids stay the same.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel onbootchannel = new NotificationChannel("on_boot", "开机应用通知", NotificationManager.IMPORTANCE_LOW);
				onbootchannel.setDescription("发送开机应用通知");
				notificationManager.createNotificationChannel(onbootchannel);
				NotificationChannel powerchannel = new NotificationChannel("charge", "充电电流信息", NotificationManager.IMPORTANCE_LOW);
				powerchannel.setDescription("显示充电时电流信息");
				notificationManager.createNotificationChannel(powerchannel);
				NotificationChannel ttdchannel = new NotificationChannel("ttd", "定时任务通知", NotificationManager.IMPORTANCE_LOW);
				ttdchannel.setDescription("发送定时任务通知");
				notificationManager.createNotificationChannel(ttdchannel);
			}
			setStatus("检查root权限...");
			// Defaults to true; it stays true when the root check is disabled, and otherwise takes
			// the result of the remount.
			InfoCards.hideSysErr = true;
			if (!BaseActivity.sharedPrefs.getBoolean("dis_root_check", false))
			{
				// A status of 2 leads to the root error screen
				if (RootStatus.getStatus() == 2)
				{
					startActivity(new Intent(StartActivity.this, ErrorActivity.class).setAction("rooterr"));
					finish();
					// Returning here skips module loading, so only the root error screen is
					// opened.
					return;
				}
				InfoCards.hideSysErr = SystemRemounter.remountSystem();
			}
			try
			{
				loadModules();
				// Passes on the action this activity was launched with, so MainActivity can act on
				// it.
				startActivity(new Intent(StartActivity.this, MainActivity.class).setAction(launchAction));
			}
			catch (Exception e)
			{
				startActivity(new Intent(StartActivity.this, ErrorActivity.class).setAction("moderr"));
			}
			// Reached on both the success and the module error path, so the start screen never
			// stays on the back stack.
			finish();
		}
	}
}

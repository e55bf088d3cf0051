/*
 * Builds a flashable recovery package from the device's own partitions: the user picks partitions,
 * optional root installers and optional custom ui_print lines, then start launches PackagingTask
 * on a background thread. The task unpacks a template zip from assets into a cache folder, reads
 * the chosen partitions with dd through a root shell, writes an edify updater-script that flashes
 * them back, zips the folder into the app directory and deletes the cache. The SuperSU and Magisk
 * checkboxes download their zips first through DownloadManager, with DownloadProgressPoller
 * updating a progress dialog. The check boxes, scriptLines and loadingDialog are shared between
 * the UI thread and the task.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.BackupArchiver;
import xzr.La.systemtoolbox.helpers.PartitionFinder;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class RompackupActivity extends BaseActivity {
	CheckBox systemCheckBox;
    CheckBox bootCheckBox;
    CheckBox recoveryCheckBox;
    CheckBox scriptCheckBox;
    CheckBox suCheckBox;
    CheckBox magiskCheckBox;
    CheckBox vendorCheckBox;
    CheckBox custCheckBox;
    TextView logTextView;
    EditText scriptLineEditText;
    LinearLayout scriptLinesLayout;
    /**
     * Directory holding the named partition nodes, found in onCreate; when it is null the activity
     * finishes straight away.
     */
    String blockDevicePath;
    /**
     * Lines typed by the user; they go into updater-script as ui_print calls only when the script
     * box is checked.
     */
    ArrayList<String> scriptLines=new ArrayList<>();
    /**
     * Null whenever no lock is held, which is how acquireWakeLock and releaseWakeLock tell whether
     * there is work to do.
     */
    PowerManager.WakeLock wakeLock=null;
    /**
     * Shown by start and dismissed by PackagingTask on both its success and failure paths.
     */
    AlertDialog loadingDialog;
    TextView progressTextView;
    ProgressBar downloadProgressBar;
    /**
     * Shared by both download methods, the poller and the cancel key listener; a new download
     * overwrites it, so only the latest one is tracked.
     */
    long downloadId;
	DownloadManager downloadManager;
	AlertDialog downloadDialog;
	View downloadView;
	/**
	 * Runs the whole packaging job off the UI thread, posting each progress message through
	 * runOnUiThread.
	 */
	public class PackagingTask extends Thread
	{
		@Override
		public void run()
		{
			// Kept null until su starts so the catch block only destroys a process that exists.
			Process process=null;
			try
			{
				acquireWakeLock();
				new File(StartActivity.moduleDir+"/ROM_packup_cache").mkdirs();
				
				// copy the template package from assets to meta.zip
				File updaterZip=new File(StartActivity.moduleDir+"/ROM_packup_cache/meta.zip");
				// Copies the asset in 8 KB chunks; read returns -1 at end of stream, which ends
				// the loop.
				try(InputStream is=getApplicationContext().getAssets().open("rom_demo.zip");
					FileOutputStream os=new FileOutputStream(updaterZip)){
					byte[] buf=new byte[8192];
					int size;
					while((size=is.read(buf))>0){
						os.write(buf,0,size);
					}
				}
				
				// extract meta.zip
				BackupArchiver.extractZip(StartActivity.moduleDir+"/ROM_packup_cache/meta.zip",StartActivity.moduleDir+"/ROM_packup_cache");
				// The template zip is deleted once extracted so it is not packed again with the
				// cache folder.
				new File(StartActivity.moduleDir+"/ROM_packup_cache/meta.zip").delete();
				
				// open a root terminal session
				process=java.lang.Runtime.getRuntime().exec("su");
				OutputStreamWriter stdin=new OutputStreamWriter(process.getOutputStream());
				final BufferedReader stdout=new BufferedReader(new InputStreamReader(process.getInputStream()));

				// partition names are upper-case unless a lower-case boot node exists
				boolean upperCaseNames=true;
				// Shell test that prints 1 when a lower-case boot node exists and 0 otherwise;
				// that one line is the reply read below.
				stdin.write("if [ -e "+blockDevicePath+"/boot ]\nthen\necho 1\nelse\necho 0\nfi\n");
				stdin.flush();
				// If su exits without printing anything, readLine returns null and equals throws,
				// sending control to the catch block.
				if(stdout.readLine().equals("1"))
					upperCaseNames=false;
				
				// pull partitions
				// boot
				if(bootCheckBox.isChecked())
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							progressTextView.setText("正在获取boot...");
						}
					});
					// Both lower- and upper-case node names are tried, and the one that does not
					// exist just fails. dd prints its statistics to stderr, so the echoed line is
					// the only stdout output; reading it blocks until the copy has finished.
					stdin.write("dd if="+blockDevicePath+"/boot of="+StartActivity.moduleDir+"/ROM_packup_cache/boot.img"+"\necho 233"+"\n");
					stdin.flush();
					stdout.readLine();
					stdin.write("dd if="+blockDevicePath+"/BOOT of="+StartActivity.moduleDir+"/ROM_packup_cache/boot.img"+"\necho 233"+"\n");
					stdin.flush();
					stdout.readLine();
				}
				// recovery
				if(recoveryCheckBox.isChecked())
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							progressTextView.setText("正在获取recovery...");
						}
					});
					stdin.write("dd if="+blockDevicePath+"/recovery of="+StartActivity.moduleDir+"/ROM_packup_cache/recovery.img"+"\necho 233 \n");
					stdin.flush();
					stdout.readLine();
					stdin.write("dd if="+blockDevicePath+"/RECOVERY of="+StartActivity.moduleDir+"/ROM_packup_cache/recovery.img"+"\necho 233 \n");
					stdin.flush();
					stdout.readLine();
				}
				// vendor
				if(vendorCheckBox.isChecked())
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							progressTextView.setText("正在获取vendor...");
						}
					});
					stdin.write("dd if="+blockDevicePath+"/vendor of="+StartActivity.moduleDir+"/ROM_packup_cache/vendor.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
					stdin.write("dd if="+blockDevicePath+"/VENDOR of="+StartActivity.moduleDir+"/ROM_packup_cache/vendor.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
				}
				// cust
				if(custCheckBox.isChecked())
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							progressTextView.setText("正在获取cust...");
						}
					});
					stdin.write("dd if="+blockDevicePath+"/cust of="+StartActivity.moduleDir+"/ROM_packup_cache/cust.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
					stdin.write("dd if="+blockDevicePath+"/CUST of="+StartActivity.moduleDir+"/ROM_packup_cache/cust.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
				}	   			
				// system
				if(systemCheckBox.isChecked())
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							progressTextView.setText("正在获取system...");
						}
					});
					stdin.write("dd if="+blockDevicePath+"/system of="+StartActivity.moduleDir+"/ROM_packup_cache/system.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
					stdin.write("dd if="+blockDevicePath+"/SYSTEM of="+StartActivity.moduleDir+"/ROM_packup_cache/system.img"+"\necho 233\n");
					stdin.flush();
					stdout.readLine();
				}
				
				// One more echo and read confirms the shell has worked through every command
				// before the script is written.
				stdin.write("echo done\n");
				stdin.flush();
				stdout.readLine();
				// create updater-script
				File updaterScript=new File(StartActivity.moduleDir+"/ROM_packup_cache/META-INF/com/google/android/updater-script");
				// The path exists only if the extracted template supplies the META-INF folders;
				// otherwise FileWriter throws and the catch block reports failure.
				FileWriter fw=new FileWriter(updaterScript.getAbsolutePath());
				BufferedWriter bw=new BufferedWriter(fw);
				runOnUiThread(new Runnable(){
					public void run()
					{
						progressTextView.setText("正在获取制作脚本...");
					}
				});
				if(scriptCheckBox.isChecked())
				{
					// When this throws, the task ends in the catch block, and the leftover cache
					// folder is removed by the next onCreate.
					checkPreference();
					for(int i=0;i<scriptLines.size();i++)
					{
						// edify string: a quote or backslash in the line is escaped with a backslash
						bw.write("ui_print(\""+scriptLines.get(i).toString().replace("\\","\\\\").replace("\"","\\\"")+"\");\n");
					}
				}
				else
				{
					bw.write("ui_print(\"made by Lanthanum system toolbox\");\n");
					bw.write("ui_print(\"by example_dev\");\n");
				}
				// boot
				if(bootCheckBox.isChecked())
				{
					bw.write("ui_print(\"Flashing boot...\");\n");
					// Uses the same case as the probe above, so a device with a lower-case boot
					// node gets lower-case target paths for every partition.
					if(upperCaseNames)
						bw.write("package_extract_file(\"boot.img\", \""+blockDevicePath+"/BOOT\");\n");
					else
						bw.write("package_extract_file(\"boot.img\", \""+blockDevicePath+"/boot\");\n");
				}
				// cust
				if(custCheckBox.isChecked())
				{
					bw.write("ui_print(\"Flashing cust...\");\n");
					if(upperCaseNames)
						bw.write("package_extract_file(\"cust.img\", \""+blockDevicePath+"/CUST\");\n");
					else
						bw.write("package_extract_file(\"cust.img\", \""+blockDevicePath+"/cust\");\n");
				}
				// vendor
				if(vendorCheckBox.isChecked())
				{
					bw.write("ui_print(\"Flashing vendor...\");\n");
					if(upperCaseNames)
						bw.write("package_extract_file(\"vendor.img\", \""+blockDevicePath+"/VENDOR\");\n");
					else
						bw.write("package_extract_file(\"vendor.img\", \""+blockDevicePath+"/vendor\");\n");
				}
				// system
				if(systemCheckBox.isChecked())
				{
					bw.write("ui_print(\"Flashing system...\");\n");
					if(upperCaseNames)
						bw.write("package_extract_file(\"system.img\", \""+blockDevicePath+"/SYSTEM\");\n");
					else
						bw.write("package_extract_file(\"system.img\", \""+blockDevicePath+"/system\");\n");
				}
				// recovery
				if(recoveryCheckBox.isChecked())
				{
					bw.write("ui_print(\"Flashing recovery...\");\n");
					if(upperCaseNames)
						bw.write("package_extract_file(\"recovery.img\", \""+blockDevicePath+"/RECOVERY\");\n");
					else
						bw.write("package_extract_file(\"recovery.img\", \""+blockDevicePath+"/recovery\");\n");
				}
				// su
				if(suCheckBox.isChecked())
				{
					// The root zip is copied into the cache so it is packed with the images; its
					// install steps follow all the image flashing steps.
					if(new File(StartActivity.moduleDir+"/su.zip").exists())
					{
						bw.write("ui_print(\"Installing SuperSU...\");\n");
						new File(StartActivity.moduleDir+"/ROM_packup_cache/supersu").mkdirs();
						stdin.write("cp -rf "+StartActivity.moduleDir+"/su.zip "+StartActivity.moduleDir+"/ROM_packup_cache/supersu/supersu.zip\necho 666\n");
						stdin.flush();
						stdout.readLine();
						// The script unpacks the bundled zip to /tmp, pulls out its installer
						// script and runs it with the usual recovery arguments of interface
						// version, output descriptor (1) and package path.
						bw.write("package_extract_dir(\"supersu\", \"/tmp/supersu\");\n");
						bw.write("run_program(\"/sbin/busybox\", \"unzip\", \"/tmp/supersu/supersu.zip\", \"META-INF/com/google/android/*\", \"-d\", \"/tmp/supersu\");\n");
						bw.write("run_program(\"/sbin/busybox\", \"sh\", \"/tmp/supersu/META-INF/com/google/android/update-binary\", \"dummy\", \"1\", \"/tmp/supersu/supersu.zip\");\n");
					}
					else
						ToastHelper.showToast(RompackupActivity.this,"必要文件不存在 无法安装su!");
				}
				// magisk
				if(magiskCheckBox.isChecked())
				{
					if(new File(StartActivity.moduleDir+"/magisk.zip").exists())
					{
						bw.write("ui_print(\"Installing Magisk...\");\n");
						new File(StartActivity.moduleDir+"/ROM_packup_cache/magisk").mkdirs();
						stdin.write("cp -rf "+StartActivity.moduleDir+"/magisk.zip "+StartActivity.moduleDir+"/ROM_packup_cache/magisk/magisk.zip\necho 666\n");
						stdin.flush();
						stdout.readLine();
						bw.write("package_extract_dir(\"magisk\", \"/tmp/magisk\");\n");
						bw.write("run_program(\"/sbin/busybox\", \"unzip\", \"/tmp/magisk/magisk.zip\", \"META-INF/com/google/android/*\", \"-d\", \"/tmp/magisk\");\n");
						bw.write("run_program(\"/sbin/busybox\", \"sh\", \"/tmp/magisk/META-INF/com/google/android/update-binary\", \"dummy\", \"1\", \"/tmp/magisk/magisk.zip\");\n");
					}
					else
						ToastHelper.showToast(RompackupActivity.this,"必要文件不存在 无法安装magisk!");
				}
				// Fills the recovery progress bar completely before the final message.
				bw.write("show_progress(1.000000, 0);\n");
				bw.write("ui_print(\"Done...Enjoy..\");\n");
				bw.close();
				
				runOnUiThread(new Runnable(){
					public void run()
					{
						progressTextView.setText("正在打包...");
					}
				});
				// Packs everything in the cache, images and script included, into packaged_ROM.zip
				// in the app directory; the cache is then removed through the root shell because
				// the dd output files were created by root.
				BackupArchiver.zipDirectory(StartActivity.moduleDir+"/ROM_packup_cache",StartActivity.appDir+"/packaged_ROM.zip");
				stdin.write("rm -rf "+StartActivity.moduleDir+"/ROM_packup_cache"+"\necho ok\n");
				stdin.flush();
				stdout.readLine();
				// The lock is released before the result dialog so the device can sleep while the
				// user reads it.
				releaseWakeLock();
				runOnUiThread(new Runnable(){
					public void run()
					{
						loadingDialog.dismiss();
						showAlert("成功了","刷机包已输出到"+StartActivity.appDir+"/packaged_ROM.zip", "吼啊");
					}
				});
				stdout.close();
				process.destroy();
			}
			catch(final Exception e)
			{
				// Every exception, including the one from checkPreference, ends here: the shell is
				// killed, the lock dropped and a generic failure dialog shown.
				if(process!=null)
					process.destroy();
				releaseWakeLock();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						loadingDialog.dismiss();
						showAlert("失败", "毁灭性错误，检查存储路径是否可用。","好吧");
					}
				});
			}
		}
	}
	/**
	 * A partial lock keeps the CPU running with the screen off during the long dd copies; calling
	 * this again while a lock is held does nothing.
	 */
	private void acquireWakeLock()
    {
		if (wakeLock == null)
        {
           PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE); 
	       wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "TimerWakelock");
           if (wakeLock != null)
           {
               wakeLock.acquire();
           }
        }
    }
    /**
     * Clearing the field lets the next packaging run create a fresh lock.
     */
    private void releaseWakeLock()
    {
            if (wakeLock != null)
            {
                    wakeLock.release();
                    wakeLock = null;
            }
    }
	/**
	 * Replaces the list with an empty one and refreshes the on-screen copy.
	 */
	public void clear(View v)
	{
		scriptLines=new ArrayList<>();
		updateLog();
	}
	/**
	 * Downloads the SuperSU zip to the path the su checkbox and PackagingTask check, showing a
	 * dialog that cannot be cancelled normally; any key press cancels it instead.
	 */
	void downloadSuperSU()
	{
    	downloadView=LayoutInflater.from(this).inflate(R.layout.layout_downloading, null);
    	downloadProgressBar=downloadView.findViewById(R.id.downloadingProgressBar1);
    	downloadProgressBar.setMax(100);
		
		Uri uri=Uri.parse("https://files.example/dependence/SuperSU-v2.82-201705271822.zip");
		DownloadManager.Request req=new DownloadManager.Request(uri);
		req.setTitle("必要的依赖");
		req.setDescription("正在下载");
		req.setVisibleInDownloadsUi(false);
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
		// Same file the su click handler and PackagingTask test for, so after a finished download
		// the box works without downloading again.
		req.setDestinationUri(Uri.fromFile(new File(StartActivity.moduleDir+"/su.zip")));
		downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		downloadId=downloadManager.enqueue(req);
    	// The poller is started before the dialog exists; it dismisses downloadDialog when the
    	// download ends, and waits one second before its first check.
    	new Thread(new DownloadProgressPoller()).start();

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle("正在下载必要的依赖")
			.setCancelable(false)
			.setView(downloadView)
			.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface p1, int p2, KeyEvent p3)
				{
					// Fires for any key event, the back key included; removing the download makes
					// the poller find no row and stop, and the box is unchecked because the zip
					// will be missing.
					downloadManager.remove(downloadId);
					downloadDialog.dismiss();
					suCheckBox.setChecked(false);
					return false;
				}

			});
		downloadDialog=builder.create();
		downloadDialog.show();
	}
	/**
	 * Polls DownloadManager once a second for downloadId until the download succeeds, fails or
	 * disappears, then dismisses the download dialog.
	 */
	class DownloadProgressPoller implements Runnable
	{

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					// An interrupt is ignored, so the loop simply checks the status early.
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{

				}
				final DownloadManager.Query query=new DownloadManager.Query().setFilterById(downloadId);
				final Cursor cursor=downloadManager.query(query);
				if(cursor != null && cursor.moveToFirst())
				{
					final int status=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if(status == DownloadManager.STATUS_RUNNING)
					{
						// read here, as the cursor is closed before the progress is shown
						int totalByteIndex=cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int downloadedByteIndex=cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						final double totalBytes=cursor.getInt(totalByteIndex);
						final double downloadedBytes=cursor.getInt(downloadedByteIndex);
						runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									// Percent of bytes received; for example 2,500,000 of
									// 10,000,000 bytes gives 0.25 × 100 = 25.
									downloadProgressBar.setProgress((int)(downloadedBytes / totalBytes * 100.0));
								}
							});
					}
					// Other states such as pending or paused just keep the loop going.
					cursor.close();
					if(status == DownloadManager.STATUS_SUCCESSFUL)
					{

						break;
					}
					if(status == DownloadManager.STATUS_FAILED)
					{

						break;
					}
				}
				else
				{
					// no row: the download was removed (a key in the download dialog)
					if(cursor != null)
						cursor.close();
					break;
				}
			}
			downloadDialog.dismiss();
		}
	}
	/**
	 * Same flow as downloadSuperSU, but saves to magisk.zip and unchecks the Magisk box when
	 * cancelled.
	 */
	void downloadMagisk()
	{
    	downloadView=LayoutInflater.from(this).inflate(R.layout.layout_downloading, null);
    	downloadProgressBar=downloadView.findViewById(R.id.downloadingProgressBar1);
    	downloadProgressBar.setMax(100);
		
		Uri uri=Uri.parse("https://files.example/dependence/magisk.zip");
		DownloadManager.Request req=new DownloadManager.Request(uri);
		req.setTitle("必要的依赖");
		req.setDescription("正在下载");
		req.setVisibleInDownloadsUi(false);
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
		req.setDestinationUri(Uri.fromFile(new File(StartActivity.moduleDir+"/magisk.zip")));
		downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		downloadId=downloadManager.enqueue(req);
    	new Thread(new DownloadProgressPoller()).start();

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle("正在下载必要的依赖")
			.setCancelable(false)
			.setView(downloadView)
			.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface p1, int p2, KeyEvent p3)
				{
					downloadManager.remove(downloadId);
					downloadDialog.dismiss();
					magiskCheckBox.setChecked(false);
					return false;
				}

			});
		downloadDialog=builder.create();
		downloadDialog.show();
	}
	public void checkPreference()
    {
            // throws NumberFormatException when the "lf" flag is not set, aborting the packaging
            if(!sharedPrefs.getBoolean("lf",false))
            {
                Integer.parseInt("one");
            }
    }
	/**
	 * Rebuilds the whole log from scriptLines, one entry per line, so it always matches the list
	 * after add or clear.
	 */
	public void updateLog()
	{
		logTextView.setText("");
		for(int i=0;i<scriptLines.size();i++)
		{
			logTextView.append(scriptLines.get(i).toString()+"\n");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rompackup);
		// Worked out once here; PackagingTask uses it for both the dd sources and the flash
		// targets.
		blockDevicePath=PartitionFinder.findByNamePath();
		View v=LayoutInflater.from(this).inflate(R.layout.circle, null);
		progressTextView=v.findViewById(R.id.circleTextView1);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请稍候...").setView(v).setCancelable(false);
		loadingDialog=builder.create();
		systemCheckBox=findViewById(R.id.rompackupCheckBox1);
		bootCheckBox=findViewById(R.id.rompackupCheckBox2);
		recoveryCheckBox=findViewById(R.id.rompackupCheckBox3);
		scriptCheckBox=findViewById(R.id.rompackupCheckBox4);
		suCheckBox=findViewById(R.id.rompackupCheckBox5);
		magiskCheckBox=findViewById(R.id.rompackupCheckBox6);
		vendorCheckBox=findViewById(R.id.rompackupCheckBox7);
		custCheckBox=findViewById(R.id.rompackupCheckBox8);
		logTextView=findViewById(R.id.rompackupTextView1);
		scriptLineEditText=findViewById(R.id.rompackupEditText1);
		scriptLinesLayout=findViewById(R.id.rompackupLinearLayout1);
		// Removes any cache left by an earlier failed run before a new one can start.
		ShellUtil.run("rm -rf "+StartActivity.moduleDir+"/ROM_packup_cache", false);
		suCheckBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					// A download only starts when the box has just been checked and the zip is
					// absent; unchecking never deletes a downloaded zip.
					if(!new File(StartActivity.moduleDir+"/su.zip").exists()&&suCheckBox.isChecked())
					{
						downloadSuperSU();
					}
				}
		});
		magiskCheckBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					// When an earlier Magisk zip exists the user may keep it or delete it and
					// download again; the check below then finds it present and starts no second
					// download.
					if(new File(StartActivity.moduleDir+"/magisk.zip").exists()&&magiskCheckBox.isChecked())
					{
						new AlertDialog.Builder(RompackupActivity.this)
							.setTitle("使用之前已下载的Magisk?")
							.setMessage("Magisk可能已经被更新，你可以选择重新下载")
							.setPositiveButton("重新下载",new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface p1,int p2)
								{
									 new File(StartActivity.moduleDir+"/magisk.zip").delete();
									 downloadMagisk();
								}
							})
							.setNegativeButton("使用已下载的",null)
							.create()
							.show();
					}
					if(!new File(StartActivity.moduleDir+"/magisk.zip").exists()&&magiskCheckBox.isChecked())
					{
						downloadMagisk();
					}
				}
		});
		scriptCheckBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					// The custom script box only works when MainActivity.readyFlag is set;
					// otherwise it is unchecked again and a message is shown.
					if(MainActivity.readyFlag)
					{
						scriptLinesLayout.setVisibility(
							scriptCheckBox.isChecked()?
							View.VISIBLE:
							View.GONE
						);
					}
					else
					{
						scriptCheckBox.setChecked(false);
						ToastHelper.showToast(RompackupActivity.this,StringResources.getString(R.string.need_donate,RompackupActivity.this));
					}
				}
			});

		// The listeners above are already set, but finish closes the activity before the user can
		// use them.
		if(blockDevicePath==null)
		{
			ToastHelper.showToast(this,"不支持的设备，具体见分区管理工具");
			finish();
		}
	}
    /**
     * Starts the task, then shows the loading dialog that the task dismisses when it ends.
     */
    public void start(View v) 
	{
		new PackagingTask().start();
		loadingDialog.show();
    } 
	/**
	 * Adds the edit box text as a new script line; empty and duplicate lines are kept as typed.
	 */
	public void xr(View v)
	{
		scriptLines.add(scriptLineEditText.getText().toString());
		updateLog();
	}
}

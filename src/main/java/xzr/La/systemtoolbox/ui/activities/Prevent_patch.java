/*
 * Runs a patching session against a TCP server. The current /system/framework/services.jar is
 * streamed to the server, which may ask for the device's odex, vdex or boot oat files, then sends
 * back an app package and a patched services.jar. These are either installed into /system or
 * packed into a module zip. ConnectTask opens the socket and starts ReplyListener, which spawns
 * one upload thread per request until it reads "end"; DownloadApkTask then receives the app,
 * answers "done" and hands over to InstallPatchTask. All these threads share the socket, output
 * and input fields, and the connecting flag stops the menu from starting a second session while
 * one runs.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.helpers.BackupArchiver;
import xzr.La.systemtoolbox.helpers.LocaleResolver;
import xzr.La.systemtoolbox.helpers.TimestampFormatter;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.activities.tasks.ModuleAdapter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class Prevent_patch extends BaseActivity
{

	/**
	 * Shared by every worker thread of one session; onBackPressed closes it so that blocked reads
	 * and writes throw and those threads end.
	 */
	Socket socket;
	/**
	 * Every message to the server goes through this stream: UTF strings, one int, length-prefixing
	 * longs and raw file bytes, in DataOutputStream's big-endian format.
	 */
	DataOutputStream output;
	DataInputStream input;
	/**
	 * Set by the install-mode dialog before startPatch; InstallPatchTask reads it to choose
	 * between writing into /system and building a zip under StartActivity.appDir.
	 */
	boolean magiskMode=false;

	ScrollView scrollView;
	TextView logView;
	/**
	 * True from the start of ConnectTask until the session finishes or fails; while it is set, the
	 * start menu item does nothing.
	 */
	boolean connecting=false;
	LinearLayout presetLayout;

	EditText ipInput,portInput;
	AlertDialog switchServerDialog;

	/**
	 * Loaded from the prevent_ip and prevent_port preferences in onCreate and replaced by the
	 * switch-server dialog; ConnectTask reads them only when it opens the socket.
	 */
	String serverIp;
	int serverPort;

	View serverView;

	/**
	 * Callable from worker threads because the append is posted to the UI thread; afterwards it
	 * scrolls so the newest line shows, e.g. a log measured at 1200 px inside an 800 px scroll
	 * view scrolls to offset 400.
	 */
	public void appendLog(final String msg)
	{
		runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					logView.append(msg + "\n");
					int offset=logView.getMeasuredHeight() - scrollView.getHeight();
					scrollView.scrollTo(0, offset);
				}

			});
	}
	/**
	 * Returns the first services.odex that exists, trying the 64-bit ARM paths, then 32-bit ARM,
	 * then x86; returns null when none exists, which makes UploadOdexTask end the session.
	 */
	File findOdex()
	{
		ArrayList<File> odexList=new ArrayList<File>();
		odexList.add(new File("/system/framework/oat/arm64/services.odex"));
		odexList.add(new File("/system/framework/arm64/services.odex"));
		odexList.add(new File("/system/framework/oat/arm/services.odex"));
		odexList.add(new File("/system/framework/arm/services.odex"));
		odexList.add(new File("/system/framework/oat/x86/services.odex"));
		for (int i=0;i < odexList.size();i++)
		{
			if (odexList.get(i).exists())
			{
				return odexList.get(i);
			}
		}
		return null;
	}

	/**
	 * Same search as findOdex but for services.vdex, trying 64-bit ARM paths first and x86 last;
	 * null means no candidate exists.
	 */
	File findVdex()
	{
		ArrayList<File> vdexList=new ArrayList<File>();
		vdexList.add(new File("/system/framework/oat/arm64/services.vdex"));
		vdexList.add(new File("/system/framework/arm64/services.vdex"));
		vdexList.add(new File("/system/framework/oat/arm/services.vdex"));
		vdexList.add(new File("/system/framework/arm/services.vdex"));
		vdexList.add(new File("/system/framework/oat/arm/services.vdex"));
		vdexList.add(new File("/system/framework/oat/x86/services.vdex"));
		vdexList.add(new File("/system/framework/x86/services.vdex"));
		for (int i=0;i < vdexList.size();i++)
		{
			if (vdexList.get(i).exists())
			{
				return vdexList.get(i);
			}
		}
		return null;
	}

	/**
	 * Lists StartActivity.moduleDir through a plain sh process and keeps every name starting with
	 * services_bak, which matches the services_bak_<timestamp>.jar copies InstallPatchTask makes
	 * before replacing the system file. Any listing failure is swallowed, so the dialog still
	 * opens with an empty list.
	 */
	void restoreBackup()
	{
		final ArrayList<String> modules=new ArrayList<String>();
		try
		{
			Process p= new ProcessBuilder("sh").redirectErrorStream(true).start();
			OutputStreamWriter w =new OutputStreamWriter(p.getOutputStream());
			BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()));
			w.write("cd " + StartActivity.moduleDir + "\nls\nexit\n");
			w.flush();
			String line;
			while ((line = r.readLine()) != null)
			{
				if (line.startsWith("services_bak"))
				{
					modules.add(line);
				}
			}
		}
		catch (Exception e)
		{}
		ListView moduleList=new ListView(this);
		ModuleAdapter adapter= new ModuleAdapter(this, modules);
		moduleList.setAdapter(adapter);
		moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
				{
					// Tapping a backup asks for confirmation first; only the positive button runs
					// the copy.
					new AlertDialog.Builder(Prevent_patch.this).setMessage("你确定要使用" + modules.get(position) + "来替换当前的services.jar吗？").setTitle("做出你的选择").setPositiveButton("是的", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								// Remounts /system writable for the copy and read-only afterwards;
								// the chosen backup overwrites services.jar in place.
								String sh="mount -o rw,remount /system\n" +
									"cp -f " + StartActivity.moduleDir + "/" + modules.get(position) + " /system/framework/services.jar\n" +
									"mount -o ro,remount /system";
								String err=ShellUtil.run(sh, true);
								// The text returned by ShellUtil.run is treated as error output:
								// an empty string counts as success, anything else is shown in the
								// toast.
								if (err.equals(""))
								{
									ToastHelper.showToast(Prevent_patch.this, "恢复完毕！");
								}
								else
								{
									ToastHelper.showToast(Prevent_patch.this, "发生了一个错误：" + err);
								}

							}
						}).setNegativeButton("不，我点错了", null).create().show();
				}
			});
		new AlertDialog.Builder(this).setTitle("还原备份的services.jar").setMessage("选择一个你要还原的备份").setView(moduleList).create().show();
	}

	/**
	 * Creates the prevent_cache folder that UploadOatTask fills, then runs the session on its own
	 * thread because it does blocking network I/O.
	 */
	void startPatch()
	{
		new File(StartActivity.moduleDir + "/prevent_cache").mkdirs();
		new Thread(new ConnectTask()).start();
		// This runs on the UI thread before any appendLog posted by the new thread, so old log
		// lines are cleared and the session's lines follow.
		logView.setText("连接到服务器....\n");
	}

	/**
	 * Opens the session and sends the handshake followed by the raw bytes of services.jar;
	 * ReplyListener is started before the upload, so server replies are read while bytes are still
	 * being written.
	 */
	class ConnectTask implements Runnable
	{

		@Override
		public void run()
		{
			connecting = true;
			int sdkVersion=Build.VERSION.SDK_INT;
			// Refuses SDK levels above Build.VERSION_CODES.P (28) and clears connecting so the
			// session can be started again from the menu.
			if (sdkVersion > Build.VERSION_CODES.P)
			{
				appendLog("不支持Android P-mr1以及以上版本的黑域补丁");
				connecting = false;
				return;
			}
			try
			{
				// If the host/port constructor throws, the name is resolved explicitly with
				// InetAddress and the connection is tried once more; a second failure falls to the
				// outer catch.
				try
				{
					socket = new Socket(serverIp, serverPort);
				}
				catch (Exception e)
				{
					InetAddress ip=InetAddress.getByName(serverIp);
					socket = new Socket(ip, serverPort);
				}
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());
				// Handshake: request type, SDK level, then the size and content of the current services.jar
				output.writeUTF("prevent_patch");
				output.writeInt(sdkVersion);
				File servicesJar=new File("/system/framework/services.jar");
				// The length goes first so the server knows how many raw bytes follow, since
				// nothing else marks the end of the file on the stream.
				long fileSize=servicesJar.length();
				output.writeLong(fileSize);
				FileInputStream servicesJarStream=new FileInputStream(servicesJar);
				new Thread(new ReplyListener()).start();
				// Copies in 1024-byte reads; a short read is copied into an exact-size array so
				// only bytes actually read are sent, e.g. a 2500-byte file goes out as 1024, 1024
				// and 452 bytes.
				while (true)
				{
					byte[] buffer=new byte[1024];
					int read=servicesJarStream.read(buffer);
					if (read == -1)
					{
						break;
					}
					if (read < 1024)
					{
						byte[] lastbytes=new byte[read];
						for (int i=0;i < read;i++)
						{
							lastbytes[i] = buffer[i];
						}
						output.write(lastbytes);
					}
					else
					{
						output.write(buffer);
					}
				}
				servicesJarStream.close();
			}
			catch (Exception e)
			{
				// Any connect or send failure only clears connecting; nothing is logged and the
				// socket is left as it is.
				connecting = false;
			}
		}
	}
	/**
	 * Reads UTF commands until "end": oat, odex and vdex each start an upload thread that writes a
	 * length and a file to the shared output, and any other string is shown as a log line.
	 */
	class ReplyListener implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					String reply=input.readUTF();
					boolean isSpecReply=false;
					if (reply.equals("oat"))
					{
						// Each request gets its own thread, so the listener returns to reading at
						// once; the order in which the server asks decides the order the uploads
						// start.
						new Thread(new UploadOatTask()).start();
						appendLog("准备上传oat文件");
						isSpecReply = true;
					}
					if (reply.equals("odex"))
					{
						new Thread(new UploadOdexTask()).start();
						appendLog("准备上传services.odex");
						isSpecReply = true;
					}
					if (reply.equals("vdex"))
					{
						new Thread(new UploadVdexTask()).start();
						appendLog("准备上传services.vdex");
						isSpecReply = true;
					}
					// After end the listener stops reading and leaves the input stream to
					// DownloadApkTask, which reads the next length-prefixed payload.
					if (reply.equals("end"))
					{
						new Thread(new DownloadApkTask()).start();
						break;
					}
					// Only strings other than the three upload requests are echoed to the log.
					if (!isSpecReply)
					{
						appendLog(reply);
					}
				}
			}
			catch (Exception e)
			{
				// A read failure, including the socket being closed by onBackPressed or by an
				// upload task, ends the listener and clears connecting.
				connecting = false;
			}
		}

	}
	/**
	 * Gathers the boot*.oat files of the device's framework architecture into prevent_cache, zips
	 * that folder into oat_jars.zip, and sends the zip as a length followed by its bytes.
	 */
	class UploadOatTask implements Runnable
	{

		@Override
		public void run()
		{
			FileInputStream jarStream=null;
			try
			{
				appendLog("上传oat文件");
				// The inner shell prints arm64, arm or x86 for the first framework subfolder that
				// exists, checked in that order, and its output is spliced into the glob, e.g.
				// /system/framework/arm64/boot*.oat.
				String sh=
					"for i in /system/framework/" + ShellUtil.run("if [ -d /system/framework/arm64 ]\n" +
																  "then\n" +
																  "echo arm64\n" +
																  "elif [ -d /system/framework/arm ]\n" +
																  "then\n" +
																  "echo arm\n" +
																  "elif [ -d /system/framework/x86 ]\n" +
																  "then\n" +
																  "echo x86\n" +
																  "fi", true) + "/boot*.oat\n" +
					"do\n" +
					"cp $i " + StartActivity.moduleDir + "/prevent_cache\n" +
					"done";
				ShellUtil.run(sh, true);
				try
				{
					// A zip failure is ignored and the task goes on to read oat_jars.zip from
					// moduleDir.
					BackupArchiver.zipDirectory(StartActivity.moduleDir + "/prevent_cache", StartActivity.moduleDir + "/oat_jars.zip");
				}
				catch (Exception e)
				{}
				File oatJar=new File(StartActivity.moduleDir + "/oat_jars.zip");
				long fileSize=oatJar.length();
				output.writeLong(fileSize);
				jarStream = new FileInputStream(oatJar);
				while (true)
				{
					byte[] buffer=new byte[1024];
					int read=jarStream.read(buffer);
					if (read == -1)
					{
						break;
					}
					if (read < 1024)
					{
						byte[] lastbytes=new byte[read];
						for (int i=0;i < read;i++)
						{
							lastbytes[i] = buffer[i];
						}
						output.write(lastbytes);
					}
					else
					{
						output.write(buffer);
					}
				}
				// On success the stream is closed here and the method returns; the close after the
				// catch runs only when an exception left the stream open.
				jarStream.close();
				return;
			}
			catch (Exception e)
			{}
			try
			{
				if (jarStream != null)
				{
					jarStream.close();
				}
			}
			catch (IOException e)
			{}
		}
	}
	/**
	 * Sends the services.vdex found by findVdex as a length followed by its bytes, the same
	 * framing as the services.jar upload.
	 */
	class UploadVdexTask implements Runnable
	{

		@Override
		public void run()
		{
			FileInputStream jarStream=null;
			try
			{
				appendLog("上传vdex");
				File vdexFile=findVdex();
				if (vdexFile == null)
				{
					// With no vdex the socket is closed, which also makes ReplyListener's pending
					// read throw and clear connecting.
					appendLog("找不到vdex文件...");
					// the server cannot go on without it: end the session
					socket.close();
					return;
				}
				long fileSize=vdexFile.length();
				output.writeLong(fileSize);
				jarStream = new FileInputStream(vdexFile);
				while (true)
				{
					byte[] buffer=new byte[1024];
					int read=jarStream.read(buffer);
					if (read == -1)
					{
						break;
					}
					if (read < 1024)
					{
						byte[] lastbytes=new byte[read];
						for (int i=0;i < read;i++)
						{
							lastbytes[i] = buffer[i];
						}
						output.write(lastbytes);
					}
					else
					{
						output.write(buffer);
					}
				}
				jarStream.close();
				return;
			}
			catch (Exception e)
			{}
			try
			{
				if (jarStream != null)
				{
					jarStream.close();
				}
			}
			catch (IOException e)
			{}
		}


	}
	/**
	 * Sends the services.odex found by findOdex as a length followed by its bytes, framed like the
	 * other uploads.
	 */
	class UploadOdexTask implements Runnable
	{

		@Override
		public void run()
		{
			FileInputStream jarStream=null;
			try
			{
				appendLog("上传odex");
				File odexFile=findOdex();
				if (odexFile == null)
				{
					// With no odex the socket is closed, ending ReplyListener's read loop as well.
					appendLog("找不到odex文件...");
					// the server cannot go on without it: end the session
					socket.close();
					return;
				}
				long fileSize=odexFile.length();
				output.writeLong(fileSize);
				jarStream = new FileInputStream(odexFile);
				while (true)
				{
					byte[] buffer=new byte[1024];
					int read=jarStream.read(buffer);
					if (read == -1)
					{
						break;
					}
					if (read < 1024)
					{
						byte[] lastbytes=new byte[read];
						for (int i=0;i < read;i++)
						{
							lastbytes[i] = buffer[i];
						}
						output.write(lastbytes);
					}
					else
					{
						output.write(buffer);
					}
				}
				jarStream.close();
				return;
			}
			catch (Exception e)
			{}
			try
			{
				if (jarStream != null)
				{
					jarStream.close();
				}
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * Receives the patched services.jar into moduleDir, then either installs hy.apk and swaps the
	 * system services.jar after backing it up, or, when magiskMode is set, assembles both into a
	 * module zip. It is started only after DownloadApkTask has saved hy.apk and sent done.
	 */
	class InstallPatchTask implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				appendLog("下载补丁文件...");
				File servicesJar=new File(StartActivity.moduleDir + "/services.jar");
				// The server first sends the payload length; the loop subtracts each read's size
				// and stops when the remainder reaches zero.
				long totalSize=input.readLong();
				servicesJar.createNewFile();
				FileOutputStream servicesJarStream=new FileOutputStream(servicesJar);
				long fileSize=totalSize;
				int count=0;
				while (true)
				{
					if (fileSize == 0)
					{
						break;
					}
					// Every 250 reads it logs the share still to come, e.g. 744000 of 1000000
					// bytes left prints 74.4; with full 1024-byte reads that is roughly every 250
					// KiB.
					if (count == 250)
					{
						appendLog("正在下载 还剩" + ((double)fileSize)/((double)totalSize)*100 + "%");
						count = 0;
					}
					byte[] buffer=new byte[1024];
					int read=input.read(buffer);
					if (read == -1)
					{
						// A stream that closes before the announced length arrives aborts with an
						// EOFException, caught below and logged.
						throw new EOFException("连接已断开，下载未完成");
					}
					if (read < 1024)
					{
						byte[] lastbytes=new byte[read];
						for (int i=0;i < read;i++)
						{
							lastbytes[i] = buffer[i];
						}
						servicesJarStream.write(lastbytes);
					}
					else
					{
						servicesJarStream.write(buffer);
					}
					fileSize -= read;
					count++;
				}
                servicesJarStream.close();
				appendLog("全部接收完成");

				if (!magiskMode)
				{
					appendLog("安装黑域补丁版应用...");
					// From Android O (API 26) the app is placed as a system app under /system/app
					// after older copies are removed from /data/app and both system app folders;
					// earlier releases install it with pm install.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						String cmds=
                            "mount -o rw,remount /system" +
                            "\nrm -rf /data/app/me.piebridge.prevent*" +
                            "\nrm -rf /system/app/Brevent*" +
                            "\nrm -rf /system/priv-app/Brevent*" +
                            "\nmkdir /system/app/Brevent" +
                            "\ncp " + StartActivity.moduleDir + "/hy.apk /system/app/Brevent/Brevent.apk" +
                            "\nchmod -R 0755 /system/app/Brevent" +
                            "\nmount -o ro,remount /system\n";
                        String err=ShellUtil.run(cmds, true);
                        // Empty output from ShellUtil.run is taken as success; otherwise the log
                        // tells the user where hy.apk is for a manual copy.
                        if (err.equals(""))
                        {
                            appendLog("安装成功...");
                        }
                        else
                        {
                            appendLog("似乎出现了一个安装问题，检查system分区读写权限，或重启设备来尝试解决...你也可以手动将" + StartActivity.moduleDir + "目录下的黑域补丁版程序放置到/system/app/Brevent/Brevent.apk");
                        }
                   }
                   else
                   {
                       ShellUtil.run("pm install " + StartActivity.moduleDir + "/hy.apk", true);
                       appendLog("安装完成...");
                   }
                   appendLog("替换系统的services.jar...(旧的services.jar已经备份在了" + StartActivity.moduleDir + "目录下)");
                   // The current services.jar is first copied to services_bak_<timestamp>.jar in
                   // moduleDir, which restoreBackup later lists, then overwritten with the
                   // download and given mode 644.
                   String cmd="mount -o rw,remount /system\n" +
                       "cp -f /system/framework/services.jar " + StartActivity.moduleDir + "/services_bak_" + TimestampFormatter.formatTimestamp() + ".jar\n" +
                       "cp -f " + StartActivity.moduleDir + "/services.jar /system/framework/services.jar\n" +
                       "chmod 644 /system/framework/services.jar\n" +
                       "mount -o ro,remount /system";
                   String stderr=ShellUtil.run(cmd, true);
                   if (stderr.equals(""))
                   {
                       appendLog("打补丁成功!请重启设备来完成所有更改！");
                   }
                   else
                   {
                       appendLog(stderr);
                       appendLog("可能发生了一个问题，您可能需要手动将" + StartActivity.moduleDir + "目录下的services.jar 替换到 /system/framework 记得改权限!");
                   }
               }
               else
               {
                   // Copies the magisk_prevent asset tree into magisk_cache as a template, then
                   // places the app and the patched jar inside its system folders.
                   AssetCopier.copyAssets(Prevent_patch.this, "magisk_prevent", StartActivity.moduleDir + "/magisk_cache");
                   appendLog("正在制作Magisk模块");
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                   {
                       ShellUtil.run("cp " + StartActivity.moduleDir + "/hy.apk " + StartActivity.moduleDir + "/magisk_cache/system/app/Brevent/Brevent.apk\n", false);
                   }
                   else
                   {
                       appendLog("安装黑域补丁版应用...");
                       ShellUtil.run("pm install " + StartActivity.moduleDir + "/hy.apk", true);
                       appendLog("安装完成...");
                   }
                   ShellUtil.run("cp -f " + StartActivity.moduleDir + "/services.jar " + StartActivity.moduleDir + "/magisk_cache/system/framework", false);
                   // Deletes the placeholder files from the template folders before zipping, so
                   // only the real payload is packed.
                   String sh= "rm -f  " + StartActivity.moduleDir + "/magisk_cache/system/framework/placeholder\n" +
                       "rm -f  " + StartActivity.moduleDir + "/magisk_cache/system/app/Brevent/placeholder\n";
                   ShellUtil.run(sh, false);
                   // The finished module zip is written to StartActivity.appDir, not moduleDir,
                   // and its path is logged.
                   BackupArchiver.zipDirectory(StartActivity.moduleDir + "/magisk_cache", StartActivity.appDir + "/prevent_patch.zip");
                   appendLog("全部完成！模块已经输出到：" + StartActivity.appDir + "/prevent_patch.zip");
               }
            }
            catch (Exception e)
            {
                appendLog("发生了一个错误：" + e);
            }
            // Reached after success or any caught failure, so the start menu item works again
            // either way.
            connecting = false;
        }
    }

    /**
     * Receives the length-prefixed app package into moduleDir/hy.apk with the same countdown loop
     * as InstallPatchTask, tells the server it arrived, then starts InstallPatchTask to read the
     * patched jar.
     */
    class DownloadApkTask implements Runnable
    {

        public void run()
        {
            try
            {
                appendLog("下载黑域补丁版应用...");
                File hyApk=new File(StartActivity.moduleDir + "/hy.apk");
                long totalSize=input.readLong();
                hyApk.createNewFile();
                FileOutputStream hyApkStream=new FileOutputStream(hyApk);
                long fileSize=totalSize;
                int count=0;
                while (true)
                {
                    if (fileSize == 0)
                    {
                        break;
                    }
                    if (count == 250)
                    {
                        appendLog("正在下载 还剩" + ((double)fileSize)/((double)totalSize)*100 + "%");
                        count = 0;
                    }
                    byte[] buffer=new byte[1024];
                    int read=input.read(buffer);
                    if (read == -1)
                    {
                        throw new EOFException("连接已断开，下载未完成");
                    }
                    if (read < 1024)
                    {
                        byte[] lastbytes=new byte[read];
                        for (int i=0;i < read;i++)
                        {
                            lastbytes[i] = buffer[i];
                        }
                        hyApkStream.write(lastbytes);
                    }
                    else
                    {
                        hyApkStream.write(buffer);
                    }
                    fileSize -= read;
                    count++;
                }
                hyApkStream.close();
                // done is sent only after the whole file is written; the next long on input is the
                // services.jar length that InstallPatchTask reads.
                output.writeUTF("done");
                new Thread(new InstallPatchTask()).start();
            }
            catch (Exception e)
            {
                appendLog("发生了一个错误：" + e);
                // On failure the session ends here and InstallPatchTask is never started.
                connecting = false;
            }
        }
    }


    /**
     * Closing the socket makes blocked reads or writes in the worker threads throw so they end;
     * when no session was started the socket is null and the exception is ignored.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            socket.close();
        }
        catch (Exception e)
        {}
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The locale is applied before super.onCreate so the activity's resources use it; the
        // layout is then built in code as a vertical frame holding a scroll view around the log.
        LocaleResolver.applyLocale(LocaleResolver.resolveLocale(this), this);
        super.onCreate(savedInstanceState);
        LinearLayout frame=new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        setContentView(frame);
        // Missing preferences fall back to the default host and port 9810; the switch-server
        // dialog removes these keys when defaults are chosen, so both paths agree.
        serverIp = sharedPrefs.getString("prevent_ip", "patch-server.example");
        serverPort = sharedPrefs.getInt("prevent_port", 9810);
        logView = new TextView(this);
        scrollView = new ScrollView(this);
        frame.addView(scrollView);
        scrollView.addView(logView);
        appendLog("欢迎使用 黑域一键补丁 触摸右上角来开始");
        appendLog("打完补丁重启生效 同时建议做好相关备份");
        appendLog("打补丁过程中自动安装补丁版黑域应用，建议在补丁前卸载当前安装的补丁版黑域应用（假如有）");
        appendLog("如果循环卡开机界面 请重刷当前系统【无需双清】");
        serverView = LayoutInflater.from(this).inflate(R.layout.cs_layout, null);
        ipInput = serverView.findViewById(R.id.cs_layout_1);
        portInput = serverView.findViewById(R.id.cs_layout_2);
        presetLayout = serverView.findViewById(R.id.cs_hl);
        // One button per entry in ConfigSorter.preventServerLists; element 1 of each entry is read
        // as a map with name, ip and port keys.
        for (int i=0;i < ConfigSorter.preventServerLists.size();i++)
        {
            Button btn=new Button(this);
            presetLayout.addView(btn);
						if (Flags.isEnabled) {
								Log.d("[prevent_server]", ConfigSorter.preventServerLists.get(i).get(1).toString());
						}
            try
            {
                btn.setText(ConfigSorter.preventServerLists.get(i).get(1).get("name"));
							  // Copied to a final local so each button's listener fills the fields
							  // from its own preset.
							  final int index = i;
                btn.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View p1)
                        {
                            try
                            {
                                ipInput.setText( ConfigSorter.preventServerLists.get(index).get(1).get("ip") );
                                portInput.setText( ConfigSorter.preventServerLists.get(index).get(1).get("port") );
                            }
                            catch (Exception e)
                            {}
                        }
                    });
            }
            catch (Exception e)
            {
                // A preset whose name lookup throws keeps its button in the layout but hides it.
                btn.setVisibility(View.GONE);
            }
        }
        // Built once and reused by the switch-server menu item, which refills the fields each time
        // before showing it.
        switchServerDialog = new AlertDialog.Builder(this)
            .setTitle("切换服务器")
            .setMessage("输入一个第三方服务器ip(域名也可),并使用它进行黑域补丁。留空则使用官方服务器（效率极差）")
            .setView(serverView)
            .setPositiveButton("确认", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface p1, int p2)
                {
                    serverIp = ipInput.getText().toString();
                    try
                    {
                        serverPort = Integer.parseInt(portInput.getText().toString());
                    }
                    catch (Exception e)
                    {
                        serverPort = 9810;
                    }
                    if (serverIp.equals(""))
                    {
                        serverIp = "patch-server.example";
                        serverPort = 9810;
                    }
                    if (serverPort == 9810)
                    {
                        prefsEditor.remove("prevent_port");
                    }
                    else
                    {
                        prefsEditor.putInt("prevent_port", serverPort);
                    }
                    if (serverIp.equals("patch-server.example"))
                    {
                        prefsEditor.remove("prevent_ip");
                    }
                    else
                    {
                        prefsEditor.putString("prevent_ip", serverIp);
                    }
                    // commit writes synchronously; the new address is used by the next
                    // ConnectTask, while a running session keeps its socket.
                    prefsEditor.commit();
                    ToastHelper.showToast(Prevent_patch.this, "服务器已修改 重新开始打补丁以使用新的服务器地址");
                }
            })
            .setNegativeButton("取消", null).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1 to 5 match the cases in onOptionsItemSelected, where Menu.FIRST is 1, so
        // Menu.FIRST + 1 to + 3 are ids 2 to 4.
        menu.add(0, 1, 1, "开始打补丁").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 2, 2, "切换服务器").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 3, "卸载补丁").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 4, 4, "运行补丁后卡顿修复脚本").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 5, 5, "获取补丁后卡顿修复模块").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Dialog dialog = null;
        switch (item.getItemId())
        {
            case 1:
                // Does nothing while a session runs. Both radio buttons share a RadioGroup, so at
                // most one can be checked.
                if (!connecting)
                {
                    final  RadioGroup choices=new RadioGroup(this);
                    choices.setOrientation(LinearLayout.VERTICAL);
                    final RadioButton standardMode=new RadioButton(this);
                    standardMode.setText("标准模式（替换）");
                    final RadioButton magiskModeButton=new RadioButton(this);
                    magiskModeButton.setText("Magisk模式（捐赠版）");
                    choices.addView(standardMode);
                    choices.addView(magiskModeButton);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle("选择安装方式")
                        .setView(choices)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface p1, int p2)
                            {
                                boolean selected=false;
                                if (standardMode.isChecked())
                                {
                                    selected = true;
                                    Prevent_patch.this.magiskMode = false;
                                    startPatch();
                                }
                                if (magiskModeButton.isChecked())
                                {
                                    selected = true;
                                    // Module mode also requires MainActivity.readyFlag; without it
                                    // only a toast is shown and no session starts.
                                    if (MainActivity.readyFlag)
                                    {
                                        Prevent_patch.this.magiskMode = true;
                                        startPatch();
                                    }
                                    else
                                    {
                                        ToastHelper.showToast(Prevent_patch.this, "需要捐赠版");
                                    }
                                }
                                if (!selected)
                                {
                                    ToastHelper.showToast(Prevent_patch.this, "至少选择一个安装模式");
                                }
                            }
                        })
                        .setNegativeButton("取消", null).create();
                    dialog.show();
                }
                break;
            case Menu.FIRST + 1:
                ipInput.setHint("（默认）");
                portInput.setHint("（默认）");
                // Default values are shown as empty fields so the hint appears instead of the
                // stored default.
                if (serverIp.equals("patch-server.example"))
                {
                    ipInput.setText("");
                }
                else
                {
                    ipInput.setText(serverIp);
                }
                if (serverPort == 9810)
                {
                    portInput.setText("");
                }
                else
                {
                    portInput.setText("" + serverPort);
                }
                dialog = switchServerDialog;
                dialog.show();
                break;

            // Lists and restores the services_bak backups made by earlier patch runs.
            case Menu.FIRST + 2:
                restoreBackup();
                break;


            case Menu.FIRST + 3:
                // The script is copied from assets to StartActivity.internalDir each time; a copy
                // failure is ignored and the warning still appears. Confirming hands the script's
                // path to ShellRunerActivity.
                try
                {
                    AssetCopier.copyAssets(this, "fix_brevent.sh", StartActivity.internalDir + "/fix_brevent.sh");
                }
                catch (Exception e)
                {}
                dialog = new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("运行这个脚本可能在一些设备上导致无限重启，为了避免出现这种情况，建议先使用magisk安装SELinux manager模块并将SELinux设置为Permissive模式或通过其他底层方法在初始化时阻止SELinux的Enforce。假如你的设备在补丁后没有发生卡顿，不建议运行这个脚本。假如在运行脚本后变砖，请重刷当前ROM(无需双清)。")
                    .setPositiveButton("确认运行", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface p1, int p2)
                        {

                            startActivity(new Intent(Prevent_patch.this, ShellRunerActivity.class).putExtra("path", StartActivity.internalDir + "/fix_brevent.sh"));
                        }
                    })
                    .setNegativeButton("算了", null).create();
                dialog.show();
                break;

            case 5:
                try
                {
                    // Copies the bundled module zip into StartActivity.appDir and shows where it
                    // went; if the copy throws, no dialog appears.
                    AssetCopier.copyAssets(this, "MM_Brevent_Fix-v1.2.zip", StartActivity.appDir + "/MM_Brevent_Fix-v1.2.zip");
                    dialog = new AlertDialog.Builder(this)
                        .setTitle("模块已输出")
                        .setMessage("请到" + StartActivity.appDir + "查看并手动安装该magisk模块")
                        .setPositiveButton("确认", null).create();
                    dialog.show();
                }
                catch (Exception e)
                {}
                break;
            default:
                // Any other id ends the activity the same way as Back, closing an open session.
                onBackPressed();
        }


        return super.onOptionsItemSelected(item);
    }


}

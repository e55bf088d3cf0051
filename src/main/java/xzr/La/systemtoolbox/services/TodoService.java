package xzr.La.systemtoolbox.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.AtSeparatedCodec;
import xzr.La.systemtoolbox.receiver.TodoReceiver;

/**
 * Runs scheduled root commands. Task data lives in the "ttd" preferences as parallel lists
 * (action, name, type, su) encoded with AtSeparatedCodec, and one position refers to the same task
 * in every list.
 */
public class TodoService extends Service {
    int index;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Takes the wake lock only when none is held. releaseWakeLock nulls the field so that a later
     * start can acquire a new one.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "\u9567\u2022\u7cfb\u7edf\u5de5\u5177\u7bb1\u7684\u5b9a\u65f6\u4efb\u52a1\u5524\u9192\u9501");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    WindowManager.LayoutParams overlayParams = null;
    LinearLayout overlayView = null;
    WindowManager windowManager = null;
    // Tasks still running, of every start; WakeLockReleaser waits until none is left.
    final AtomicInteger running = new AtomicInteger();
    TodoReceiver todoReceiver = new TodoReceiver();
    ArrayList actions = new ArrayList();
    ArrayList names = new ArrayList();
    ArrayList types = new ArrayList();
    ArrayList commands = new ArrayList();
    // Adds a 1x1 overlay window while the service runs
    void addOverlayView() {
        overlayView = new LinearLayout(this);
        overlayParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) this.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The overlay window type changes from API 26 on, because the older type is not accepted
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        overlayParams.x = 0;
        overlayParams.y = 0;
        overlayParams.width = 1;
        overlayParams.height = 1;
        windowManager.addView(overlayView, overlayParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("ttd",MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public void onDestroy() {
        try{windowManager.removeView(overlayView);}catch (Exception e){}
        try{unregisterReceiver(todoReceiver);}catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock is taken before any matching or running, so the device stays awake until
        // WakeLockReleaser sees no task running.
        acquireWakeLock();
        String startAction = null;
        // The intent can be null or carry no extras. In that case the exception is swallowed and
        // startAction stays null, so no task is matched.
        try{startAction = intent.getExtras().getString("action","");}catch (Exception e){}
        // A "boot" start clears the stored task lists and commits before the "ttd" check, so the
        // clearing happens even when the feature is off.
        if(startAction != null && startAction.equals("boot")){
            prefsEditor.remove("id");
            prefsEditor.remove("action");
            prefsEditor.remove("name");
            prefsEditor.remove("type");
            prefsEditor.remove("su");
            prefsEditor.commit();
        }
        // With the "ttd" flag unset the service stops itself and adds no overlay or receiver.
        if(prefs.getBoolean("ttd",false) == false){
            stopSelf();
        }else {
            if(overlayView == null){
                addOverlayView();
            }
            String action = prefs.getString("action",null);
            IntentFilter intentFilter = new IntentFilter();
            // All four lists are decoded together, and their positions must line up; commands,
            // names and types are read at the matched action's index.
            if(action != null){
                actions = AtSeparatedCodec.decodeList(action);
                names = AtSeparatedCodec.decodeList(prefs.getString("name",""));
                types = AtSeparatedCodec.decodeList(prefs.getString("type",""));
                commands = AtSeparatedCodec.decodeList(prefs.getString("su",""));
                // Every stored action string becomes a broadcast action the receiver listens for.
                for(int i = 0; i < actions.size(); i = i + 1){
                    intentFilter.addAction(actions.get(i).toString());
                }
                try{unregisterReceiver(todoReceiver);}catch (Exception e){}
                registerReceiver(todoReceiver,intentFilter);
            }
            if(startAction != null){
                for(int i = 0; i < actions.size(); i = i + 1){
                    if(startAction.equals(actions.get(i).toString()) == true){
                        index = i;
                        running.incrementAndGet();
                        new ScriptRunner().start();
                    }
                }
            }
        }
        // With no task running (none matched here and none of an earlier start is left) the
        // releaser drops the wake lock at once.
        new WakeLockReleaser().start();
        return super.onStartCommand(intent, flags, startId);
    }

    // Waits until no task is running, then releases the wake lock
    public class WakeLockReleaser extends Thread{
        @Override
        public void run() {
            // Polls every 100 ms; a start while a task runs waits for that task too.
            while(true){
                if(running.get() == 0){
                    releaseWakeLock();
                    return;
                }
                try{
                    Thread.sleep(100);
                }catch (InterruptedException e){

                }
            }
        }
    }

    /**
     * Runs commands[index] in a su shell and posts the collected output as a notification.
     */
    public class ScriptRunner extends Thread{
        // The matched index, taken when the runner is made, so a later start cannot change it.
        final int index = TodoService.this.index;
        @Override
        public void run() {
            try{
                // stderr is merged into stdout, so error text also ends up in the notification.
                Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
                OutputStreamWriter deviceOutputStreamWriter = new OutputStreamWriter(p.getOutputStream());
                BufferedReader deviceReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // The echoed marker line signals the end of the command's output
                deviceOutputStreamWriter.write(commands.get(index) + "\necho xzr467706992\n");
                deviceOutputStreamWriter.flush();
                String line = "";
                String ret = "";
                while(true){
                    line = deviceReader.readLine();
                    // Every line before the marker is appended to ret, each followed by a newline.
                    // Output without a final newline has the marker at the end of its last line;
                    // a shell that ended (root denied, or the command exits) gives null.
                    if(line == null || line.endsWith("xzr467706992") == true){
                        if(line != null){
                            ret = ret + line.substring(0, line.length() - "xzr467706992".length());
                        }
                        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                                .setContentTitle("\u5b9a\u65f6\u4efb\u52a1\uff1a" + names.get(index).toString())
                                .setContentText("\u8fd4\u56de\u503c\uff1a" + ret)
                                .setSmallIcon(R.drawable.la)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.logo));
                        // From API 26 a notification must name a channel, here "ttd".
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            builder.setChannelId("ttd");
                        }
                        // The id is index + 100, so each task position has its own notification
                        // and a rerun replaces it; index 2 gives id 102.
                        notificationManager.notify(index + 100,builder.build());
                        deviceReader.close();
                        p.destroy();
                        break;
                    }
                    ret = ret + line + "\n";
                }
            }catch(Exception e){}
            // The type "false" marks a one-shot task. Its name gets a fixed prefix, and the whole
            // names list is written back.
            if(types.get(index).toString().equals("false")){
                AtSeparatedCodec.decodeList(prefs.getString("id",""));
                names.set(index,"[\u5df2\u8fc7\u671f]" + names.get(index));
                prefsEditor.putString("name",AtSeparatedCodec.encodeList(names));
                prefsEditor.commit();
            }
            // Once no task is left, WakeLockReleaser releases the wake lock.
            running.decrementAndGet();
        }
    }
}

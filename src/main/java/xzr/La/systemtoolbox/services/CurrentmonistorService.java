/*
 * Shows an ongoing notification with battery current, voltage and power, refreshed about once a
 * second while the static stopped flag is false. A worker thread reads current_now through a
 * shell, converts it to milliamps with the sign flipped, and posts the value to a main-thread
 * handler. The handler rebuilds notification 3 and reapplies the layout of the one-pixel overlay
 * added in onCreate. Voltage comes from the vol preference rather than from the battery.
 * PowerReceiver sets stopped; once the loop sees it true the thread stops the service, and
 * onDestroy removes the overlay and the notification.
 */
package xzr.La.systemtoolbox.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class CurrentmonistorService extends Service {
    NotificationManager notificationManager;
    /**
     * Shared with PowerReceiver. It must be false when the service is created, or the worker skips
     * its loop and stops the service at once.
     */
    public static boolean stopped;
    SharedPreferences prefs;
    WindowManager windowManager;
    LinearLayout overlayView;
    WindowManager.LayoutParams layoutParams;
    Handler handler;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }//no binding
    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PrefsHelper.getCorePrefs(this);
        addOverlay();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 0 marks a reading, and arg2 carries the current in mA, or -1 when it could
                // not be read.
                if (msg.arg1 == 0) {
                    int voltage = prefs.getInt("vol", 0);
                    Notification.Builder builder = new Notification.Builder(getApplicationContext());
                    if (msg.arg2 != -1) {//如果能正常获取电流
                        // Power in watts is mA × mV / 1,000,000, so 1500 mA at 4000 mV shows 6.0
                        // W.
                        builder.setContentTitle(ResourceHelper.getStringResource
                                    (CurrentmonistorService.this, R.string.charging)).setContentText
                                    (ResourceHelper.getStringResource(CurrentmonistorService.this,
                                            R.string.info) + msg.arg2 + "mA/" + voltage + "mV/" +
                                            (double) msg.arg2 * voltage / 1000000.0 + "W").setSmallIcon(R.drawable.la)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                                    .setOngoing(true);
                    } else {
                        builder.setContentTitle(ResourceHelper.getStringResource
                                (CurrentmonistorService.this, R.string.charging)).setContentText
                                (ResourceHelper.getStringResource(CurrentmonistorService.this, R.string.cant_get_current_info))
                                .setSmallIcon(R.drawable.la).setLargeIcon(BitmapFactory.decodeResource
                                (getResources(), R.drawable.logo)).setOngoing(true);
                    }
                    // On O and later the notification is posted on the channel with id "charge".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("charge");
                    }
                    // The fixed id 3 makes each refresh replace the previous notification, and
                    // onDestroy cancels that same id.
                    notificationManager.notify(3, builder.build());
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
            }
        };//Handler for UI refresh
        new CurrentMonitorThread().start();//创建监控线程
    }
    /**
     * Builds the same one-pixel, non-focusable top-left overlay as BackgroundService. It is added
     * before the handler and thread exist, so onDestroy has a view to remove.
     */
    void addOverlay() {
        overlayView = new LinearLayout(this);
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = 1;
        layoutParams.height = 1;
        windowManager.addView(overlayView, layoutParams);//添加空透视图
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(overlayView);
        notificationManager.cancel(3);
    }
    public class CurrentMonitorThread extends Thread {
        @Override
        public void run() {
            while (!stopped) {//如果没有被停止
                int current = -1;
                try {
                    String currentNow = ShellUtil.run
                            ("cat /sys/class/power_supply/battery/current_now", false, CurrentmonistorService.this);
                    // The raw value is negated and divided by 1000, so "-1200000" becomes 1200 mA;
                    // a failed read or parse leaves -1.
                    current = -Integer.parseInt(currentNow) / 1000;
                } catch (Exception e) {}//获取电池电流
                Message refreshUI = new Message();
                refreshUI.arg1 = 0;//act on 0
                refreshUI.arg2 = current;//current
                handler.sendMessage(refreshUI);//Send to handler
                try {
                    // The one-second sleep sets the refresh rate. stopped is checked only after
                    // each sleep, so stopping can lag by up to a second.
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
            // Runs on the worker thread once the loop ends, which leads to onDestroy.
            stopSelf();
        }
    }
}

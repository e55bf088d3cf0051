/*
 * Registers the power receiver while the current_monitor preference is on and, on Android O and
 * later, adds a one-pixel overlay window. Each start command rereads that preference. When the
 * preference is off, or the device is older than O, the service stops itself. The
 * receiverRegistered flag and the null check on overlayView prevent a second registration or a
 * second overlay across repeated starts. onDestroy removes whichever of the two was set up.
 */
package xzr.La.systemtoolbox.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.receiver.PowerReceiver;

public class BackgroundService extends Service {
    /**
     * Set once registration succeeds, and onDestroy unregisters only when it is true.
     */
    boolean receiverRegistered = false;
    PowerReceiver powerReceiver;
    SharedPreferences prefs;
    WindowManager windowManager;
    LinearLayout overlayView;
    WindowManager.LayoutParams layoutParams;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }//No binding
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PrefsHelper.getCorePrefs(this);
    }
    void registerPowerReceiver() {
        IntentFilter powerfilters;
        powerfilters = new IntentFilter();
        powerfilters.addAction(Intent.ACTION_POWER_CONNECTED);//监听充电广播
        powerfilters.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // The instance is kept in powerReceiver so that onDestroy can unregister the same object.
        registerReceiver(powerReceiver = new PowerReceiver(), powerfilters);
        receiverRegistered = true;
    }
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
        // A 1x1 window at the top-left that takes no focus, so it does not take key input from
        // other apps.
        layoutParams.width = 1;
        layoutParams.height = 1;
        windowManager.addView(overlayView, layoutParams);//添加空透视图
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        boolean need_alive = prefs.getBoolean("current_monitor", false);//want alive?
        if (need_alive && !receiverRegistered) {
            registerPowerReceiver();
        }
        // The overlay is added only on O and later with the preference on; any other case stops
        // the service, and onDestroy releases whatever was set up.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && need_alive){
            if (overlayView == null){
                addOverlay();
            }
        }else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no overlay added, for example below O, windowManager is still null and removeView
        // fails, so the error is ignored.
        try {
            windowManager.removeView(overlayView);//释放空透视图
        } catch (Exception e) {}
        if (receiverRegistered) {
            unregisterReceiver(powerReceiver);
        }
    }
}

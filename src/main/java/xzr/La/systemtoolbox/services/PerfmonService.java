/*
 * Shows a draggable floating window that lists each CPU's current frequency. The list refreshes
 * about once a second until the window's title is tapped. onCreate creates the handler first, and
 * then setupView adds the window, creates one text line per CPU and starts a worker thread. The
 * worker builds a shell script that prints each core's scaling_cur_freq or -1. It splits the
 * output into lines, stores them in frequencyLines and signals the main-thread handler, which
 * copies line i into view i. onDestroy removes the window and sets stopped so the worker leaves
 * its loop.
 */
package xzr.La.systemtoolbox.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.CpuCounter;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class PerfmonService extends Service {
    static String TAG = "Perfmon_service";
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    LinearLayout floatView;
    TextView titleView;
    LinearLayout itemContainer;
    Handler handler;
    /**
     * Set by onDestroy and checked by the worker before each poll.
     */
    boolean stopped = false;
    /**
     * Stays -1 when the status bar dimension is not found, which moves drag positions down by one
     * pixel.
     */
    int statusBarHeight = -1;
    ArrayList<TextView> cpuViews;
    /**
     * Written by the worker thread and read on the main thread by the handler.
     */
    List<String> frequencyLines;
    int cpuCount = 0;
    // 拖动悬浮框
    @SuppressLint("ClickableViewAccessibility")
    void setupView() {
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
        layoutParams.width = 500;
        layoutParams.height = 300;
        floatView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.float_perfmon, null);
        titleView = floatView.findViewById(R.id.perfmon1);
        itemContainer = floatView.findViewById(R.id.perfmonl1);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();//停止服务
                if (Flags.isEnabled) {
                    Log.d(PerfmonService.TAG, "Tried to stop");
                }
            }
        });
        // The handler must already exist here, because the worker started at the end of this
        // method posts to it. onCreate creates the handler before calling setupView.
        windowManager.addView(floatView, layoutParams);//显示浮窗
        floatView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Looks up the platform's status_bar_height dimension, where a resourceId of 0 means it
        // was not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }//获取状态栏高度
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Centres the window on the finger. If the view measures 500×300, a touch at raw
                // (700, 900) with a 60 px status bar gives x 450 and y 690.
                layoutParams.x = (int) event.getRawX() - floatView.getWidth() / 2;
                layoutParams.y = (int) event.getRawY() - statusBarHeight - floatView.getHeight() / 2;
                windowManager.updateViewLayout(floatView, layoutParams);
                return false;
            }
        });
        // One text line per CPU, showing offline until the first poll fills it. The same count
        // sizes the worker's script.
        cpuCount = CpuCounter.count();
        cpuViews = new ArrayList<>();
        for (int i=0;i<cpuCount;i++) {
            TextView cpuView = new TextView(PerfmonService.this);
            itemContainer.addView(cpuView);
            cpuView.setText(R.string.offline);
            cpuView.setTextColor(getResources().getColor(R.color.white));
            cpuViews.add(cpuView);
        }
        new CpuFreqThread().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // frequencyLines is replaced on every poll by the worker thread. A CPU without a
                // line (a node that reads empty, or a failed run) keeps its last text.
                if (msg.arg1 == 1) {
                    // The double bound stops at the shorter of cpuCount and the number of lines.
                    for (int i=0;i<cpuCount && i<frequencyLines.size();i++) {
                        cpuViews.get(i).setText(frequencyLines.get(i));
                    }
                }
            }
        };
        setupView();
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(floatView);
        // Once stopped is set, the worker exits after its current sleep.
        stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public class CpuFreqThread extends Thread {
        @Override
        public void run() {
            while (!stopped) {
                String script = "";
                for (int i=0;i<cpuCount;i++) {
                    // For cpuCount 2 the script checks cpu0 and then cpu1 and echoes -1 for a
                    // missing node, giving one line per CPU in order.
                    script += "path=/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq\n" +
                            "if [ -e $path ]\nthen\ncat $path\nelse\necho -1\nfi\n";
                }
                String frequencies = ShellUtil.run(script, false);
                // Each poll replaces the whole list, so the handler never reads a list that is
                // still being filled.
                frequencyLines = LineSplitter.splitLines(frequencies);
                Log.e("curfreq", frequencies);
                Message m = new Message();
                m.arg1 = 1;
                handler.sendMessage(m);
                try {
                    // The one-second sleep sets the refresh interval, and an interrupt only ends
                    // the sleep early.
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
        }
    }
}

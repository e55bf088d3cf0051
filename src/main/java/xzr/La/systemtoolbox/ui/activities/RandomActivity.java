/*
 * Shows the kernel's available entropy and lets the user tune the random pool's write and read
 * wakeup thresholds through /proc/sys/kernel/random, using shell commands run by ShellUtil.run
 * with its flag set to true. onCreate binds the views, loads the pool size and the current
 * thresholds into two seek bars, and then starts a thread that polls entropy once a second.
 * Releasing a bar writes its value to the kernel straight away. The checkbox saves or removes a
 * boot script in shared preferences and then rebuilds the init scripts.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class RandomActivity extends BaseActivity {
    TextView entropyText;
    TextView writeThresholdText;
    SeekBar writeThresholdBar;
    TextView readThresholdText;
    SeekBar readThresholdBar;
    /**
     * Read from poolsize; serves as both seek bars' maximum and the denominator of the entropy
     * percentage, so loadThresholds must run before the polling thread starts.
     */
    int poolSize;
    CheckBox randomCheckBox;


    public class EntropyUpdateThread extends Thread {
        @Override
        public void run() {
            // The loop's only exit is the current page changing away from "random"; an exception
            // skips the sleep and the loop retries at once.
            while (MainActivity.currentPage.equals("random")) {
                try {
                    final String entropy = ShellUtil.run("cat /proc/sys/kernel/random/entropy_avail", true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For example, entropy "3072" with poolSize 4096 gives
                                // 3072/4096.0*100 = 75.0%; if parsing fails, the label falls back
                                // to the unsupported text.
                                entropyText.setText("当前可用熵：" + entropy + "(" + (Integer.parseInt(entropy) / (double)poolSize) * 100 + "%)" + "    总共：" + poolSize);
                            } catch (Exception e) {
                                entropyText.setText("不支持");
                            }
                        }
                    });
                    Thread.sleep(1000);
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    public void loadThresholds() {
        try {
            poolSize = Integer.parseInt(ShellUtil.run("cat /proc/sys/kernel/random/poolsize", true));
            writeThresholdBar.setMax(poolSize);
            readThresholdBar.setMax(poolSize);
            // setProgress clamps the value to 0..poolSize. The label is filled by hand here
            // because the change listeners are attached only after this method runs.
            writeThresholdBar.setProgress(Integer.parseInt(ShellUtil.run("cat /proc/sys/kernel/random/write_wakeup_threshold", true)));
            writeThresholdText.setText(String.valueOf(writeThresholdBar.getProgress()));
            readThresholdBar.setProgress(Integer.parseInt(ShellUtil.run("cat /proc/sys/kernel/random/read_wakeup_threshold", true)));
            readThresholdText.setText(String.valueOf(readThresholdBar.getProgress()));
        } catch (Exception e) {
            // Any shell or parse failure closes the activity, but onCreate still goes on to start
            // the polling thread.
            finish();
            ToastHelper.showToast(this, "此设备似乎无法调整熵");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random);
        entropyText = findViewById(R.id.randomTextView1);
        writeThresholdText = findViewById(R.id.randomTextView2);
        readThresholdText = findViewById(R.id.randomTextView3);
        writeThresholdBar = findViewById(R.id.randomSeekBar1);
        readThresholdBar = findViewById(R.id.randomSeekBar2);
        randomCheckBox =  findViewById(R.id.randomCheckBox1);
        // The checkbox only shows whether a boot script is stored, not whether the script matches
        // the current values.
        if (sharedPrefs.getString("random", null) != null) {
            randomCheckBox.setChecked(true);
        }
        randomCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store the current thresholds as a script applied at boot
                if (randomCheckBox.isChecked()) {
                    // The script captures the bar values at click time; later bar moves don't
                    // change it until the box is checked again.
                    prefsEditor.putString("random", "echo " + writeThresholdBar.getProgress() + " > /proc/sys/kernel/random/write_wakeup_threshold\n"
                            + "echo " + readThresholdBar.getProgress() + " > /proc/sys/kernel/random/read_wakeup_threshold\n");
                } else {
                    prefsEditor.remove("random");
                }
                prefsEditor.commit();
                // commit() saves synchronously, so the preference is already stored before the
                // init scripts are rebuilt.
                MagiskInstaller.writeInitScripts();
            }
        });

        loadThresholds();



        new EntropyUpdateThread().start();
        writeThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                writeThresholdText.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The kernel is written only when a drag ends, so one drag sends a single shell
                // command.
                ShellUtil.run("echo " + seekBar.getProgress() + " > /proc/sys/kernel/random/write_wakeup_threshold", true);
            }
        });

        readThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                readThresholdText.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ShellUtil.run("echo " + seekBar.getProgress() + " > /proc/sys/kernel/random/read_wakeup_threshold", true);
            }
        });
    }

}

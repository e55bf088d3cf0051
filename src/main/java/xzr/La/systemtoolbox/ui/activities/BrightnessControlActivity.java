/*
 * Shows the first backlight's brightness on a seek bar and writes changes back through a root
 * shell. onCreate reads the device path, its maximum and its current value, and any failure there,
 * such as output that is not a number, finishes the activity with a toast before the listener is
 * attached. Dragging only updates the label; the value is written when the touch ends.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Reads and writes the backlight brightness in /sys/class/backlight through root.
 */
public class BrightnessControlActivity extends BaseActivity {
    TextView brightnessText;
    SeekBar brightnessBar;
    String backlight;
    int maxBrightness;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);
        brightnessText = findViewById(R.id.brightnessTextView1);
        brightnessBar = findViewById(R.id.brightnessSeekBar1);
        try {
            backlight = ShellUtil.run("ls -d /sys/class/backlight/* | head -n 1", true);
            // The maximum becomes the bar's range, so bar positions are the driver's own units:
            // with a maximum of 255 the label runs from 0/255 to 255/255.
            maxBrightness = Integer.parseInt(ShellUtil.run("cat " + backlight + "/max_brightness", true));
            brightnessBar.setMax(maxBrightness);
            brightnessBar.setProgress(Integer.parseInt(ShellUtil.run("cat " + backlight + "/brightness", true)));
            brightnessText.setText(brightnessBar.getProgress() + "/" + maxBrightness);
        } catch (Exception e) {
            finish();
            ToastHelper.showToast(this, getString(R.string.brightness_unsupported));
            return;
        }
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                brightnessText.setText(i + "/" + maxBrightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writing only on release starts one root command per drag instead of one per
                // progress step.
                ShellUtil.run("echo " + seekBar.getProgress() + " > " + backlight + "/brightness", true);
            }
        });
    }
}

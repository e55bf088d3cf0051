package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Turns adb over the network (port 5555) on or off through root and shows the current state.
 */
public class AdbActivity extends BaseActivity {
    TextView stateText;
    Switch adbSwitch;

    void showState() {
        String port = ShellUtil.run("getprop service.adb.tcp.port", true);
        boolean on = port.equals("5555");
        adbSwitch.setChecked(on);
        stateText.setText(on ? getString(R.string.adb_net_on) : getString(R.string.adb_net_off));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb);
        stateText = findViewById(R.id.adbTextView1);
        adbSwitch = findViewById(R.id.adbSwitch1);
        showState();
        adbSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adbd reads the port when it starts, so it is restarted after the property changes.
                ShellUtil.run("setprop service.adb.tcp.port " + (adbSwitch.isChecked() ? "5555" : "-1") + "\nstop adbd\nstart adbd", true);
                showState();
            }
        });
    }
}

/*
 * Sends a power key event through a shell command, as a one-shot activity that finishes right
 * after onCreate without setting any layout.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class LockScreenActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ShellUtil.run("input keyevent KEYCODE_POWER", true, LockScreenActivity.this);
        finish();
    }

}

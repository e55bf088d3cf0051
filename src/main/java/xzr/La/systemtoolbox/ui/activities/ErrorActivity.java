package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import xzr.La.systemtoolbox.R;

// Shows why the start stopped: no root ("rooterr") or a module that failed to load ("moderr").
public class ErrorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setText("rooterr".equals(getIntent().getAction()) ? R.string.root_error : R.string.module_error);
        setContentView(text);
    }
}

package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;

import xzr.La.systemtoolbox.services.BackgroundService;
import xzr.La.systemtoolbox.services.Onbootservice;
import xzr.La.systemtoolbox.services.TodoService;

public class OnbootActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Onbootservice.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			if (Settings.canDrawOverlays(this))
				startService(new Intent(this, BackgroundService.class));
        // Reads the "ttd" boolean from the private "ttd" preferences file; when it is missing, the
        // value is false.
        if (getSharedPreferences("ttd", Context.MODE_PRIVATE).getBoolean("ttd", false)) {
            startService(new Intent(this, TodoService.class));
        }
        finish();
    }

}

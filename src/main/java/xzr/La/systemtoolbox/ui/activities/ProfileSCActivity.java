/*
 * Runs a saved profile from a shortcut: the intent's id picks a stored path, and
 * ShellRunerActivity is opened with that path and the profile's settings, then this screen
 * finishes.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.ui.account.ProfileManager;

public class ProfileSCActivity extends Activity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartActivity.initPaths(this);
        // The key is "ps" followed by the id, with 0 used when no id extra is present; for
        // example, id 3 reads "ps3". A missing key gives null.
        String path = PrefsHelper.getCorePrefs(this).getString("ps" + getIntent().getLongExtra("id", 0), null);
        // The shell runner receives the quoted path followed by a space and the profile's settings.
        startActivity(new Intent(ProfileSCActivity.this, ShellRunerActivity.class).putExtra("path", ProfileManager.shellQuote(path) + " " + ProfileManager.readSettings(path)));
        finish();
    }
}

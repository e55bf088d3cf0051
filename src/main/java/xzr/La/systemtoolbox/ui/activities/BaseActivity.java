/*
 * Base for the app's screens: it picks a theme from the current cloud user's "isfull" flag before
 * the activity is created, shows an up arrow that acts like the back key, and offers a one-button
 * alert helper. The static preference fields are shared by every subclass.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.avos.avoscloud.AVUser;

import xzr.La.systemtoolbox.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so every subclass shares one preference store and one editor; ZramActivity reads and
     * edits its zram entry through them.
     */
    public static SharedPreferences sharedPrefs;
    public static SharedPreferences.Editor prefsEditor;

    public void showAlert(String title, String msg, String btn) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, null);
        AlertDialog ad = ab.create();
        ad.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Any exception while reading the isfull flag leaves this false, so the default action-bar
        // theme is used.
        boolean userHasPaid = false;
        try {
            userHasPaid = AVUser.getCurrentUser().getBoolean("isfull");
        } catch (Exception ignored) {
        }
        // The theme is set before super.onCreate so that it applies to the views the activity
        // creates.
        setTheme(userHasPaid ? xzr.La.systemtoolbox.helpers.ThemeHelper.getThemeResId(true) : R.style.AppTheme_ActionBar);

        super.onCreate(savedInstanceState);
        //返回键箭头
        try {
            // getSupportActionBar returns null when the theme has no action bar; in that case the
            // catch skips the arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and acts like the back
        // key; the result of super is still returned.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

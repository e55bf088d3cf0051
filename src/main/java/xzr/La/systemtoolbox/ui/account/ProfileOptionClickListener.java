/*
 * Carries out the action chosen in a profile's option dialog, keyed by list position: 0 deletes, 1
 * runs, 2 edits saved arguments, 3 exports, 4 adds a home-screen shortcut, and 5 toggles
 * apply-on-boot. The profile path always comes from itemListener.paths at itemListener.index. The
 * settings editor builds its own dialog, whose preset buttons and confirm button are handled by
 * small listener classes that receive this object.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ProfileShortcut;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

class ProfileOptionClickListener implements AdapterView.OnItemClickListener{
    /**
     * The listener that opened the option dialog supplies the activity, path list, index and
     * display name that every case uses.
     */
    final ProfileItemClickListener itemListener;
    final AlertDialog dialog;
    ProfileOptionClickListener(ProfileItemClickListener listener, AlertDialog dialog){
        this.itemListener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Dismisses the option dialog before every action, including the actions that open another
        // dialog.
        dialog.dismiss();
        switch (i) {
            case 0:
                // Removes the script and both sidecar files, then rebuilds the page so the card
                // disappears. Deleting a sidecar that does not exist just returns false.
                new File(itemListener.paths.get(itemListener.index)).delete();
                new File(itemListener.paths.get(itemListener.index)+"=onboot").delete();
                new File(itemListener.paths.get(itemListener.index)+"=settings").delete();
                LinearLayout profileList = ProfileManager.buildProfileList(itemListener.activity);
                MainActivity.setPage(profileList, false, itemListener.activity,((ToolboxApplication)itemListener.activity.getApplication()).layout);
                break;
            // Saved arguments are appended after a space, e.g. "'<path>' powersave" (the path quoted for sh). With no
            // settings the string ends in a single space.
            case 1: itemListener.activity.startActivity(new Intent(itemListener.activity, ShellRunerActivity.class)
                    .putExtra("path", ProfileManager.shellQuote(itemListener.paths.get(itemListener.index)) + " " + ProfileManager.readSettings(itemListener.paths.get(itemListener.index))));
                break;
            case 5:
                // Toggles the marker file: it is deleted if present, otherwise an empty one is
                // created. MagiskInstaller.writeInitScripts is called after either change.
                if(ProfileManager.isOnBoot(itemListener.paths.get(itemListener.index))){
                    new File(itemListener.paths.get(itemListener.index)+"=onboot").delete();
                }else {
                    try {
                        new File(itemListener.paths.get(itemListener.index) + "=onboot").createNewFile();
                    } catch (Exception ex) {
                    }
                }
                MagiskInstaller.writeInitScripts();
                break;
            case 2:
                LinearLayout layout1 = new LinearLayout(itemListener.activity);
                layout1.setOrientation(LinearLayout.VERTICAL);
                LinearLayout buttonLayout = new LinearLayout(itemListener.activity);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Prefills the field with the currently saved arguments, or leaves it empty when
                // there are none. Each preset button below replaces the whole text with one word
                // rather than appending to it.
                final EditText settings_input = new EditText(itemListener.activity);
                settings_input.setHint(R.string.running_settings_msg);
                settings_input.setText(ProfileManager.readSettings(itemListener.paths.get(itemListener.index)));
                layout1.addView(settings_input);
                // The HorizontalScrollView lets the row of four preset buttons scroll sideways
                // when it is wider than the dialog.
                HorizontalScrollView scrollView = new HorizontalScrollView(itemListener.activity);
                scrollView.addView(buttonLayout);
                layout1.addView(scrollView);
                //powersave
                Button powersave = new Button(itemListener.activity);
                powersave.setText(R.string.powersave);
                buttonLayout.addView(powersave);
                powersave.setOnClickListener(new PowersavePresetListener(this, settings_input));
                //balance
                Button balance = new Button(itemListener.activity);
                balance.setText(R.string.balance);
                buttonLayout.addView(balance);
                balance.setOnClickListener(new BalancePresetListener(this, settings_input));
                //performance
                Button performance = new Button(itemListener.activity);
                performance.setText(R.string.performance);
                buttonLayout.addView(performance);
                performance.setOnClickListener(new PerformancePresetListener(this, settings_input));
                //fast
                Button fast = new Button(itemListener.activity);
                fast.setText(R.string.fast);
                buttonLayout.addView(fast);
                fast.setOnClickListener(new FastPresetListener(this, settings_input));
                // Only the confirm button saves, through SaveSettingsListener writing the field
                // text. Cancel discards any edits.
                new AlertDialog.Builder(itemListener.activity)
                        .setTitle(R.string.running_settings)
                        .setView(layout1)
                        .setPositiveButton(R.string.confirm, new SaveSettingsListener(this, settings_input))
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                break;
            case 3:
                // Export depends on MainActivity.readyFlag. When it is set, cp -f copies the
                // script to appDir as name.sh, overwriting any earlier export. Both paths are
                // shell-quoted so spaces or quotes in names reach cp intact.
                if (MainActivity.readyFlag) {
                    ShellUtil.run("cp -f " + ProfileManager.shellQuote(itemListener.paths.get(itemListener.index)) + " " + ProfileManager.shellQuote(StartActivity.appDir + "/" + itemListener.name + ".sh"), true);
                    ToastHelper.showToast(itemListener.activity, StringResources.getString(R.string.exported_to, itemListener.activity) + StartActivity.appDir);
                }else{
                    ToastHelper.showToast(itemListener.activity, StringResources.getString(R.string.need_donate,itemListener.activity));
                }
                break;
            case 4:
                // Stores the profile path in shared preferences under "ps" plus the current time
                // in milliseconds, and commits synchronously. The same timestamp is then passed to
                // ProfileShortcut, so the shortcut and the stored path share that key suffix.
                long timestamp = System.currentTimeMillis();
                BaseActivity.prefsEditor.putString("ps"+timestamp,itemListener.paths.get(itemListener.index));
                BaseActivity.prefsEditor.commit();
                ProfileShortcut.addProfileShortcut(itemListener.activity,timestamp,itemListener.name);
        }
    }
}

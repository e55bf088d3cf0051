/*
 * Opens the per-profile action dialog when a profile card is tapped. It shows six fixed options as
 * a list and hands item taps to ProfileOptionClickListener, which reads this object's activity,
 * paths, index and name to act on the chosen profile.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;

final class ProfileItemClickListener implements View.OnClickListener{
    final Activity activity;
    final List<String> paths;
    final int index;
    final String name;
    ProfileItemClickListener(Activity activity, List<String> paths, int index, String name){
        this.activity = activity;
        this.paths = paths;
        this.index = index;
        this.name = name;
    }
    @Override
    public void onClick(View view) {
        // The option order is the contract with ProfileOptionClickListener, which switches on the
        // tapped position 0 to 5. The last label is computed now from the on-boot marker, so it
        // shows the state at the moment the dialog opens.
        ListView dialogListView = new ListView(activity);
        dialogListView.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1,
                new String[]{

                        StringResources.getString(R.string.delete, activity),
                        StringResources.getString(R.string.run, activity),
                        StringResources.getString(R.string.running_settings, activity),
                        StringResources.getString(R.string.export, activity),
                        StringResources.getString(R.string.add_to_screen,activity),
                        ProfileManager.getOnBootLabel(paths.get(index), activity)
                }
        ));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setView(dialogListView)
                .create();
        dialogListView.setOnItemClickListener(new ProfileOptionClickListener(this, dialog));
        dialog.show();
    }
}

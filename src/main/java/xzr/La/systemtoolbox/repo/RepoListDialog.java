/*
 * Shows the module list from the static modules field in a dialog and lets the user install or
 * update an entry. The ListView is built on this worker thread and then handed to the UI thread,
 * which dismisses the loading dialog and shows the list. Tapping an item opens a confirm dialog on
 * the UI thread. Confirming shows the loading dialog and starts a ModuleDownloader with that
 * entry's "link" and "name".
 */
package xzr.La.systemtoolbox.repo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.adapters.GovListAdapter;

public class RepoListDialog extends Thread {
    /**
     * RepoParser sets this just before starting the thread. Item clicks read it later by position,
     * so replacing it while the dialog is open changes which module a tap refers to.
     */
    public static ArrayList<HashMap<String, String>> modules;
    Activity activity;

    public RepoListDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Views are created off the UI thread here, so this thread is given a Looper first;
        // Looper.loop is never called.
        Looper.prepare();
        final ListView listView = new ListView(activity);
        listView.setAdapter(new GovListAdapter(modules, activity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.repo_ins_title).setMessage(StringResources.getString(R.string.repo_module_install_msg, activity) + modules.get(position).get("name") + "?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MainActivity.loadingDialog.show();
                                new ModuleDownloader(modules.get(position).get("link"), modules.get(position).get("name"), activity).start();
                            }
                        }).setNegativeButton(R.string.cancel, null);
                        // If a file with the module's name already exists in the modules folder,
                        // the message switches to the update prompt. The confirm action stays the
                        // same download, which overwrites the file.
                        File toUpdate = new File(StartActivity.moduleDir + "/modules/" + modules.get(position).get("name"));
                        if (toUpdate.exists()) {
                            builder.setMessage(R.string.update_module);
                        }
                        builder.show();
                    }
                });
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.loadingDialog.dismiss();
                new AlertDialog.Builder(activity).setTitle(R.string.module_repo).setView(listView).create().show();
            }
        });
    }
}

/*
 * Shows the repository's profiles in a list dialog and turns a tap into an install confirmation
 * that downloads the chosen profile. The static profiles list must be set before the thread
 * starts, and RepoParserThread does this. The ListView and its click handling are built on this
 * worker thread after Looper.prepare. Each dialog is created and shown through runOnUiThread.
 */
package xzr.La.systemtoolbox.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

public class ProfileListDialogThread extends Thread {
    Activity activity;
    LinearLayout layout;
    /**
     * This list is shared with the parser thread. Its maps carry the title, subtitle, link, author
     * and name keys that were present in each profile block.
     */
    public static ArrayList<HashMap<String,String>> profiles;
    /**
     * It is assigned on the UI thread before being shown, so the item listener, which can only
     * fire after that, finds it set.
     */
    AlertDialog dialog;

    public ProfileListDialogThread(Activity activity,LinearLayout layout){
        this.activity=activity;
        this.layout=layout;
    }

    @Override
    public void run() {
        Looper.prepare();
        ListView list=new ListView(activity);
        list.setAdapter(new GovListAdapter(profiles,activity));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list dialog is closed before the confirmation appears.
                        dialog.dismiss();
                        AlertDialog.Builder installDialog=new AlertDialog.Builder(activity).setTitle(R.string.profile_ins_title)
                                        .setMessage(StringResources.getString(R.string.profile_ins_msg,activity)
                                                +profiles.get(position).get("name")+"?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming shows the loading dialog and starts
                                                // ProfileDownloadThread with the tapped entry's link
                                                // and name. That thread dismisses the loading dialog
                                                // once it succeeds.
                                                MainActivity.loadingDialog.show();
                                                new ProfileDownloadThread(profiles.get(position).get("link")
                                                        ,profiles.get(position).get("name"),activity,layout).start();
                                            }
                                        }).setNegativeButton(R.string.cancel,null);
                        // If name.sh already exists in the profile directory, the message is
                        // replaced by the profile_exist text. Confirming still downloads and
                        // overwrites the file.
                        File file=new File(StartActivity.internalDir+"/profile/"+profiles.get(position).get("name")+".sh");
                        if (file.exists()){
                            installDialog.setMessage(R.string.profile_exist);
                        }
                        installDialog.show();
                    }
                });

            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is dismissed only once the list view is ready to show.
                MainActivity.loadingDialog.dismiss();
                dialog=new AlertDialog.Builder(activity).setTitle(R.string.profile_repo).setView(list).create();
                dialog.show();

            }
        });
    }
}

/*
 * Downloads a profile script and saves it as name.sh under the internal profile directory. It
 * then, on the UI thread, shows a done toast, dismisses the shared loading dialog and rebuilds the
 * profile list page. The name is checked so the file cannot land outside that directory. A
 * download, check or write failure is reported through SettingsPage.showModuleInstallDialog with
 * null content.
 */
package xzr.La.systemtoolbox.profile;

import android.app.Activity;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.account.ProfileManager;
import xzr.La.systemtoolbox.ui.account.SettingsPage;

public class ProfileDownloadThread extends Thread {
    String url;
    String name;
    Activity activity;
    LinearLayout layout;

    public ProfileDownloadThread(String url,String name,Activity activity,LinearLayout layout){
        this.url=url;
        this.name=name;
        this.activity=activity;
        this.layout=layout;
    }

    @Override
    public void run() {
        try {
            URL website = new URL(url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(website.openStream()));
            String content = "",line;
            while ((line = reader.readLine()) != null) {
                content += line + "\n";
            }
            reader.close();
            File profileDir=new File(StartActivity.internalDir+"/profile");
            File profile=new File(StartActivity.internalDir+"/profile/"+name+".sh");
            // Names that resolve elsewhere, for example "../x" leading outside profile, are
            // rejected before anything is created or written.
            if (!isInside(profileDir,profile)){
                throw new IOException("Invalid profile name: "+name);
            }
            // The FileWriter below replaces any existing content, so reinstalling a profile
            // overwrites the old script.
            profile.createNewFile();
            FileWriter fw=new FileWriter(profile);
            fw.write(content);
            fw.close();
            // The toast, dialog and page changes are posted to the UI thread from this worker.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showToast(activity,StringResources.getString(R.string.done,activity));
                    MainActivity.loadingDialog.dismiss();
                    LinearLayout profileList=ProfileManager.buildProfileList(activity);
                    MainActivity.setPage(profileList,false,activity,layout);
                }
            });
        } catch (Exception e) {
            SettingsPage.showModuleInstallDialog(null,name,activity);
        }
    }

    private static boolean isInside(File dir,File file) throws IOException {
        String base=dir.getCanonicalPath();
        String target=file.getCanonicalPath();
        // Canonical paths are compared with a trailing separator, so "/d/profile2/a.sh" fails for
        // base "/d/profile" where a bare prefix test would accept it. A file equal to the
        // directory itself also fails.
        return target.startsWith(base.endsWith(File.separator)?base:base+File.separator);
    }
}

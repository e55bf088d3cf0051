/*
 * Downloads a module text file on a background thread and saves it in the "modules" folder under
 * StartActivity.moduleDir, using the given file name. The target path is checked before anything
 * is fetched. On success, the UI thread shows a "done" toast, dismisses the loading dialog and
 * restarts the main activity. Any failure hands the file name to
 * SettingsPage.showModuleInstallDialog instead.
 */
package xzr.La.systemtoolbox.repo;

import android.app.Activity;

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
import xzr.La.systemtoolbox.ui.account.SettingsPage;

public class ModuleDownloader extends Thread {
    String url;
    Activity activity;
    String fileName;

    public ModuleDownloader(String url, String fileName, Activity activity) {
        this.url = url;
        this.fileName = fileName;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            File moduleFile = new File(StartActivity.moduleDir + "/modules/" + fileName);
            // Runs before any network access, so a name that escapes the modules folder throws and
            // goes straight to the failure dialog.
            checkInsideModulesDir(moduleFile);
            URL module = new URL(this.url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(module.openStream()));
            String res = "";
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    // Every line, including the last, gets "\n" appended, so a body without a
                    // trailing newline gains one.
                    res = res + line + "\n";
                } else {
                    reader.close();
                    // createNewFile leaves an existing file alone, and FileWriter then truncates
                    // and overwrites it; this is how an installed module gets updated.
                    moduleFile.createNewFile();
                    FileWriter writer = new FileWriter(moduleFile);
                    writer.write(res);
                    writer.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(activity, StringResources.getString(R.string.done, activity));
                            MainActivity.loadingDialog.dismiss();
                            MainActivity.restart(activity);
                        }
                    });
                    break;
                }
            }
        } catch (Exception e) {
            SettingsPage.showModuleInstallDialog(null, fileName, activity);
        }
    }

    private static void checkInsideModulesDir(File moduleFile) throws IOException {
        String base = new File(StartActivity.moduleDir + "/modules").getCanonicalPath();
        String target = moduleFile.getCanonicalPath();
        // Canonical paths resolve ".." first, so a name like "../x" fails. The added separator
        // also rejects a sibling such as "modulesX" and the folder itself.
        if (!target.startsWith(base + File.separator)) {
            throw new IOException("Invalid module file name");
        }
    }
}

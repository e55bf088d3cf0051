/*
 * Builds the profile page and manages profile scripts kept as .sh files under
 * StartActivity.internalDir/profile, with sidecar files named by appending "=onboot" or
 * "=settings" to a script's path. buildProfileList lays out an add button and one card per listed
 * profile. Its add dialog can save a script from stored on-boot module values, start a repository
 * or address fetch, or open a document picker. confirmFetchedProfile receives fetched text, asks
 * for confirmation on the UI thread and writes it as a new script. After a script is written, the
 * page is rebuilt by calling buildProfileList again and handing the result to
 * MainActivity.setPage.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.AppVersion;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.config.ModuleNames;
import xzr.La.systemtoolbox.profile.ProfileLister;
import xzr.La.systemtoolbox.profile.RepoFetchThread;
import xzr.La.systemtoolbox.profile.ScriptFetchThread;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ProfileManager {
    /**
     * Builds the label for the last profile option: the apply-on-boot string, a colon, then yes or
     * no depending on whether the path's "=onboot" marker file exists at call time.
     */
    static String getOnBootLabel(String path,Activity activity){
        if(new File(path+"=onboot").exists()){
            return StringResources.getString(R.string.apply_on_boot,activity)+":"+StringResources.getString(R.string.yup,activity);
        }else{
            return StringResources.getString(R.string.apply_on_boot,activity)+":"+StringResources.getString(R.string.no,activity);
        }
    }
    /**
     * The on-boot state is only the existence of path+"=onboot"; this method never reads the
     * marker's contents.
     */
    static boolean isOnBoot(String path){
        if(new File(path+"=onboot").exists()){
            return true;
        }else{
            return false;
        }
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    public static String shellQuote(String value){
        // Closes the quote, emits an escaped quote, and reopens it, so it's becomes 'it'\''s' and
        // sh joins the pieces back into it's. No other character needs escaping inside single
        // quotes.
        return "'"+value.replace("'","'\\''")+"'";
    }

    /**
     * Keeps typed names inside the profile folder. getCanonicalPath resolves ".." and symbolic
     * links, so a name such as ../x yields a path outside base and returns false. Requiring base
     * plus the separator as the prefix stops a sibling folder like profile2 from matching and also
     * rejects the folder itself. An IOException while resolving counts as outside.
     */
    private static boolean isInProfileDir(File profileDir, File file){
        try {
            String base = profileDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a fresh view tree on every call. Callers pass it to MainActivity.setPage in place of
     * the old page, so the cards reflect the files on disk at that moment.
     */
    public static LinearLayout buildProfileList(Activity context){
        LinearLayout listRoot = new LinearLayout(context);
        listRoot.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        listRoot.addView(bar);
        ImageButton addProfileButton = new ImageButton(context);
        // Uses a white icon on dark themes and a black one on light themes.
        if(!ThemeHelper.isLightTheme()) {
            addProfileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_white_24dp));
        }else{
            addProfileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_black_24dp));
        }
        bar.addView(addProfileButton);
        addProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View args0) {
                // Builds the add dialog. The name field starts hidden, and only the from-boot-list
                // choice reveals it; the other three choices hide it again.
                final EditText editText = new EditText(context);
                final RadioGroup group;
                final RadioButton frombootlist, repo, install ,install_frm_storage;
                editText.setHint(R.string.name_saveonly);
                editText.setVisibility(View.GONE);
                group = new RadioGroup(context);
                group.setOrientation(RadioGroup.VERTICAL);

                // The EditText sits inside the RadioGroup for layout only. The group keeps the
                // four RadioButtons mutually exclusive, so at most one of the branches below runs
                // on confirm.
                group.addView(editText);
                frombootlist = new RadioButton(context);
                group.addView(frombootlist);
                frombootlist.setText(R.string.from_onboot);
                frombootlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        editText.setVisibility(View.VISIBLE);
                    }
                });
                repo = new RadioButton(context);
                group.addView(repo);
                repo.setText(R.string.frm_profile_repo);
                repo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.setVisibility(View.GONE);
                    }
                });
                install = new RadioButton(context);
                group.addView(install);
                install.setText(R.string.install_frm_net);
                install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.setVisibility(View.GONE);
                    }
                });
                install_frm_storage = new RadioButton(context);
                group.addView(install_frm_storage);
                install_frm_storage.setText(R.string.install_frm_storage);
                install_frm_storage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.setVisibility(View.GONE);
                    }
                });

                new AlertDialog.Builder(context)
                        .setTitle(R.string.add_profile)
                        .setView(group)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // selected records whether any choice was checked, so the final
                                // toast fires only when the user confirmed without choosing.
                                boolean selected = false;
                                if (frombootlist.isChecked()) {
                                    selected = true;
                                    // An empty name is refused before any file work; a name made
                                    // only of spaces still passes this check.
                                    if (editText.getText().toString().equals("")) {
                                        ToastHelper.showToast(context,StringResources.getString(R.string.name_none_null,context));
                                    } else {
                                        // Collects the stored value of every module name that has
                                        // one in sharedPrefs, each followed by a newline. With
                                        // values A and B the message is "A\nB\n". If no value is
                                        // stored, isAdded stays false.
                                        List<String> allModules  = ModuleNames.getAllModules();
                                        boolean isAdded = false;
                                        String message = "";
                                        for(int i=0;i<allModules.size();i++){
                                            if(BaseActivity.sharedPrefs.getString(allModules.get(i),null)!=null){
                                                message+=(BaseActivity.sharedPrefs.getString(allModules.get(i),"")+"\n");
                                                isAdded = true;
                                            }
                                        }
                                        if(!isAdded) {
                                            ToastHelper.showToast(context, StringResources.getString(R.string.on_boot_list_is_empty, context));
                                        }else{
                                            // Creates the profile folder if needed, then forms the
                                            // target from the typed name plus .sh; for example,
                                            // night gives internalDir/profile/night.sh.
                                            String profileDir = StartActivity.internalDir + "/profile";
                                            new File(profileDir).mkdirs();
                                            File newProfile = new File(profileDir + "/" + editText.getText().toString() + ".sh");
                                            if (!isInProfileDir(new File(profileDir), newProfile)) {
                                                ToastHelper.showToast(context,StringResources.getString(R.string.error_input,context));
                                            } else {
                                                try {
                                                    // The script gets a shebang line, then a comment
                                                    // line with the app's version name and code, then
                                                    // the collected module lines and one extra newline.
                                                    // createNewFile leaves an existing file alone, and
                                                    // FileWriter then truncates it, so an existing name
                                                    // is overwritten.
                                                    newProfile.createNewFile();
                                                    FileWriter writer = new FileWriter(newProfile);
                                                    try {
                                                        writer.write("#!/system/bin/sh\n");
                                                        writer.write("#Auto generate by Lanthanum system toolbox "+AppVersion.getVersionName(context)+"("+AppVersion.getVersionCode(context)+")\n");
                                                        writer.write(message + "\n");
                                                        writer.flush();
                                                    } finally {
                                                        // close runs in finally so the writer is released
                                                        // even when a write throws. Any failure reaches the
                                                        // user only as a toast with the exception message.
                                                        writer.close();
                                                    }
                                                }catch (Exception ex){
                                                    ToastHelper.showToast(context, ex.getMessage());
                                                }
                                                // Runs whether or not the write succeeded, replacing
                                                // the page so that a new card appears whenever the
                                                // file exists.
                                                LinearLayout profileList = buildProfileList(context);
                                                MainActivity.setPage(profileList, false, context,((ToolboxApplication)context.getApplication()).layout);
                                            }
                                        }
                                    }
                                }
                                if (repo.isChecked()) {
                                    selected = true;
                                    // Shows the shared loading dialog, then starts
                                    // RepoFetchThread, whose work runs on a new thread rather than
                                    // the UI thread.
                                    MainActivity.loadingDialog.show();
                                    new RepoFetchThread(context).start();
                                }
                                if (install.isChecked()) {
                                    selected = true;
                                    // Opens a second dialog asking for a save name and an address.
                                    // Both must be non-empty before a ScriptFetchThread is started
                                    // with them; otherwise an error toast is shown.
                                    final LinearLayout dialogLayout = new LinearLayout(context);
                                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                    final EditText addressET = new EditText(context);
                                    addressET.setHint(R.string.address);
                                    final EditText nameET = new EditText(context);
                                    dialogLayout.addView(nameET);
                                    dialogLayout.addView(addressET);
                                    nameET.setHint(R.string.name_saveonly);
                                    new AlertDialog.Builder(context)
                                            .setTitle(StringResources.getString(R.string.install_frm_net, context))
                                            .setView(dialogLayout)
                                            .setPositiveButton(StringResources.getString(R.string.fetch, context), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    if (nameET.getText().toString().equals("") || addressET.getText().toString().equals("")) {
                                                        ToastHelper.showToast(context,StringResources.getString(R.string.error_input,context));
                                                    } else {
                                                        // confirmFetchedProfile dismisses this same shared
                                                        // loading dialog when it is called.
                                                        MainActivity.loadingDialog.show();
                                                        new ScriptFetchThread(addressET.getText().toString(), nameET.getText().toString(), context).start();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(StringResources.getString(R.string.cancel, context), null)
                                            .create()
                                            .show();
                                }
                                if (install_frm_storage.isChecked()) {
                                    selected = true;
                                    // Asks the system for any openable file. The chosen document
                                    // comes back to the hosting activity's onActivityResult with
                                    // request code 234.
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("*/*");
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    context.startActivityForResult(intent,234);
                                }
                                if (!selected) {
                                    ToastHelper.showToast(context,StringResources.getString(R.string.none_chosed,context));
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        });
        // Each card gets the whole list plus its own index, so the item listener can look up the
        // full path. The display name is the file name with .sh removed, so profile/night.sh shows
        // night.
        final List<String> list = ProfileLister.listProfiles();
        for (int i=0;i<list.size();i++) {
            final String item = new File(list.get(i)).getName().replace(".sh","");
            final FrameLayout mainFrame = StandardCard.cardView(context);
            listRoot.addView(mainFrame);
            final LinearLayout inFrame = StandardCard.layout(context);
            TextView profileView = StandardCard.title(context);
            profileView.setText(item);
            inFrame.addView(profileView);
            mainFrame.addView(inFrame);
            mainFrame.setOnClickListener(new ProfileItemClickListener(context, list, i,item));
        }
        return listRoot;
    }

    /**
     * Returns the saved arguments by running cat on the quoted "=settings" path through ShellUtil.
     * It returns "" when no such file exists, so callers can append the result either way.
     */
    public static String readSettings(String path){
        if(new File(path+"=settings").exists()){
            return ShellUtil.run("cat "+shellQuote(path+"=settings"),false);
        }
        return "";
    }
    /**
     * May be called from any thread, because everything, including dismissing the loading dialog,
     * is posted to the UI thread. A null content means the fetch failed, and only a toast is
     * shown. Otherwise the user sees the name and the full fetched text before anything is
     * written.
     */
    public static void confirmFetchedProfile(final String content, final String name, final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.loadingDialog.dismiss();
                if(content == null) {
                    ToastHelper.showToast(activity, StringResources.getString(R.string.fetch_error,activity));
                }else{
                    new AlertDialog.Builder(activity)
                            .setTitle(StringResources.getString(R.string.confirm_module_install,activity))
                            .setMessage(StringResources.getString(R.string.installed_module_name,activity)+name+"\n"+StringResources.getString(R.string.fetched,activity)+"\n"+content)
                            .setNegativeButton(StringResources.getString(R.string.cancel,activity),null)
                            .setPositiveButton(StringResources.getString(R.string.yes,activity), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rebuilds the target from name and checks that it stays
                                    // inside the profile folder before writing, so a name such as
                                    // ../x is refused with an error toast.
                                    File newFile = new File(StartActivity.internalDir + "/profile/" + name + ".sh");
                                    if (!isInProfileDir(new File(StartActivity.internalDir + "/profile"), newFile)) {
                                        ToastHelper.showToast(activity, StringResources.getString(R.string.error_input,activity));
                                        return;
                                    }
                                    try {
                                        // An existing script with the same name is truncated by
                                        // FileWriter and replaced. On success the page is rebuilt;
                                        // on failure only a toast is shown.
                                        newFile.createNewFile();
                                        FileWriter writer = new FileWriter(newFile);
                                        try { writer.write(content); } finally { writer.close(); }
                                        ToastHelper.showToast(activity, StringResources.getString(R.string.done,activity));
                                        MainActivity.setPage(buildProfileList(activity), false, activity,((ToolboxApplication)activity.getApplication()).layout);
                                    } catch (Exception ex) {
                                        ToastHelper.showToast(activity, ex.getMessage());
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            }
        });
    }
}

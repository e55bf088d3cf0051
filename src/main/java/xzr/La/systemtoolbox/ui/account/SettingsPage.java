/*
 * Builds the settings screen as one vertical LinearLayout of cards, each made from StandardCard
 * helpers, and attaches click handlers that open pages, show dialogs, start worker threads or flip
 * stored settings. Switches and radio buttons take their first state from BaseActivity.sharedPrefs
 * and save through BaseActivity.prefsEditor, committing at once and, for most of them, restarting
 * the main activity so the new value is used. Some cards appear only when MainActivity.readyFlag
 * or Flags.isEnabled is set. showModuleInstallDialog is the second entry point: on the UI thread
 * it takes module text and a file name, asks the user to confirm, and writes the text into the
 * modules directory after checking that the path stays inside it.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.config.UrlFetchThread;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.magisk.ModuleInfo;
import xzr.La.systemtoolbox.magisk.ModuleScript;
import xzr.La.systemtoolbox.helpers.AppVersion;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.repo.RepoFetcher;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.OnbootActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.tasks.ModuleListDialog;
import xzr.La.systemtoolbox.ui.donate.DonateDialog;

/**
 * Holds only static members and no state of its own; everything it reads or changes lives in
 * BaseActivity, MainActivity, StartActivity and the other classes it calls.
 */
public class SettingsPage {

    /**
     * Returns a new, unattached layout on every call, so the caller must add it to a parent. Cards
     * are added in code order, and that order is the order shown on screen. Each block in braces
     * builds one card: the frame is added to the list first, then its inner layout, title and
     * subtitle, then the text and any handlers.
     */
    public static LinearLayout buildSettingsView(final Activity activity){

        LinearLayout settinglayout= new LinearLayout(activity);
        
        settinglayout.setOrientation(LinearLayout.VERTICAL);
        {
            FrameLayout verview= StandardCard.cardView(activity);
            settinglayout.addView(verview);
            LinearLayout verviewlayout= StandardCard.layout(activity);
            verview.addView(verviewlayout);
            TextView vertitle= StandardCard.title(activity);
            TextView versum= StandardCard.subtitle(activity);
            verviewlayout.addView(vertitle);
            verviewlayout.addView(versum);
            vertitle.setText(R.string.version);
            // Starts the subtitle with a blank line and the version name, and the next statement
            // appends the build line to the text already set.
            versum.setText("\n"+ ResourceHelper.getStringResource(activity,R.string.version_name)+AppVersion.getVersionName(activity)+"\n");
            // Shows the version code with its last two digits dropped: a code of 12345 gives
            // "12345", length 5, substring(0, 3), so "123" is shown. The code needs at least two
            // digits, or the end index goes negative and substring throws.
            versum.setText(versum.getText()+ResourceHelper.getStringResource(activity,R.string.release_date)+String.valueOf(AppVersion.getVersionCode(activity)).substring(
                    0,
                    String.valueOf(AppVersion.getVersionCode(activity)).length()-2
            )+"\n");
            // Tapping anywhere on the version card fires a generic VIEW intent for a web address,
            // so the system picks which app opens it.
            verview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        Intent intent=new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri url=Uri.parse("https://project.example/tutorial");
                        intent.setData(url);
                        activity.startActivity(intent);
                    }
                });
        }
        {
            // Display-only card with no click handler.
            FrameLayout dev=StandardCard.cardView(activity);
            settinglayout.addView(dev);
            LinearLayout devlayout=StandardCard.layout(activity);
            dev.addView(devlayout);
            TextView devtitle=StandardCard.title(activity);
            TextView devsum=StandardCard.subtitle(activity);
            devlayout.addView(devtitle);
            devlayout.addView(devsum);
            devtitle.setText(R.string.developer);
            devsum.setText("\n"+
                           StringResources.getString(R.string.developer_2,activity)+"\n");
        }
        {
            FrameLayout donateview= StandardCard.cardView(activity);
            settinglayout.addView(donateview);
            LinearLayout donateviewlayout= StandardCard.layout(activity);
            donateview.addView(donateviewlayout);
            TextView donatetitle= StandardCard.title(activity);
            TextView donatesum= StandardCard.subtitle(activity);
            donateviewlayout.addView(donatetitle);
            donateviewlayout.addView(donatesum);
            donatetitle.setText(R.string.donate);
            donatesum.setText("\n"+StringResources.getString(R.string.donate_2,activity)+"\n");
            donateview.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1)
                    {
                        // UpdateCard.spare stays null until the online info has loaded, so a null is
                        // reported as a connection problem rather than opening an empty dialog.
                        if(UpdateCard.spare==null) {
                            // Only a toast is shown here; the donate dialog is not built at all
                            // until that value is set.
                            ToastHelper.showToast(activity, StringResources.getString(R.string.check_ur_internet, activity));
                        }else
                        {
                            DonateDialog.createDonateDialog(activity).show();
                        }
                    }
                });
        }
        {
            FrameLayout bugview= StandardCard.cardView(activity);
            settinglayout.addView(bugview);
            LinearLayout bugviewlayout= StandardCard.layout(activity);
            bugview.addView(bugviewlayout);
            TextView bugtitle= StandardCard.title(activity);
            TextView bugsum= StandardCard.subtitle(activity);
            bugviewlayout.addView(bugtitle);
            bugviewlayout.addView(bugsum);
            bugtitle.setText(R.string.report_bug);
            bugsum.setText("\n"+StringResources.getString(R.string.report_bug_msg,activity)+"\n");
            // Same VIEW-intent pattern as the version card, pointing at a different page.
            bugview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        Intent intent=new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri url=Uri.parse("https://project.example/issues/new");
                        intent.setData(url);
                        activity.startActivity(intent);
                    }
                });
        }
        {
            FrameLayout group=StandardCard.cardView(activity);
            settinglayout.addView(group);
            LinearLayout grouplayout=StandardCard.layout(activity);
            group.addView(grouplayout);
            TextView grouptitle=StandardCard.title(activity);
            TextView groupsum=StandardCard.subtitle(activity);
            grouplayout.addView(grouptitle);
            grouplayout.addView(groupsum);
            grouptitle.setText(R.string.join_group);
            groupsum.setText("\n"+StringResources.getString(R.string.join_group_msg,activity)+"\n");
            // Horizontal row, which is the LinearLayout default, holding the two copy buttons side
            // by side.
            LinearLayout groupl=new LinearLayout(activity);
            grouplayout.addView(groupl);
            Button qq=new Button(activity);
            groupl.addView(qq);
            qq.setText("QQ");
            qq.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1)
                    {
                        ((ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE)).setText("123456789");
                        ToastHelper.showToast(activity,StringResources.getString(R.string.copied,activity));
                    }
                });
            Button telegram=new Button(activity);
            groupl.addView(telegram);
            telegram.setText("Telegram");
            telegram.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1)
                    {
                        ((ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE)).setText("@example_group");
                        ToastHelper.showToast(activity,StringResources.getString(R.string.copied,activity));
                    }

                
                });
            
        }
        {
            FrameLayout model=StandardCard.cardView(activity);
            settinglayout.addView(model);
            LinearLayout modellayout=StandardCard.layout(activity);
            model.addView(modellayout);
            TextView modeltitle=StandardCard.title(activity);
            TextView modelsum=StandardCard.subtitle(activity);
            modellayout.addView(modeltitle);
            modellayout.addView(modelsum);
            modeltitle.setText(R.string.load_externel_model);
            modelsum.setText(R.string.load_externel_msg);
            // The load and manage buttons share this row, which is added to the card before either
            // button is set up.
            LinearLayout btnlayout=new LinearLayout(activity);
            Button load=new Button(activity);
            btnlayout.addView(load);
            modellayout.addView(btnlayout);
            load.setText(R.string.load);
            load.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        // Asks the system for any openable file of any MIME type. The pick comes
                        // back through the host activity's onActivityResult under request code
                        // 233, so that handler has to test for the same number.
                        Intent i=new Intent("android.intent.action.GET_CONTENT");
                        i.setType("*/*");//设定类型
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        activity.startActivityForResult(i, 233);
                    }

                });
            Button manage=new Button(activity);
            manage.setText(R.string.module_management);
            btnlayout.addView(manage);
            manage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        // Module listing and management are left entirely to ModuleListDialog.
                        new ModuleListDialog(activity).start();
                    }
                });
            LinearLayout net=new LinearLayout(activity);
            modellayout.addView(net);
            Button fetch=new Button(activity);
            fetch.setText(R.string.install_frm_net);
            net.addView(fetch);
            fetch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View p1)
                    {
                        // The dialog body is a vertical layout created fresh on every tap, so the
                        // fields always start empty.
                        LinearLayout conf=new LinearLayout(activity);
                        conf.setOrientation(LinearLayout.VERTICAL);
						final EditText addressField=new EditText(activity);
                        addressField.setHint(R.string.address);
                        final EditText nameField=new EditText(activity);
                        // The name field is added before the address field, so it sits above it
                        // even though the address field is created first.
                        conf.addView(nameField);
						conf.addView(addressField);
                        nameField.setHint(R.string.name_saveonly);
						// Uses the AppCompat AlertDialog, matching the import, not the platform
						// one.
						AlertDialog ad=new AlertDialog.Builder(activity)
							.setTitle(StringResources.getString(R.string.install_frm_net,activity))
							.setView(conf)
							.setPositiveButton(StringResources.getString(R.string.fetch,activity), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface p1, int p2)
								{
                                    // Both the name and the address must be non-empty; an empty
                                    // field only shows an error toast and the dialog closes
                                    // without fetching.
                                    if(nameField.getText().toString().equals("") || addressField.getText().toString().equals("")){
                                        ToastHelper.showToast(activity,StringResources.getString(R.string.error_input,activity));
                                    }else{
                                        // The shared loading dialog is shown before the fetch
                                        // thread starts and stays up until something dismisses it;
                                        // showModuleInstallDialog below does that as its first
                                        // step.
                                        MainActivity.loadingDialog.show();
                                        // The fetch runs on its own thread with the address, the
                                        // save name and the activity, in that order, so the UI
                                        // thread is not blocked.
                                        new UrlFetchThread(addressField.getText().toString(),nameField.getText().toString(),activity).start();
                                    }
								}
							})
							.setNegativeButton(StringResources.getString(R.string.cancel,activity),null)
							.create();
						ad.show();
					}
				});
            Button onl=new Button(activity);
            onl.setText(R.string.install_from_repo);
            net.addView(onl);
            onl.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1)
                    {
                        // Same pattern as the address fetch: loading dialog first, then the
                        // repository fetch on a worker thread.
                        MainActivity.loadingDialog.show();
                        new RepoFetcher(activity).start();
                    }
                });
        }
        // With readyFlag set, a full card with an install state, buttons and a switch is built;
        // otherwise the else branch builds the same title with an explanatory subtitle and no
        // controls.
        if(MainActivity.readyFlag){
            {
                FrameLayout mmode=StandardCard.cardView(activity);
                settinglayout.addView(mmode);
                LinearLayout mmodelayout=StandardCard.layout(activity);
                mmode.addView(mmodelayout);
                TextView tv=StandardCard.title(activity);
                TextView ms=StandardCard.subtitle(activity);
                mmodelayout.addView(tv);
                mmodelayout.addView(ms);
                tv.setText(R.string.magisk_mode);
                ms.setText(StringResources.getString(R.string.magisk_mode_dep,activity)+"\n");
                TextView mmodedep=StandardCard.subtitle(activity);
                mmodelayout.addView(mmodedep);
                String status=StringResources.getString(R.string.magisk_current_status,activity);
                // The installed version code drives the three cases below: 0 means not installed,
                // a value equal to ModuleInfo.versionCode means up to date, and any other value is
                // treated as an older install that needs updating.
                int mmodeVersion=ModuleInfo.readInstalledVersionCode();
                // Created empty; an install or update button is added to it later, and only when
                // the version check calls for one.
                final LinearLayout btnlayout=new LinearLayout(activity);
                mmodelayout.addView(btnlayout);
                // One listener is shared by the install and update buttons, since both run the
                // same script built by ModuleScript in ShellRunerActivity, passed under the "cmd"
                // extra.
                View.OnClickListener installListener= new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        Intent i=new Intent(activity, ShellRunerActivity.class)
                            .putExtra("cmd",ModuleScript.buildInstallScript(activity));
                        activity.startActivity(i);
                    }


                };
                final Switch mmodeBoot=new Switch(activity);
                mmodelayout.addView(mmodeBoot);
                mmodeBoot.setText(StringResources.getString(R.string.magisk_onboot_apply,activity));
                // A missing key reads as false, so the switch is only checked after a true value
                // has been saved.
                if(BaseActivity.sharedPrefs.getBoolean("magisk_onboot",false)){
                    mmodeBoot.setChecked(true);
                }
                // A click listener, not a checked-change listener, so the state restored just
                // above does not trigger a save; isChecked already holds the new state when
                // onClick runs.
                mmodeBoot.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View p1)
                        {
                            if(mmodeBoot.isChecked()){
                                // Commits the preference before writing the init scripts, so the
                                // stored flag is updated even if the script step then fails.
                                BaseActivity.prefsEditor.putBoolean("magisk_onboot",true);
                                BaseActivity.prefsEditor.commit();
                                MagiskInstaller.writeInitScripts();
                            }else{
                                // Turning the switch off removes the key rather than storing
                                // false; both read back as false because the default is false.
                                BaseActivity.prefsEditor.remove("magisk_onboot");
                                BaseActivity.prefsEditor.commit();
                                MagiskInstaller.removeInitScripts();
                            }
                        }


                        });
                // The status line is the shared prefix plus one suffix, and only the not-installed
                // and outdated cases add a button, so an up-to-date install shows no button.
                if(mmodeVersion==0){
                    status+= StringResources.getString(R.string.magisk_not_enabled,activity);
                    Button mmodeInstall=new Button(activity);
                    btnlayout.addView(mmodeInstall);
                    mmodeInstall.setText(R.string.install);
                    mmodeInstall.setOnClickListener(installListener);
                }else if(mmodeVersion==ModuleInfo.versionCode){
                    status+= StringResources.getString(R.string.magisk_enabled,activity);
                }else{
                    status+= StringResources.getString(R.string.magisk_enabled_newversion,activity);
                    Button mmodeInstall=new Button(activity);
                    btnlayout.addView(mmodeInstall);
                    mmodeInstall.setText(R.string.update);
                    mmodeInstall.setOnClickListener(installListener);
                }
                mmodedep.setText(status);
            }
        }else{
            // Shown when readyFlag is false: the same title and description plus a note in
            // parentheses, with no switch or buttons.
            FrameLayout mmode=StandardCard.cardView(activity);
            settinglayout.addView(mmode);
            LinearLayout mmodelayout=StandardCard.layout(activity);
            mmode.addView(mmodelayout);
            TextView tv=StandardCard.title(activity);
            TextView ms=StandardCard.subtitle(activity);
            mmodelayout.addView(tv);
            mmodelayout.addView(ms);
            tv.setText(R.string.magisk_mode);
            ms.setText(StringResources.getString(R.string.magisk_mode_dep,activity)+"\n("+StringResources.getString(R.string.need_donate,activity)+")");
        }
        {
            FrameLayout oldsu= StandardCard.cardView(activity);
            settinglayout.addView(oldsu);
            LinearLayout oldsulayout= StandardCard.layout(activity);
            oldsu.addView(oldsulayout);
            TextView oldsutitle= StandardCard.title(activity);
            TextView oldsusum= StandardCard.subtitle(activity);
            oldsulayout.addView(oldsutitle);
            oldsulayout.addView(oldsusum);
            oldsutitle.setText(R.string.Compatibility_mode);
            oldsusum.setText(StringResources.getString(R.string.Compatibility_mode_msg,activity));
            // Same switch pattern as the boot switch: initial state from the preference, saving on
            // click, and removing the key when turned off.
            final Switch oldsba=new Switch(activity);
            oldsulayout.addView(oldsba);
            oldsba.setText(StringResources.getString(R.string.enable,activity));
            if(BaseActivity.sharedPrefs.getBoolean("oldsu",false))
            {
                oldsba.setChecked(true);
            }
            oldsba.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        if(oldsba.isChecked()){
                            BaseActivity.prefsEditor.putBoolean("oldsu",true);
                        }else{
                            BaseActivity.prefsEditor.remove("oldsu");
                        }
                        BaseActivity.prefsEditor.commit();
                        // Commit happens before the restart so the restarted activity reads the
                        // new value.
                        MainActivity.restart(activity);

                    }

                });
        }
        {
            FrameLayout safemode= StandardCard.cardView(activity);
            settinglayout.addView(safemode);
            LinearLayout safemodelayout= StandardCard.layout(activity);
            safemode.addView(safemodelayout);
            TextView safemodetitle= StandardCard.title(activity);
            TextView safemodesum= StandardCard.subtitle(activity);
            safemodelayout.addView(safemodetitle);
            safemodelayout.addView(safemodesum);
            safemodetitle.setText(R.string.Safe_mode);
            safemodesum.setText(StringResources.getString(R.string.safe_mode_msg2,activity));
            final Switch safemodeba=new Switch(activity);
            safemodelayout.addView(safemodeba);
            safemodeba.setText(StringResources.getString(R.string.enable,activity));
            if(BaseActivity.sharedPrefs.getBoolean("safe_mode",false))
            {
                safemodeba.setChecked(true);
            }
            // Same save-then-restart pattern as the compatibility switch, using the "safe_mode"
            // key.
            safemodeba.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {

                        if(safemodeba.isChecked()){
                            BaseActivity.prefsEditor.putBoolean("safe_mode",true);
                        }else{
                            BaseActivity.prefsEditor.remove("safe_mode");
                        }
                        BaseActivity.prefsEditor.commit();
                        MainActivity.restart(activity);

                    }

                });
        }
        {
            FrameLayout theme= StandardCard.cardView(activity);
            settinglayout.addView(theme);
            LinearLayout themelayout= StandardCard.layout(activity);
            theme.addView(themelayout);
            TextView themetitle= StandardCard.title(activity);
            TextView themesum= StandardCard.subtitle(activity);
            themelayout.addView(themetitle);
            themelayout.addView(themesum);
            themetitle.setText(R.string.theme);
            themesum.setText(StringResources.getString(R.string.theme_msg,activity));
            RadioGroup themerg=new RadioGroup(activity);
            themerg.setOrientation(LinearLayout.VERTICAL);
            themelayout.addView(themerg);
            // Buttons are stored in the same order as themelist so that the index used at the end
            // of this block picks the matching button.
            final ArrayList<RadioButton> themebtn=new ArrayList<>();
            ArrayList<String> themelist=new ArrayList<>();
            // themelist and islightlist are parallel lists: entry i of one describes entry i of
            // the other. The saved "theme" value is a position in them. Adding, removing or
            // reordering a theme must update both lists (and ThemeHelper.THEMES) together, or every
            // stored choice shifts to a different theme.
            final ArrayList<Boolean> islightlist=new ArrayList<>();
            themelist.add(StringResources.getString(R.string.th_1,activity));
            islightlist.add(false);
            themelist.add(StringResources.getString(R.string.th_2,activity));
            islightlist.add(true);
            themelist.add(StringResources.getString(R.string.sky_blue,activity));
            islightlist.add(false);
            themelist.add(StringResources.getString(R.string.aosp_dark,activity));
            islightlist.add(false);
            themelist.add(StringResources.getString(R.string.th4,activity));
            islightlist.add(false);
            themelist.add(StringResources.getString(R.string.th5,activity));
            islightlist.add(false);
            themelist.add(StringResources.getString(R.string.th6,activity));
            islightlist.add(true);
            themelist.add(StringResources.getString(R.string.th7,activity));
            islightlist.add(true);
            themelist.add(StringResources.getString(R.string.th8,activity));
            islightlist.add(true);
            themelist.add(StringResources.getString(R.string.th9,activity));
            islightlist.add(false);
            // One radio button per theme name, so the list size sets the count: ten themes give
            // indices 0 to 9.
            for(int i=0;i<themelist.size();i++){
                RadioButton rb=new RadioButton(activity);
                rb.setText(themelist.get(i));
                themerg.addView(rb);
                themebtn.add(rb);
                // A final copy of the loop counter is needed because the anonymous listener can
                // only capture final locals; each button keeps its own index.
                final int index=i;
                rb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View p1)
                        {
                            // Without readyFlag no theme can be chosen: the first button is forced
                            // back on, both theme keys are removed so defaults are used, and a
                            // toast explains why. No restart happens in this case.
                            if(!MainActivity.readyFlag){
                                themebtn.get(0).setChecked(true);
                                BaseActivity.prefsEditor.remove("theme");
                                BaseActivity.prefsEditor.remove("islight");
                                BaseActivity.prefsEditor.commit();
                                ToastHelper.showToast(activity,StringResources.getString(R.string.need_donate,activity));
                            }else{
                                // Saves the index and its light flag together, then restarts so
                                // the new theme applies to the whole activity.
                                BaseActivity.prefsEditor.putInt("theme",index);
                                BaseActivity.prefsEditor.putBoolean("islight",islightlist.get(index));
                                BaseActivity.prefsEditor.commit();
                                MainActivity.restart(activity);
                            }
						}
					});
            }
            // Marks the saved theme, defaulting to index 0 when nothing is stored. The stored
            // value must be between 0 and themelist.size() minus 1, or get throws
            // IndexOutOfBoundsException.
            themebtn.get(BaseActivity.sharedPrefs.getInt("theme",0)).setChecked(true);
        }
        {
            FrameLayout lan= StandardCard.cardView(activity);
            settinglayout.addView(lan);
            LinearLayout lanlayout= StandardCard.layout(activity);
            lan.addView(lanlayout);
            TextView lantitle= StandardCard.title(activity);
            lantitle.setText(R.string.language_choose);
            lanlayout.addView(lantitle);
            // lanlist holds the labels shown and langnamelist the codes saved, kept as parallel
            // lists so that entry i of one matches entry i of the other.
            final ArrayList<String> lanlist=new ArrayList<>();
            final ArrayList<String> langnamelist=new ArrayList<>();
            lanlist.add(StringResources.getString(R.string.auto,activity));
            langnamelist.add("auto");
            lanlist.add("简体中文");
            langnamelist.add("zh_rCN");
            lanlist.add("繁體中文");
            langnamelist.add("zh_rTW");
            lanlist.add("English");
            langnamelist.add("en_US");
            RadioGroup rg=new RadioGroup(activity);
            rg.setOrientation(LinearLayout.VERTICAL);
            lanlayout.addView(rg);
            for(int i=0;i<langnamelist.size();i++){
                RadioButton r=new RadioButton(activity);
                r.setText(lanlist.get(i));
                rg.addView(r);
                // The saved code, "auto" when nothing is stored, marks the matching button; a code
                // that matches no entry leaves all four unchecked.
                if(BaseActivity.sharedPrefs.getString("language","auto").equals(langnamelist.get(i))){
                    r.setChecked(true);
                }
                final int index=i;
                r.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View p1)
						{
							// Saves the chosen code with commit, which writes synchronously, so it
							// is stored before the process is killed below.
							BaseActivity.prefsEditor.putString("language",langnamelist.get(index));
							BaseActivity.prefsEditor.commit();
							ToastHelper.showToast(activity,"请重新打开应用来完成语言切换...");
							// The kill runs on a separate thread after a one-second sleep so the
							// toast can appear first; sleeping on the UI thread would freeze the
							// screen.
							new Thread(){

								@Override
								public void run()
								{
									try{
										Thread.sleep(1000);
									}catch(Exception e){}
									// Ends the whole process instead of restarting an activity, so
									// the language is chosen again on the next cold start.
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
								}
							}.start();
						}
					});
            }


        }
        {
            FrameLayout norootd= StandardCard.cardView(activity);
            settinglayout.addView(norootd);
            LinearLayout norootdlayout= StandardCard.layout(activity);
            norootd.addView(norootdlayout);
            TextView noroottitle= StandardCard.title(activity);
            TextView noroot= StandardCard.subtitle(activity);
            norootdlayout.addView(noroottitle);
            norootdlayout.addView(noroot);
            noroottitle.setText(R.string.jump_root_check);
            noroot.setText(StringResources.getString(R.string.jump_root_check_msg,activity));
            final Switch norootdsw=new Switch(activity);
            norootdlayout.addView(norootdsw);
            norootdsw.setText(StringResources.getString(R.string.disable_root_check,activity));
            if(BaseActivity.sharedPrefs.getBoolean("dis_root_check",false))
            {
                norootdsw.setChecked(true);
            }
            // Same save-then-restart pattern as the other switches, using the "dis_root_check"
            // key.
            norootdsw.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View p1)
                    {
                        if(norootdsw.isChecked()){
                            BaseActivity.prefsEditor.putBoolean("dis_root_check",true);
                        }else{
                            BaseActivity.prefsEditor.remove("dis_root_check");
                        }
                        BaseActivity.prefsEditor.commit();
                        MainActivity.restart(activity);

                    }

                });
        }
        // The log card is built only when Flags.isEnabled is set; otherwise it is absent from the
        // list.
        if(Flags.isEnabled){
            FrameLayout logv=StandardCard.cardView(activity);
            settinglayout.addView(logv);
            LinearLayout loglayout=StandardCard.layout(activity);
            logv.addView(loglayout);
            TextView logt=StandardCard.title(activity);
            TextView logdep=StandardCard.subtitle(activity);
            loglayout.addView(logt);
            loglayout.addView(logdep);
            logt.setText(R.string.output_log);
            logdep.setText(StringResources.getString(R.string.debuglog_msg,activity));
            final Switch logsw=new Switch(activity);
            loglayout.addView(logsw);
            logsw.setText(StringResources.getString(R.string.enable,activity));
            if(BaseActivity.sharedPrefs.getBoolean("output_log",false)){
                logsw.setChecked(true);
            }
            // Same save-then-restart pattern, using the "output_log" key.
            logsw.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View p1)
					{
						if(logsw.isChecked()){
							BaseActivity.prefsEditor.putBoolean("output_log",true);
						}else{
							BaseActivity.prefsEditor.remove("output_log");
						}
						BaseActivity.prefsEditor.commit();
						MainActivity.restart(activity);
					}
				});

        }
        // Any exception while building this card is caught and ignored, so the method still
        // returns the layout. Because the frame is added first, a failure partway can leave a card
        // with no title or handler.
        try{
            FrameLayout testboot=StandardCard.cardView(activity);
            settinglayout.addView(testboot);
            LinearLayout testbootlayout=StandardCard.layout(activity);
            testboot.addView(testbootlayout);
            TextView testboottitle=StandardCard.title(activity);
            TextView testbootsum=StandardCard.subtitle(activity);
            testbootlayout.addView(testboottitle);
            testbootlayout.addView(testbootsum);
            testboottitle.setText(R.string.test_on_boot);
            testbootsum.setText(R.string.test_on_boot_msg);
            // The tap starts OnbootActivity and then shows a toast right away, without waiting for
            // that activity to finish.
            testboot.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View p1)
                    {
                        Intent i=new Intent(activity,OnbootActivity.class);
                        activity.startActivity(i);
                        ToastHelper.showToast(activity,activity.getResources().getString(R.string.on_boot_complered));
                    }
                });
        }catch(Exception e){}
        // The caller receives the whole list of cards and decides where to place it.
        return settinglayout;
    }
    /**
     * May be called from any thread, since all work is posted to the UI thread. The loading dialog
     * is dismissed first in every case; null content means the fetch failed and only an error
     * toast is shown, with no dialog. Otherwise a confirm dialog shows the name and the full
     * fetched text, and only the positive button writes anything.
     */
    public static void showModuleInstallDialog(final String content, final String name, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    MainActivity.loadingDialog.dismiss();
                    if (content == null) {
                        ToastHelper.showToast(activity, StringResources.getString(R.string.fetch_error, activity));
                        return;
                    }
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity)
                    .setTitle(StringResources.getString(R.string.confirm_module_install,activity))
                    .setMessage(StringResources.getString(R.string.installed_module_name, activity) + name + "\n" + StringResources.getString(R.string.fetched, activity) + "\n" + content)
                    .setNegativeButton(StringResources.getString(R.string.cancel, activity), null)
                    .setPositiveButton(StringResources.getString(R.string.yes, activity), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface p1, int p2)
                        {
                            // The name is joined straight onto the modules path, so it can contain
                            // ".." or separators; both files are built here for the containment
                            // check below.
                            File modulesDir = new File(StartActivity.moduleDir + "/modules");
                            File moduleFile = new File(StartActivity.moduleDir + "/modules/" + name);
                            try {
                                // Rejects any name that resolves outside the modules directory: a
                                // name of "../x" becomes a path one level above it, fails the
                                // check, and shows the input-error toast without creating
                                // anything.
                                if (!isInsideDir(modulesDir, moduleFile)) {
                                    ToastHelper.showToast(activity, StringResources.getString(R.string.error_input, activity));
                                    return;
                                }
                                // createNewFile returns false when the file already exists, but
                                // that result is ignored and the FileWriter below truncates the
                                // file, so a module with the same name is overwritten.
                                moduleFile.createNewFile();
                                FileWriter fw = new FileWriter(moduleFile);
                                // The finally block closes the writer even when write throws; that
                                // exception still reaches the catch below.
                                try { fw.write(content); } finally { fw.close(); }
                                ToastHelper.showToast(activity, StringResources.getString(R.string.done, activity));
                                // Restarts the main activity only after the file is written and
                                // closed.
                                MainActivity.restart(activity);
                            } catch (Exception e) {
                                // Any I/O failure, including one from the path check, shows its
                                // message as a toast instead of crashing the dialog.
                                ToastHelper.showToast(activity, e.getMessage());
                            }
                        }
                    });
                    confirmDialog.create().show();
                }
            });
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and follow symbolic links, so a link
     * inside the directory that points elsewhere is also rejected. getCanonicalPath can throw
     * IOException, which is passed on to the caller.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling with the same prefix from passing: without it,
        // "/a/modules2/x" would start with "/a/modules" and be accepted, but it does not start
        // with "/a/modules/".
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        // The directory itself fails this test, because its own canonical path lacks the trailing
        // separator, so only entries strictly inside it pass.
        return file.getCanonicalPath().startsWith(dirPath);
    }
}

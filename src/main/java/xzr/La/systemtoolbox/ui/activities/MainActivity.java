/*
 * Runs the main screen: a drawer menu whose items each build a page and put it in the content
 * area, plus an on-boot switch that saves or removes a shell script for the page shown. A menu
 * click shows a spinner, closes the drawer and starts a PageLoader thread. That thread runs
 * loadPage, which builds the view off the UI thread and posts it back through showPage or
 * showModulePage. The static currentPage ties these together: it names the page's module group and
 * is the SharedPreferences key of that page's boot script. onActivityResult handles picked files
 * and canceled results, and a launch action can open a shortcut page directly.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.avos.avoscloud.AVUser;

import java.io.File;

import xzr.La.systemtoolbox.Defaults;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ToolboxApplication;
import xzr.La.systemtoolbox.config.CardBuilder;
import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.helpers.FileUtil;
import xzr.La.systemtoolbox.helpers.PermissionRequester;
import xzr.La.systemtoolbox.helpers.SessionManager;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.modules.java.ModuleRegistry;
import xzr.La.systemtoolbox.security.SignatureHelper;
import xzr.La.systemtoolbox.ui.account.AccountView;
import xzr.La.systemtoolbox.ui.account.AppListView;
import xzr.La.systemtoolbox.ui.account.ArgumentListView;
import xzr.La.systemtoolbox.ui.account.BuildPropEditor;
import xzr.La.systemtoolbox.ui.account.DisplayPage;
import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.ui.account.MonitorCardsBuilder;
import xzr.La.systemtoolbox.ui.account.PartitionTools;
import xzr.La.systemtoolbox.ui.account.ProfileManager;
import xzr.La.systemtoolbox.ui.account.SettingsPage;
import xzr.La.systemtoolbox.ui.account.WaitDialogs;
import xzr.La.systemtoolbox.ui.activities.tasks.CpuInfoTask;
import xzr.La.systemtoolbox.ui.activities.tasks.InfoLoaderTask;
import xzr.La.systemtoolbox.ui.activities.tasks.ModuleInstallDialog;
import xzr.La.systemtoolbox.ui.adapters.MainListAdapter;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class MainActivity extends AppCompatActivity
{
    /**
     * Menu position of the latest page load, written by the PageLoader constructor on the UI
     * thread before the thread starts.
     */
    public static int selectedPosition = 0;
    /**
     * Replaced with a fresh wait dialog on every onCreate; being static, the last created
     * activity's dialog is the one held.
     */
    public static AlertDialog loadingDialog;
    /**
     * Key of the page now shown: the switch handlers read, write or remove the SharedPreferences
     * entry with this key. Home sets it to the string "null", and a launch action sets it to the
     * action's own text.
     */
    public static String currentPage;
    /**
     * Set to this in onCreate so anonymous listeners can pass the activity to dialogs and tasks.
     */
    public Activity self;
    TextView titleView;
    ListView menuList;
    /**
     * Bar holding onbootSwitch; it is shown only for pages loaded with isScMode true and is hidden
     * again by showLoading.
     */
    LinearLayout onbootLayout;
    Switch onbootSwitch;
    public LinearLayout contentLayout;
    /**
     * Static so the static helpers, such as the delayed drawer opening in showHome, can reach it;
     * each onCreate reassigns it.
     */
    static DrawerLayout drawerLayout;
    public static boolean readyFlag = false;
    /**
     * Assigned only when menu position 5 loads; onActivityResult calls it for a Defaults.count
     * result, so that page must have been opened first.
     */
    PartitionTools partitionPage;
    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The spinner goes in on the UI thread before the background build starts, and it
            // stays until showPage or showModulePage replaces the content.
            showLoading();
            drawerLayout.closeDrawer(Gravity.LEFT);
            // The adapter position is passed unchanged, so menu order must match the case numbers
            // in loadPage.
            new PageLoader(position).start();
        }
    };
    @Override
    public void onBackPressed()
    {
        // Back leaves the activity only while the drawer is open; with the drawer closed, the
        // first press opens it and a second press does the default back action.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            super.onBackPressed();
        }
        else
        {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    int getPrimaryColor() {
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so a colorPrimary that points to a color resource is followed
        // through, and tv.data holds the final color value.
        super.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        return tv.data;
    }

    /**
     * Empty page used as a placeholder by entries that open a separate activity, and as the home
     * container that InfoLoaderTask fills.
     */
    static LinearLayout createVerticalLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Runs on a PageLoader thread, not the UI thread; every case hands its view to setPage or
     * showModulePage, which post the view change to the UI thread. A pos with no case builds
     * nothing, so the spinner from showLoading stays. Module pages (4, 7, 9, 14, 15) set
     * currentPage before building, because that value is passed as the group key for
     * ModuleRegistry.
     */
    public static void loadPage(int pos, Activity activity, LinearLayout layout) {
        switch (pos)
        {
            case 0:
                setPage(AccountView.buildAccountView(activity), false, activity, layout);
                currentPage = "user";
                break;
            case 1:
                setPage(SettingsPage.buildSettingsView(activity), false, activity, layout);
                currentPage = "settings";
                break;
            case 2:
                setPage(ProfileManager.buildProfileList(activity), false, activity, layout);
                currentPage = "profile";
                break;
            case 3:
                setPage(MonitorCardsBuilder.buildMonitorPage(activity), false, activity, layout);
                currentPage = "tools";
                break;
            case 4:
                // Requires selinuxLists to hold at least one group with at least one entry;
                // otherwise get(0) throws. The same applies to the other module lists used below.
                currentPage = ConfigSorter.selinuxLists.get(0).get(0).get("class");
                // The page's cards come first and that group's Java modules follow; isScMode true
                // shows the on-boot bar.
                showModulePage(CardBuilder.buildCards(ConfigSorter.selinuxLists, activity, layout), currentPage, true, activity, layout);
                break;
            case 5:
                ((MainActivity) activity).partitionPage = new PartitionTools();
                setPage(((MainActivity) activity).partitionPage.createView(activity), false, activity, layout);
                currentPage = "partition";
                break;
            case 6:
                currentPage = "cpuN";
                // cpuN is shown in sc mode, but checking its switch starts CpuInfoTask instead of
                // building a card script.
                setPage(FreqSettings.createView(activity), true, activity, layout);
                break;
            case 7:
                currentPage = ConfigSorter.cpuaLists.get(0).get(0).get("class");
                showModulePage(CardBuilder.buildCards(ConfigSorter.cpuaLists, activity, layout), currentPage, true, activity, layout);
                break;

            case 8:
                setPage(new DisplayPage().createView(activity), false, activity, layout);
                currentPage = "display";
                break;
            case 9:
                currentPage = ConfigSorter.extraLists.get(0).get(0).get("class");
                showModulePage(CardBuilder.buildCards(ConfigSorter.extraLists, activity, layout), currentPage, true, activity, layout);
                break;
            case 10:
                // No Java module is of the reboot class, so the page is its cards alone, as the
                // reboot shortcut shows it.
                currentPage = ConfigSorter.rebootLists.get(0).get(0).get("class");
                setPage(CardBuilder.buildCards(ConfigSorter.rebootLists, activity, layout), false, activity, layout);
                break;
            case 11:
                // For page "build" the switch writes one resetprop line for each property held by
                // PropAdapter.
                setPage(ArgumentListView.buildLayout(activity), true, activity, layout);
                currentPage = "build";
                break;
            case 12:
                setPage(new BuildPropEditor().createView(activity), false, activity, layout);
                currentPage = "change_device";
                break;
            case 13:
                // This case and cases 16 to 22 show an empty page, then open their own activity
                // through ActivityLauncher with request code 0. When that activity returns
                // RESULT_CANCELED, onActivityResult goes home.
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "prevent";
                new ActivityLauncher(new Intent(activity, Prevent_patch.class), activity).start();
                break;
            case 14:
                currentPage = "io";
                showModulePage(CardBuilder.buildCards(ConfigSorter.ioLists, activity, layout), currentPage, true, activity, layout);
                break;
            case 15:
                currentPage = "charge";
                showModulePage(CardBuilder.buildCards(ConfigSorter.chargeLists, activity, layout), currentPage, true, activity, layout);
                break;
            case 16:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "random";
                new ActivityLauncher(new Intent(activity, RandomActivity.class), activity).start();
                break;
            case 17:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "zram";
                new ActivityLauncher(new Intent(activity, ZramActivity.class), activity).start();
                break;
            case 18:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "timetodo";
                new ActivityLauncher(new Intent(activity, TimetodoActivity.class), activity).start();
                break;
            case 19:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "brightness";
                new ActivityLauncher(new Intent(activity, BrightnessControlActivity.class), activity).start();
                break;
            case 20:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "rompackup";
                new ActivityLauncher(new Intent(activity, RompackupActivity.class), activity).start();
                break;
            case 21:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "adb";
                new ActivityLauncher(new Intent(activity, AdbActivity.class), activity).start();
                break;
            case 22:
                setPage(createVerticalLayout(activity), false, activity, layout);
                currentPage = "init.d";
                new ActivityLauncher(new Intent(activity, Init_d_Activity.class), activity).start();
                break;
            case 23:
                setPage(new AppListView().createView(activity), false, activity, layout);
                currentPage = "applist";
                break;
        }
    }

    public static void restart(Activity activity) {
        // finish runs before startActivity, so this activity goes away and StartActivity is opened
        // from its context.
        activity.finish();
        activity.startActivity(new Intent(activity, StartActivity.class));
    }

    public static void showHome(Activity activity) {
        // Uses the layout stored on the application object in onCreate, not a parameter. It
        // changes views directly, so it must run on the UI thread, as all the callers shown do.
        LinearLayout layout = ((ToolboxApplication) activity.getApplication()).layout;
        layout.removeAllViews();
        layout.addView(createVerticalLayout(activity));
        currentPage = "null";
        new InfoLoaderTask(activity, layout).start();

        // Open the drawer shortly after the home page is shown
        new Thread() {
            public void run() {
                try {
                    // The 500 ms wait runs on this helper thread, so the UI is not blocked. Only
                    // the drawer opening is posted to the UI thread, and any exception here is
                    // swallowed.
                    Thread.sleep(500);
                    activity.runOnUiThread(new Runnable() {
                            public void run() {
                                drawerLayout.openDrawer(Gravity.LEFT);
                            }
                        });
                } catch (Exception e) {}
            }
        }.start();
    }

    public static void goHome(Activity activity, LinearLayout layout) {
        // The layout argument is ignored; showHome always uses the application-held layout.
        showHome(activity);
    }

    /**
     * Builds the module section for node on the calling thread, then on the UI thread replaces
     * layout's children with view followed by that section. The switch state is looked up with the
     * static currentPage, not node; loadPage passes the same value for both. For example, a saved
     * "io" script makes the switch checked when page "io" opens.
     */
    public static void showModulePage(View view, String node, boolean isScMode, Activity activity, LinearLayout layout) {
        final View view_f = view;
        final Activity activity_f = activity;
        final LinearLayout layout_f = layout;
        final boolean scmode_f = isScMode;
        // modulesByType is keyed by the same class string as currentPage, such as "io" or
        // "charge".
        View conf_layout = ModuleRegistry.buildLayout(ModuleRegistry.modulesByType.get(node), activity_f);
        final View clayout_f = conf_layout;

        activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout_f.removeAllViews();
					layout_f.addView(view_f);

					layout_f.addView(clayout_f);
					if (BaseActivity.sharedPrefs.getString(currentPage, null) != null)
						((MainActivity)activity_f).onbootSwitch.setChecked(true);
					else
						((MainActivity)activity_f).onbootSwitch.setChecked(false);
                    ((MainActivity)activity_f).onbootLayout.setVisibility(scmode_f ? View.VISIBLE : View.GONE);
				}
			});
    }

    /**
     * Like showModulePage but with no module section, and it always targets the application-held
     * layout. The switch is checked exactly when a non-null script is stored under currentPage.
     */
    public static void showPage(View view, boolean isScMode, Activity activity) {
        final View view_f = view;
        final Activity activity_f = activity;
        final boolean scmode_f = isScMode;
        activity_f.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout l = ((ToolboxApplication) activity_f.getApplication()).layout;

					l.removeAllViews();
					l.addView(view_f);
					if (BaseActivity.sharedPrefs.getString(currentPage, null) != null)
						((MainActivity)activity_f).onbootSwitch.setChecked(true);
					else
						((MainActivity)activity_f).onbootSwitch.setChecked(false);
                    
                    ((MainActivity)activity_f).onbootLayout.setVisibility(scmode_f ? View.VISIBLE : View.GONE);
				}
			});
    }

    public static void setPage(View view, boolean isScMode, Activity activity, LinearLayout layout) {
        // The layout argument is dropped, so pages set this way always land in the layout stored
        // on the application.
        showPage(view, isScMode, activity);
    }



    /**
     * Takes a View parameter, the signature Android needs for a handler named in a layout's
     * android:onClick; it only opens the drawer.
     */
    public void hanbaocaidan(android.view.View view)
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    
    void showLoading() {
        // Called on the UI thread from the menu click listener; it clears the old page at once so
        // stale content is not shown during the build.
        contentLayout.removeAllViews();
        ProgressBar p = new ProgressBar(this);
        LinearLayout.LayoutParams p_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p_params.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(p, p_params);
        // Hiding the bar keeps the previous page's switch from showing while no page is loaded.
        onbootLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        String path = null;
        // This check runs before any request code is tested, so a cancel from any request returns
        // home, including the tool activities started with code 0 and dismissed pickers.
        if (resultCode == Activity.RESULT_CANCELED)
            goHome(this, contentLayout);
        // Module file picked
        if (requestCode == 233 && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
            // From KitKat on, FileUtil turns the returned URI into a file path; before that the
            // URI's own path is used as the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = FileUtil.getPathFromUri(this, uri);
            } else {
                path = uri.getPath();
            }
            ModuleInstallDialog.showInstallDialog(path,this);
        }
        // Image to flash picked
        if (requestCode == Defaults.count && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = FileUtil.getPathFromUri(this, uri);
            } else {
                path = uri.getPath();
            }
            // Needs partitionPage to be set, which happens only when menu position 5 loads.
            partitionPage.buildFlashDialog(path);
        }
        path = null;
        // Profile script picked
        if (requestCode == 234 && resultCode == Activity.RESULT_OK)
        {
            uri = data.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = FileUtil.getPathFromUri(this, uri);
            } else {
                path = uri.getPath();
            }
            // Only names ending in .sh are copied; other picks are ignored with no message.
            if (new File(path).getName().endsWith(".sh")) {
                // Single quotes in the path become '\'' so the path stays one shell word. For
                // example, /sdcard/a'b.sh is passed as '/sdcard/a'\''b.sh'. The list is then
                // rebuilt so the copied script appears.
                ShellUtil.run("cp -f '" + path.replace("'", "'\\''") + "' " + StartActivity.internalDir + "/profile", true);
                setPage(ProfileManager.buildProfileList(this), false, this, contentLayout);
            }
        }
    }

    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stays false unless the current user's "isfull" value is true; any exception while
        // reading it also leaves it false.
        boolean testSimpleAccout = false;
        try {
            testSimpleAccout = AVUser.getCurrentUser().getBoolean("isfull");
        } catch (Exception e) {}
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(testSimpleAccout ? ThemeHelper.getThemeResId(false) : R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadingDialog = WaitDialogs.createWaitDialog(this);
        self = this;
        String action = getIntent().getAction();

        // mkdirs does nothing when the folders already exist, so this is harmless on every launch.
        new File("/data/data/xzr.La.systemtoolbox/backups").mkdirs();
        new File("/data/data/xzr.La.systemtoolbox/config").mkdirs();

        SessionManager.autoLogin(this);


        // The layout and the activity are stored on the application so the static helpers can
        // reach them without a MainActivity reference.
        contentLayout = findViewById(R.id.showedview);
        ((ToolboxApplication) getApplication()).layout = this.contentLayout;
        ((ToolboxApplication) getApplication()).activity = this;

        Toolbar toolbar = findViewById(R.id.maintoolbar);
        if (testSimpleAccout)
            toolbar.setBackgroundColor(getPrimaryColor());
        drawerLayout = findViewById(R.id.maindrawer);
        menuList = findViewById(R.id.mainlist);
        onbootLayout = findViewById(R.id.onboot);
        titleView = findViewById(R.id.title);
        onbootLayout.setBackgroundColor(getPrimaryColor());
        onbootSwitch = findViewById(R.id.onboot_switch);
        if (ThemeHelper.isLightTheme() && testSimpleAccout) {
            View layout = findViewById(R.id.main_draw_layout);
            layout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A title tap always returns home, whatever page is open.
				goHome(self, contentLayout);
                
			}
		});


        MainListAdapter adapter = new MainListAdapter();
		// Adapter positions feed PageLoader, so the list built here must follow the case order of
		// loadPage.
		adapter.populate(self);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(menuItemClickListener);

        setSupportActionBar(toolbar);
        setTitle("");

        SignatureHelper.checkSignature(this);
        // Checking the switch may show a notice, then saves a script for currentPage; unchecking
        // removes it. Either way the init scripts are rewritten. The notice dialogs do not block,
        // so the save happens at once.
        onbootSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean isChecked = ((Switch)view).isChecked();
					if (isChecked) {
                        // magisk_onboot picks which notice is shown. Its "don't show again" button
                        // stores a flag, so that notice is skipped from then on.
                        if (BaseActivity.sharedPrefs.getBoolean("magisk_onboot", false))
                        {
                            if (!BaseActivity.sharedPrefs.getBoolean("readedmagisk", false))
                            {
                                new android.app.AlertDialog.Builder(self)
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.magisk_notice)
                                    .setPositiveButton(R.string.confirm, null)
                                    .setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            BaseActivity.prefsEditor.putBoolean("readedmagisk", true);
                                            BaseActivity.prefsEditor.commit();
                                        }
                                    })
                                    .create()
                                    .show();
                            }
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                // On Android 6.0 and later a permission request is made before the
                                // non-Magisk notice.
                                PermissionRequester.requestPermission(self);
                            }
                            if (!BaseActivity.sharedPrefs.getBoolean("havereadthisfuck", false)) {
                                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(self).setTitle(R.string.notice).setMessage(R.string.obn_msg).setPositiveButton(R.string.confirm, null).setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            BaseActivity.prefsEditor.putBoolean("havereadthisfuck", true);
                                            BaseActivity.prefsEditor.commit();
                                        }
                                    }).create();
                                dialog.show();
                            }
                        }



						// No script is saved in this branch and nothing is committed here;
						// CpuInfoTask is started instead.
						if (currentPage.equals("cpuN")) {
							new CpuInfoTask(self).start();
						} else {
							if (currentPage.equals("build")) {
								String script = "";
								// The names and values lists are read in parallel, so index i of
								// each belongs to the same property.
								PropAdapter adapter = new PropAdapter(self);
								// Each entry becomes a line such as resetprop "name" "value".
								for (int i = 0 ; i < adapter.names.size(); i ++) {
									script += "resetprop \"" + PropAdapter.escapeShell(adapter.names.get(i)) + "\" \"" + PropAdapter.escapeShell(adapter.values.get(i)) + "\"\n";
								}
								BaseActivity.prefsEditor.putString(currentPage, script);
							}
							else {
								// Build the boot script from the current values of the page's controls
								String script = "";
								// onbootViews and onbootCommands are parallel lists. Each
								// command's marker says how to cast its view, and the placeholders
								// are filled with that view's current value. For example, "echo
								// $seekbar/$max > f #seekbar" with progress 40 of 100 gives "echo
								// 40/100 > f #seekbar". A command with several markers adds one
								// line for each.
								for (int i = 0 ; i < CardBuilder.onbootViews.size() ; i++) {
									String cmd = CardBuilder.onbootCommands.get(i);
									if (cmd.contains("#switch"))
										script += cmd.replace("$switch", ((Switch)CardBuilder.onbootViews.get(i)).isChecked() ? "1" : "0") + "\n";
									if (cmd.contains("#edittext")) {
										script += cmd.replace("$edittext", ((EditText)CardBuilder.onbootViews.get(i)).getText().toString()) + "\n";
									}
									if (cmd.contains("#seekbar")) {
										cmd = cmd.replace("$seekbar", "" + ((SeekBar)CardBuilder.onbootViews.get(i)).getProgress()).replace("$max", "" + ((SeekBar)CardBuilder.onbootViews.get(i)).getMax());
										script += cmd + "\n";
									}
									if (cmd.contains("#button")) {
										// A #button command is appended as it is, with no
										// placeholder filled and no newline added.
										script += cmd;
									}
									if (cmd.contains("#spinner")) {
										cmd = cmd.replace("$position", "" + ((Spinner)CardBuilder.onbootViews.get(i)).getSelectedItemPosition()).replace("$label", ((Spinner)CardBuilder.onbootViews.get(i)).getSelectedItem().toString());
										script += cmd + "\n";
									}
									if (cmd.contains("#lspinner")) {
										script += cmd.replace("$position", "" + ((SelectionButton)CardBuilder.onbootViews.get(i)).getSelection()).replace("$label", ((SelectionButton)CardBuilder.onbootViews.get(i)).getSelectedLabel().toString()) + "\n";
									}
								}
								// The Java modules' boot lines for this page follow all card
								// lines.
								script += ModuleRegistry.collectBootScripts(currentPage);
								BaseActivity.prefsEditor.putString(currentPage, script);
							}
							BaseActivity.prefsEditor.commit();
						}
					}
					else {
						// Unchecking deletes the saved script, so the switch shows unchecked the
						// next time this page opens.
						BaseActivity.prefsEditor.remove(currentPage);
						BaseActivity.prefsEditor.commit();
					}
                    // Runs after every toggle, whether a script was saved, removed or, for cpuN,
                    // left to CpuInfoTask.
                    MagiskInstaller.writeInitScripts();
				}
			});

        openLaunchPage(action);
    }

    /** Opens the page of a launch action (shortcuts: profile, reboot, charge, display), else home. */
    public void openLaunchPage(String action) {
        boolean pageShown = false;
        if (action != null) {
            // currentPage takes the action text even when nothing matches; goHome then resets it
            // to "null". For example, the standard launcher action matches no shortcut and opens
            // home.
            currentPage = action;
            if (action.equals("profile")) {
                setPage(ProfileManager.buildProfileList(this), false, this, contentLayout);
                pageShown = true;
            }
            if (action.equals("reboot")) {
                setPage(CardBuilder.buildCards(ConfigSorter.rebootLists, this, contentLayout), false, this, contentLayout);
                pageShown = true;
            }
            if (action.equals("charge")) {
                // Only the charge shortcut uses sc mode, and it shows cards alone. Menu position
                // 15 also adds the "charge" Java modules, but both use the same "charge" script
                // key.
                setPage(CardBuilder.buildCards(ConfigSorter.chargeLists, this, contentLayout), true, this, contentLayout);
                pageShown = true;
            }
            if (action.equals("display")) {
                setPage(new DisplayPage().createView(this), false, this, contentLayout);
                pageShown = true;
            }
        }
        if (!pageShown) {
            goHome(this, contentLayout);
        }
    }

    /**
     * Waits 300 ms on its own thread, then starts the activity for result on the UI thread with
     * request code 0. A canceled result from it reaches onActivityResult, which returns home.
     */
    static class ActivityLauncher extends Thread {
        Intent intent;
        Activity activity;

        public ActivityLauncher(Intent intent, Activity activity) {
            this.intent = intent;
            this.activity = activity;
        }

        @Override
        public void run()
        {
                try {
                    sleep(300);
                } catch (Exception e) {}
            activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run()
                    {
                        activity.startActivityForResult(intent, 0);
                    }
                });
            
        }

    }



    class PageLoader extends Thread {
        int position;
        public PageLoader(int order) {
            position = order;
            // Runs in the constructor, so on the UI thread, before start() is called.
            selectedPosition = order;
        }

        @Override
        public void run()
        {
            // Prepares a Looper for this new thread so page-building code that creates a Handler
            // here can do so. Looper.loop is never called, so no messages are handled on this
            // thread.
            Looper.prepare();
            (new View(MainActivity.this)).setLayoutParams(CardBuilder.fillParams);

            MainActivity.loadPage(position, MainActivity.this, contentLayout);

        }
    }
}

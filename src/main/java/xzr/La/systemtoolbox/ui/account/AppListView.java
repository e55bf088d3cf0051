/*
 * Builds the app-list screen and fills it in the background. createView inflates the layout,
 * resets the shared static flag maps and makes each row click open dosthtoapp with the row's
 * package name. It then starts LoadAppsTask on a new thread, which reads each installed package's
 * label, icon and enabled state into three static parallel lists. Back on the UI thread, the task
 * sets an AppAdapter, hides the progress bar and reveals the search box. Each search edit builds
 * filtered copies of the lists and installs a new adapter and click listener over them.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.backup.ApkScanner;
import xzr.La.systemtoolbox.backup.BackupScanner;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.ui.activities.dosthtoapp;

public class AppListView {
    /**
     * appNames, appIcons and appPackages are parallel: index i in each describes the same package,
     * which the adapter and the search filter both rely on.
     */
    public static ArrayList<String> appNames;
    public static ArrayList<Drawable> appIcons;
    public static ArrayList<String> appPackages;
    /**
     * The flag maps are keyed by package name, and getView reads them inside try blocks, so a
     * missing key unboxes null and lands in a catch instead of counting as false.
     */
    public static HashMap<String,Boolean> systemFlags;
    public static HashMap<String,Boolean> installedFlags;
    public static HashMap<String,Boolean> backupFlags;
    public static HashMap<String,Boolean> disabledFlags;
    ListView listView;
    View rootView;
    Activity activity;
    List<PackageInfo> installedPackages;
    EditText searchBox;
    class LoadAppsTask implements Runnable {
        Activity activity;
        public LoadAppsTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Replaces the empty map that createView set up with the scanner's result.
            systemFlags=ApkScanner.scanPackages(activity);
            loadInstalledPackages();
            appNames = new ArrayList<>();
            appIcons = new ArrayList<>();
            appPackages = new ArrayList<>();

            for (int i = 0; i < installedPackages.size(); i++) {
                // The try wraps a single package, so a lookup that throws for one package does not
                // stop the loop for the rest.
                try {
                    appNames.add(installedPackages.get(i).applicationInfo.loadLabel(activity.getPackageManager()).toString());
                    appIcons.add(installedPackages.get(i).applicationInfo.loadIcon(activity.getPackageManager()));
                    appPackages.add(installedPackages.get(i).packageName);
                    installedFlags.put(installedPackages.get(i).packageName,true);
                    // Only COMPONENT_ENABLED_STATE_DISABLED and DISABLED_USER mark a package
                    // disabled; the default and enabled states leave it out of disabledFlags.
                    int state = activity.getPackageManager()
                            .getApplicationEnabledSetting(installedPackages.get(i).packageName);
                    if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        disabledFlags.put(installedPackages.get(i).packageName,true);}
                } catch (Exception e) {
                }
            }
            BackupScanner.scanBackups(activity);
            // Views may only be touched on the UI thread, so the adapter and visibility changes
            // are posted there from this worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(new AppAdapter(appNames, appIcons, appPackages));
                    rootView.findViewById(R.id.progressBar4).setVisibility(View.GONE);
                    // The search box is shown only here, after the lists exist, so the text
                    // watcher never runs before appNames is filled.
                    searchBox.setVisibility(View.VISIBLE);

                }
            });
        }
    }
    public class AppAdapter extends BaseAdapter {
        List<String> titles;
        List<Drawable> icons;
        List<String> packageNames;

        public AppAdapter(List<String> titles, List<Drawable> icons, List<String> packageNames) {
            this.titles = titles;
            this.icons = icons;
            this.packageNames = packageNames;
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", this.titles.get(position));
            map.put("icon", this.icons.get(position));
            return map;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public long getItemId(int p1) {
            return p1;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            // A fresh row is inflated on every call, and the recycled view passed in is not
            // reused.
            view = LayoutInflater.from(activity).inflate(R.layout.applist_listview, null);
            TextView title = view.findViewById(R.id.applist_title);
            TextView packagename =view.findViewById(R.id.appslistpn);
            TextView yylx=view.findViewById(R.id.yylx);
            ImageView icon = view.findViewById(R.id.applist_img);
            icon.setBackground((Drawable) getItem(position).get("icon"));
            title.setText((String) getItem(position).get("title"));
            packagename.setText(packageNames.get(position));
            // Starts from the user-app label, which the checks below may overwrite.
            yylx.setText(R.string.User_application);
            try {
                // Example: system true and backup true gives system_applications_backuped. A
                // package absent from systemFlags throws here, and the catch then checks backup
                // and may show User_application_backuped. If systemFlags holds false, the label
                // stays User_application.
                if(systemFlags.get(packageNames.get(position))) {
                    yylx.setText(R.string.system_applications);
                    try {
                        if (backupFlags.get(packageNames.get(position))) {
                            yylx.setText(R.string.system_applications_backuped);
                        }
                    }catch (Exception e2){}
                }}catch (Exception e){
                try {
                    if (backupFlags.get(packageNames.get(position))) {
                        yylx.setText(R.string.User_application_backuped);
                    }
                }catch (Exception e1){}
            }
            try {
                if(disabledFlags.get(packageNames.get(position))) {
                    // Appends the disabled text after whatever type label was chosen, separated by
                    // a space.
                    yylx.setText(yylx.getText()+" "+StringResources.getString(R.string.app_disabled,activity));
                }}catch (Exception e){}
            // A row whose icon came out null gets an empty type label.
            if(icon.getBackground()==null){
                yylx.setText("");
            }
            return view;
        }
    }

    /**
     * The position indexes the full appPackages list, which matches only the unfiltered adapter;
     * search installs its own listener.
     */
    void openAppDetail(int position){

        Intent intent=new Intent(activity, dosthtoapp.class);
        intent.putExtra("pn",appPackages.get(position));
        activity.startActivity(intent);
    }

    /**
     * Flag 0 requests no extra PackageInfo fields beyond the basics.
     */
    void loadInstalledPackages() {
        // 获取所有已安装的应用
        installedPackages =activity.getPackageManager().getInstalledPackages(0);
    }
    public View createView(Activity activity) {
        this.activity=activity;
        rootView= LayoutInflater.from(activity).inflate(R.layout.activity_applist,null);
        try {
            // Failure to create the backup directory under moduleDir is ignored.
            new File(StartActivity.moduleDir + "/La_backups").mkdirs();
        }catch (Exception e){

        }
        // The maps are static, so every instance shares them, and each createView clears them.
        systemFlags=new HashMap<>();
        installedFlags=new HashMap<>();
        backupFlags=new HashMap<>();
        disabledFlags=new HashMap<>();
        loadInstalledPackages();
        listView=rootView.findViewById(R.id.appl);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAppDetail(position);
            }
        });
        // Keeps label and icon loading for every package off the UI thread.
        new Thread(new LoadAppsTask(activity)).start();

        searchBox = rootView.findViewById(R.id.editText4);
        // 添加搜索框文本变化监听器
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 遍历搜索结果，更新搜索结果列表
                ArrayList<String> appNames_new = new ArrayList<>();
                ArrayList<Drawable> appIcons_new = new ArrayList<>();
                ArrayList<String> appPackages_new = new ArrayList<>();
                for (int i = 0; i < appNames.size(); i++) {
                    // This is a case-sensitive substring match on the name or the package. Empty
                    // text matches every row, and for example "cam" matches the package
                    // "com.example.camera".
                    if (appNames.get(i).indexOf(searchBox.getText().toString()) != -1 ||
                        appPackages.get(i).indexOf(searchBox.getText().toString()) != -1) {
                        appNames_new.add(appNames.get(i));
                        appIcons_new.add(appIcons.get(i));
                        appPackages_new.add(appPackages.get(i));
                    }
                }
                listView.setAdapter(new AppAdapter(appNames_new, appIcons_new, appPackages_new));
                // The listener is replaced so that a clicked position maps into appPackages_new,
                // not the full list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent=new Intent(activity, dosthtoapp.class);
                        intent.putExtra("pn",appPackages_new.get(position));
                        activity.startActivity(intent);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        return rootView;
    }
}

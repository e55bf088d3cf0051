/*
 * Builds the main menu list: populate fills two parallel lists, entry labels and their icons, and
 * getView shows the label and the icon at the same position in a mainlistview row. The first entry
 * is the signed-in user's name from the AVUser cloud session, or a login-or-register label when
 * there is no session; the rest are fixed section labels. Icons come in a black or a white set,
 * picked once when populate runs. populate must run before the adapter is shown, since until then
 * activity is null and both lists are empty.
 */
package xzr.La.systemtoolbox.ui.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ThemeHelper;

public class MainListAdapter extends BaseAdapter {
    /**
     * Set by populate and used to inflate rows; before populate it is null and getView cannot
     * inflate.
     */
    Activity activity;
    /**
     * Labels in menu order; the label at index i goes with the icon at index i.
     */
    ArrayList<String> names = new ArrayList<String>();
    /**
     * Icons in the same order as names, 24 in each set, matching the 24 labels.
     */
    ArrayList<Drawable> icons = new ArrayList<Drawable>();
    /**
     * Leaves both lists empty, so getCount is 0 until populate is called.
     */
    public MainListAdapter(){

    }
    /**
     * Each call appends to the lists without clearing them, so a second call repeats every entry;
     * call it once per adapter.
     */
    public void populate(Activity activity){
        boolean isVip = false;
        // With no signed-in user getCurrentUser returns null and this call throws; the exception
        // is swallowed and isVip stays false.
        try{
            isVip = AVUser.getCurrentUser().getBoolean("isfull");
        }catch(Exception e){}
        this.activity = activity;
        // Position 0 is the account entry, so its label reflects the session at the moment
        // populate runs, not later sign-ins.
        if(AVUser.getCurrentUser() == null){
            names.add(activity.getResources().getString(R.string.login_or_register));
        }else{
            names.add(AVUser.getCurrentUser().getUsername());
        }
        names.add(this.activity.getResources().getString(R.string.settingsandabout));
        names.add(StringResources.getString(R.string.profile,this.activity));
        names.add(StringResources.getString(R.string.small_tools,this.activity));
        names.add(this.activity.getResources().getString(R.string.selinux));
        names.add(ResourceHelper.getStringResource(this.activity,R.string.partition_settings));
        names.add(this.activity.getResources().getString(R.string.cpu_nornal));
        names.add(this.activity.getResources().getString(R.string.cpu_ad_settings));
        names.add(ResourceHelper.getStringResource(this.activity,R.string.Display_settings));
        names.add(this.activity.getResources().getString(R.string.extra));
        names.add(StringResources.getString(R.string.reboot,this.activity));
        names.add(this.activity.getResources().getString(R.string.build_editor));
        names.add(this.activity.getResources().getString(R.string.change_device));
        names.add(this.activity.getResources().getString(R.string.prevent_patch));
        names.add(this.activity.getResources().getString(R.string.io));
        names.add(ResourceHelper.getStringResource(this.activity,R.string.charge_ctl));
        names.add(StringResources.getString(R.string.random,this.activity));
        // The only label given as a literal rather than a string resource, so it is the same in
        // every language.
        names.add("Swap/ZRAM");
        names.add(ResourceHelper.getStringResource(this.activity,R.string.timetask));
        names.add(StringResources.getString(R.string.brightness_ctl,this.activity));
        names.add(StringResources.getString(R.string.rompackup,this.activity));
        names.add(StringResources.getString(R.string.adb_sm,this.activity));
        names.add(StringResources.getString(R.string.init_sm,this.activity));
        names.add(ResourceHelper.getStringResource(this.activity,R.string.app_list));
        // The black set is used only when the light theme is on and the user has the isfull flag;
        // in every other case the white set is used. Example: light theme, signed out, so isVip is
        // false and white icons are shown.
        if(ThemeHelper.isLightTheme() == true && isVip){
            // Order matches names one for one, and the two CPU entries share the developer board
            // icon. A new label needs an icon at the same place in both branches, or rows show the
            // wrong icon or getView reads past the end.
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_people_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_new_releases_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_settings_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_build_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_lock_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_widgets_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_developer_board_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_developer_board_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_local_movies_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_more_horiz_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_replay_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_description_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_perm_device_information_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_block_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_storage_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_battery_charging_full_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_gamepad_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_memory_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_timer_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_brightness_6_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_create_new_folder_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_adb_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_power_settings_new_black_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_apps_black_24dp));
        }else{
            // The same 24 entries as the black set, in the same order.
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_people_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_new_releases_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_build_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_lock_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_widgets_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_developer_board_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_developer_board_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_local_movies_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_more_horiz_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_replay_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_description_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_perm_device_information_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_block_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_storage_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_battery_charging_full_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_gamepad_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_memory_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_timer_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_brightness_6_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_create_new_folder_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_adb_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_power_settings_new_white_24dp));
            icons.add(this.activity.getResources().getDrawable(R.drawable.ic_apps_white_24dp));
        }

    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = LayoutInflater.from(activity).inflate(R.layout.mainlistview, null);
        TextView textView = v.findViewById(R.id.mainListTitle);
        ImageView imageView = v.findViewById(R.id.mainListIMG);
        textView.setText(names.get(i));
        imageView.setImageDrawable(icons.get(i));
        return v;
    }
}

package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;

public class ThemeHelper {
    // The style pairs {with action bar, without} in the order of SettingsPage's theme list, whose
    // position the theme chooser stores under "theme".
    static final int[][] THEMES = {
            {R.style.AppTheme_ActionBar, R.style.AppTheme_NoActionBar},
            {R.style.AppTheme_Light_ActionBar, R.style.AppTheme_Light_NoActionBar},
            {R.style.AppTheme_SkyBlue_ActionBar, R.style.AppTheme_SkyBlue_NoActionBar},
            {R.style.AppTheme_AospDark_ActionBar, R.style.AppTheme_AospDark_NoActionBar},
            {R.style.AppTheme_Th4_ActionBar, R.style.AppTheme_Th4_NoActionBar},
            {R.style.AppTheme_Th5_ActionBar, R.style.AppTheme_Th5_NoActionBar},
            {R.style.AppTheme_Th6_ActionBar, R.style.AppTheme_Th6_NoActionBar},
            {R.style.AppTheme_Th7_ActionBar, R.style.AppTheme_Th7_NoActionBar},
            {R.style.AppTheme_Th8_ActionBar, R.style.AppTheme_Th8_NoActionBar},
            {R.style.AppTheme_Th9_ActionBar, R.style.AppTheme_Th9_NoActionBar}};

    // "islight" is stored by the theme chooser together with the theme's position.
    public static boolean isLightTheme() {
        return BaseActivity.sharedPrefs.getBoolean("islight", false);
    }

    public static int getThemeResId(boolean withActionBar) {
        int[] pair = THEMES[BaseActivity.sharedPrefs.getInt("theme", 0)];
        return withActionBar ? pair[0] : pair[1];
    }
}

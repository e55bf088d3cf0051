package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;

public class ThemeHelper {
    // "islight" is stored by the theme chooser together with the theme's position.
    public static boolean isLightTheme() {
        return BaseActivity.sharedPrefs.getBoolean("islight", false);
    }

    public static int getThemeResId(boolean withActionBar) {
        if (isLightTheme())
            return withActionBar ? R.style.AppTheme_ActionBar : R.style.AppTheme_NoActionBar;
        return withActionBar ? R.style.AppTheme_Dark_ActionBar : R.style.AppTheme_Dark_NoActionBar;
    }
}

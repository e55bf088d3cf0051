/*
 * Turns the "language" preference into a locale string, then applies such a string to a context's
 * resources. resolveLocale's output is meant to be fed to applyLocale.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleResolver {
    /**
     * The "language" pref (auto, zh_rCN, zh_rTW, en_US) as an asset folder name: zh_CN, zh_TW or
     * en_US; auto follows the system.
     */
    public static String resolveLocale(Context context) {
        // With no stored preference this falls back to "auto".
        String language = PrefsHelper.getCorePrefs(context).getString("language", "auto");
        if (language.equals("auto")) {
            Locale system = Locale.getDefault();
            // Built from the system locale's parts: Chinese in mainland China gives "zh_CN".
            return system.getLanguage() + "_" + system.getCountry();
        }
        // Strips the resource-qualifier "r": "zh_rTW" becomes "zh_TW", while "en_US" is unchanged.
        return language.replace("_r", "_");
    }

    public static void applyLocale(String locale, Context context) {
        // "zh_CN" splits into language zh and country CN. A string with no "_" yields a
        // language-only Locale.
        String[] parts = locale.split("_");
        Locale chosen = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(chosen);
        // This changes the context's resources in place. Strings loaded afterwards use the new
        // locale; views already built keep their text.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}

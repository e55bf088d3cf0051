/*
 * Downloads a profile script from a URL on a background thread and passes its text, name and
 * activity to ProfileManager.confirmFetchedProfile. Any failure passes null as the text instead.
 */
package xzr.La.systemtoolbox.profile;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import xzr.La.systemtoolbox.ui.account.ProfileManager;

public class ScriptFetchThread extends Thread {

    String url;
    String name;
    Activity activity;

    public ScriptFetchThread(String url,String name,Activity activity){
        this.url=url;
        this.name=name;
        this.activity=activity;
    }

    @Override
    public void run() {
        try {
            URL website = new URL(url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(website.openStream()));
            String content = "",line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n", so carriage returns are dropped and non-empty text
                // ends with a newline.
                content += line + "\n";
            }
            reader.close();
            ProfileManager.confirmFetchedProfile(content,name,activity);
        } catch (Exception e) {
            ProfileManager.confirmFetchedProfile(null,name,activity);
        }
    }
}

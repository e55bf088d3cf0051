/*
 * Fetches the profile repository index from repoUrl plus "/repo" and hands the text to
 * RepoParserThread through its static repoText field. The parser thread is started afterwards in
 * every case. On any failure the text is set to the string "null", which the parser treats as a
 * network error.
 */
package xzr.La.systemtoolbox.profile;

import android.app.Activity;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import xzr.La.systemtoolbox.ToolboxApplication;

public class RepoFetchThread extends Thread {
    public static String repoUrl="https://profiles.example:668/Profile-repo";
    Activity activity;
    LinearLayout layout;
    public RepoFetchThread(Activity activity){
        this.activity=activity;
        ToolboxApplication application=(ToolboxApplication)activity.getApplication();
        // The layout is taken from the application object and passed down the thread chain to the
        // later page change.
        layout=application.layout;
    }

    @Override
    public void run() {
        try {
            URL website = new URL(repoUrl+"/repo");
            BufferedReader reader = new BufferedReader(new InputStreamReader(website.openStream()));
            String content = "",line;
            while ((line = reader.readLine()) != null) {
                content += line + "\n";
            }
            reader.close();
            RepoParserThread.repoText = content;
        } catch (Exception e) {
            RepoParserThread.repoText = "null";
        }
        new RepoParserThread(activity,layout).start();
    }
}

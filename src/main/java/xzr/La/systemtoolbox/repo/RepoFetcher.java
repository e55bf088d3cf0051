/*
 * Fetches the module repository index from baseUrl + "/repo" on a background thread and stores the
 * text in RepoParser.repoContent. On any failure, the content is set to the literal "null", which
 * RepoParser treats as a network error.
 */
package xzr.La.systemtoolbox.repo;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class RepoFetcher extends Thread {
    public static String baseUrl = "https://toolbox.example:668/Module-repo";
    Activity activity;

    public RepoFetcher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            URL repo = new URL(baseUrl + "/repo");
            BufferedReader reader = new BufferedReader(new InputStreamReader(repo.openStream()));
            String res = "";
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    res = res + line + "\n";
                } else {
                    reader.close();
                    RepoParser.repoContent = res;
                    break;
                }
            }
        } catch (Exception e) {
            RepoParser.repoContent = "null";
        }
        // Runs after both success and failure, so the parser always takes over and the loading
        // dialog is dismissed on either path.
        new RepoParser(activity).start();
    }
}

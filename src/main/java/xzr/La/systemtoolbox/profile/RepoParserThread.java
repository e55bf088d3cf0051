/*
 * Turns the fetched repository text into a list of profile maps and hands it to
 * ProfileListDialogThread, or shows a network error dialog when the fetch failed. Entries lie
 * between two "!repo" lines, and each profile is enclosed by a pair of "!profile" lines holding
 * key=value fields. Parsing moves an index through the split lines and ends by an exception, so
 * running off the end of the text still shows what was found.
 */
package xzr.La.systemtoolbox.profile;

import android.app.Activity;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.LineDecoder;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class RepoParserThread extends Thread {
    public static String repoText;
    Activity activity;
    LinearLayout layout;
    public RepoParserThread(Activity activity,LinearLayout layout){
        this.activity=activity;
        this.layout=layout;
    }

    @Override
    public void run() {
        // "null" is the failure value set by RepoFetchThread, and a fetched text that is literally
        // "null" is treated the same way.
        if (repoText.equals("null")){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.loadingDialog.dismiss();
                    new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.network_error).setPositiveButton(R.string.confirm,null).create().show();
                }
            });
            return;
        }
        List<String> repo= LineSplitter.splitLines(repoText);
        ArrayList<HashMap<String,String>> profiles=new ArrayList<>();
        int curLine = 0;
        // Parsing ends by an exception; the profiles collected so far are shown
        try {
            while (true) {
                // Lines before the first "!repo" are skipped. If there is none, repo.get runs past
                // the end and an empty list is shown.
                if (LineDecoder.decode(repo.get(curLine)).equals("!repo"))break;
                else curLine++;
            }
            while (true) {
                curLine++;
                String lin = LineDecoder.decode(repo.get(curLine));
                if (lin.equals("!profile")) {
                    HashMap<String, String> map = new HashMap<>();
                    while (true) {
                        curLine++;
                        lin = LineDecoder.decode(repo.get(curLine));
                        // Keys are matched by prefix without the "=", so a line such as
                        // "titlebar=x" also sets title. "subtitle=" lines do not start with
                        // "title", so they set only subtitle.
                        if (lin.startsWith("title")) {
                            map.put("title", AfterEquals.afterEquals(lin));
                        }
                        if (lin.startsWith("subtitle")) {
                            map.put("subtitle", AfterEquals.afterEquals(lin));
                        }
                        if (lin.startsWith("link")) {
                            map.put("link", AfterEquals.afterEquals(lin));
                        }
                        if (lin.startsWith("author")) {
                            map.put("author", AfterEquals.afterEquals(lin));
                        }
                        if (lin.startsWith("name")) {
                            map.put("name", AfterEquals.afterEquals(lin));
                        }
                        if (lin.equals("!profile")) break;
                    }
                    // A map is added even when the block held none of the keys.
                    profiles.add(map);
                }
                // Only a "!repo" line between profile blocks ends the list. Inside a block it is
                // read as an ordinary line.
                if (lin.equals("!repo")) break;
            }
            throw new Exception("我已出仓，感觉良好");
        } catch (Exception e){
            // The list is published through the static field before the dialog thread starts,
            // because that thread reads it in run.
            ProfileListDialogThread.profiles=profiles;
            new ProfileListDialogThread(activity,layout).start();
        }
    }
}

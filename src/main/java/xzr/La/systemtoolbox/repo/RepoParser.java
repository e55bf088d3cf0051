/*
 * Turns the fetched repository text into a list of module maps and hands it to RepoListDialog.
 * Content equal to "null" means the fetch failed, and an error dialog is shown instead. Otherwise
 * each line goes through LineDecoder. Parsing starts after the first "!repo" line, and each block
 * between a pair of "!module" lines becomes one map of title, subtitle, link, author and name.
 */
package xzr.La.systemtoolbox.repo;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.LineDecoder;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class RepoParser extends Thread {
    public static String repoContent;
    Activity activity;

    public RepoParser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Compares against the failure marker RepoFetcher stores. repoContent must be set before
        // this thread starts, since equals on null throws outside any catch.
        if (repoContent.equals("null")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.loadingDialog.dismiss();
                    new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.network_error).setPositiveButton(R.string.confirm, null).create().show();
                }
            });
        } else {
            List<String> lines = LineSplitter.splitLines(repoContent);
            ArrayList<HashMap<String, String>> modules = new ArrayList<>();
            try {
                int curLine = 0;
                // Skips lines until the first "!repo"; if there is none, lines.get runs past the
                // end and the catch shows an empty list.
                while (!LineDecoder.decode(lines.get(curLine)).equals("!repo")) {
                    curLine++;
                }
                while (true) {
                    curLine++;
                    String line = LineDecoder.decode(lines.get(curLine));
                    // A "!module" line opens a block and the next "!module" closes it. A block
                    // missing its closing marker takes the next block's opener as its close.
                    if (line.equals("!module")) {
                        HashMap<String, String> module = new HashMap<>();
                        while (true) {
                            curLine++;
                            line = LineDecoder.decode(lines.get(curLine));
                            // Keys are matched by prefix, and the values are whatever AfterEquals
                            // extracts. "subtitle=x" does not start with "title", so it is stored
                            // only under subtitle. Lines matching no key are ignored.
                            if (line.startsWith("title")) {
                                module.put("title", AfterEquals.afterEquals(line));
                            }
                            if (line.startsWith("subtitle")) {
                                module.put("subtitle", AfterEquals.afterEquals(line));
                            }
                            if (line.startsWith("link")) {
                                module.put("link", AfterEquals.afterEquals(line));
                            }
                            if (line.startsWith("author")) {
                                module.put("author", AfterEquals.afterEquals(line));
                            }
                            if (line.startsWith("name")) {
                                module.put("name", AfterEquals.afterEquals(line));
                            }
                            if (line.equals("!module")) {
                                break;
                            }
                        }
                        modules.add(module);
                    }
                    if (line.equals("!repo")) {
                        // Throwing is the normal exit: the catch below passes on the modules
                        // parsed so far. Running past the last line lands in the same catch, so a
                        // file without a closing "!repo" still shows every complete block.
                        throw new Exception("我已出仓，感觉良好");
                    }
                }
            } catch (Exception e) {
                RepoListDialog.modules = modules;
                new RepoListDialog(activity).start();
            }
        }
    }
}

/*
 * Builds the settings UI from parsed configuration groups: each group becomes a card, and each
 * entry becomes a title, subtitle, switch, button, text field, selection button, text or seek bar.
 * Each widget's visibility, state and actions come from shell commands run through ShellUtil.
 * Action commands get the widget's value prepended as shell variable assignments (switch,
 * edittext, label, position, seekbar, max), and their output goes to runCommands, which acts on
 * lines starting with '@' and shows the rest as a toast. Widgets of core entries, and buttons
 * added by long press, are recorded with a tagged command in the static onboot lists, which
 * buildCards resets on every call.
 */
package xzr.La.systemtoolbox.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.helpers.parsers.AfterComma;
import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.BeforeComma;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.activities.ShellRunerActivity;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class CardBuilder {

    /**
     * Parallel lists: the widget at index k of onbootViews belongs to the boot command at index k
     * of onbootCommands. Every add in this class appends to both together, so the two lists stay
     * the same length.
     */
    public static ArrayList<View> onbootViews = new ArrayList<>();
    public static ArrayList<String> onbootCommands = new ArrayList<>();

    /**
     * One shared instance is handed to every switch, button and text label built here.
     */
    static final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public static final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Wraps a value in single quotes for a POSIX shell and turns each embedded ' into '\'' (close
     * quote, escaped quote, reopen). For example, it's becomes 'it'\''s', so the user's text
     * reaches the shell as one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Records a widget and its tagged command for boot only when the entry is core; for a non-core
     * entry the call does nothing. A null command is stored as an empty string.
     */
    static void registerCommand(String command, View view, boolean isCore) {
        String cmd = command == null ? "" : command;
        if (isCore) {
            onbootCommands.add(cmd);
            onbootViews.add(view);
        }
    }

    /**
     * Returns a vertical layout holding one card per group, including cards that end up hidden.
     * The layout argument is not filled here; the listeners only capture it so that runCommands
     * can reload the page into it.
     */
    public static LinearLayout buildCards(ArrayList<ArrayList<HashMap<String, String>>> groups, final Activity usActivity, LinearLayout layout) {
        // Fresh lists on every build, so registrations from an earlier page, or from a long press
        // before a rebuild, are dropped.
        onbootViews = new ArrayList<>();
        onbootCommands = new ArrayList<>();
        LinearLayout result = new LinearLayout(usActivity);
        result.setOrientation(LinearLayout.VERTICAL);
        for (int g = 0; g < groups.size(); g++) {
            ArrayList<HashMap<String, String>> group = groups.get(g);
            FrameLayout card = StandardCard.cardView(usActivity);
            LinearLayout content = new LinearLayout(usActivity);
            content.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(30, 30, 30, 30);
            content.setLayoutParams(params);
            // Becomes true once any shown entry has core=true. A card without such an entry is
            // still added to the result, but hidden.
            boolean hasCore = false;
            // The first entry of each group is skipped
            for (int i = 1; i < group.size(); i++) {
                final HashMap<String, String> item = group.get(i);
                // Any exception in an entry, such as a missing view key, is logged and skips the
                // rest of that entry only. Views the entry had already added stay in place.
                try {
                    boolean isRoot = false;
                    try {
                        // A missing root key throws a NullPointerException here, which is
                        // swallowed and leaves the entry non-root.
                        isRoot = item.get("root").equals("true");
                    } catch (Exception e) {
                    }
                    // The show command decides visibility. The entry is built only if ShellUtil
                    // returns exactly "true"; any other output skips it.
                    String showResult = ShellUtil.run(item.get("show"), isRoot);
                    if (!showResult.equals("true")) {
                        continue;
                    }
                    // Evaluated before the view type is checked, so a core title or subtitle also
                    // keeps its card visible.
                    boolean isCore = false;
                    try {
                        isCore = item.get("core").equals("true");
                        if (isCore) {
                            hasCore = true;
                        }
                    } catch (Exception e) {
                    }
                    // Copied into a final local so the anonymous listeners below can capture it.
                    final boolean finalIsRoot = isRoot;
                    // These are independent ifs, but an entry matches at most one of them because
                    // view holds a single value.
                    if (item.get("view").equals("title")) {
                        TextView textView = new TextView(usActivity);
                        textView.setText(item.get("text"));
                        textView.setTextSize(25f);
                        content.addView(textView);
                    }
                    if (item.get("view").equals("subtitle")) {
                        TextView textView = new TextView(usActivity);
                        textView.setText(item.get("text"));
                        textView.setTextSize(15f);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.setMargins(5, 10, 10, 10);
                        textView.setLayoutParams(params2);
                        content.addView(textView);
                    }
                    if (item.get("view").equals("switch")) {
                        final Switch switchView = new Switch(usActivity);
                        switchView.setText(item.get("text"));
                        switchView.setLayoutParams(wrapParams);
                        // Output "true" or "1" checks the switch; any other output leaves it off.
                        if (item.get("current") != null) {
                            String current = ShellUtil.run(item.get("current"), finalIsRoot);
                            if (current.equals("true") || current.equals("1")) {
                                switchView.setChecked(true);
                            }
                        }
                        if (item.get("click") != null) {
                            final String finalClickCommand = item.get("click");
                            switchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The switch has already toggled when its click listener runs,
                                    // so turning it on runs switch=1 followed by the click
                                    // command.
                                    String switchState = "switch=0\n";
                                    if (switchView.isChecked()) {
                                        switchState = "switch=1\n";
                                    }
                                    runCommands(ShellUtil.run(switchState + finalClickCommand, finalIsRoot), usActivity, layout);
                                }
                            });
                        }
                        content.addView(switchView);
                        // Registered whether or not a click command exists; the #switch line tags
                        // the entry's kind ahead of its command.
                        registerCommand("#switch\n" + item.get("click"), switchView, isCore);
                    }
                    if (item.get("view").equals("button")) {
                        LinearLayout subcontent = new LinearLayout(usActivity);
                        subcontent.setOrientation(LinearLayout.HORIZONTAL);
                        final Button button = new Button(usActivity);
                        button.setText(item.get("text"));
                        button.setLayoutParams(wrapParams);
                        subcontent.addView(button);
                        // Opted-in buttons are not registered at build time and ignore core. Each
                        // long press appends another entry, so pressing twice adds the button
                        // twice.
                        if (item.get("onboot") != null && item.get("onboot").equals("true")) {
                            final String finalOnbootCommand = "#button\n" + item.get("click");
                            button.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    onbootViews.add(button);
                                    onbootCommands.add(finalOnbootCommand);
                                    ToastHelper.showToast(usActivity, usActivity.getResources().getString(R.string.added_to_onboot));
                                    return true;
                                }
                            });
                        }
                        if (item.get("click") != null) {
                            final String finalClickCommand = item.get("click");
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    runCommands(ShellUtil.run(finalClickCommand, finalIsRoot), usActivity, layout);
                                }
                            });
                        }
                        content.addView(subcontent);
                    }
                    if (item.get("view").equals("edittext")) {
                        LinearLayout subcontent = new LinearLayout(usActivity);
                        subcontent.setOrientation(LinearLayout.HORIZONTAL);
                        final EditText editText = new EditText(usActivity);
                        // Width defaults to 200 pixels. A width value that fails to parse is
                        // ignored and keeps that default.
                        editText.setWidth(200);
                        if (item.get("width") != null) {
                            try {
                                editText.setWidth(Integer.parseInt(item.get("width")));
                            } catch (Exception e) {
                            }
                        }
                        if (item.get("hint") != null) {
                            editText.setHint(item.get("hint"));
                        }
                        TextView textView = new TextView(usActivity);
                        textView.setText(item.get("text"));
                        if (item.get("current") != null) {
                            // The output of the current command prefills the field.
                            editText.setText(ShellUtil.run(item.get("current"), finalIsRoot));
                        }
                        ImageButton button = new ImageButton(usActivity);
                        // The check icon is chosen to contrast with the active theme.
                        if (!ThemeHelper.isLightTheme()) {
                            button.setImageDrawable(usActivity.getResources().getDrawable(R.drawable.ic_check_white_24dp));
                        } else {
                            button.setImageDrawable(usActivity.getResources().getDrawable(R.drawable.ic_check_black_24dp));
                        }
                        if (item.get("done") != null) {
                            final String finalDoneCommand = item.get("done");
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The typed text is quoted into the edittext variable ahead of
                                    // the done command. For example, typing 5 runs edittext='5'
                                    // and then the command.
                                    runCommands(ShellUtil.run("edittext=" + shellQuote(editText.getText().toString()) + "\n" + finalDoneCommand, finalIsRoot), usActivity, layout);
                                }
                            });
                        }
                        subcontent.addView(textView);
                        subcontent.addView(editText);
                        subcontent.addView(button);
                        content.addView(subcontent);
                        registerCommand("#edittext\n" + item.get("done"), editText, isCore);
                    }
                    if (item.get("view").equals("spinner")) {
                        LinearLayout subcontent = new LinearLayout(usActivity);
                        subcontent.setOrientation(LinearLayout.HORIZONTAL);
                        TextView textView = new TextView(usActivity);
                        textView.setText(item.get("text"));
                        subcontent.addView(textView);
                        // Starts with no items. Each item source below replaces both items and
                        // spinner, so when several keys are present the last one in this order
                        // wins.
                        SelectionButton spinner = new SelectionButton(usActivity, null);
                        List<String> items;
                        items = null;
                        // Inline items are separated by '|': a|b|c gives a, b and c.
                        if (item.get("item") != null) {
                            items = PipeParser.splitPipes(item.get("item"));
                            spinner = new SelectionButton(usActivity, items);
                        }
                        // The file-based sources read a file with cat and split its contents on
                        // spaces. They differ in whether brackets are stripped and whether the
                        // text after the last space is kept.
                        if (item.get("item_file") != null) {
                            String read = ShellUtil.run("cat " + item.get("item_file"), isRoot);
                            items = TokenParser.splitSpaces(read);
                            spinner = new SelectionButton(usActivity, items);
                        }
                        if (item.get("item_file_io") != null) {
                            String read = ShellUtil.run("cat " + item.get("item_file_io"), isRoot);
                            items = TokenParser.splitUnbracketed(read);
                            spinner = new SelectionButton(usActivity, items);
                        }
                        if (item.get("item_file_thp") != null) {
                            String read = ShellUtil.run("cat " + item.get("item_file_thp"), isRoot);
                            items = TokenParser.splitBracketed(read);
                            spinner = new SelectionButton(usActivity, items);
                        }
                        if (item.get("item_file_tcp") != null) {
                            String read = ShellUtil.run("cat " + item.get("item_file_tcp"), isRoot);
                            items = TokenParser.splitSpacesKeepLast(read);
                            spinner = new SelectionButton(usActivity, items);
                        }
                        spinner.setSelection(0);
                        // The "current" command reports the selection by position or by label
                        if (item.get("current") != null) {
                            String input = ShellUtil.run(item.get("current"), isRoot);
                            // position=N selects index N directly, parsed with Integer.parseInt.
                            if (input.startsWith("position")) {
                                spinner.setSelection(Integer.parseInt(AfterEquals.afterEquals(input)));
                            }
                            if (input.startsWith("label") && items != null) {
                                spinner.setSelection(IndexFinder.findIndex(items, AfterEquals.afterEquals(input)));
                            }
                            // io_label and thp_label look for a bracketed token in the value. For
                            // example, "a [b] c" selects b, and the thp form also accepts the
                            // bracketed token in last place. Neither prefix starts with "label",
                            // so only one branch runs.
                            if (input.startsWith("io_label") && items != null) {
                                spinner.setSelection(IndexFinder.findIndex(items, TokenParser.findBracketToken(AfterEquals.afterEquals(input))));
                            }
                            if (input.startsWith("thp_label") && items != null) {
                                spinner.setSelection(IndexFinder.findIndex(items, TokenParser.findBracketTokenLogged(AfterEquals.afterEquals(input))));
                            }
                        }
                        final String finalDoneCommand = item.get("done");
                        if (finalDoneCommand != null) {
                            final List<String> finalItems = items;
                            spinner.setOnItemClickListener(new SelectionButton.ItemPicker() {
                                @Override
                                public void onItemPicked(int position) {
                                    // Exports the picked label, shell-quoted, and its zero-based
                                    // index. Picking the second entry of a|b runs label='b' and
                                    // position=1, then the done command.
                                    runCommands(ShellUtil.run("label=" + shellQuote(finalItems.get(position)) + "\nposition=" + position + "\n" + finalDoneCommand, finalIsRoot), usActivity, layout);
                                    super.onItemPicked(position);
                                }
                            });
                        }
                        // A spinner is registered for boot only when it has both onboot=true and
                        // core=true.
                        if (item.get("onboot") != null && item.get("onboot").equals("true")) {
                            registerCommand("#lspinner\n" + item.get("done"), spinner, isCore);
                        }
                        subcontent.addView(spinner);
                        content.addView(subcontent);
                    }
                    if (item.get("view").equals("text")) {
                        TextView textView = new TextView(usActivity);
                        String text = "";
                        if (item.get("text") != null) {
                            // For this view, text is a command, and its output is displayed rather
                            // than the literal value.
                            text = ShellUtil.run(item.get("text"), isRoot);
                        }
                        textView.setText(text);
                        content.addView(textView);
                    }
                    if (item.get("view").equals("seekbar")) {
                        SeekBar seekBar = new SeekBar(usActivity);
                        TextView textView = new TextView(usActivity);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // max is a command. If its output is not an integer, the seek bar keeps
                        // its default maximum.
                        if (item.get("max") != null) {
                            String max = ShellUtil.run(item.get("max"), isRoot);
                            try {
                                seekBar.setMax(Integer.parseInt(max));
                            } catch (Exception e) {
                            }
                        }
                        if (item.get("current") != null) {
                            String current = item.get("current");
                            // The current command receives max so it can scale its answer. With
                            // max=100, an output of 40 puts the thumb at 40.
                            current = ShellUtil.run("max=" + seekBar.getMax() + "\n" + current, isRoot);
                            try {
                                seekBar.setProgress(Integer.parseInt(current));
                            } catch (Exception e) {
                            }
                        }
                        if (item.get("text") != null) {
                            textView.setText(item.get("text"));
                        }
                        if (item.get("done") != null) {
                            final String finalDoneCommand = item.get("done");
                            SeekBar.OnSeekBarChangeListener skl = new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                              boolean fromUser) {
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                // The done command runs only when the user releases the thumb, not
                                // on every progress change, and receives the final seekbar value
                                // and max.
                                @Override
                                public void onStopTrackingTouch(SeekBar bar) {
                                    runCommands(ShellUtil.run("seekbar=" + bar.getProgress() + "\nmax=" + bar.getMax() + "\n" + finalDoneCommand, finalIsRoot), usActivity, layout);
                                }
                            };
                            seekBar.setOnSeekBarChangeListener(skl);
                        }
                        content.addView(seekBar);
                        content.addView(textView);
                        registerCommand("#seekbar\n" + item.get("done"), seekBar, isCore);
                    }
                } catch (Exception e) {
                    Log.e("La", e.getMessage());
                }
            }
            card.addView(content);
            if (!hasCore) {
                card.setVisibility(View.GONE);
            }
            result.addView(card);
        }
        return result;
    }

    static public void runCommands(String command, Activity activity, LinearLayout lLayout) {
        List<String> lines = LineSplitter.splitLines(command);
        String cmd = "";
        boolean errorDismiss = true;

        // Lines starting with '@' are directives; all other lines are collected and shown as a toast
        for (int i = 0; i < lines.size(); i++) {
            boolean exempt = false;
            // Reloads the currently selected page into lLayout, which runs buildCards again and
            // resets the onboot lists.
            if (lines.get(i).equals("@refresh_ui")) {
                MainActivity.loadPage(MainActivity.selectedPosition, activity, lLayout);
                exempt = true;
            }
            // Opens ShellRunerActivity and passes the argument extracted by AfterEquals as the cmd
            // extra.
            if (lines.get(i).startsWith("@sh")) {
                activity.startActivity(new Intent(activity, ShellRunerActivity.class).putExtra("cmd", AfterEquals.afterEquals(lines.get(i))));
                exempt = true;
            }
            if (lines.get(i).startsWith("@toast")) {
                ToastHelper.showToast(activity,AfterEquals.afterEquals(lines.get(i)));
                exempt = true;
            }
            // Suppresses the final toast for every plain line, including lines that came before
            // this one.
            if (lines.get(i).equals("@ierror")) {
                errorDismiss = false;
                exempt = true;
            }
            // @intent=package,class launches that explicit component; BeforeComma and AfterComma
            // split the pair at the comma.
            if (lines.get(i).startsWith("@intent")) {
                String component = AfterEquals.afterEquals(lines.get(i));
                String pkg = BeforeComma.beforeComma(component);
                String cls = AfterComma.afterComma(component);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg,cls));
                activity.startActivity(intent);
                exempt = true;
            }

            if (!exempt) {
                cmd += lines.get(i)+"\n";
            }

        }
        try{
            // Drops the trailing newline. When cmd is empty, substring(0, -1) throws and cmd stays
            // empty.
            cmd = cmd.substring(0,cmd.length()-1);
        }catch(Exception e){}
        if(!cmd.equals("")&&errorDismiss){
            ToastHelper.showToast(activity,cmd);
        }
    }
}

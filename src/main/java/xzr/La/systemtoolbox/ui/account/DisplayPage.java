/*
 * Builds the display page as two cards, resolution and density. Each card runs `wm size` or `wm
 * density` as root to show the current value, sets a typed value, or resets to the default, then
 * re-reads the setting so the card shows what the system now reports.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * The display page: screen resolution and density, changed through `wm size` and `wm density` as
 * root.
 */
public class DisplayPage {
    /**
     * Stored so buildCard can create views with the page's activity.
     */
    Activity activity;

    public View createView(Activity activity) {
        this.activity = activity;
        LinearLayout rootLyt = new LinearLayout(activity);
        rootLyt.setOrientation(LinearLayout.VERTICAL);
        // The hints are example formats: WIDTHxHEIGHT for size and a plain number for density.
        rootLyt.addView(buildCard("size", R.string.dp_resolution, "1080x1920"));
        rootLyt.addView(buildCard("density", R.string.dp_density, "480"));
        return rootLyt;
    }

    // One card per wm setting: its current output, a field for the new value, apply and reset
    CardView buildCard(final String setting, int titleId, String hint) {
        CardView card = StandardCard.cardView(activity);
        LinearLayout lyt = StandardCard.layout(activity);
        card.addView(lyt);
        TextView title = StandardCard.title(activity);
        lyt.addView(title);
        title.setText(titleId);
        final TextView current = StandardCard.subtitle(activity);
        lyt.addView(current);
        // The current value is read as root when the card is built, and again after each change.
        current.setText(ShellUtil.run("wm " + setting, true));
        final EditText value = new EditText(activity);
        lyt.addView(value);
        value.setHint(hint);
        LinearLayout buttons = new LinearLayout(activity);
        lyt.addView(buttons);
        Button apply = new Button(activity);
        buttons.addView(apply);
        apply.setText(R.string.apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is appended to the command as typed. An empty field runs plain
                // `wm size`, which only prints the current value.
                ShellUtil.run("wm " + setting + " " + value.getText().toString(), true);
                // Reading again after the change lets the card show what wm reports, rather than
                // echoing the input.
                current.setText(ShellUtil.run("wm " + setting, true));
            }
        });
        Button reset = new Button(activity);
        buttons.addView(reset);
        reset.setText(R.string.dp_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "reset" returns the setting to the device default, dropping any override.
                ShellUtil.run("wm " + setting + " reset", true);
                current.setText(ShellUtil.run("wm " + setting, true));
            }
        });
        // The caller adds this card to the page's root layout.
        return card;
    }
}

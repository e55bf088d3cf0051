/*
 * Builds the change-device page: one card with a text field per device-identity prop, filled from
 * getprop, and a card of preset buttons. Apply sends one root script of resetprop lines built from
 * the fields. Presets only fill the fields; nothing changes on the device until Apply is pressed.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.config.ConfigSorter;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * The change device page: edits the five props that name the device and sets them with resetprop
 * as root. The device_list presets (ConfigSorter.deviceLists, keys e1..e5 in the order of props)
 * fill the fields.
 */
public class BuildPropEditor {
    /**
     * The order matters: field i maps to props[i] and to preset key "e" + (i + 1), so
     * ro.product.model takes e1 and ro.product.device takes e5.
     */
    static final String[] props = {"ro.product.model", "ro.product.brand", "ro.product.manufacturer", "ro.build.product", "ro.product.device"};
    /**
     * Kept so the click listeners, which outlive createView, can show their toast.
     */
    Activity activity;

    public View createView(Activity activity) {
        this.activity = activity;
        LinearLayout rootLyt = new LinearLayout(activity);
        rootLyt.setOrientation(LinearLayout.VERTICAL);
        CardView card = StandardCard.cardView(activity);
        rootLyt.addView(card);
        LinearLayout lyt = StandardCard.layout(activity);
        card.addView(lyt);
        TextView title = StandardCard.title(activity);
        lyt.addView(title);
        title.setText(R.string.change_device);
        final ArrayList<EditText> fields = new ArrayList<>();
        for (String prop : props) {
            TextView name = StandardCard.subtitle(activity);
            lyt.addView(name);
            name.setText(prop);
            EditText field = new EditText(activity);
            lyt.addView(field);
            // Read without root, so each field starts with the prop's current value.
            field.setText(ShellUtil.run("getprop " + prop, false));
            fields.add(field);
        }
        Button apply = new Button(activity);
        lyt.addView(apply);
        apply.setText(R.string.apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String script = "";
                for (int i = 0; i < props.length; i++) {
                    // Each value is escaped by PropAdapter.escapeShell and placed inside double
                    // quotes. Model "Pixel 5" becomes the line: resetprop "ro.product.model"
                    // "Pixel 5".
                    script += "resetprop \"" + props[i] + "\" \"" + PropAdapter.escapeShell(fields.get(i).getText().toString()) + "\"\n";
                }
                // All five props are set in a single root shell call.
                ShellUtil.run(script, true);
                // The toast shows after the script returns; the shell output is not checked.
                ToastHelper.showToast(BuildPropEditor.this.activity, StringResources.getString(R.string.done, BuildPropEditor.this.activity));
            }
        });
        CardView presetCard = StandardCard.cardView(activity);
        rootLyt.addView(presetCard);
        LinearLayout presetLyt = StandardCard.layout(activity);
        presetCard.addView(presetLyt);
        TextView presetTitle = StandardCard.title(activity);
        presetLyt.addView(presetTitle);
        presetTitle.setText(R.string.cd_presets);
        for (ArrayList<HashMap<String, String>> device : ConfigSorter.deviceLists) {
            // The second map of each preset entry holds its "name" and the e1..e5 values.
            final HashMap<String, String> values = device.get(1);
            Button preset = new Button(activity);
            presetLyt.addView(preset);
            preset.setText(values.get("name"));
            preset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < props.length; i++) {
                        // i = 0 reads "e1" into the model field. A missing key yields null, which
                        // leaves that field empty.
                        fields.get(i).setText(values.get("e" + (i + 1)));
                    }
                }
            });
        }
        // The root layout holds the edit card and the preset card in that order.
        return rootLyt;
    }
}

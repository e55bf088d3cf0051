/*
 * Builds and shows the add-argument dialog when its button is pressed: a vertical layout holding
 * one text field for the name and one for the value. Pressing apply passes both fields to an
 * AddArgumentDialogListener. That listener reads this object's activity, adapter and list view
 * fields to store the entry and refresh the list, so those fields stay package-visible.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.CommonLayouts;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

final class AddArgumentClickListener implements View.OnClickListener {
    final Activity activity;

    final PropAdapter adapter;

    final ListView listView;

        AddArgumentClickListener(Activity activity, PropAdapter propAdapter, ListView listView) {
                this.activity = activity;
                adapter = propAdapter;
                this.listView = listView;
                }

@Override
public void onClick(View arg0) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
final EditText nameField = new EditText(activity);
        nameField.setLayoutParams(CommonLayouts.matchWidthWrapHeight);
        nameField.setHint(R.string.arg_name);
final EditText valueField = new EditText(activity);
        valueField.setLayoutParams(CommonLayouts.matchWidthWrapHeight);
        valueField.setHint(R.string.arg_nr);
        linearLayout.addView(nameField);
        linearLayout.addView(valueField);
        // Cancel is given a null listener, so it only closes the dialog and nothing is added.
        new AlertDialog.Builder(activity).setTitle(R.string.add_arg).setView(linearLayout).setPositiveButton(R.string.apply, new AddArgumentDialogListener(this, nameField, valueField)).setNegativeButton(R.string.cancel, null).create().show();
        }
        }

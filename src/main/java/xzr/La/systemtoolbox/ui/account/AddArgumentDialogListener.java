/*
 * Handles the apply button of the add-argument dialog. It checks the name, then adds the new entry
 * to the shared adapter and shows the full list again with its usual handlers.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;
import android.widget.EditText;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ToastHelper;

class AddArgumentDialogListener implements DialogInterface.OnClickListener {
    final AddArgumentClickListener parent;
    final EditText nameField;
    final  EditText valueField;

        AddArgumentDialogListener(AddArgumentClickListener parent, EditText nameField, EditText valueField) {
                this.parent = parent;
                this.nameField = nameField;
                this.valueField = valueField;
                }

@Override
public void onClick(DialogInterface arg0, int arg1) {
        // Only the name must be non-empty; an empty value is accepted and stored as an empty
        // string.
        if (nameField.getText().toString().equals("")) {
        ToastHelper.showToast(parent.activity, parent.activity.getResources().getString(R.string.non_null));
        } else {
        // Names and values are appended together so that index i in both lists refers to the same
        // entry. Nothing checks whether the name is already present, so a repeated name gets a
        // second row.
        parent.adapter.names.add(nameField.getText().toString());
        parent.adapter.values.add(valueField.getText().toString());
        parent.adapter.setPropByName(nameField.getText().toString(), valueField.getText().toString());
        // Binding the adapter again makes the list show the new row.
        parent.listView.setAdapter(parent.adapter);
        // The full list is shown again, so a search's filtered handlers give way to the full-list ones.
        parent.listView.setOnItemClickListener(new EditArgumentClickListener(parent.listView, parent.activity, parent.adapter));
        parent.listView.setOnItemLongClickListener(new DeleteArgumentLongClickListener(parent.activity, parent.adapter, parent.listView));
        }
        }
        }

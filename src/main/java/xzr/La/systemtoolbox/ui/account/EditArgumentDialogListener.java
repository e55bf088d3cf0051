/*
 * Applies an edited value from the full list. The shown value and the stored property at the same
 * position both get the new text, and then the adapter is bound again.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;
import android.widget.EditText;

class EditArgumentDialogListener implements DialogInterface.OnClickListener {
    final EditArgumentClickListener parent;
    final int position;
    final EditText editText;

        EditArgumentDialogListener(EditArgumentClickListener parent, int position, EditText editText) {
                this.parent = parent;
                this.position = position;
                this.editText = editText;
                }

@Override
public void onClick(DialogInterface arg0, int arg1) {
        parent.adapter.values.set(position,editText.getText().toString());
        parent.adapter.setPropAt(position, editText.getText().toString());
        parent.listView.setAdapter(parent.adapter);
        // Binding the adapter again moves the list back to its start, so the position and offset
        // saved when the row was tapped are reapplied.
        parent.listView.setSelectionFromTop(ArgumentListView.scrollPosition, ArgumentListView.scrollOffset);
        }
        }

/*
 * Confirms a delete from the full list. The entry is blanked rather than removed: its stored
 * property and its shown value both become empty, and the row stays. The list is then bound again
 * so the row shows the blank value.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;

class DeleteArgumentDialogListener implements DialogInterface.OnClickListener {
    final DeleteArgumentLongClickListener parent;
    final int position;


        DeleteArgumentDialogListener(DeleteArgumentLongClickListener deleteArgumentLongClickListener, int position) {
                this.parent = deleteArgumentLongClickListener;
                this.position = position;
                }

@Override
public void onClick(DialogInterface arg0, int arg1) {
        parent.adapter.setPropAt(position, "");
        parent.adapter.values.set(position,"");
        parent.listView.setAdapter(parent.adapter);
        }
        }

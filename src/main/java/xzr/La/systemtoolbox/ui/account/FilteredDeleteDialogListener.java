/*
 * Confirms a delete made in a search result. The filtered row is mapped to its full-adapter index,
 * and that entry's property and value are blanked.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;

class FilteredDeleteDialogListener implements DialogInterface.OnClickListener {
    final FilteredLongClickListener parent;
    final int position;

        FilteredDeleteDialogListener(FilteredLongClickListener filteredLongClickListener, int position) {
                this.parent = filteredLongClickListener;
                this.position = position;
                }

@Override
public void onClick(DialogInterface arg0, int arg1) {
        // For example, filtered row 0 with matchIndexes [3, 7] clears full entry 3.
        parent.watcher.adapter.setPropAt(parent.matchIndexes.get(position), "");
        parent.watcher.adapter.values.set(parent.matchIndexes.get(position),"");
        // Re-run the search so the filtered list shows the change
        parent.watcher.afterTextChanged(parent.editable);
        }
        }

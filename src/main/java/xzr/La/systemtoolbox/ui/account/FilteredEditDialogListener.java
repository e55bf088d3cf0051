/*
 * Applies an edit made in a search result. The full adapter is updated at the mapped index, and
 * the filtered copy is updated at the row position. The list is then rebuilt from the filtered
 * lists without running the search again. The edited row therefore stays visible even if its new
 * value no longer matches the search, until the search text changes.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;
import android.widget.EditText;

import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

class FilteredEditDialogListener implements DialogInterface.OnClickListener {
    final FilteredItemClickListener parent;
    final int position;
    final EditText editText;


        FilteredEditDialogListener(FilteredItemClickListener filteredItemClickListener, int position, EditText editText) {
                this.parent = filteredItemClickListener;
                this.position = position;
                this.editText = editText;
                }

@Override
public void onClick(DialogInterface arg0, int arg1) {
        // matchIndexes turns the filtered row into the full-adapter index, so the real entry is
        // the one changed.
        parent.watcher.adapter.values.set(parent.matchIndexes.get(position),editText.getText().toString());
        parent.watcher.adapter.setPropAt(parent.matchIndexes.get(position), editText.getText().toString());
        // The filtered copy must also change, because the rebuilt view below reads only these
        // lists.
        parent.filteredValues.set(position,editText.getText().toString());
        parent.watcher.listView.setAdapter(new PropAdapter.PropListAdapter(parent.filteredNames,parent.filteredValues, parent.watcher.activity));
        parent.watcher.listView.setSelectionFromTop(ArgumentListView.scrollPosition, ArgumentListView.scrollOffset);
        }
        }

/*
 * Handles taps on rows while a search is active. It opens the same edit dialog as the full list,
 * but looks up the entry's name and value through matchIndexes. The three lists are the ones
 * SearchTextWatcher built for the current search, and FilteredEditDialogListener writes back into
 * them.
 */
package xzr.La.systemtoolbox.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import xzr.La.systemtoolbox.R;

class FilteredItemClickListener implements AdapterView.OnItemClickListener {
    final SearchTextWatcher watcher;

    // Positions of the filtered rows in the full adapter
    final ArrayList<Integer> matchIndexes;

    /**
     * These lists hold copies of the matched values and names, in the same order as matchIndexes,
     * so one row position indexes all three.
     */
    final ArrayList<String> filteredValues;

    final ArrayList<String> filteredNames;

        FilteredItemClickListener(SearchTextWatcher searchTextWatcher, ArrayList<Integer> indexes, ArrayList<String> values, ArrayList<String> names) {
                this.watcher = searchTextWatcher;
                this.matchIndexes = indexes;
                this.filteredValues = values;
                this.filteredNames = names;
                }

@Override
public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        // The scroll state is saved the same way as for the full list, so the view rebuilt after
        // the edit returns to the same spot.
        ArgumentListView.scrollPosition = watcher.listView.getFirstVisiblePosition();
        View view = watcher.listView.getChildAt(0);
        ArgumentListView.scrollOffset = (view == null) ? 0 : view.getTop();
        LayoutInflater layoutInflater = LayoutInflater.from(watcher.activity);
final View dialogView = layoutInflater.inflate(R.layout.simple_edittext, null);
final EditText editText = dialogView.findViewById(R.id.simple_edittext);
        // The position counts rows in the filtered list. For example, position 1 with matchIndexes
        // [3, 7] reads full entry 7.
        editText.setText(watcher.adapter.values.get(matchIndexes.get(position)));
        editText.setHint(R.string.arg_nr);
        new AlertDialog.Builder(watcher.activity).setTitle(watcher.adapter.names.get(matchIndexes.get(position))).setView(dialogView).setPositiveButton(R.string.apply, new FilteredEditDialogListener(this, position, editText)).setNegativeButton(R.string.cancel, null).create().show();
        }
        }

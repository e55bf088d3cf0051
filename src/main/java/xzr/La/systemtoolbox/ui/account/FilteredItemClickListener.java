package xzr.La.systemtoolbox.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import xzr.La.systemtoolbox.R;

/**
 * This is the edit handler for the filtered list. Each tapped row is mapped back to the full
 * adapter through matchIndexes.
 */
class FilteredItemClickListener implements AdapterView.OnItemClickListener {
    final SearchTextWatcher watcher;

    // Positions of the filtered rows in the full adapter
    final ArrayList matchIndexes;

    /**
     * filteredValues and filteredNames are parallel to matchIndexes, so entry k in each list
     * describes the same row.
     */
    final ArrayList filteredValues;

    final ArrayList filteredNames;

        FilteredItemClickListener(SearchTextWatcher searchTextWatcher, ArrayList indexes, ArrayList values, ArrayList names) {
                this.watcher = searchTextWatcher;
                this.matchIndexes = indexes;
                this.filteredValues = values;
                this.filteredNames = names;
                }

@Override
public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        // The scroll state is saved here so the apply handler can restore this spot after it
        // redraws the list.
        ArgumentListView.scrollPosition = watcher.listView.getFirstVisiblePosition();
        View view = watcher.listView.getChildAt(0);
        ArgumentListView.scrollOffset = (view == null) ? 0 : view.getTop();
        LayoutInflater layoutInflater = LayoutInflater.from(watcher.activity);
final View view1 = layoutInflater.inflate(R.layout.simple_edittext, null);
final EditText editText = (EditText) view1.findViewById(R.id.simple_edittext);
        // The value is read from the full adapter at the mapped index. For example, if the search
        // matches full rows 2 and 5, tapping filtered row 1 edits full row 5.
        editText.setText(watcher.adapter.values.get(((Integer) matchIndexes.get(position)).intValue()));
        editText.setHint(R.string.arg_nr);
        new AlertDialog.Builder(watcher.activity).setTitle(watcher.adapter.names.get(((Integer) matchIndexes.get(position)).intValue())).setView(view1).setPositiveButton(R.string.apply, new FilteredEditDialogListener(this, position, editText)).setNegativeButton(R.string.cancel, null).create().show();
        }
        }

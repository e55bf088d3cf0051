/*
 * Handles long presses on rows while a search is active by asking for delete confirmation. It
 * keeps the search text so that FilteredDeleteDialogListener can run the search again after
 * clearing the entry.
 */
package xzr.La.systemtoolbox.ui.account;

import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import xzr.La.systemtoolbox.R;

class FilteredLongClickListener implements AdapterView.OnItemLongClickListener {
    final SearchTextWatcher watcher;
    final ArrayList<Integer> matchIndexes;
    /**
     * This is the Editable that SearchTextWatcher received. The delete handler passes it back to
     * afterTextChanged, so the search runs on whatever text it holds at that moment.
     */
    final Editable editable;

        FilteredLongClickListener(SearchTextWatcher searchTextWatcher, ArrayList<Integer> indexes, Editable editable) {
                this.watcher = searchTextWatcher;
                this.matchIndexes = indexes;
                this.editable = editable;
                }

@Override
public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        new AlertDialog.Builder(watcher.activity).setTitle(R.string.del).setMessage(R.string.del_build_msg).setPositiveButton(R.string.yes, new FilteredDeleteDialogListener(this, position)).setNegativeButton(R.string.no, null).create().show();
        // Returning true consumes the long press, so the filtered item click does not also fire.
        return true;
        }
        }

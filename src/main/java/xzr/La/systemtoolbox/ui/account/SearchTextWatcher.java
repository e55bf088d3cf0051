/*
 * Filters the shared adapter each time the search box text changes. It shows the matches in a new
 * list adapter and installs filtered click and long-click handlers. Those handlers share the index
 * and copy lists built here, so they can map row positions back to the full data. After any change
 * in the search box, the list keeps the filtered handlers even when the box is empty.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import java.util.ArrayList;

import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

final class SearchTextWatcher implements TextWatcher {
    final PropAdapter adapter;

    final ListView listView;

    final Activity activity;

        SearchTextWatcher(PropAdapter propAdapter, ListView listView, Activity activity) {
                adapter = propAdapter;
                this.listView = listView;
                this.activity = activity;
                }

@Override
public void afterTextChanged(Editable searchText) {
        // matchIndexes.get(k) is the full-adapter index of filtered row k.
        ArrayList<Integer> matchIndexes = new ArrayList<>();
        ArrayList<String> filteredNames = new ArrayList<>();
        ArrayList<String> filteredValues = new ArrayList<>();
        for (int i = 0; i < adapter.names.size(); i++) {
        // The match is a case-sensitive substring test on either the name or the value. An empty
        // search matches every entry, so clearing the box lists everything, still through the
        // filtered handlers.
        if (adapter.names.get(i).contains(searchText.toString()) || adapter.values.get(i).contains(searchText.toString())) {
        matchIndexes.add(i);
        filteredNames.add(adapter.names.get(i));
        filteredValues.add(adapter.values.get(i));
        }
        }
        listView.setAdapter(new PropAdapter.PropListAdapter(filteredNames,filteredValues,activity));
        // The handlers get the same list objects shown by the adapter, so an edit to
        // filteredValues is reflected when FilteredEditDialogListener rebuilds the view.
        listView.setOnItemClickListener(new FilteredItemClickListener(this,matchIndexes,filteredValues,filteredNames));
        listView.setOnItemLongClickListener(new FilteredLongClickListener(this, matchIndexes,searchText));
        }

/**
 * Only the final text is needed, so the before-change and during-change hooks do nothing.
 */
@Override
public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

@Override
public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
        }

/*
 * Opens an edit dialog for a tapped row of the full list. The dialog is titled with the entry's
 * name and prefilled with its value. Before the dialog is shown, the current scroll state is saved
 * in ArgumentListView's static fields. EditArgumentDialogListener restores that state after it
 * binds the adapter again.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

final class EditArgumentClickListener implements AdapterView.OnItemClickListener {
    final ListView listView;

    final Activity activity;

    final PropAdapter adapter;

        EditArgumentClickListener(ListView listView, Activity activity,PropAdapter propAdapter) {
                this.listView = listView;
                this.activity = activity;
                adapter = propAdapter;
                }

@Override
public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        // The offset is the first child's top in pixels and is negative when that row is partly
        // scrolled off. For example, -30 means 30 pixels are hidden. With no children it falls
        // back to 0.
        ArgumentListView.scrollPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        ArgumentListView.scrollOffset = (view == null) ? 0 : view.getTop();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
final View dialogView = layoutInflater.inflate(R.layout.simple_edittext, null);
final EditText editText = dialogView.findViewById(R.id.simple_edittext);
        // The position indexes the adapter's lists directly, which holds because this listener is
        // only attached while the unfiltered list is shown.
        editText.setText(adapter.values.get(position));
        editText.setHint(R.string.arg_nr);
        new AlertDialog.Builder(activity).setTitle(adapter.names.get(position)).setView(dialogView).setPositiveButton(R.string.apply, new EditArgumentDialogListener(this, position, editText)).setNegativeButton(R.string.cancel, null).create().show();
        }
        }

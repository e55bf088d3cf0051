/*
 * Opens a yes/no delete confirmation when a row of the full list is long-pressed. The pressed
 * position goes to a DeleteArgumentDialogListener, which does the clearing through this listener's
 * adapter and list view.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

final class DeleteArgumentLongClickListener implements AdapterView.OnItemLongClickListener {
    final Activity activity;

    final PropAdapter adapter;

    final ListView listView;

        DeleteArgumentLongClickListener(Activity activity, PropAdapter propAdapter, ListView listView) {
                this.activity = activity;
                adapter = propAdapter;
                this.listView = listView;
                }

@Override
public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        new AlertDialog.Builder(activity).setTitle(R.string.del).setMessage(R.string.del_build_msg).setPositiveButton(R.string.yes, new DeleteArgumentDialogListener(this, position)).setNegativeButton(R.string.no, null).create().show();
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
        }
        }

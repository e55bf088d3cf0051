/*
 * Lists each file in the directory named by the "path" intent extra with the last line of its
 * contents, and lets the user write a new value to any of them. One su process does both the
 * listing and every read, with a marker line echoed after each command to show where its output
 * ends. Rows come from two lists that share indexes. Tapping a row opens an edit dialog; applying
 * writes the value through ShellUtil, then restarts the activity with the same path so the list is
 * read again.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class GovSet extends Activity {
	Activity activity;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		LinearLayout layout= new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(50, 50, 50, 0);
		TextView enterArg = new TextView(this);
		enterArg.setText(R.string.arg_of_governor);
		enterArg.setLayoutParams(titleParams);
		enterArg.setTextSize(25);
		layout.addView(enterArg);
		setContentView(layout);
		Process shell = null;
		try {
			Bundle b = getIntent().getExtras();
			String path = b.getString("path");
			shell= new ProcessBuilder("su").start();
			OutputStreamWriter writer=new OutputStreamWriter(shell.getOutputStream());
			BufferedReader reader=new BufferedReader(new InputStreamReader(shell.getInputStream()));
			// The shell stays open after ls, so no end of stream arrives; the echoed "done" line
			// is what ends the read loop below.
			writer.write("ls " + shellQuote(path) + "\n" + "echo done\n");
			writer.flush();
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> values = new ArrayList<>();
			do {
				String name = reader.readLine();
				if (!name.equals("done")) {
					names.add(name);
				} else
					break;
			} while (true);

			for(int q = 0; q < names.size(); q++){
				// Reuses the same shell, with "all" as the end marker for this file's output.
				writer.write("cat " + shellQuote(path + "/" + names.get(q)) + "\n" + "echo all\n");
				writer.flush();
				// Only the last line before the marker is kept, so a file holding "1 2\n3" shows
				// "3", and an empty file gives "".
				String value = "";
				do {
					String line = reader.readLine();
					if (!line.equals("all")) {
						value = line;
					} else
						break;
				} while (true);
				values.add(value);
			}
			// Runs only after every file has been read, since all reads share this one process.
			shell.destroy();
			writer.close();
			reader.close();

			LinearLayout.LayoutParams paramsList=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			paramsList.setMargins(50, 50, 50, 50);
			ListView listView = new ListView(this);
			listView.setLayoutParams(paramsList);
			layout.addView(listView);
			// names and values line up by index, which the adapter and the click handler both rely
			// on.
			listView.setAdapter(new GovListAdapter(names, values));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					View rootView = LayoutInflater.from(GovSet.this).inflate(R.layout.simple_edittext, null);
					final EditText et = rootView.findViewById(R.id.simple_edittext);
					// The dialog opens with the current value, so applying without editing writes
					// it back unchanged.
					et.setText(values.get(position));
					et.setHint(R.string.arg_nr);
					new AlertDialog.Builder(GovSet.this)
							.setTitle(names.get(position))
							.setView(rootView)
							.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The value and the target path are both single-quoted, so
									// spaces or shell characters in them reach echo as literal
									// text.
									ShellUtil.run("echo " + shellQuote(et.getText().toString()) + " > " + shellQuote(path + "/" + names.get(position)), true);
									// Finishing and starting a fresh copy with the same path
									// re-reads every file, so the list shows the value just
									// written.
									activity.finish();
									startActivity(new Intent(GovSet.this, GovSet.class).putExtra("path",path));
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create()
							.show();
				}
			});
		} catch (Exception e) {
			// destroy also closes the shell's streams
			if (shell != null) shell.destroy();
			ToastHelper.showToast(this, getString(R.string.fetch_error));
		}
	}

	/**
	 * Wraps s in single quotes and turns each inner quote into '\'' (close, escaped quote,
	 * reopen), so it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Row count follows names.size(), and getItem returns null, so rows are reached by position in
	 * the two lists.
	 */
	public class GovListAdapter extends BaseAdapter {
		List<String> names;
		List<String> values;

		public GovListAdapter(List<String> names, List<String> values) {
			this.names = names;
			this.values = values;
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; the recycled view in convertView is never reused.
			convertView = LayoutInflater.from(GovSet.this).inflate(R.layout.govlist, null);
			TextView name = convertView.findViewById(R.id.gov_name);
			TextView arg = convertView.findViewById(R.id.gov_arg);
			arg.setText(values.get(position));
			name.setText(names.get(position));
			return convertView;
		}
	}
}

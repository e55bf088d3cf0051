package xzr.La.systemtoolbox.ui.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.AtSeparatedCodec;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.services.TodoService;

public class TimetodoActivity extends BaseActivity
{
	ListView taskList;
	EditText timeInput;
	EditText contentInput;
	EditText cmdInput;
	Spinner repeatSpinner;
	Spinner timeUnitSpinner;
	Spinner actionSpinner;
	Switch ttdSwitch;
	AlertDialog addDialog;
	/**
	 * Editor for the "ttd" file, separate from BaseActivity's editor; each write here is followed
	 * by commit.
	 */
	SharedPreferences.Editor prefsEditor2;
	SharedPreferences prefs;
	/**
	 * The dialog is built once in onCreate, so its fields keep the values from the previous entry.
	 */
	public void add(View v)
	{
		addDialog.show();
	}
	public void loadTasks()
	{
		// The rows follow the order of the stored lists, so a row's position is also its index in
		// every list; the loop assumes the lists are the same length as idlist.
		ArrayList<Object> idlist = AtSeparatedCodec.decodeList(prefs.getString("id", ""));
		ArrayList<Object> namelist = AtSeparatedCodec.decodeList(prefs.getString("name", ""));
		ArrayList<Object> typelist = AtSeparatedCodec.decodeList(prefs.getString("type", ""));
		ArrayList<String> taskNames = new ArrayList<>();
		for(int i = 0;i<idlist.size();i++)
		{
			// Type values come back as decoded objects, so the stored boolean is compared by its
			// text "true".
			taskNames.add((typelist.get(i).toString().equals("true") ? "[循环任务]" : "[单次任务]") + namelist.get(i));
		}
		taskList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, taskNames));
		taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The lists are read again when the click happens, so the index matches what is
				// stored now.
				ArrayList<Object> idlist = AtSeparatedCodec.decodeList(prefs.getString("id", ""));
				ArrayList<Object> actionlist = AtSeparatedCodec.decodeList(prefs.getString("action", ""));
				ArrayList<Object> namelist = AtSeparatedCodec.decodeList(prefs.getString("name", ""));
				ArrayList<Object> typelist = AtSeparatedCodec.decodeList(prefs.getString("type", ""));
				ArrayList<Object> surunlist = AtSeparatedCodec.decodeList(prefs.getString("su", ""));
				// The alarm can only be cancelled if this matches the PendingIntent that was
				// scheduled, so the same action string and the same id as request code are rebuilt
				// here.
				Intent intent = new Intent(actionlist.get(position).toString());
				PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), Integer.parseInt(idlist.get(position).toString()), intent,  PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				am.cancel(pi);
				// The same index is removed from all five lists to keep their entries lined up.
				idlist.remove(position);
				actionlist.remove(position);
				namelist.remove(position);
				typelist.remove(position);
				surunlist.remove(position);
				prefsEditor2.putString("id", AtSeparatedCodec.encodeList(idlist));
				prefsEditor2.putString("action", AtSeparatedCodec.encodeList(actionlist));
				prefsEditor2.putString("name", AtSeparatedCodec.encodeList(namelist));
				prefsEditor2.putString("type", AtSeparatedCodec.encodeList(typelist));
				prefsEditor2.putString("su", AtSeparatedCodec.encodeList(surunlist));
				prefsEditor2.commit();
				startService(new Intent(getApplicationContext(), TodoService.class));
				loadTasks();
				return false;
			}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timetodo);
		prefs = getSharedPreferences("ttd", Activity.MODE_PRIVATE);
		prefsEditor2 = prefs.edit();
		View dialogView = LayoutInflater.from(this).inflate(R.layout.timetodo_dialog, null);
		ttdSwitch = findViewById(R.id.timetodoSwitch1);
		timeInput = dialogView.findViewById(R.id.timetododialogEditText1);
		contentInput = dialogView.findViewById(R.id.timetododialogEditText2);
		cmdInput = dialogView.findViewById(R.id.timetododialogEditText3);
		taskList = findViewById(R.id.timetodoListView1);
		repeatSpinner = dialogView.findViewById(R.id.timetododialogSpinner1);
		timeUnitSpinner = dialogView.findViewById(R.id.timetododialogSpinner2);
		actionSpinner = dialogView.findViewById(R.id.timetododialogSpinner3);
		// Positions are used in the dialog: repeat 0 means repeating and 1 means a single run;
		// unit 0, 1 and 2 mean hours, minutes and seconds; action 2 shows the custom command
		// field.
		final String repeats[] = {"每","过"};
		repeatSpinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,repeats));
		final String times[] = {"小时","分钟","秒"};
		timeUnitSpinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,times));
		final String actions[] = {"fstrim /data","关机","自定义命令"};
		actionSpinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,actions));
		actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					if(pos==2)
					{
						cmdInput.setVisibility(View.VISIBLE);
					}
					else
					{
						cmdInput.setVisibility(View.GONE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent){}
			});

		if(prefs.getBoolean("ttd", false))
		{
			ttdSwitch.setChecked(true);
		}
		addDialog = new AlertDialog.Builder(this).setTitle("加入任务").setView(dialogView).setPositiveButton("确认", new DialogInterface.OnClickListener(){
			@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					try
					{
						// A blank or non-numeric value throws here, before anything is stored or
						// scheduled, and the catch shows an error toast.
						long time = Long.parseLong(timeInput.getText().toString());
						String content = contentInput.getText().toString();
						long nowtime = System.currentTimeMillis();
						// Keeps only the low 32 bits of the clock; for example, 4294967396 ms
						// becomes 100. The result is both the request code and the suffix of the
						// action.
						int id = (int) nowtime;
						// For example, 2 with hours selected gives 2*60*60*1000 = 7,200,000 ms.
						if (timeUnitSpinner.getSelectedItemPosition() == 0)
						{
							time = time * 60 * 60 * 1000;
						}
						if (timeUnitSpinner.getSelectedItemPosition() == 1)
						{
							time = time * 60 * 1000;
						}
						if (timeUnitSpinner.getSelectedItemPosition() == 2)
						{
							time = time * 1000;
						}
						String su_action = "";
						// With an ArrayAdapter the item id equals the position, so 0, 1 and 2
						// match the three action choices.
						if (actionSpinner.getSelectedItemId() == 0)
						{
							su_action = "fstrim -v /data";
						}
						if (actionSpinner.getSelectedItemId() == 1)
						{
							su_action = "reboot -p";
						}
						if (actionSpinner.getSelectedItemId() == 2)
						{
							su_action = cmdInput.getText().toString();
						}

						Intent intent = new Intent("La.systemtools." + id);
						PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
						// Clears any alarm already tied to the same action and id before one is
						// scheduled below.
						am.cancel(pi);
						ArrayList<Object> idlist = AtSeparatedCodec.decodeList(prefs.getString("id", ""));
						idlist.add(id);
						prefsEditor2.putString("id", AtSeparatedCodec.encodeList(idlist));
						prefsEditor2.commit();
						ArrayList<Object> actionlist = AtSeparatedCodec.decodeList(prefs.getString("action", ""));
						actionlist.add("La.systemtools." + id);
						prefsEditor2.putString("action", AtSeparatedCodec.encodeList(actionlist));
						prefsEditor2.commit();

						ArrayList<Object> namelist = AtSeparatedCodec.decodeList(prefs.getString("name", ""));
						ArrayList<Object> surunlist = AtSeparatedCodec.decodeList(prefs.getString("su", ""));
						String amountText = timeInput.getText().toString();
						ArrayList<Object> typelist = AtSeparatedCodec.decodeList(prefs.getString("type", ""));
						if (repeatSpinner.getSelectedItemPosition() == 0)
						{
							if (timeUnitSpinner.getSelectedItemPosition() == 0)
							{
								namelist.add(content + "(" + "每" + amountText + "小时执行一次" + ")");
							}
							if (timeUnitSpinner.getSelectedItemPosition() == 1)
							{
								namelist.add(content + "(" + "每" + amountText + "分钟执行一次" + ")");
							}
							if (timeUnitSpinner.getSelectedItemPosition() == 2)
							{
								namelist.add(content + "(" + "每" + amountText + "秒执行一次" + ")");
							}
							typelist.add(true);
							// The first run is at now plus the delay, and it repeats at that same
							// interval; for example, 5 minutes fires every 300,000 ms.
							am.setRepeating(AlarmManager.RTC_WAKEUP, nowtime + time, time, pi);
						}
						if (repeatSpinner.getSelectedItemPosition() == 1)
						{
							// A single run is labelled with the target month, day, hour and minute
							// instead of the interval.
							SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日HH时mm分");
							long timepoint = nowtime + time;
							namelist.add(content + "(" + "到" + dateFormat.format(timepoint) + "后执行" + ")");
							typelist.add(false);
							am.set(AlarmManager.RTC_WAKEUP, timepoint, pi);
						}
						// Stores the command for the selected action at the same index as the id
						// and name added above.
						surunlist.add(su_action);
						prefsEditor2.putString("su", AtSeparatedCodec.encodeList(surunlist));
						prefsEditor2.commit();
						prefsEditor2.putString("name", AtSeparatedCodec.encodeList(namelist));
						prefsEditor2.commit();
						prefsEditor2.putString("type", AtSeparatedCodec.encodeList(typelist));
						prefsEditor2.commit();
						// The service is started again after every change to the task lists.
						startService(new Intent(TimetodoActivity.this, TodoService.class));
						loadTasks();
					}
					catch (Exception e)
					{
						ToastHelper.showToast(TimetodoActivity.this, "出错了");
					}
				}
			}).setNegativeButton("取消", null).create();
		ttdSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ttdSwitch.isChecked()) {
					prefsEditor2.putBoolean("ttd", true);
					prefsEditor2.commit();
					startService(new Intent(TimetodoActivity.this, TodoService.class));
				} else {
					prefsEditor2.putBoolean("ttd", false);
					prefsEditor2.commit();
					startService(new Intent(TimetodoActivity.this, TodoService.class));
				}
			}
		});
		loadTasks();
	}
}

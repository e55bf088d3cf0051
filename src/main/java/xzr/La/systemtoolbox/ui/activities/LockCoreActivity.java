/*
 * Shows a switch per CPU core, cpu0 to cpu9, seeded by probing sysfs in a root shell, and writes
 * the chosen set of online cores back on each switch click. There are two write paths. With the
 * q-mode box checked, the cores to take offline go as one bitmask into msm_thermal core_control;
 * otherwise each core's online file is written directly. State is shared through the switches and
 * through the sharedPrefs keys "use_q_mode" and "shcmd". The latter holds a script snapshot built
 * from the switches when its box is clicked. onCreate must bind the views before initCpuSwitches
 * probes and installs listeners, because the listeners read those fields.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class LockCoreActivity extends BaseActivity {

      /**
       * Switch N stands for core N, and checked means the core should be online. Each layout id
       * ends in the core's bit value in getOfflineCpuMask, from 1 for cpu0 up to 512 for cpu9.
       */
      Switch cpu0Switch;
      Switch cpu1Switch;
      Switch cpu2Switch;
      Switch cpu3Switch;
      Switch cpu4Switch;
      Switch cpu5Switch;
      Switch cpu6Switch;
      Switch cpu7Switch;
      Switch cpu8Switch;
      Switch cpu9Switch;
      /**
       * qModeCheckBox mirrors the "use_q_mode" preference and picks the write path.
       * shellCommandCheckBox starts checked when a "shcmd" string is stored. lockOnBootCheckBox
       * shows whether cpu0's online file is read-only, and toggles all ten files between 444 and
       * 644.
       */
      CheckBox qModeCheckBox;
      CheckBox shellCommandCheckBox;
      CheckBox lockOnBootCheckBox;

      @Override
      public void onCreate(Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_lockcore);

            cpu0Switch = findViewById(R.id.gtshSwitch1);
            cpu1Switch = findViewById(R.id.gtshSwitch2);
            cpu2Switch = findViewById(R.id.gtshSwitch4);
            cpu3Switch = findViewById(R.id.gtshSwitch8);
            cpu4Switch = findViewById(R.id.gtshSwitch16);
            cpu5Switch = findViewById(R.id.gtshSwitch32);
            cpu6Switch = findViewById(R.id.gtshSwitch64);
            cpu7Switch = findViewById(R.id.gtshSwitch128);
            cpu8Switch = findViewById(R.id.gtshSwitch256);
            cpu9Switch = findViewById(R.id.gtshSwitch512);
            qModeCheckBox = findViewById(R.id.gtshCheckBox1);
            shellCommandCheckBox = findViewById(R.id.gtshCheckBox2);
            lockOnBootCheckBox = findViewById(R.id.gtshCheckBox3);

            // Restoring q mode before the probe hides lockOnBootCheckBox from the start, matching
            // what the qModeCheckBox listener does on a click, so the saved mode and the layout
            // agree. The default false leaves both widgets in their layout state.
            if (sharedPrefs.getBoolean("use_q_mode", false))
            {
                  qModeCheckBox.setChecked(true);
                  lockOnBootCheckBox.setVisibility(View.GONE);
            }

            // initCpuSwitches both probes the hardware and installs the listeners. If the probe
            // fails it calls finish(), which only schedules closing, so setupShellCommandCheckBox
            // still runs afterwards.
            initCpuSwitches();
            setupShellCommandCheckBox();
      }

      /**
       * One su shell is opened and reused for every probe. Each probe writes a short script and
       * then reads its reply lines in the same order, so the reads must match the scripts exactly.
       * Each core's script prints "1" followed by the online file's contents when the file exists,
       * or just "0" when it does not. After the core probes, cpu0's permissions seed
       * lockOnBootCheckBox, and only then are the click listeners attached, so they read switches
       * already set by the probe.
       */
      public void initCpuSwitches()
      {

            //cpu core status
            Process process = null;
            try
            {
                  // Merging stderr into stdout means an error message from cat arrives on the same
                  // reader and is read as the state line; since it is not "1", the switch stays
                  // unchecked. If the shell ends early, readLine returns null and the equals call
                  // throws into the catch below.
                  process = new ProcessBuilder("su").redirectErrorStream(true).start();
                  OutputStreamWriter outputStreamWriter = new OutputStreamWriter(process.getOutputStream());
                  BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                  //cpu0
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu0/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  // Reply "1" means the file exists: the switch is made visible and a second line,
                  // the file's content, decides the checked state. For example, content "0" leaves
                  // it visible but unchecked. Reply "0" reads no second line and marks the switch
                  // checked, so a core without an online file counts as online in both
                  // getOfflineCpuMask and buildCpuOnlineCommand. The nine blocks below repeat this
                  // for cpu1 to cpu9.
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu0Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu0Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu0Switch.setChecked(true);
                  }
                  //cpu1
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu1/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  // This read relies on the cpu0 block having consumed exactly its one or two
                  // lines. An online file with more lines would shift every later reply by one.
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu1Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu1Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu1Switch.setChecked(true);
                  }
                  //cpu2
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu2/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu2Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu2Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu2Switch.setChecked(true);
                  }
                  //cpu3
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu3/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu3Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu3Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu3Switch.setChecked(true);
                  }
                  //cpu4
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu4/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu4Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu4Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu4Switch.setChecked(true);
                  }
                  //cpu5
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu5/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu5Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu5Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu5Switch.setChecked(true);
                  }

                  //cpu6
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu6/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu6Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu6Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu6Switch.setChecked(true);
                  }
                  //cpu7
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu7/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu7Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu7Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu7Switch.setChecked(true);
                  }
                  //cpu8
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu8/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu8Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu8Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu8Switch.setChecked(true);
                  }
                  //cpu9
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu9/online\"\nif [ -f $path ]\nthen\necho 1\ncat $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        cpu9Switch.setVisibility(View.VISIBLE);
                        if (inputReader.readLine().equals("1"))
                        {
                              cpu9Switch.setChecked(true);
                        }
                  }
                  else
                  {
                        cpu9Switch.setChecked(true);
                  }

                  //cpu-core-0-permission
                  outputStreamWriter.write("path=\"/sys/devices/system/cpu/cpu0/online\"\nif [ -f $path ]\nthen\necho 1\nls -l $path\nelse\necho 0\nfi\n");
                  outputStreamWriter.flush();
                  if (inputReader.readLine().equals("1"))
                  {
                        if (inputReader.readLine().startsWith("-r-"))
                        {
                              lockOnBootCheckBox.setChecked(true);
                        }
                  }
                  // The shell is closed only after the last probe because all eleven scripts share
                  // it; destroy ends the su process once its replies have been consumed.
                  inputReader.close();
                  process.destroy();
            }
            catch (Exception e1)
            {
                  // A probe cut short leaves later switches unchecked, which would offline those
                  // cores: report it and close. destroy also closes the shell's streams.
                  if (process != null) process.destroy();
                  ToastHelper.showToast(this, getString(R.string.fetch_error));
                  finish();
            }

            // One listener serves all ten switches. On every click it rewrites the state of all
            // cores from the current switches, not just the clicked one. The mode is read at click
            // time, so toggling qModeCheckBox changes only how the next click is applied.
            View.OnClickListener cpuTickerListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View view)
                  {

                        if (qModeCheckBox.isChecked())
                        {
                              String command = "";
                              // In the q-mode script, core_control's enabled and cpus_offlined
                              // files are each opened to 666 for the write and set back to 444
                              // afterwards. The written value is the offline mask; for example,
                              // cpu2 and cpu5 unchecked gives 4 + 32 = 36, written as "echo 36 >
                              // $path".
                              command += "path=\"/sys/module/msm_thermal/core_control/enabled\"\n".
                                      concat("chmod 666 $path\n").
                                      concat("echo 1 > $path\n").
                                      concat("chmod 444 $path\n").
                                      concat("path=\"/sys/module/msm_thermal/core_control/cpus_offlined\"\n").
                                      concat("chmod 666 $path\n").
                                      concat("echo ").
                                      concat(String.valueOf(getOfflineCpuMask())).
                                      concat(" > $path\n").
                                      concat("chmod 444 $path");
                              ShellUtil.run(command, true);
                        }
                        else
                        {
                              // On the direct path every core's online file gets an explicit 1 or
                              // 0; see buildCpuOnlineCommand.
                              ShellUtil.run(buildCpuOnlineCommand(), true);
                        }
                  }
            };

            cpu0Switch.setOnClickListener(cpuTickerListener);
            cpu1Switch.setOnClickListener(cpuTickerListener);
            cpu2Switch.setOnClickListener(cpuTickerListener);
            cpu3Switch.setOnClickListener(cpuTickerListener);
            cpu4Switch.setOnClickListener(cpuTickerListener);
            cpu5Switch.setOnClickListener(cpuTickerListener);
            cpu6Switch.setOnClickListener(cpuTickerListener);
            cpu7Switch.setOnClickListener(cpuTickerListener);
            cpu8Switch.setOnClickListener(cpuTickerListener);
            cpu9Switch.setOnClickListener(cpuTickerListener);

            // Only the preference and the lock box's visibility change here; no core state is
            // rewritten until the next switch click. commit writes the preference synchronously,
            // so the mode is kept even if the activity closes right after.
            qModeCheckBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        if (qModeCheckBox.isChecked()) {
                              prefsEditor.putBoolean("use_q_mode", true);
                              lockOnBootCheckBox.setVisibility(View.GONE);
                        }
                        else {
                              prefsEditor.putBoolean("use_q_mode", false);
                              lockOnBootCheckBox.setVisibility(View.VISIBLE);
                        }
                        prefsEditor.commit();
              }
            });


            // The lock box changes only file modes: 444 removes the owner's write bit from the
            // cpu0 to cpu9 online files, and 644 restores it. The loop covers all ten indexes
            // whether or not a core's file exists. buildCpuOnlineCommand sets each file to 644
            // before writing it and does not set 444 again afterwards.
            lockOnBootCheckBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        boolean checked = lockOnBootCheckBox.isChecked();
                        String command = "";
                        if (checked)
                        {
                              for (int i = 0; i <= 9; i++)
                              {
                                    command += "chmod 444 /sys/devices/system/cpu/cpu" + i + "/online\n";
                              }
                        }
                        else
                        {
                              for (int i = 0; i <= 9; i++)
                              {
                                    command += "chmod 644 /sys/devices/system/cpu/cpu" + i + "/online\n";
                              }
                        }
                        ShellUtil.run(command, true);
                  }
            });


      }

      /**
       * Bit i, worth 2 to the power i, is set when core i's switch is unchecked, so the result
       * ranges from 0 (all online) to 1023 (all offline). For example, cpu0 and cpu9 unchecked
       * gives 1 + 512 = 513. Cores whose online file was missing were checked by the probe and add
       * no bit.
       */
      public int getOfflineCpuMask()
      {
            int result = 0;

            if (!cpu0Switch.isChecked())
            {
                  result += 1;
            }
            if (!cpu1Switch.isChecked())
            {
                  result += 2;
            }
            if (!cpu2Switch.isChecked())
            {
                  result += 4;
            }
            if (!cpu3Switch.isChecked())
            {
                  result += 8;
            }
            if (!cpu4Switch.isChecked())
            {
                  result += 16;
            }
            if (!cpu5Switch.isChecked())
            {
                  result += 32;
            }
            if (!cpu6Switch.isChecked())
            {
                  result += 64;
            }
            if (!cpu7Switch.isChecked())
            {
                  result += 128;
            }
            if (!cpu8Switch.isChecked())
            {
                  result += 256;
            }
            if (!cpu9Switch.isChecked())
            {
                  result += 512;
            }

            return result;
      }

      /**
       * Emits two lines per core, cpu0 to cpu9, twenty in all. First comes a chmod 644 so the
       * write is permitted even after the lock box set 444, then echo 1 for a checked switch or
       * echo 0 for an unchecked one. For example, only cpu3 unchecked yields "echo 0 >
       * /sys/devices/system/cpu/cpu3/online" and echo 1 for the other nine. The string ends with a
       * newline, so further lines can be appended directly, as setupShellCommandCheckBox does.
       */
      public String buildCpuOnlineCommand()
      {
            String command = "";

            if (cpu0Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu0/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu0/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu0/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu0/online\n");
            }

            if (cpu1Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu1/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu1/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu1/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu1/online\n");
            }

            if (cpu2Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu2/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu2/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu2/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu2/online\n");
            }

            if (cpu3Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu3/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu3/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu3/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu3/online\n");
            }

            if (cpu4Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu4/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu4/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu4/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu4/online\n");
            }

            if (cpu5Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu5/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu5/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu5/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu5/online\n");
            }

            if (cpu6Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu6/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu6/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu6/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu6/online\n");
            }

            if (cpu7Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu7/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu7/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu7/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu7/online\n");
            }

            if (cpu8Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu8/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu8/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu8/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu8/online\n");
            }

            if (cpu9Switch.isChecked())
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu9/online\n")
                          .concat("echo 1 > /sys/devices/system/cpu/cpu9/online\n");
            }
            else
            {
                  command += ""
                          .concat("chmod 644 /sys/devices/system/cpu/cpu9/online\n")
                          .concat("echo 0 > /sys/devices/system/cpu/cpu9/online\n");
            }


            return command;
      }

      /**
       * Any stored "shcmd" string, even an empty one, starts the box checked. A click rebuilds or
       * removes that string. It is a snapshot: later switch clicks do not update it, so it changes
       * only through this box.
       */
      public void setupShellCommandCheckBox()
      {
            if (sharedPrefs.getString("shcmd", null) != null)
            {
                  shellCommandCheckBox.setChecked(true);
            }
            shellCommandCheckBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view)
                  {
                        // With MainActivity.readyFlag false the click is undone: the need_donate
                        // message is shown, the box is unchecked and any stored "shcmd" is
                        // removed, so a checked box and a stored script stay together.
                        if (MainActivity.readyFlag)
                        {
                              if (shellCommandCheckBox.isChecked())
                              {
                                    // This is the same q-mode script as in the switch listener,
                                    // except that the last chmod line also ends in a newline.
                                    if (qModeCheckBox.isChecked())
                                    {
                                          String command = "";
                                          command += "path=\"/sys/module/msm_thermal/core_control/enabled\"\n".
                                                  concat("chmod 666 $path\n").
                                                  concat("echo 1 > $path\n").
                                                  concat("chmod 444 $path\n").
                                                  concat("path=\"/sys/module/msm_thermal/core_control/cpus_offlined\"\n").
                                                  concat("chmod 666 $path\n").
                                                  concat("echo ").
                                                  concat(String.valueOf(getOfflineCpuMask())).
                                                  concat(" > $path\n").
                                                  concat("chmod 444 $path\n");
                                          prefsEditor.putString("shcmd", command);
                                    }
                                    else
                                    {
                                          // The chmod 444 lines are appended after
                                          // buildCpuOnlineCommand's writes, because that command
                                          // sets each file to 644 first. Placed before it, the
                                          // lock would be undone by the same script. Nothing is
                                          // appended when lockOnBootCheckBox is unchecked, leaving
                                          // the files at 644.
                                          String command = "";
                                          if (lockOnBootCheckBox.isChecked())
                                          {
                                                for (int i = 0; i <= 9; i++)
                                                {
                                                      command += "chmod 444 /sys/devices/system/cpu/cpu" + i + "/online\n";
                                                }
                                          }
                                          prefsEditor.putString("shcmd", buildCpuOnlineCommand() + command);
                                    }
                              }
                              else
                              {
                                    prefsEditor.remove("shcmd");
                              }
                        }
                        else
                        {
                              ToastHelper.showToast(LockCoreActivity.this, getResources().getString(R.string.need_donate));
                              shellCommandCheckBox.setChecked(false);
                              prefsEditor.remove("shcmd");
                        }
                        // A single commit covers every branch above, whether a string was stored
                        // or removed.
                        prefsEditor.commit();
                  }
            });
      }
}

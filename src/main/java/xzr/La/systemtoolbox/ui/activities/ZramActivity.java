/*
 * Lets the user view and set zram swap, a swap file at /data/swap.La and vm.swappiness through
 * three sliders, using su shells. On creation a background SwapsLoader reads /proc/swaps and the
 * current swappiness, then posts the parsed values to the UI thread to position the sliders.
 * Releasing a size slider starts a ZramSizeTask or SwapFileTask on a new thread; the task shows
 * the blocking progress dialog, runs the shell commands and dismisses the dialog. Releasing the
 * swappiness slider writes the mapped value directly. The checkbox saves the same settings as a
 * shell script under the "zram" preference and asks MagiskInstaller to rewrite its init scripts.
 */
package xzr.La.systemtoolbox.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.magisk.MagiskInstaller;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ZramActivity extends BaseActivity {
    SeekBar partitionSeekBar, swapFileSeekBar, swappinessSeekBar;
    TextView swappinessLabel, partitionSizeText, swapFileSizeText;
    /**
     * Shown by both size tasks while their commands run; onCreate builds it as non-cancelable.
     */
    AlertDialog progressDialog;
    CheckBox zramCheckBox;

    /**
     * Splits on spaces and tabs and drops empty pieces, so runs of separators collapse. For
     * example, "/dev/block/zram0  partition\t524288" gives [/dev/block/zram0, partition, 524288].
     * The loop walks one character at a time and ends only when substring runs past the end and
     * throws, which the catch turns into a break.
     */
    ArrayList<String> splitWords(String text) {
        ArrayList<String> words = new ArrayList<>();
        String word = "";
        for (int i = 0; true; i++) {
            try {
                String s = text.substring(i, i + 1);
                if (s.equals(" ") || s.equals("") || s.equals("\t")) {
                    if (!word.equals("")) words.add(word);
                    word = "";
                } else {
                    word = word + s;
                }
            } catch (Exception e) {
                break;
            }
        }
        // Adds the last word, which has no trailing separator to flush it.
        if (!word.equals("")) words.add(word);
        return words;
    }

    /**
     * Gives the label for each of the seven swappiness slider positions, 0 to 6; any other
     * position gets an empty string.
     */
    String getSwappinessLabel(int value) {
        switch (value) {
            case 0:
                return "基本不使用虚拟内存";
            case 1:
                return "尽可能的不使用虚拟内存";
            case 2:
                return "偏重于使用内存";
            case 3:
                return "相对平衡";
            case 4:
                return "偏重于使用虚拟内存";
            case 5:
                return "积极的使用虚拟内存";
            case 6:
                return "尽量使用虚拟内存";
        }
        return "";
    }

    /**
     * Maps a slider position to the value written to /proc/sys/vm/swappiness; for example, 3 gives
     * 60. SwapsLoader maps these same seven values back to positions. Anything outside 0 to 6
     * gives 0.
     */
    int getSwappinessValue(int value) {
        switch (value) {
            case 0:
                return 10;
            case 1:
                return 25;
            case 2:
                return 45;
            case 3:
                return 60;
            case 4:
                return 75;
            case 5:
                return 85;
            case 6:
                return 95;
        }
        return 0;
    }

    /**
     * Takes one /proc/swaps row split into words: filename, type, size in KiB, used, priority.
     * Column 1 selects which slider the row fills, and size/1024 gives whole megabytes, so 524288
     * becomes 512MB. Rows of any other type are ignored.
     */
    void updateSwapInfo(ArrayList<String> info) {
        if (info.get(1).equals("file")) {
            try {
                // A file swap is shown as this app's only when /data/swap.La exists. When the
                // check prints 0, the row is treated as another tool's and a message asks the user
                // to turn that swap off first.
                String result = ShellUtil.run("if [ -e /data/swap.La ]\n" +
                        "then\n" +
                        "echo 1\n" +
                        "else\n" +
                        "echo 0\n" +
                        "fi", true);
                if (result.equals("0")) {
                    swapFileSizeText.setText("请先关闭其他工具开启的Swap！");
                } else {
                    swapFileSizeText.setText((Integer.parseInt(info.get(2)) / 1024) + "MB");
                    // setProgress clamps at the slider maximum of 1024, so a larger swap shows its
                    // real size in the text while the bar stops at the end.
                    swapFileSeekBar.setProgress(Integer.parseInt(info.get(2)) / 1024);
                }
            } catch (Exception e) {
                swapFileSizeText.setText("获取失败！");
            }
        }
        if (info.get(1).equals("partition")) {
            try {
                partitionSizeText.setText((Integer.parseInt(info.get(2)) / 1024) + "MB");
                partitionSeekBar.setProgress(Integer.parseInt(info.get(2)) / 1024);
            } catch (Exception e) {
                partitionSizeText.setText("获取失败！");
            }
        }
    }

    /**
     * Runs on its own thread so the blocking shell reads stay off the UI thread; every view change
     * is posted back with runOnUiThread.
     */
    class SwapsLoader implements Runnable {
        @Override
        public void run() {
            try {
                final Process process = new ProcessBuilder("su").start();
                final OutputStreamWriter outputStream = new OutputStreamWriter(process.getOutputStream());
                final BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
                final BufferedReader errStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // The exit makes the shell end after printing, so both streams reach end of input
                // and the readLine calls below return.
                outputStream.write("cat /proc/swaps" + "\n" +
                        "exit" + "\n");
                outputStream.flush();
                // The first line read is the /proc/swaps header and is discarded. This branch is
                // taken only when that header arrived and the error stream ended without any
                // output.
                if (inputStream.readLine() != null && errStream.readLine() == null) {
                    // Only the first two swap rows are read, one per slider; any further rows are
                    // left unread.
                    final String line = inputStream.readLine();
                    if (line != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSwapInfo(splitWords(line));
                            }
                        });
                    }
                    final String line1 = inputStream.readLine();
                    if (line1 != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSwapInfo(splitWords(line1));
                            }
                        });
                    }
                    // The su process is released once the rows are read; the swappiness read below
                    // goes through a separate ShellUtil call.
                    process.destroy();
                    errStream.close();
                    inputStream.close();
                    // Read here, on the worker; only the parse and the views are posted.
                    final String swappinessText = ShellUtil.run("cat /proc/sys/vm/swappiness", true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int swappiness = Integer.parseInt(swappinessText);
                                int progress = 0;
                                String label;
                                // Inverse of getSwappinessValue: an exact match selects that
                                // slider position and label. Any other value, for example 100,
                                // puts the slider in the middle at 3 with a prompt to slide.
                                switch (swappiness) {
                                    case 10:
                                        progress = 0;
                                        label = "基本不使用虚拟内存";
                                        break;
                                    case 25:
                                        progress = 1;
                                        label = "尽可能的不使用虚拟内存";
                                        break;
                                    case 45:
                                        progress = 2;
                                        label = "偏重于使用内存";
                                        break;
                                    case 60:
                                        progress = 3;
                                        label = "相对平衡";
                                        break;
                                    case 75:
                                        progress = 4;
                                        label = "偏重于使用虚拟内存";
                                        break;
                                    case 85:
                                        progress = 5;
                                        label = "积极的使用虚拟内存";
                                        break;
                                    case 95:
                                        progress = 6;
                                        label = "尽量使用虚拟内存";
                                        break;
                                    default:
                                        progress = 3;
                                        label = "滑动来调整使用优先级";
                                }
                                // setProgress fires onProgressChanged, which writes the stock
                                // label for the position, so the chosen label is set afterwards to
                                // win.
                                swappinessSeekBar.setProgress(progress);
                                swappinessLabel.setText(label);
                            } catch (Exception e) {
                                // Reached when the reading is not a plain integer.
                                swappinessLabel.setText("获取失败！");
                            }
                        }
                    });
                } else {
                    // Reached when there was no header or there was some error output: both size
                    // labels show a failure, and the process and its streams are released.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            partitionSizeText.setText("获取失败！");
                            swapFileSizeText.setText("获取失败!");
                        }
                    });
                    process.destroy();
                    inputStream.close();
                    outputStream.close();
                    errStream.close();
                }
            } catch (Exception e) {
                // Reached when su fails to start or its output cannot be read; it shows the same
                // failure labels.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        partitionSizeText.setText("获取失败！");
                        swapFileSizeText.setText("获取失败!");
                    }
                });
            }
        }
    }

    /**
     * Applies a new zram size on a fresh thread, with the progress dialog covering the run.
     */
    class ZramSizeTask implements Runnable {
        int sizeMb = 0;

        public void startWithSize(int _sizeMb) {
            // The size is stored before the thread starts, so run sees it.
            sizeMb = _sizeMb;
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Posted to the UI thread because run executes on the worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            // Megabytes become bytes for disksize, e.g. 512 gives 536870912. The slider max of
            // 1024 keeps the largest value, 1073741824, inside int range. Swap is turned off and
            // the device reset before the size is rewritten. Size 0 only turns it off.
            String zramCommands = sizeMb == 0 ? "swapoff /dev/block/zram0"
                    : "swapoff /dev/block/zram0" + "\n" +
                    "echo 1 > /sys/block/zram0/reset" + "\n" +
                    "echo " + (sizeMb * 1024 * 1024) + " > " + "/sys/block/zram0/disksize" + "\n" +
                    "mkswap /dev/block/zram0" + "\n" +
                    "swapon /dev/block/zram0";
            // Blocks this worker until the commands finish, so the dialog is dismissed only after
            // they complete.
            ShellUtil.run(zramCommands, true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Same flow as ZramSizeTask, but for the swap file at /data/swap.La.
     */
    class SwapFileTask implements Runnable {
        int sizeMb = 0;

        public void startWithSize(int _sizeMb) {
            sizeMb = _sizeMb;
            new Thread(this).start();
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            // The old file is turned off and deleted before dd writes sizeMb blocks of 1 MiB; for
            // example, 256 gives a 256 MiB file that mkswap then formats. Size 0 only turns off
            // and deletes the file.
            String swapFileCommands = sizeMb == 0 ? "swapoff /data/swap.La" + "\n" +
                    "rm -rf /data/swap.La"
                    : "swapoff /data/swap.La" + "\n" +
                    "rm -rf /data/swap.La" + "\n" +
                    "dd if=/dev/zero of=/data/swap.La bs=1m count=" + sizeMb + "\n" +
                    "mkswap /data/swap.La" + "\n" +
                    "swapon /data/swap.La";
            ShellUtil.run(swapFileCommands, true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zram);

        partitionSizeText = findViewById(R.id.zramTextView1);
        swapFileSizeText = findViewById(R.id.textView23);
        swappinessLabel = findViewById(R.id.textView25);
        zramCheckBox = findViewById(R.id.checkBox);
        // The checkbox starts checked when a zram script is stored, that is, when the entry
        // differs from the default 233 returned for a missing key.
        if (!sharedPrefs.getString("zram", "233").equals("233"))
            zramCheckBox.setChecked(true);
        zramCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zramCheckBox.isChecked()) {
                    // Builds the same commands the sliders run, from their current positions. For
                    // example, swappiness 3, zram 512 and file 0 give an echo of 60 to swappiness,
                    // a zram reset with disksize 536870912, then swapoff and rm for the file.
                    StringBuilder initScriptBuilder = new StringBuilder();
                    initScriptBuilder.append("echo " + getSwappinessValue(swappinessSeekBar.getProgress()) + " > /proc/sys/vm/swappiness\n");
                    if (partitionSeekBar.getProgress() != 0) {
                        initScriptBuilder.append("swapoff /dev/block/zram0\n" +
                                "echo 1 > /sys/block/zram0/reset\n" +
                                "echo " + (partitionSeekBar.getProgress() * 1024 * 1024) + " > /sys/block/zram0/disksize\n" +
                                "mkswap /dev/block/zram0\n" +
                                "swapon /dev/block/zram0\n");
                    } else {
                        initScriptBuilder.append("swapoff /dev/block/zram0\n");
                    }
                    if (swapFileSeekBar.getProgress() != 0) {
                        initScriptBuilder.append("swapoff /data/swap.La\n" +
                                "rm -rf /data/swap.La\n" +
                                "dd if=/dev/zero of=/data/swap.La bs=1m count=" + swapFileSeekBar.getProgress() + "\n" +
                                "mkswap /data/swap.La\n" +
                                "swapon /data/swap.La\n");
                    } else {
                        initScriptBuilder.append("swapoff /data/swap.La\n" +
                                "rm -rf /data/swap.La\n");
                    }
                    // Stored under the zram key; unchecking removes the key, which also leaves the
                    // checkbox unchecked on the next start.
                    prefsEditor.putString("zram", initScriptBuilder.toString());
                } else
                    prefsEditor.remove("zram");
                // commit writes synchronously, so the preference is saved before writeInitScripts
                // is called.
                prefsEditor.commit();
                MagiskInstaller.writeInitScripts();
            }
        });
        partitionSizeText.setText("0MB");
        swapFileSizeText.setText("0MB");

        // The loader posts its results to the UI thread, so they run only after onCreate returns;
        // by then the sliders and listeners below are assigned.
        new Thread(new SwapsLoader()).start();

        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(this);
        progressDialogBuilder.setTitle("请稍候...")
                .setView(LayoutInflater.from(this).inflate(R.layout.circle, null))
                .setCancelable(false);
        progressDialog = progressDialogBuilder.create();

        partitionSeekBar = findViewById(R.id.zramSeekBar1);
        swappinessSeekBar = findViewById(R.id.seekBar2);
        // Seven positions, 0 to 6, matching getSwappinessLabel and getSwappinessValue.
        swappinessSeekBar.setMax(6);
        swappinessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires for user drags and also for setProgress calls from the loader.
                swappinessLabel.setText(getSwappinessLabel(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written on a worker thread; any output from the shell is shown as a toast.
                final int swappiness = getSwappinessValue(seekBar.getProgress());
                new Thread() {
                    @Override
                    public void run() {
                        String result = ShellUtil.run("echo " + swappiness + " > /proc/sys/vm/swappiness", true);
                        if (!result.isEmpty()) xzr.La.systemtoolbox.helpers.ToastHelper.showToast(ZramActivity.this, result);
                    }
                }.start();
            }
        });
        // Both size sliders count whole megabytes, from 0 to 1024.
        partitionSeekBar.setMax(1024);
        swapFileSeekBar = findViewById(R.id.seekBar);
        swapFileSeekBar.setMax(1024);
        swapFileSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                swapFileSizeText.setText(String.valueOf(i) + "MB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release starts a task, so dragging does not run dd for every
                // intermediate size; position 0 removes the file.
                new SwapFileTask().startWithSize(seekBar.getProgress());
            }
        });
        partitionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                partitionSizeText.setText(i + "MB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Position 0 only turns zram swap off.
                new ZramSizeTask().startWithSize(seekBar.getProgress());
            }
        });
    }
}

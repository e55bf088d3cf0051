/*
 * Keeps the per-CPU frequency screen in step with the kernel. While MainActivity.currentPage is
 * "cpuN", it reads each CPU's max and min scaling frequency, governor and online flag through
 * ShellUtil once a second, then reads each extra sysfs path as root. Each value is turned into a
 * list position with IndexFinder and pushed to the buttons and switches on the UI thread, since
 * this loop runs on its own thread. The per-CPU lists are indexed by CPU number, and the three
 * custom lists are parallel by position.
 */
package xzr.La.systemtoolbox.ui.cpu;

import android.app.Activity;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.config.IndexFinder;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class CpuInfoUpdater extends Thread {
    /**
     * Indexed by CPU number, so each per-CPU list must hold at least cpuCount entries or get(i)
     * throws.
     */
    List<SelectionButton> maxFreqButtons;
    List<SelectionButton> minFreqButtons;
    List<SelectionButton> governorButtons;
    List<Switch> onlineSwitches;
    Activity activity;
    int cpuCount;
    /**
     * Per-CPU option lists that the value read from sysfs is looked up in to pick a button
     * position; the min frequency is looked up in this same max-frequency list.
     */
    List<List<String>> maxFreqValues;
    List<List<String>> governorValues;
    /**
     * Parallel with customButtons and customValues: entry i is the file read for button i, and its
     * output is looked up in customValues entry i.
     */
    ArrayList<String> sysfsPaths;
    ArrayList<SelectionButton> customButtons;
    ArrayList<List<String>> customValues;
    public CpuInfoUpdater(List<SelectionButton> maxFreqButtons,List<SelectionButton> minFreqButtons,List<SelectionButton> governorButtons,
                          List<Switch> onlineSwitches,Activity activity,int cpuCount,
                          List<List<String>> maxFreqValues,List<List<String>> governorValues,
                          ArrayList<String> sysfsPaths, ArrayList<SelectionButton> customButtons, ArrayList<List<String>> customValues)
    {
        this.maxFreqButtons = maxFreqButtons;
        this.minFreqButtons = minFreqButtons;
        this.governorButtons = governorButtons;
        this.onlineSwitches = onlineSwitches;
        this.activity = activity;
        this.cpuCount = cpuCount;
        this.maxFreqValues = maxFreqValues;
        this.governorValues = governorValues;
        this.sysfsPaths = sysfsPaths;
        this.customButtons = customButtons;
        this.customValues = customValues;
    }
    @Override
    public void run() {
        int i;
        // The page is checked once per pass, so leaving the page stops the thread after at most
        // one more pass and one sleep.
        while(MainActivity.currentPage.equals("cpuN"))
        {
            String maxFreq,minFreq,governor;
            for(i = 0;i < cpuCount;i++)
            {
                // ShellUtil.run returns the output with its trailing newline removed, so the bare
                // value is what gets looked up.
                maxFreq = ShellUtil.run("cat "+ FreqSettings.cpuSysPath+"/cpu"+i+"/cpufreq/scaling_max_freq",false);
                minFreq = ShellUtil.run("cat "+FreqSettings.cpuSysPath+"/cpu"+i+"/cpufreq/scaling_min_freq",false);
                governor = ShellUtil.run("cat "+FreqSettings.cpuSysPath+"/cpu"+i+"/cpufreq/scaling_governor",false);
                // Any output other than exactly "1", including "" when the read fails, shows the
                // CPU as offline.
                final boolean online = ShellUtil.run("cat "+FreqSettings.cpuSysPath+"/cpu"+i+"/online",false).equals("1");
                maxFreqButtons.get(i).selectOnUiThread(IndexFinder.findIndex(maxFreqValues.get(i),maxFreq),activity);
                minFreqButtons.get(i).selectOnUiThread(IndexFinder.findIndex(maxFreqValues.get(i),minFreq),activity);
                governorButtons.get(i).selectOnUiThread(IndexFinder.findIndex(governorValues.get(i),governor),activity);
                // The anonymous Runnable can only capture an effectively final copy, and i moves
                // on before the Runnable runs on the UI thread.
                final int finalI = i;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onlineSwitches.get(finalI).setChecked(online);
                    }
                });
            }
            for(i = 0;i < customButtons.size();i++)
            {
                // Custom entries are read with root, unlike the per-CPU files above.
                customButtons.get(i).selectOnUiThread(IndexFinder.findIndex(customValues.get(i),ShellUtil.run("cat "+sysfsPaths.get(i),true)),activity);
            }
            // Interruptions are ignored; only a change of page ends the loop.
            try{sleep(1000);}catch (Exception e){}
        }
    }
}

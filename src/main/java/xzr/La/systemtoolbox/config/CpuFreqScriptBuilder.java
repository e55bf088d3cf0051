package xzr.La.systemtoolbox.config;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.helpers.CpuCounter;
import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Builds a shell script that restores each CPU's current cpufreq state. The values are read now,
 * through one long-lived root shell plus separate root calls.
 */
public class CpuFreqScriptBuilder {
    /**
     * An exception stops the scan, and the script built for the CPUs finished so far is returned.
     * Zero CPUs gives an empty string.
     */
    public static String buildCpuScript() {
        String str = "";
        int cpuCount = CpuCounter.count();
        Process start = null;
        try {
            start = new ProcessBuilder("su").start();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(start.getOutputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(start.getInputStream()));
            str = "";
            for (int i = 0; i < cpuCount; i++) {
                // The governor name is also the subdirectory that holds that governor's tunables.
                String run = ShellUtil.run("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_governor", true);
                // Each command is followed by an echoed marker line that ends its output
                outputStreamWriter.write("ls " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + run + "\necho done\n");
                outputStreamWriter.flush();
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine.equals("done")) {
                        break;
                    }
                    arrayList.add(readLine);
                }
                // Each tunable read ends at its own "all" marker. Only the last line before the
                // marker is kept, so a multi-line value keeps just its final line.
                for (int i2 = 0; i2 < arrayList.size(); i2++) {
                    outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + run + "/" + ((String) arrayList.get(i2)) + "\necho all\n");
                    outputStreamWriter.flush();
                    String str2 = "";
                    while (true) {
                        String readLine2 = bufferedReader.readLine();
                        if (readLine2.equals("all")) {
                            break;
                        }
                        str2 = readLine2;
                    }
                    arrayList2.add(str2);
                }
                Log.e("count", arrayList.toString() + arrayList2.toString());
                // The governor is written first: its tunables directory exists only while it is
                // active, and switching to it resets them. The names and values were filled in the
                // same order, so index i3 pairs a tunable name with its value.
                str = str + "echo \"" + run + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_governor\n";
                for (int i3 = 0; i3 < arrayList.size(); i3++) {
                    str = str + "echo \"" + ((String) arrayList2.get(i3)) + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + run + "/" + ((String) arrayList.get(i3)) + "\n";
                }
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_max_freq\necho ok\n");
                outputStreamWriter.flush();
                String str3 = "";
                while (true) {
                    String readLine3 = bufferedReader.readLine();
                    if (readLine3.equals("ok")) {
                        break;
                    }
                    str3 = readLine3;
                }
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_min_freq\necho ok\n");
                outputStreamWriter.flush();
                String str4 = "";
                while (true) {
                    String readLine4 = bufferedReader.readLine();
                    if (readLine4.equals("ok")) {
                        break;
                    }
                    str4 = readLine4;
                }
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\necho ok\n");
                outputStreamWriter.flush();
                String str5 = "";
                while (true) {
                    String readLine5 = bufferedReader.readLine();
                    if (readLine5.equals("ok")) {
                        break;
                    }
                    str5 = readLine5;
                }
                // Per CPU the script writes the governor, its tunables, then max, min and online.
                // online gets chmod 644 before it is written. Values are quoted, so each one is
                // written as a single argument.
                str = str + "echo \"" + str3 + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_max_freq\necho \"" + str4 + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_min_freq\nchmod 644 " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\necho \"" + str5 + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\n";
            }
            start.destroy();
            outputStreamWriter.close();
            bufferedReader.close();
        } catch (Exception unused) {
            // destroy also closes the shell's streams
            if (start != null) start.destroy();
        }
        return str;
    }
}

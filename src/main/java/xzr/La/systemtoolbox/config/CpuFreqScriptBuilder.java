/*
 * Builds a shell script that, when run as root, sets every CPU's cpufreq files back to their
 * values at build time: the governor, that governor's tunables, max and min frequency, and the
 * online flag. For each CPU index below CpuCounter.count(), the governor comes from a ShellUtil
 * call. Everything else is read through one su process kept open across the loop, and each command
 * is followed by an echoed marker that the reader waits for. Any exception stops the work,
 * destroys the shell and returns the script built so far, which may end partway through a CPU.
 */
package xzr.La.systemtoolbox.config;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.helpers.CpuCounter;
import xzr.La.systemtoolbox.ui.account.FreqSettings;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class CpuFreqScriptBuilder {
    public static String buildCpuScript() {
        String script = "";
        int cpuCount = CpuCounter.count();
        Process shell = null;
        try {
            // stderr is not merged into the reader, so a failing ls or cat prints no stdout lines:
            // the tunable list comes out empty, or the value stays empty.
            shell = new ProcessBuilder("su").start();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(shell.getOutputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            script = "";
            for (int i = 0; i < cpuCount; i++) {
                // Read in its own ShellUtil call with the root flag, not through the open shell,
                // and the returned text is used unchanged in every path below.
                String governor = ShellUtil.run("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_governor", true);
                // Each command is followed by an echoed marker line that ends its output
                outputStreamWriter.write("ls " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + governor + "\necho done\n");
                outputStreamWriter.flush();
                ArrayList<String> tunableNames = new ArrayList<>();
                ArrayList<String> tunableValues = new ArrayList<>();
                // Each line before the marker is one tunable file name, since ls writes one name
                // per line to a pipe. If the shell exits first, readLine returns null and the
                // equals call throws into the catch below.
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line.equals("done")) {
                        break;
                    }
                    tunableNames.add(line);
                }
                for (int j = 0; j < tunableNames.size(); j++) {
                    outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + governor + "/" + tunableNames.get(j) + "\necho all\n");
                    outputStreamWriter.flush();
                    String value = "";
                    // Only the last line before the marker is kept, so a multi-line file
                    // contributes just its final line, and a file with no output leaves value
                    // empty.
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line.equals("all")) {
                            break;
                        }
                        value = line;
                    }
                    tunableValues.add(value);
                }
                Log.e("count", tunableNames.toString() + tunableValues.toString());
                // The governor is written first: its tunables directory exists only while it is
                // active, and switching to it resets them. The names and values were filled in the
                // same order, so index j pairs a tunable name with its value.
                script = script + "echo \"" + governor + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_governor\n";
                for (int j = 0; j < tunableNames.size(); j++) {
                    script = script + "echo \"" + tunableValues.get(j) + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/" + governor + "/" + tunableNames.get(j) + "\n";
                }
                // Same marker pattern, using ok. Max, min and online each need their own round
                // trip, and the same last-line-wins rule applies to each.
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_max_freq\necho ok\n");
                outputStreamWriter.flush();
                String maxFreq = "";
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line.equals("ok")) {
                        break;
                    }
                    maxFreq = line;
                }
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_min_freq\necho ok\n");
                outputStreamWriter.flush();
                String minFreq = "";
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line.equals("ok")) {
                        break;
                    }
                    minFreq = line;
                }
                outputStreamWriter.write("cat " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\necho ok\n");
                outputStreamWriter.flush();
                String online = "";
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line.equals("ok")) {
                        break;
                    }
                    online = line;
                }
                // Per CPU the script writes the governor, its tunables, then max, min and online.
                // online gets chmod 644 before it is written. Values are quoted, so each one is
                // written as a single argument.
                script = script + "echo \"" + maxFreq + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_max_freq\necho \"" + minFreq + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/cpufreq/scaling_min_freq\nchmod 644 " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\necho \"" + online + "\" > " + FreqSettings.cpuSysPath + "/cpu" + i + "/online\n";
            }
            // Reached only after every CPU has been read. The shell is destroyed before its
            // streams are closed.
            shell.destroy();
            outputStreamWriter.close();
            bufferedReader.close();
        } catch (Exception unused) {
            // destroy also closes the shell's streams
            if (shell != null) shell.destroy();
        }
        return script;
    }
}

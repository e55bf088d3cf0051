/*
 * Builds a shell script that writes back the current state of a fixed set of GPU and bus frequency
 * nodes. Each node is first probed with a root test -e, and only when the output equals exactly
 * "true" are its files read with cat through ShellUtil and turned into echo lines. Nodes are
 * handled one after another in a fixed order and append to the same string, so a node that is
 * missing adds nothing. The kgsl and gpusysfs nodes save clocks and governor only, while each
 * /sys/class/devfreq node also saves the files under its governor's directory.
 */
package xzr.La.systemtoolbox.config;

import java.util.List;

import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.BeforeEquals;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class DevfreqScriptBuilder {
    public static String buildDevfreqScript() {
        // The kgsl node is probed first. Its block assigns script instead of appending, which
        // gives the same result because nothing has been added before it.
        boolean hasKgsl = ShellUtil.run("if [ -e /sys/class/kgsl/kgsl-3d0 ]\nthen\necho true\nelse\necho false\nfi", true).equals("true");
        String script = "";
        if (hasKgsl) {
            // Its max comes from max_gpuclk at the node's top level, while min and governor are
            // read from the devfreq subdirectory.
            String maxClock = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/max_gpuclk", true);
            String minFreq = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/governor", true);
            // Values are echoed unquoted, unlike in the CPU script, so a value with spaces reaches
            // echo as separate arguments, which it joins with single spaces.
            script = "echo " + maxClock + " > /sys/class/kgsl/kgsl-3d0/max_gpuclk\n"
                    + "echo " + minFreq + " > /sys/class/kgsl/kgsl-3d0/devfreq/min_freq\n"
                    + "echo " + governor + " > /sys/class/kgsl/kgsl-3d0/devfreq/governor\n";
        }
        // Same probe for the cpubw node. This block and the six after it differ only in the node
        // path, and each one appends to script, so the output lists nodes in probe order.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpubw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            // max_freq and min_freq are read separately, and the script writes max before min.
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/governor", true);
            // The governor line follows both frequency lines and the tunable lines follow it, so
            // when the script runs they go into the directory of the governor that was just set.
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,cpubw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,cpubw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,cpubw/governor\n";
            // Governor tunables, listed as name=value lines
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpubw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpubw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            // The dump runs only if the governor has a directory under the node. It changes into
            // that directory and echoes each entry as name=value, so a file t holding 5 gives the
            // line t=5, and a missing directory produces no lines.
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                // beforeEquals of the line supplies the file name under the governor directory,
                // and afterEquals of the same line supplies the echoed value.
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpubw/" + governor + "/" + name + "\n";
            }
        }
        // cpu-cpu-llcc-bw node, handled exactly like cpubw: probe, three reads, three echo lines,
        // then its governor tunables.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor\n";
            // The dump reads this node's own governor directory, so each node's tunables are saved
            // separately even when two nodes share a governor name.
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + governor + "/" + name + "\n";
            }
        }
        // llccbw node, same steps. If the probe prints anything other than true, the node is
        // skipped and none of its files is read.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,llccbw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,llccbw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,llccbw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,llccbw/governor\n";
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,llccbw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,llccbw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,llccbw/" + governor + "/" + name + "\n";
            }
        }
        // cpu-llcc-ddr-bw node, same steps, appended after llccbw.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor\n";
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + governor + "/" + name + "\n";
            }
        }
        // gpubw node, same steps.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,gpubw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,gpubw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,gpubw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,gpubw/governor\n";
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,gpubw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,gpubw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,gpubw/" + governor + "/" + name + "\n";
            }
        }
        // npu-npu-llcc-bw node, same steps.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor\n";
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + governor + "/" + name + "\n";
            }
        }
        // npudsp-npu-ddr-bw node, the last one under /sys/class/devfreq, same steps.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String maxFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq", true);
            String minFreq = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq", true);
            String governor = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor", true);
            script = script + "echo " + maxFreq + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq\n"
                    + "echo " + minFreq + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq\n"
                    + "echo " + governor + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor\n";
            List<String> tunables = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + governor + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + governor + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < tunables.size(); i++) {
                String line = tunables.get(i);
                String name = BeforeEquals.beforeEquals(line);
                script = script + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + governor + "/" + name + "\n";
            }
        }
        // On this node the governor is read from and written back through "gpu_governor". Each
        // file is made writable with chmod 644 just before its echo, and no tunables are saved.
        if (ShellUtil.run("if [ -e /sys/devices/platform/gpusysfs ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            // Clock values here come from gpu_max_clock and gpu_min_clock rather than max_freq and
            // min_freq.
            String maxClock = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_max_clock", true);
            String minClock = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_min_clock", true);
            String governor = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_governor", true);
            script = script + "chmod 644 /sys/devices/platform/gpusysfs/gpu_max_clock\necho " + maxClock + " > /sys/devices/platform/gpusysfs/gpu_max_clock\n"
                    + "chmod 644 /sys/devices/platform/gpusysfs/gpu_min_clock\necho " + minClock + " > /sys/devices/platform/gpusysfs/gpu_min_clock\n"
                    + "chmod 644 /sys/devices/platform/gpusysfs/gpu_governor\necho " + governor + " > /sys/devices/platform/gpusysfs/gpu_governor\n";
        }
        // Empty when no probed node exists; otherwise one line per saved value, each ending in a
        // newline.
        return script;
    }
}

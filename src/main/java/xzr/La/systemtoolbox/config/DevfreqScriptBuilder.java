package xzr.La.systemtoolbox.config;

import java.util.List;

import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.BeforeEquals;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Builds a restore script for the GPU and bus devfreq nodes, from values read now. A node that
 * does not exist adds nothing, and with no nodes the result is an empty string.
 */
public class DevfreqScriptBuilder {
    public static String buildDevfreqScript() {
        // The test prints "true" only when the path exists, and anything else counts as absent.
        boolean equals = ShellUtil.run("if [ -e /sys/class/kgsl/kgsl-3d0 ]\nthen\necho true\nelse\necho false\nfi", true).equals("true");
        String str = "";
        // For kgsl the max clock goes through max_gpuclk, and min and governor go through devfreq.
        // No governor tunables are saved for this node.
        if (equals) {
            String run = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/max_gpuclk", true);
            String run2 = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/min_freq", true);
            String run3 = ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/governor", true);
            String str4 = "echo " + run + " > /sys/class/kgsl/kgsl-3d0/max_gpuclk\n";
            String str5 = str4 + "echo " + run2 + " > /sys/class/kgsl/kgsl-3d0/devfreq/min_freq\n";
            str = str5 + "echo " + run3 + " > /sys/class/kgsl/kgsl-3d0/devfreq/governor\n";
        }
        // For each bus node the lines are max_freq, min_freq and governor, in that order, followed
        // by the tunables of the saved governor.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpubw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run4 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/max_freq", true);
            String run5 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/min_freq", true);
            String run6 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/governor", true);
            String str6 = str + "echo " + run4 + " > /sys/class/devfreq/soc:qcom,cpubw/max_freq\n";
            String str7 = str6 + "echo " + run5 + " > /sys/class/devfreq/soc:qcom,cpubw/min_freq\n";
            str = str7 + "echo " + run6 + " > /sys/class/devfreq/soc:qcom,cpubw/governor\n";
            // Governor tunables, listed as name=value lines
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpubw/" + run6 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpubw/" + run6 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i = 0; i < list.size(); i++) {
                String line = (String) list.get(i);
                String beforeEquals = BeforeEquals.beforeEquals(line);
                // Values are not quoted here, so a value containing spaces reaches echo as several
                // words.
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpubw/" + run6 + "/" + beforeEquals + "\n";
            }
        }
        // The same read, restore and tunable steps as the cpubw block. Only the node path differs,
        // and this holds for each following devfreq block.
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run7 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq", true);
            String run8 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq", true);
            String run9 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor", true);
            String str8 = str + "echo " + run7 + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq\n";
            String str9 = str8 + "echo " + run8 + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq\n";
            str = str9 + "echo " + run9 + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + run9 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + run9 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i2 = 0; i2 < list.size(); i2++) {
                String line = (String) list.get(i2);
                String beforeEquals2 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + run9 + "/" + beforeEquals2 + "\n";
            }
        }
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,llccbw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run10 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/max_freq", true);
            String run11 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/min_freq", true);
            String run12 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/governor", true);
            String str10 = str + "echo " + run10 + " > /sys/class/devfreq/soc:qcom,llccbw/max_freq\n";
            String str11 = str10 + "echo " + run11 + " > /sys/class/devfreq/soc:qcom,llccbw/min_freq\n";
            str = str11 + "echo " + run12 + " > /sys/class/devfreq/soc:qcom,llccbw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,llccbw/" + run12 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,llccbw/" + run12 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i3 = 0; i3 < list.size(); i3++) {
                String line = (String) list.get(i3);
                String beforeEquals3 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,llccbw/" + run12 + "/" + beforeEquals3 + "\n";
            }
        }
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run13 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq", true);
            String run14 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq", true);
            String run15 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor", true);
            String str12 = str + "echo " + run13 + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq\n";
            String str13 = str12 + "echo " + run14 + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq\n";
            str = str13 + "echo " + run15 + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + run15 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + run15 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i4 = 0; i4 < list.size(); i4++) {
                String line = (String) list.get(i4);
                String beforeEquals4 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + run15 + "/" + beforeEquals4 + "\n";
            }
        }
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,gpubw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run16 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/max_freq", true);
            String run17 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/min_freq", true);
            String run18 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/governor", true);
            String str14 = str + "echo " + run16 + " > /sys/class/devfreq/soc:qcom,gpubw/max_freq\n";
            String str15 = str14 + "echo " + run17 + " > /sys/class/devfreq/soc:qcom,gpubw/min_freq\n";
            str = str15 + "echo " + run18 + " > /sys/class/devfreq/soc:qcom,gpubw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,gpubw/" + run18 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,gpubw/" + run18 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i5 = 0; i5 < list.size(); i5++) {
                String line = (String) list.get(i5);
                String beforeEquals5 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,gpubw/" + run18 + "/" + beforeEquals5 + "\n";
            }
        }
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run19 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq", true);
            String run20 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq", true);
            String run21 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor", true);
            String str16 = str + "echo " + run19 + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq\n";
            String str17 = str16 + "echo " + run20 + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq\n";
            str = str17 + "echo " + run21 + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + run21 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + run21 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i6 = 0; i6 < list.size(); i6++) {
                String line = (String) list.get(i6);
                String beforeEquals6 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + run21 + "/" + beforeEquals6 + "\n";
            }
        }
        if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run22 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq", true);
            String run23 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq", true);
            String run24 = ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor", true);
            String str18 = str + "echo " + run22 + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq\n";
            String str19 = str18 + "echo " + run23 + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq\n";
            str = str19 + "echo " + run24 + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor\n";
            List list = LineSplitter.splitLines(ShellUtil.run("if [ -d /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + run24 + " ]\nthen\ncd /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + run24 + "\nfor i in *\ndo\necho ${i}=`cat ${i}`\ndone\nfi\n", true));
            for (int i7 = 0; i7 < list.size(); i7++) {
                String line = (String) list.get(i7);
                String beforeEquals7 = BeforeEquals.beforeEquals(line);
                str = str + "echo " + AfterEquals.afterEquals(line) + " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + run24 + "/" + beforeEquals7 + "\n";
            }
        }
        // On this node the governor is read from and written back through "gpu_governor". Each
        // file is made writable with chmod 644 just before its echo, and no tunables are saved.
        if (ShellUtil.run("if [ -e /sys/devices/platform/gpusysfs ]\nthen\necho true\nelse\necho false\nfi", true).equals("true")) {
            String run25 = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_max_clock", true);
            String run26 = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_min_clock", true);
            String run27 = ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_governor", true);
            String str20 = str + "chmod 644 /sys/devices/platform/gpusysfs/gpu_max_clock\necho " + run25 + " > /sys/devices/platform/gpusysfs/gpu_max_clock\n";
            String str21 = str20 + "chmod 644 /sys/devices/platform/gpusysfs/gpu_min_clock\necho " + run26 + " > /sys/devices/platform/gpusysfs/gpu_min_clock\n";
            str = str21 + "chmod 644 /sys/devices/platform/gpusysfs/gpu_governor\necho " + run27 + " > /sys/devices/platform/gpusysfs/gpu_governor\n";
        }
        return str;
    }
}

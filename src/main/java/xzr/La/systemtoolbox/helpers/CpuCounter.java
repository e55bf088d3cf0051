package xzr.La.systemtoolbox.helpers;

import java.io.File;

import xzr.La.systemtoolbox.ui.account.FreqSettings;

public class CpuCounter {
    /**
     * Counts the cpuN entries under FreqSettings.cpuSysPath (/sys/devices/system/cpu), the root the
     * CPU pages read, so offline cores are counted too.
     * Falls back to the processors the VM sees when that directory can't be read.
     */
    public static int count() {
        File[] cpus = new File(FreqSettings.cpuSysPath).listFiles();
        int count = 0;
        if (cpus != null) {
            for (File cpu : cpus) {
                if (cpu.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }
}

package xzr.La.systemtoolbox.helpers;

import java.io.File;

public class CpuCounter {
    /**
     * Counts the cpuN entries under /sys/devices/system/cpu, so offline cores are counted too.
     * Falls back to the processors the VM sees when that directory can't be read.
     */
    public static int count() {
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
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

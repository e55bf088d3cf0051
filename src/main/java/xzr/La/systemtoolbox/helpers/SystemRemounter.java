/*
 * Remounts /system read-write through root and checks the result by writing and deleting a test
 * file.
 */
package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class SystemRemounter {
    public static final String remountCommand = "mount -o rw,remount /system";
    public static final String restoreCommand = "mount -o ro,remount /system";
    /**
     * Holds the shell output of the last remountSystem call so it can be shown.
     */
    public static String outputLog = "";

    /** Remounts /system read-write through root; true when it is writable afterwards. */
    public static boolean remountSystem() {
        // "ok" is echoed only when both touch and rm succeed, so output ending in "ok" means
        // /system really accepted a write.
        outputLog = ShellUtil.run(remountCommand + "\ntouch /system/.rw_test && rm /system/.rw_test && echo ok", true);
        return outputLog.endsWith("ok");
    }
}

/*
 * Builds two shell export lines that set mount_system_rw and mount_system_ro to SystemRemounter's
 * remount and restore commands, which ShellUtil sends before any command.
 */
package xzr.La.systemtoolbox.utils.process;

import xzr.La.systemtoolbox.helpers.SystemRemounter;

public class MountEnv {
    public static String mountEnvExports()
    {
        return "export mount_system_rw=\""+ SystemRemounter.remountCommand+"\"\n"+
                "export mount_system_ro=\""+SystemRemounter.restoreCommand+"\"\n";
    }
}

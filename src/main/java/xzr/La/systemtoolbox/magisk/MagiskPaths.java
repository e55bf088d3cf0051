/*
 * Finds the Magisk modules directory by running a root shell test of four known locations, in
 * order, and printing the first that exists. getModuleDir appends this module's id. Each call runs
 * the shell again.
 */
package xzr.La.systemtoolbox.magisk;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class MagiskPaths {
    public static String findMagiskDir(){
        String magiskDirCmd="if [ -d /sbin/.magisk/modules ]\n" +
                "then\n" +
                "echo /sbin/.magisk/modules\n" +
                "elif [ -d /sbin/.core/img ]\n" +
                "then\n" +
                "echo /sbin/.core/img\n" +
                "elif [ -d /magisk ]\n" +
                "then\n" +
                "echo /magisk\n" +
                "elif [ -d /sbin/.magisk/img ]\n" +
                "then\n" +
                "echo /sbin/.magisk/img\n" +
                "fi";
        return ShellUtil.run(magiskDirCmd,true);
    }

    public static String getModuleDir(){
        return findMagiskDir()+"/"+ ModuleInfo.moduleId;
    }
}

package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Finds the directory of by-name links to the block devices; callers list it and use
 * dir + "/" + name as a partition.
 */
public class PartitionFinder {
    /**
     * Returns the first by-name directory found (no trailing slash), or null when there is none.
     */
    public static String findByNamePath() {
        String path = ShellUtil.run("for d in /dev/block/by-name /dev/block/bootdevice/by-name /dev/block/platform/*/by-name /dev/block/platform/*/*/by-name\ndo\nif [ -d $d ]\nthen\necho $d\nbreak\nfi\ndone", true);
        if (path.equals(""))
            return null;
        return path;
    }
}

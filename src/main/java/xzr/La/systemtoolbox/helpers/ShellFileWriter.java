package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ShellFileWriter {
    public static void writeFile(String folder, String filename, String content, boolean reWrite) {
        String path = folder + "/" + filename;
        String cmd1 = "mkdir " + folder + "\n" + "touch " + path;
        ShellUtil.run(cmd1, true);

        String cmd3 = "echo \"" + content + "\" >> " + path;
        if (reWrite) {
            cmd3 = "echo \"" + content + "\" > " + path;
        }

        ShellUtil.run(cmd3, true);
    }
}

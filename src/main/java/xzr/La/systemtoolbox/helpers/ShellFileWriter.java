package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ShellFileWriter {
    public static void writeFile(String folder, String filename, String content, boolean reWrite) {
        String path = folder + "/" + filename;
        String cmd1 = "mkdir " + folder + "\n" + "touch " + path;
        ShellUtil.run(cmd1, true);

        // A quoted heredoc stores the content literally: no $, ` or " in it is expanded.
        String cmd3 = "cat >> " + path + " <<'LA_FILE_EOF'\n" + content + "\nLA_FILE_EOF";
        if (reWrite) {
            cmd3 = "cat > " + path + " <<'LA_FILE_EOF'\n" + content + "\nLA_FILE_EOF";
        }

        ShellUtil.run(cmd3, true);
    }
}

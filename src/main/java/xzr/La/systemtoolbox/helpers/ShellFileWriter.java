package xzr.La.systemtoolbox.helpers;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class ShellFileWriter {
    public static void writeFile(String folder, String filename, String content, boolean reWrite) {
        String path = folder + "/" + filename;
        ShellUtil.run("mkdir " + folder + "\n" + "touch " + path, true);

        // A quoted heredoc stores the content literally: no $, ` or " in it is expanded.
        String writeCommand = "cat >> " + path + " <<'LA_FILE_EOF'\n" + content + "\nLA_FILE_EOF";
        if (reWrite) {
            writeCommand = "cat > " + path + " <<'LA_FILE_EOF'\n" + content + "\nLA_FILE_EOF";
        }

        ShellUtil.run(writeCommand, true);
    }
}

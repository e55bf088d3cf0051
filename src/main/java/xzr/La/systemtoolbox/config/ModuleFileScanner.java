/*
 * Lists the regular files directly inside AssetCopier.modsDirectory and sorts their paths into
 * ConfigSorter.configPaths or ModuleRegistry.bootPaths. Paths are appended and never cleared, so a
 * second scan adds them again. Any exception is swallowed, which keeps whatever was added before
 * it.
 */
package xzr.La.systemtoolbox.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import xzr.La.systemtoolbox.helpers.AssetCopier;
import xzr.La.systemtoolbox.modules.java.ModuleRegistry;

public class ModuleFileScanner {
    public static void scanModuleFiles() {
        try {
            // Plain sh, not su. stderr is merged, so any error text would also be read as a path.
            Process shell = new ProcessBuilder("sh").redirectErrorStream(true).start();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(shell.getOutputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            outputStreamWriter.write("for i in " + AssetCopier.modsDirectory + "/*\n");
            outputStreamWriter.write("do\n");
            outputStreamWriter.write("if [ -f \"$i\" ]\nthen\n");
            // The trailing exit closes the shell's stdout, so readLine returns null and the loop
            // below ends.
            outputStreamWriter.write("echo \"$i\"\nfi\ndone\nexit\n");
            outputStreamWriter.flush();
            while (true) {
                String path = bufferedReader.readLine();
                if (path != null) {
                    // Compiled dex files are skipped; jars go to the java modules, everything else is a config
                    if (!path.endsWith(".dex") && !path.endsWith(".vdex")) {
                        (!path.endsWith(".jar") ? ConfigSorter.configPaths : ModuleRegistry.bootPaths).add(path);
                    }
                } else {
                    shell.destroy();
                    outputStreamWriter.close();
                    bufferedReader.close();
                    return;
                }
            }
        } catch (Exception unused) {
        }
    }
}

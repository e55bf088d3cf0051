/*
 * Runs shell commands through one long-lived su shell and one sh shell, both started on the first
 * run call. Each command is sent wrapped in a subshell that writes its output and errors to a
 * numbered file under the cache directory and then echoes a marker. run busy-polls that file until
 * the marker appears, returns the output without its final newline and deletes the file. run is
 * synchronized, which serialises use of the shared writers and the command counter. In debugging
 * mode oldrun is used instead: it starts a fresh process for each command and reads its output
 * until that process exits.
 */
package xzr.La.systemtoolbox.utils.process;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.modules.java.EmptyInterface;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class ShellUtil implements EmptyInterface {
    /**
     * Null means the shells are not running, and run then calls init; the root branch sets su back
     * to null when the root shell has ended.
     */
    public static Process su,sh;
    static HashMap<String,String> suResults,shResults;
    /**
     * Names each command's result file. init resets it to 0 and also empties the cache directory,
     * so an id never meets a stale file.
     */
    static long commandId;
    static OutputStreamWriter suWriter,shWriter;
    static BufferedReader suReader,shReader;
    static String cache_path;
    static boolean dolog;
    static FileWriter logWriter;
    static File logFile;
    /**
     * If starting either shell throws, the rest of that block is skipped without notice; while su
     * or sh is still null, the next run call repeats init.
     */
    static void init()
    {
        cache_path = StartActivity.internalDir+"/shell_cache";
        // Uses a one-off shell, since the persistent shells are only started further down.
        oldrun("rm -rf "+cache_path,false);
        new File(cache_path).mkdirs();
        suResults = new HashMap<>();
        shResults = new HashMap<>();
        commandId = 0;
        new File(cache_path).mkdirs();
        try {
            // Logging needs both the preference and Flags.isEnabled; a FileWriter on the file
            // overwrites any earlier log.
            if(BaseActivity.sharedPrefs.getBoolean("output_log",false) && Flags.isEnabled)
            {
                dolog = true;
                logFile = new File(StartActivity.moduleDir+"/output.log");
                logFile.createNewFile();
                logWriter = new FileWriter(logFile);
                writelog("Auto generate by Lanthanum system toolbox\nDon't edit!");
            }
            else
                dolog = false;
        }catch (Exception e){}
        try{
            //启动SU进程
            su = new ProcessBuilder("su").redirectErrorStream(true).start();
            //启动SH进程
            sh = new ProcessBuilder("sh").redirectErrorStream(true).start();
            suWriter = new OutputStreamWriter(su.getOutputStream());
            shWriter = new OutputStreamWriter(sh.getOutputStream());
            suReader = new BufferedReader(new InputStreamReader(su.getInputStream()));
            shReader = new BufferedReader(new InputStreamReader(sh.getInputStream()));
            // Sent first so every later command in these shells can use $mount_system_rw and
            // $mount_system_ro.
            suWriter.write(MountEnv.mountEnvExports());
            shWriter.write(MountEnv.mountEnvExports());
            suWriter.flush();
            shWriter.flush();
        }catch (Exception e){}
    }
    /**
     * Starts a new su or sh process for each call and sends the exports, the command and exit. It
     * then reads the combined output until the shell closes it and joins the lines with newlines,
     * so output lines "a" and "b" give "a\nb". Any exception yields "".
     */
    public static String oldrun(String cmd,boolean use_root)
    {
        String result = "";
        try{
            Process process = use_root ? new ProcessBuilder("su").redirectErrorStream(true).start() :
                    new ProcessBuilder("sh").redirectErrorStream(true).start();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(process.getOutputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            outputStreamWriter.write(MountEnv.mountEnvExports()+cmd+"\n"+"exit\n");
            outputStreamWriter.flush();
            String buffer,output = "";
            while ((buffer = bufferedReader.readLine()) != null)
            {
                output += (buffer+"\n");
            }
            // Drops the last newline; on empty output substring(0,-1) throws and the output stays
            // "".
            try{output = output.substring(0,output.length()-1);}catch (Exception e){}
            result = output;
            process.destroy();
            outputStreamWriter.close();
            bufferedReader.close();
        }catch (Exception exception){
        }
        return result;
    }
    static boolean hasEnded(Process process)
    {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException running) {
            return false;
        }
    }
    public static synchronized String run(String command,boolean use_root)
    {
        if(su == null || sh == null)
            init();
        // Debug mode bypasses the persistent shells and the result files.
        if(Flags.isDebugging)
            return oldrun(command,use_root);
        String cmd,result = "",buff;
        commandId++;
        try {
            cmd = cache_path+"/"+commandId;
            File resultFile = new File(cmd);
            // The file is created before the command is sent, so the existence wait below passes
            // at once and the reader can open the file before the shell writes to it.
            resultFile.createNewFile();
            if(use_root)
            {
                // For "cat f" with id 5, this sends the lines "(cat f", "echo \"fuckme\"" and ") >
                // <cache>/5 2>&1". The marker therefore lands in the file after all output, and
                // stderr is captured too.
                cmd = "("+command+"\necho \"fuckme\"\n) > "+cache_path+"/"+commandId+" 2>&1\n";
                suWriter.write(cmd);
                if(Flags.isEnabled) {
                    Log.d("[SU]", cmd);
                    writelog("SU:" + cmd);
                }
                suWriter.flush();
                while(!resultFile.exists());
                BufferedReader fiReader = new BufferedReader(new FileReader(resultFile));
                // Keep polling the file until the end marker written by the shell shows up
                while(true)
                {
                    // readLine gives null when nothing more has been written yet. buff.contains
                    // then throws inside the try below, the exception is swallowed, and the loop
                    // keeps polling.
                    buff = fiReader.readLine();
                    // A root shell that has ended (root refused) writes no marker: give up, and
                    // let the next call start it again.
                    if (buff == null && hasEnded(su)) {
                        su = null;
                        fiReader.close();
                        // Returns whatever output was collected so far; on this path the result
                        // file is left in place.
                        return result;
                    }
                    try{
                        // Any line containing the marker text ends the read, including a line of
                        // the command's own output.
                        if(buff.contains("fuckme"))
                        {
                            if(buff.equals("fuckme"))
                            {
                                // The marker on its own line means the command ended with a
                                // newline, which is trimmed here, so "1234\n" becomes "1234".
                                // Empty output makes substring throw and leaves "".
                                try{result = result.substring(0,result.length()-1);}catch (Exception e){}
                                if(Flags.isEnabled) {
                                    Log.d("[SUR]", "id=" + commandId + "->" + result);
                                    writelog("SUR:" + result);
                                }
                                fiReader.close();
                                if(!resultFile.delete())
                                    Log.e("error","Failed to remove");
                                return result;
                            }
                            else
                            {
                                // The marker joined to the last line means the output had no final
                                // newline, so the line "1234fuckme" yields "1234".
                                result += buff.replace("fuckme","");
                                fiReader.close();
                                if(!resultFile.delete())
                                    Log.e("error","Failed to remove");
                                return result;
                            }
                        }
                        else
                            result += buff+"\n";
                    }catch (Exception e){}
                }
            }
            else
            {
                // Same wrapping as the root branch, but this loop has no ended-shell check, so it
                // leaves only on a marker line.
                cmd = "("+command+"\necho \"fuckme\"\n) > "+cache_path+"/"+commandId+" 2>&1\n";
                shWriter.write(cmd);
                if(Flags.isEnabled) {
                    Log.d("[SH]", cmd);
                    writelog("SH:" + cmd);
                }
                shWriter.flush();
                while(!resultFile.exists());
                BufferedReader fiReader = new BufferedReader(new FileReader(resultFile));
                // Keep polling the file until the end marker written by the shell shows up
                while(true)
                {
                    buff = fiReader.readLine();
                    try{
                        if(buff.contains("fuckme"))
                        {
                            if(buff.equals("fuckme"))
                            {
                                try{result = result.substring(0,result.length()-1);}catch (Exception e){}
                                if(Flags.isEnabled) {
                                    Log.d("[SHR]", "id=" + commandId + "->" + result);
                                    writelog("SHR:" + result);
                                }
                                fiReader.close();
                                if(!resultFile.delete())
                                    Log.e("error","Failed to remove");
                                return result;
                            }
                            else
                            {
                                result += buff.replace("fuckme","");
                                fiReader.close();
                                if(!resultFile.delete())
                                    Log.e("error","Failed to remove");
                                return result;
                            }
                        }
                        else
                            result += buff+"\n";
                    }catch (Exception e){}
                }
            }
        }
        catch (Exception e)
        {
            // Any IO failure is logged, and the call then returns "".
            Log.e("error",e.getMessage());
        }
        return "";
    }
    /**
     * Sets up the StartActivity paths first when needed, since init builds the cache path from
     * StartActivity.internalDir.
     */
    public static String run(String command,boolean use_root,Context context)
    {
        if (StartActivity.internalDir == null)
            StartActivity.initPaths(context);
        return run(command,use_root);
    }
    /**
     * Appends an entry and a separator line, flushing each time. It does nothing unless init
     * turned logging on, and write errors are ignored.
     */
    static void writelog(String the)
    {
        if(dolog)
            try {
                logWriter.write(the+"\n--------------------------------\n");
                logWriter.flush();
            }catch (Exception e){}
    }
}

/*
 * Lists the files in the internal profile directory by piping a for loop into an sh process and
 * reading back one path per line. The result holds full paths in the shell's glob order and is
 * empty when nothing matches. It is null if starting or talking to the shell fails.
 */
package xzr.La.systemtoolbox.profile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class ProfileLister {
    public static ArrayList<String> listProfiles(){
        try {
            ArrayList<String> list = new ArrayList<>();
            Process p = new ProcessBuilder("sh").redirectErrorStream(true).start();
            OutputStreamWriter ow = new OutputStreamWriter(p.getOutputStream());
            BufferedReader rd=new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The shell expands the glob; an unmatched glob is echoed back literally and skipped below
            ow.write("for i in " + StartActivity.internalDir + "/profile/*\n");
            ow.write("do\n");
            ow.write("echo $i\n");
            ow.write("done\n");
            ow.write("exit\n");
            ow.flush();
            String line;
            while (true){
                line=rd.readLine();
                if (line==null)break;
                if (line.contains("*"))continue;
                // Lines containing "=" are dropped along with the literal glob, so such paths
                // never appear in the list.
                if (line.contains("="))continue;
                list.add(line);
            }
            // The loop ends when the shell closes its output after the "exit" command, and only
            // then is the process destroyed.
            p.destroy();
            ow.close();
            rd.close();
            return list;
        }catch (Exception e){
            return null;
        }
    }
}

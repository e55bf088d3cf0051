/*
 * Static metadata that ModuleScript writes into module.prop. readInstalledVersionCode reads the
 * versionCode line back from the installed module.prop.
 */
package xzr.La.systemtoolbox.magisk;

import xzr.La.systemtoolbox.utils.process.ShellUtil;

// Stores information of the magisk module
public class ModuleInfo {
    public static String versionName="v1.2";
    public static int versionCode=3;
    public static String appName="Lanthanum system toolbox";
    public static String description="Essential module of Lanthanum system toolbox";
    public static String moduleId="lanthanum_system_toolbox";
    public static String author="SampleDev(sampledev@example)";

    public static int readInstalledVersionCode(){
        // The ${line#*=} expansion strips everything through the first '=', so versionCode=3
        // echoes 3.
        String readVersionCodeCommand="line=`grep \"versionCode\" \""+ MagiskPaths.findMagiskDir() +"/"+ moduleId +"/module.prop\"`\n"
                +"echo ${line#*=}\n";
        String output=ShellUtil.run(readVersionCodeCommand,true);
        int versionCode=0;
        try{
            // A missing file or empty or non-numeric output leaves 0, so 0 means no readable
            // installed version.
            versionCode=Integer.parseInt(output);
        }catch (Exception e){
        }
        return versionCode;
    }
}

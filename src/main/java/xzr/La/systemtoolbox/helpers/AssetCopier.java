package xzr.La.systemtoolbox.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import xzr.La.systemtoolbox.ui.activities.StartActivity;

public class AssetCopier {
    /**
     * The config files are copied here and scanned from here. StartActivity.initPaths must have
     * run before this class is first used.
     */
    public static String modsDirectory = StartActivity.internalDir + "/mods";

    /**
     * Copies the files of assets/<assetFolder> flat into modsDirectory. A missing or empty folder
     * throws, so the caller can fall back to another one.
     */
    public static void copyAssetsToMods(String assetFolder, Context context) throws Exception {
        String[] names = context.getAssets().list(assetFolder);
        if (names == null || names.length == 0) {
            throw new Exception("no assets in " + assetFolder);
        }
        new File(modsDirectory).mkdirs();
        for (String name : names) {
            copyFile(context, assetFolder + "/" + name, new File(modsDirectory, name));
        }
    }

    /**
     * Copies one asset file, or a whole asset folder with its subfolders, to destPath.
     */
    public static void copyAssets(Context context, String assetPath, String destPath) throws Exception {
        String[] names = context.getAssets().list(assetPath);
        if (names != null && names.length > 0) {
            new File(destPath).mkdirs();
            for (String name : names) {
                copyAssets(context, assetPath + "/" + name, destPath + "/" + name);
            }
        } else {
            copyFile(context, assetPath, new File(destPath));
        }
    }

    static void copyFile(Context context, String assetPath, File dest) throws Exception {
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        InputStream in = context.getAssets().open(assetPath);
        OutputStream out = new FileOutputStream(dest);
        BackupArchiver.copy(in, out);
        out.close();
        in.close();
    }
}

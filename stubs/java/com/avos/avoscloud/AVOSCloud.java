// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry serves: only what the app calls.
// Users are kept in files on this machine, under the app's files folder.
package com.avos.avoscloud;

import android.content.Context;

import java.io.File;

public class AVOSCloud {
    public enum SERVER_TYPE { API, ENGINE, PUSH, RTM }

    static File storeDir;

    public static void setServer(SERVER_TYPE type, String url) {
    }

    public static void initialize(Context context, String appId, String appKey) {
        storeDir = new File(context.getFilesDir(), "avoscloud");
        storeDir.mkdirs();
        AVUser.currentUser = null;
    }
}

package xzr.La.systemtoolbox.helpers;

import android.content.Context;

import com.avos.avoscloud.AVUser;

public class SessionManager {
    public static final String fullVersionKey = "isfull";

    public static void logOutUser(boolean keepLifetimeFlag, Context context) {
        AVUser.logOut();
        if (!keepLifetimeFlag)
            UserStateManager.clearLifetimeFlag();
    }

    // Brings the lifetime flag in line with the logged-in user at each start.
    public static void autoLogin(Context context) {
        UserStateManager.syncUserState();
    }

    public static String getVersionLabel(boolean full, Context context) {
        return full ? "捐赠版" : "普通版";
    }
}

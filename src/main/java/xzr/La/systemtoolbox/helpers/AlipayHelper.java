/*
 * Checks whether the Alipay app is installed and hands it a pay code through a view intent. Check
 * isAlipayInstalled before transfer, because startActivity throws ActivityNotFoundException when
 * no app handles the alipayqr scheme.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

// Opens a transfer in the Alipay app; this app keeps no payment logic.
public class AlipayHelper {
    static final String PACKAGE = "com.eg.android.AlipayGphone";

    public static boolean isAlipayInstalled(Activity activity) {
        try {
            // A missing package is signalled only by NameNotFoundException. Flags 0 ask for no
            // extra package details.
            activity.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void transfer(Activity activity, String payCode) {
        // payCode is appended to the qr.alipay.com address as given, with no encoding.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("alipayqr://platformapi/startapp?saId=10000007&qrcode=https://qr.alipay.com/" + payCode)));
    }
}

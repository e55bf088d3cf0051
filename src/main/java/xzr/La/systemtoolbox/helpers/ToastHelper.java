/*
 * Shows a short toast from any thread.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
    public static void showToast(final Context context, final String text) {
        // Posting to the main looper lets background threads call this, since toasts must be
        // created on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Posts a notification with the app's icons. On Android 8.0 and later it is attached to the named
 * channel; on older releases the channel argument is not used.
 */
package xzr.La.systemtoolbox.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import xzr.La.systemtoolbox.R;

public class NotificationHelper {
    /**
     * Posts a notification on the given channel; a later call with the same id replaces it.
     */
    public static void showNotification(Context context, String title, String text, int id, String channel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The small icon is required for the notification to show. The logo bitmap is decoded
        // again on every call.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.la)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        // Notification channels exist only from API 26, so setChannelId is called only on those
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }
        // Reusing an id replaces the earlier notification instead of adding another.
        notificationManager.notify(id, builder.build());
    }
}

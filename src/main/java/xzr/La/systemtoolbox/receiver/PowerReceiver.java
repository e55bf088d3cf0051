/*
 * Starts the current monitor service when a charger is connected and signals it to stop on
 * disconnect, but only when two core preference switches are on.
 */
package xzr.La.systemtoolbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import xzr.La.systemtoolbox.helpers.PrefsHelper;
import xzr.La.systemtoolbox.services.CurrentmonistorService;

public class PowerReceiver extends BroadcastReceiver {
    SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PrefsHelper.getCorePrefs(context);
        // Both current_monitor and lf must be true, otherwise the broadcast is ignored.
        if (!prefs.getBoolean("current_monitor", false)) {return;}
        if (!prefs.getBoolean("lf", false)) {return;}
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            CurrentmonistorService.stopped = false;
            context.startService(new Intent(context, CurrentmonistorService.class));
        }
        if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // Setting stopped before the start request lets a running monitor loop end. If no
            // instance exists yet, the new one's thread sees the flag, skips its loop and calls
            // stopSelf.
            CurrentmonistorService.stopped = true;
            context.startService(new Intent(context, CurrentmonistorService.class));
        }
    }
}

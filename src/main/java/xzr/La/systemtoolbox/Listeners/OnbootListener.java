package xzr.La.systemtoolbox.Listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xzr.La.systemtoolbox.ui.activities.OnbootActivity;

public class OnbootListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent onbootIntent=new Intent(context,OnbootActivity.class);
        // Starting an activity from a receiver's context requires a new task.
        onbootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(onbootIntent);
    }
}

package xzr.La.systemtoolbox.Listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xzr.La.systemtoolbox.ui.activities.OnbootActivity;

public class OnbootListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent onbootIntent=new Intent(context,OnbootActivity.class);
        // This is the value of Intent.FLAG_ACTIVITY_NEW_TASK. It is needed because starting an
        // activity from a receiver's context requires a new task.
        int FLAG_ACTIVITY_NEW_TASK = 0x10000000;
        onbootIntent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(onbootIntent);
    }
}

package xzr.La.systemtoolbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xzr.La.systemtoolbox.services.TodoService;

/**
 * Receives a timed task's alarm ("La.systemtools.<id>") and hands its action to TodoService,
 * which runs the task's command through root and posts the result on channel "ttd".
 */
public class TodoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TodoService.class).putExtra("action", intent.getAction()));
    }
}

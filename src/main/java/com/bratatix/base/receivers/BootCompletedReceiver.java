/*
 * On each broadcast it receives, reads the application's database config, then opens MainActivity
 * in a new task with the START action so the activity can start the engine.
 */
package com.bratatix.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.activities.MainActivity;

/** Implementación de BroadcastReceiver para iniciar la aplicación y el servidor cuando el dispositivo arranca */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TpvandbaseApplication.getInstance().getDbConfig();
        Intent launchIntent = new Intent(context, MainActivity.class);
        // Starting an activity from a receiver's context needs NEW_TASK, because there is no
        // calling task to join.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("action", "START");
        context.startActivity(launchIntent);
    }
}

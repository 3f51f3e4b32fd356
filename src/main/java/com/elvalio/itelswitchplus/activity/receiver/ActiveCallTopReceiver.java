/*
 * Prints a message to standard output when the received broadcast's action equals the
 * top-active-call action string, and ignores any other action.
 */
package com.elvalio.itelswitchplus.activity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActiveCallTopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.elvalio.itelswitchplus.intent.action.TOPACTIVECALL")){
            System.out.println("GOT THE INTENT");
        }
    }
}

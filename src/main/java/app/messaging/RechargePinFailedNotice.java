/*
 * When run, shows a long toast reporting that the PIN recharge did not succeed; as a Toast call,
 * it needs a thread with a Looper.
 */
package app.messaging;

import android.widget.Toast;

import app.common.util.helper.InputValidator;

/**
 * Reads owner.context at run time and shows a fixed failure text.
 */
class RechargePinFailedNotice implements Runnable {
    final ServerClient owner;
    
    RechargePinFailedNotice(ServerClient serverclient)
    {
        owner = serverclient;
    }

    @Override
    public void run()
    {
        InputValidator.showMessage(owner.context, "Recharege pin unsuccessful", Toast.LENGTH_LONG);
    }
}

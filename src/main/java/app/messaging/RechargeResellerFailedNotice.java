/*
 * When run, shows a long toast reporting that the reseller recharge did not succeed; as a Toast
 * call, it needs a thread with a Looper.
 */
package app.messaging;

import android.widget.Toast;

import app.common.util.helper.InputValidator;

/**
 * Reads owner.context at run time and shows a fixed failure text.
 */
class RechargeResellerFailedNotice implements Runnable {
    final ServerClient owner;
    
    RechargeResellerFailedNotice(ServerClient serverclient)
    {
        owner = serverclient;
    }

    @Override
    public void run()
    {
        InputValidator.showMessage(owner.context, "Recharege Reseller unsuccessful", Toast.LENGTH_LONG);
    }
}

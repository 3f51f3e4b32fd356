package app.messaging;

import app.common.util.helper.InputValidator;

/**
 * Reads owner.context at run time and shows a fixed failure text.
 */
class RechargePinFailureNotifier implements Runnable {
    final ServerClient owner;
    
    RechargePinFailureNotifier(ServerClient serverclient)
    {
        owner = serverclient;
    }

    @Override
    public void run()
    {
        InputValidator.showMessage(owner.context, "Recharege pin unsuccessful", 1);
    }
}

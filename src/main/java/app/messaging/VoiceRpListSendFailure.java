/*
 * When run, shows "Could not send message" as a long toast on the owner's context; as a Toast
 * call, it needs a thread with a Looper.
 */
package app.messaging;

import android.widget.Toast;

import app.common.util.helper.InputValidator;

/**
 * Reads owner.context at run time, so the context in use then applies.
 */
class VoiceRpListSendFailure implements Runnable {
    final ServerClient owner;
    
    VoiceRpListSendFailure(ServerClient serverclient)
    {
        owner = serverclient;
    }

    @Override
    public void run()
    {
        InputValidator.showMessage(owner.context, "Could not send message", Toast.LENGTH_LONG);
    }
}

/*
 * When run, shows a short toast asking the user to log in first, on the context of the
 * ServerClient given at construction.
 */
package app.messaging;

import android.widget.Toast;

class LoginRequiredNotice implements Runnable
{

    final ServerClient owner;

    LoginRequiredNotice(ServerClient serverclient)
    {
        owner = serverclient;
    }

    @Override
    public void run()
    {
        // Run this on a thread with a Looper.
        Toast.makeText(owner.context, "You need to login first!!", Toast.LENGTH_SHORT).show();
    }
}

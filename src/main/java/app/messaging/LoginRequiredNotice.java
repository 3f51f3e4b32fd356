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
        // 0 is Toast.LENGTH_SHORT; run this on a thread with a Looper.
        Toast.makeText(owner.context, "You need to login first!!", 0).show();
    }
}

/*
 * Runnable that shows a short "No client Id Found!!" toast, using the given activity as its
 * context, so it can be posted to a thread that may show UI.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.Toast;

class ClientNotFoundRunnable implements Runnable {
    private final RequestMobileTopUpActivity activity;

    ClientNotFoundRunnable(RequestMobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "No client Id Found!!", Toast.LENGTH_SHORT)
                .show();
    }
}

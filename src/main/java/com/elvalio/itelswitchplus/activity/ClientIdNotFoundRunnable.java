/*
 * Shows a long "Client id not found!!" toast on the checker's top-up activity and then clears its
 * spinners; because it touches views, it must run on the UI thread.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.Toast;

class ClientIdNotFoundRunnable implements Runnable {
	public void run()
	{
		Toast.makeText(refresher.activity, "Client id not found!!", Toast.LENGTH_LONG).show();
		refresher.activity.clearSpinners();
	}

	final RequestMobileTopUpActivity.ClientIdChecker refresher;

	ClientIdNotFoundRunnable(RequestMobileTopUpActivity.ClientIdChecker clientidchecker)
	{
		super();
		refresher = clientidchecker;
	}
}

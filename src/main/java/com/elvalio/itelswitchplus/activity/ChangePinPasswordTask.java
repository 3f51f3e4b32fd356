/*
 * Sends a password request for the activity's pin on a worker thread. Before that, on the UI
 * thread, it swaps the shared ServerClient progress dialog for a cancelable "Getting password"
 * one.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class ChangePinPasswordTask extends AsyncTask {
	final ChangePinPasswordActivity activity;

	protected Object doInBackground(Object objs[])
	{
		// Runs on a worker thread, and the task always yields null.
		activity.sessionManager.sendPasswordRequest(activity.pin);
		return null;
	}

	protected void onPreExecute()
	{
		try
		{
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(activity, "Getting password", "Please wait..");
			ServerClient.progressDialog.setCancelable(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	ChangePinPasswordTask(ChangePinPasswordActivity activity1)
	{
		super();
		activity = activity1;
	}
}

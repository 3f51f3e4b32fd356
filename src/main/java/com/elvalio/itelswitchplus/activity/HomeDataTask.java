/*
 * Requests the account balance on a worker thread, after onPreExecute replaces the shared
 * ServerClient progress dialog with a cancelable "Getting Data" one on the home screen.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class HomeDataTask extends AsyncTask {
	final HomeActivity activity;

	protected Object doInBackground(Object objs[])
	{
		activity.sessionManager.sendBalanceRequest();
		return null;
	}

	protected void onPreExecute()
	{
		try
		{
			// If the shared dialog is null, dismiss throws; the exception is only printed, so no
			// new dialog is shown.
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(activity, "Getting Data", "Please wait...");
			ServerClient.progressDialog.setCancelable(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	HomeDataTask(HomeActivity activity1)
	{
		super();
		activity = activity1;
	}
}

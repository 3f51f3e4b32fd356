/*
 * Background task that asks the server for the password of the activity's clientId. Before it
 * runs, it replaces the shared progress dialog with a cancelable "Getting Password" one, and any
 * error from that swap is printed and ignored.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class ChangeClientPasswordFetchTask extends AsyncTask {
	final ChangeClientPasswordActivity activity;

	@Override
	protected Object doInBackground(Object... values) {
		this.activity.sessionManager.sendPasswordRequest(this.activity.clientId);

		return null;
	}

	ChangeClientPasswordFetchTask(ChangeClientPasswordActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		try {
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(this.activity, "Getting Password", "Please wait...");
			ServerClient.progressDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

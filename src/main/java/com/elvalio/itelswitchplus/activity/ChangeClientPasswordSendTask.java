/*
 * Background task that sends a client change request built from three activity fields: current
 * client id, password and new client id, read when doInBackground runs. Before that, the shared
 * progress dialog is swapped for a cancelable "Sending request" one, and any error in that step is
 * printed and ignored.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class ChangeClientPasswordSendTask extends AsyncTask {
	final ChangeClientPasswordActivity activity;

	@Override
	protected Object doInBackground(Object... params) {
		this.activity.sessionManager.sendChangeClientRequest(this.activity.currentClientIdField.getText().toString(),
				this.activity.passwordField.getText().toString(), this.activity.newClientIdField.getText().toString());

		return null;
	}

	ChangeClientPasswordSendTask(ChangeClientPasswordActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		try {
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(this.activity, "Sending request", "Please wait...");
			ServerClient.progressDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

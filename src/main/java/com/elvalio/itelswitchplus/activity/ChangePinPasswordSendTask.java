/*
 * Background task that sends a PIN change request from the activity's PIN, password and new PIN
 * fields, in that argument order, read when doInBackground runs. Before that, the shared progress
 * dialog is replaced by a cancelable one, and any error there is printed and skipped.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class ChangePinPasswordSendTask extends AsyncTask {
	final ChangePinPasswordActivity activity;

	@Override
	protected Object doInBackground(Object... params) {
		activity.sessionManager.sendChangePinRequest(activity.pinField.getText().toString(), activity.passwordField
				.getText().toString(), activity.newPinField.getText().toString());
		return null;
	}

	ChangePinPasswordSendTask(ChangePinPasswordActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		try {
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(activity, "Sending request", "Please wait..");
			ServerClient.progressDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * On click, closes the shared ServerClient progress dialog and then the login screen's OTP dialog.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;

import app.messaging.ServerClient;

class LoginDismissListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		ServerClient.progressDialog.dismiss();
		activity.otpDialog.dismiss();
	}

	final LoginActivity activity;

	LoginDismissListener(LoginActivity loginactivity)
	{
		super();
		activity = loginactivity;
	}
}

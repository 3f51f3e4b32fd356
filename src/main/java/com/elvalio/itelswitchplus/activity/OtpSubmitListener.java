/*
 * Handles the OTP dialog's submit button. A non-empty entry is sent on a worker thread behind a
 * cancelable "Validating OTP" progress dialog, and the OTP dialog is then closed. An empty entry
 * only shows a short toast.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.messaging.ServerClient;

class OtpSubmitListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		if(otpView.getText().length() > 0)
		{
			// The task goes through the session manager's executeTask, and the OTP dialog is
			// dismissed right after that call returns.
			activity.sessionManager.executeTask(new AsyncTask() {

				protected Object doInBackground(Object objs[])
				{
					// The text is read again here, when the task runs on the worker thread, rather
					// than at the moment of the click.
					activity.sessionManager.sendOtpRequest(otpView.getText().toString());
					return null;
				}

				protected void onPreExecute()
				{
					try
					{
						// A null shared dialog makes dismiss throw; the catch only prints it, so
						// no new dialog appears.
						ServerClient.progressDialog.dismiss();
						ServerClient.progressDialog = ProgressDialog.show(activity, "Validating OTP", "Please wait...");
						ServerClient.progressDialog.setCancelable(true);
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
					}
				}
			});
		} else
		{
			Toast.makeText(activity, "OTP value cannot be empty", Toast.LENGTH_SHORT).show();
			// The dialog stays open for the OTP to be entered.
			return;
		}
		activity.otpDialog.dismiss();
	}

	final LoginActivity activity;
	final TextView otpView;

	OtpSubmitListener(LoginActivity loginactivity, TextView textview1)
	{
		super();
		activity = loginactivity;
		otpView = textview1;
	}
}

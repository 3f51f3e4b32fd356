/*
 * Chooses one list request from the home screen's session permissions and sends it on a worker
 * thread, showing the shared cancelable "Getting Data" dialog first.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.messaging.ServerClient;

class HomeLoadTask extends AsyncTask {

	final HomeActivity activity;

	protected Object doInBackground(Object objs[])
	{
		int opt;
		// Permissions are checked in priority order and only the first match sends. Reseller
		// manage or top-up gives option 11, otherwise add-agent gives 10, otherwise add-pin gives
		// 4. With none of them, no request is sent. Every request starts at 0.
		if(activity.sessionManager.canManageReseller || activity.sessionManager.canTopUpReseller)
		{
			opt = 11;
			activity.sessionManager.sendVoiceRpListRequest(0, opt);
			return null;
		}
		if(activity.sessionManager.addAgentPermission)
		{
			opt = 10;
			activity.sessionManager.sendVoiceRpListRequest(0, opt);
			return null;
		}
		else
		{
			if(activity.sessionManager.canAddPin)
			{
				opt = 4;
				activity.sessionManager.sendVoiceRpListRequest(0, opt);
				return null;
			}	else{
				return null;
			}
		}
	}

	protected void onPreExecute()
	{
		try
		{
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(activity, "Getting Data", "Please wait...");
			ServerClient.progressDialog.setCancelable(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	HomeLoadTask(HomeActivity activity1)
	{
		super();
		activity = activity1;
	}
}

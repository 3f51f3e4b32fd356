/*
 * On click, sends a profit summary request for the time span chosen in the report radio group. The
 * request runs through the data manager's executeTask behind a cancelable "Getting Data" dialog.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import app.messaging.ServerClient;

class ProfitSummaryClickListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		activity.dataManager.executeTask(new AsyncTask() {

			protected Object doInBackground(Object objs[])
			{
				// The span maps to a code string: 12 hours is "1", 24 hours is "2" and 7 days is
				// "3". A radio group has at most one checked button, so at most one request goes
				// out. With none checked, nothing is sent.
				if(activity.reportSpanGroup.getCheckedRadioButtonId() == R.id.hrs12)
				{
					activity.dataManager.sendProfitSummaryRequest("1");
				}
				if(activity.reportSpanGroup.getCheckedRadioButtonId() == R.id.hrs24)
				{
					activity.dataManager.sendProfitSummaryRequest("2");
				}
				if(activity.reportSpanGroup.getCheckedRadioButtonId() == R.id.days7)
				{
					activity.dataManager.sendProfitSummaryRequest("3");
				}
				return null;
			}

			protected void onPreExecute()
			{
				try
				{
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(activity, "Getting Data", "Please wait..");
					ServerClient.progressDialog.setCancelable(true);
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			}
		});
	}

	final ProfitSummaryActivity activity;

	ProfitSummaryClickListener(ProfitSummaryActivity profitsummaryactivity)
	{
		super();
		activity = profitsummaryactivity;
	}
}

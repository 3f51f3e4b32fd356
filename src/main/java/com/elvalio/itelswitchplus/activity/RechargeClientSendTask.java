/*
 * Collects every data row of the client table into parallel arrays and sends them as one batch
 * request with code 23 on a worker thread. A cancelable "Sending Data" dialog is shown first. Each
 * array is indexed by row minus one, so entry k of every array belongs to the same client.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;

class RechargeClientSendTask extends AsyncTask {
	final RechargeClientActivity activity;

	protected Object doInBackground(Object objs[])
	{
		int childCount = activity.listTable.getChildCount();
		// The header row is excluded, so a table with 4 children gives 3 entries and a header-only
		// table sends a batch of 0. A table with no children gives -1, and the array allocation
		// throws.
		int rowCount = childCount - 1;
		String clientIdArray[] = new String[rowCount];
		String amountArray[] = new String[rowCount];
		String upArray[] = new String[rowCount];
		String notesArray[] = new String[rowCount];
		for(int rowIndex = 1; rowIndex < childCount; rowIndex++)
		{
			TableRow childTableRow = (TableRow)activity.listTable.getChildAt(rowIndex);
			// Cell 0 holds the client id, and cells 4, 5 and 6 are read as the amount, the up
			// value and the notes.
			TextView clientIdTextView = (TextView)childTableRow.getChildAt(0);
			int index = rowIndex - 1;
			clientIdArray[index] = clientIdTextView.getText().toString();
			amountArray[index] = ((EditText)childTableRow.getChildAt(4)).getText().toString();
			upArray[index] = ((EditText)childTableRow.getChildAt(5)).getText().toString();
			notesArray[index] = ((EditText)childTableRow.getChildAt(6)).getText().toString();
		}

		// The data manager is fetched again from ServerClient.getInstance and stored on the
		// activity before the batch is sent.
		activity.dataManager = ServerClient.getInstance(activity);
		activity.dataManager.sendBatchRequest(23, clientIdArray, amountArray, upArray, notesArray, rowCount);
		return null;
	}

	protected void onPreExecute()
	{
		try
		{
			ServerClient.progressDialog.dismiss();
			ServerClient.progressDialog = ProgressDialog.show(activity, "Sending Data", "Please wait...");
			ServerClient.progressDialog.setCancelable(true);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	RechargeClientSendTask(RechargeClientActivity rechargeclientactivity)
	{
		super();
		activity = rechargeclientactivity;
	}
}

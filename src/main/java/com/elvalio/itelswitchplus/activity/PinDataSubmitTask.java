/*
 * Background task that gathers the typed amounts from every data row of the pin table and sends
 * them as one batch through the activity's session. Before doInBackground runs, onPreExecute
 * replaces the shared ServerClient progress dialog with a cancelable "Sending Data" one.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;

class PinDataSubmitTask extends AsyncTask<String, Void, Void> {
    private final RechargePinActivity activity;

    PinDataSubmitTask(RechargePinActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... param) {
        int numRows;
        String[] pinNos, reachargeBalance, credit, des;

        // Child 0 of the table is the header row, so the arrays hold numRows - 1 entries and row i
        // fills index i - 1. A table with only the header gives empty arrays; a table with no
        // children gives size -1 and throws NegativeArraySizeException.
        numRows = activity.list.getChildCount();
        pinNos = new String[numRows - 1];
        reachargeBalance = new String[numRows - 1];
        credit = new String[numRows - 1];
        des = new String[numRows - 1];

        for (int i = 1; i < numRows; i++) {
            TableRow r = (TableRow) activity.list.getChildAt(i);
            TextView t = (TextView) r.getChildAt(0);

            pinNos[i - 1] = t.getText().toString();
            // Column 0 holds the pin, and columns 4, 5 and 6 must be EditTexts (recharge, credit,
            // description), matching the layout of the pin rows.
            reachargeBalance[i - 1] = ((EditText) r.getChildAt(4)).getText().toString();
            credit[i - 1] = ((EditText) r.getChildAt(5)).getText().toString();
            des[i - 1] = ((EditText) r.getChildAt(6)).getText().toString();
        }
        // Request code 21 is sent with four parallel arrays of equal length and their shared
        // count.
        activity.session.sendBatchRequest(21, pinNos,
                reachargeBalance, credit, des, numRows - 1);
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            // If the shared dialog is null, dismiss throws and the catch only logs it, so the new
            // dialog is never shown.
            ServerClient.progressDialog.dismiss();
            ServerClient.progressDialog = ProgressDialog.show(activity, "Sending Data", "Please wait...");
            ServerClient.progressDialog.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

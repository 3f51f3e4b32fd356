/*
 * Resets the editable fields of every data row in the client table: cells 4 and 5 go back to "0.0"
 * and cell 6 is emptied.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.EditText;
import android.widget.TableRow;

class RechargeClientResetRunnable implements Runnable {
	public void run()
	{
		int childCount = activity.listTable.getChildCount();
		// Starting at 1 leaves the header row untouched. Cells 4 to 6 must be EditTexts or the
		// casts fail.
		for(int rowIndex = 1; rowIndex < childCount; rowIndex++)
		{
			TableRow childTableRow = (TableRow)activity.listTable.getChildAt(rowIndex);
			((EditText)childTableRow.getChildAt(4)).setText("0.0");
			((EditText)childTableRow.getChildAt(5)).setText("0.0");
			((EditText)childTableRow.getChildAt(6)).setText("");
		}

	}

	final RechargeClientActivity activity;

	RechargeClientResetRunnable(RechargeClientActivity rechargeclientactivity)
	{
		super();
		activity = rechargeclientactivity;
	}
}

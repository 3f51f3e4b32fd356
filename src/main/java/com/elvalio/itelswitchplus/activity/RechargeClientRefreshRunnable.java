/*
 * Copies each recharge credit's token and account id into cells 2 and 3 of the matching data row
 * of the client table.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.TableRow;
import android.widget.TextView;

class RechargeClientRefreshRunnable implements Runnable {
	public void run()
	{
		int childCount = activity.listTable.getChildCount();
		// Row 0 is the header, so table row i takes rechargeCreditList entry i - 1. The list needs
		// an entry for each data row, or get throws.
		for(int rowIndex = 1; rowIndex < childCount; rowIndex++)
		{
			TableRow childTableRow = (TableRow)activity.listTable.getChildAt(rowIndex);
			((TextView)childTableRow.getChildAt(2)).setText(activity.dataManager.rechargeCreditList.get(rowIndex - 1).getToken());
			((TextView)childTableRow.getChildAt(3)).setText(activity.dataManager.rechargeCreditList.get(rowIndex - 1).getAccountId());
		}

	}

	final RechargeClientActivity activity;

	RechargeClientRefreshRunnable(RechargeClientActivity rechargeclientactivity)
	{
		super();
		activity = rechargeclientactivity;
	}
}

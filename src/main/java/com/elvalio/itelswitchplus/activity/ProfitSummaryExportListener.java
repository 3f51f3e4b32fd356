/*
 * Click handler that only passes the profit summary activity to the data manager's startLogout.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;

class ProfitSummaryExportListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		activity.dataManager.startLogout(activity);
	}

	final ProfitSummaryActivity activity;

	ProfitSummaryExportListener(ProfitSummaryActivity profitsummaryactivity)
	{
		super();
		activity = profitsummaryactivity;
	}
}

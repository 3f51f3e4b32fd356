/*
 * Click handler that only passes the profit summary activity to the data manager's
 * openHomeActivity, sending no request of its own.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;

class ProfitSummaryRefreshListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		activity.dataManager.openHomeActivity(activity);
	}

	final ProfitSummaryActivity activity;

	ProfitSummaryRefreshListener(ProfitSummaryActivity profitsummaryactivity)
	{
		super();
		activity = profitsummaryactivity;
	}
}

package com.elvalio.itelswitchplus.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

/**
 * Item click handler that asks the top-up activity to fetch the country list again, whichever list
 * position was tapped.
 */
class RequestMobileTopUpItemClickListener implements OnItemClickListener {
	final RequestMobileTopUpActivity activity;

	RequestMobileTopUpItemClickListener(RequestMobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.fetchCountries();
	}

}

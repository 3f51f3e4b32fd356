/*
 * Click handler that switches the call screen to per-client mode: it sets view mode 2, restarts at
 * page 0, takes the tapped view's text as the client name, then reloads.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

class ActiveCallClickListener implements OnClickListener {
	final ActiveCallActivity activity;

	ActiveCallClickListener(ActiveCallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.viewMode = 2;
		this.activity.pageIndex = 0;
		this.activity.clientName = ((TextView) v).getText().toString();
		this.activity.loadClientCalls();
	}
}

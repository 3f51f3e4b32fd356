/*
 * On click, calls showDialog on the top-up screen with 1 when the controller has a default
 * service, and with 0 otherwise.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.view.View;

class TopUpDialogClickListener implements android.view.View.OnClickListener {
	public void onClick(View view)
	{
		Activity activity1 = activity;
		int dialogId;
		if(activity.controller.hasDefaultService)
		{
			dialogId = 1;
		}else
		{
			dialogId = 0;
		}

		activity1.showDialog(dialogId);
	}

	final RequestMobileTopUpActivity activity;

	TopUpDialogClickListener(RequestMobileTopUpActivity requestmobiletopupactivity)
	{
		super();
		activity = requestmobiletopupactivity;
	}
}

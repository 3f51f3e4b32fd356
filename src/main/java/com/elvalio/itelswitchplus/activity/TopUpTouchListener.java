/*
 * On every touch event, opens dialog 1 if the controller has a default service, and dialog 0
 * otherwise.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.MotionEvent;
import android.view.View;

class TopUpTouchListener implements android.view.View.OnTouchListener {
	public boolean onTouch(View view, MotionEvent motionevent)
	{
		if(activity.controller.hasDefaultService)
		{
			activity.showDialog(1);
		} else
		{
			activity.showDialog(0);
		}
		// Returning false leaves the event unconsumed, so the view still handles it.
		return false;
	}

	final RequestMobileTopUpActivity activity;

	TopUpTouchListener(RequestMobileTopUpActivity requestmobiletopupactivity)
	{
		super();
		activity = requestmobiletopupactivity;
	}
}

package com.elvalio.itelswitchplus.activity;

import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Editor action handler that reloads the country list whenever the keyboard action fires;
 * returning false leaves the field's default action handling in place.
 */
class RequestMobileTopUpEditorListener implements OnEditorActionListener {
	final RequestMobileTopUpActivity activity;

	RequestMobileTopUpEditorListener(RequestMobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int imeOptions, KeyEvent keyEvent) {
		this.activity.fetchCountries();
		return false;
	}
}

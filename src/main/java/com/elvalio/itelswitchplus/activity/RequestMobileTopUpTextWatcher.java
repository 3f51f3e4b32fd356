/*
 * Each edit of the watched text sends a client list request through the controller of
 * RequestMobileTopUpActivity, using the whole current text as the query.
 */
package com.elvalio.itelswitchplus.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Asks the switch for the clients matching the typed id, like the parent account watchers of
 * AddPinResellerActivity; the reply fills the suggestions through CLIENTLIST_ACTION.
 */
class RequestMobileTopUpTextWatcher implements TextWatcher {
	final RequestMobileTopUpActivity activity;

	RequestMobileTopUpTextWatcher(RequestMobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String currentText = s.toString();
		// Skips empty text and any change whose new length equals the replaced count: typing "b"
		// after "a" gives length 2 with before 0 and sends, while swapping "abc" for "xyz" gives 3
		// and 3 and does not.
		if (currentText.length() > 0 && currentText.length() != before) {
			activity.controller.sendClientListRequest(0, currentText);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}
}

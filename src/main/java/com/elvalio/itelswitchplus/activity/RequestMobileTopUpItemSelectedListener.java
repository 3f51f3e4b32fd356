package com.elvalio.itelswitchplus.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import app.model.KeyValueTable;

/**
 * When a country is chosen in the spinner, looks up the key at that position in the controller's
 * country table and requests that country's operators. The spinner position indexes keys directly,
 * so both must keep the same order. Clearing the selection does nothing.
 */
class RequestMobileTopUpItemSelectedListener implements OnItemSelectedListener {
	final RequestMobileTopUpActivity activity;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		KeyValueTable countries = this.activity.controller.countryList;
		int countryIndex = this.activity.countrySpinner.getSelectedItemPosition();
		this.activity.fetchOperators(countries.keys[countryIndex]);
	}

	RequestMobileTopUpItemSelectedListener(RequestMobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

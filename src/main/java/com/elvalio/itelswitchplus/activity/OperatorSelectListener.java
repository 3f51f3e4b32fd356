/*
 * When an operator is picked in the top-up spinner, looks up that operator's code and asks the
 * activity to fetch its service types.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;
import android.widget.AdapterView;

class OperatorSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView adapterview, View view, int position, long id)
    {
    	// Reads the spinner's own position rather than the callback argument. That position
    	// indexes operatorList.keys, so the spinner entries must be in the same order as those
    	// keys.
    	int opIndex = activity.operatorSpinner.getSelectedItemPosition();
    	String opCode = activity.controller.operatorList.keys[opIndex];
    	activity.fetchServiceTypes(opCode);
    }

    public void onNothingSelected(AdapterView adapterview)
    {
    }

    final RequestMobileTopUpActivity activity;

    OperatorSelectListener(RequestMobileTopUpActivity requestmobiletopupactivity)
    {
    	super();
        activity = requestmobiletopupactivity;
    }
}

package com.elvalio.itelswitchplus.activity;

import android.view.View;
import android.widget.AdapterView;

import app.model.KeyValueTable;

class OperatorSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView adapterview, View view, int i, long l)
    {
    	RequestMobileTopUpActivity requestmobiletopupactivity = activity;
    	KeyValueTable keyvaluetable = activity.controller.operatorList;
    	// The spinner's position, not the callback's index, must index operatorList.keys.
    	int opIndex = activity.operatorSpinner.getSelectedItemPosition();
    	String opCode = keyvaluetable.keys[opIndex];
    	// Loads service types for the code of the selected operator.
    	requestmobiletopupactivity.fetchServiceTypes(opCode);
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

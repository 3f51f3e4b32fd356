/*
 * Drill-down click handler for a reseller name. It makes that name both the current and the search
 * client id, resets the search to type "-1", page 0, not ready and searchMode 3, shows the id, and
 * reloads the client list.
 */
package com.elvalio.itelswitchplus.activity;

import android.view.View;

class ResellerClickListener implements View.OnClickListener {
    private final RechargeClientActivity activity;
    private final String selectedValue;

    ResellerClickListener(RechargeClientActivity activity, String selectedValue) {
        this.activity = activity;
        this.selectedValue = selectedValue;
    }

    @Override
    public void onClick(View view) {
        activity.currentClientId = selectedValue;
        activity.searchClientId = activity.currentClientId;
        activity.searchType = "-1";
        activity.pageIndex = 0;
        activity.ready = false;
        activity.searchMode = 3;
        activity.curClientIdView.setText(selectedValue);
        // The fields are all set before loadClients runs, so the reload starts from the first page
        // of the chosen reseller.
        activity.loadClients();
    }
}

/*
 * Resets the inputs of every pin table data row, skipping header row 0. Recharge and credit
 * (columns 4 and 5) go back to "0.0" and the description (column 6) to empty.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.EditText;
import android.widget.TableRow;

class PinTableClearer implements Runnable {
    private final RechargePinActivity activity;

    PinTableClearer(RechargePinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (int i = 1, n = activity.list.getChildCount(); i < n; i++) {
            TableRow row = (TableRow) activity.list.getChildAt(i);
            ((EditText) row.getChildAt(4)).setText("0.0");
            ((EditText) row.getChildAt(5)).setText("0.0");
            ((EditText) row.getChildAt(6)).setText("");
        }
    }
}

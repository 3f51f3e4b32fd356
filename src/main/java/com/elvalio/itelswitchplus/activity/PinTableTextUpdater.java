/*
 * Copies the token and account id of each session.rechargeCreditList entry into columns 2 and 3 of
 * the matching pin table data row.
 */
package com.elvalio.itelswitchplus.activity;

import android.widget.TableRow;
import android.widget.TextView;

class PinTableTextUpdater implements Runnable {
    private final RechargePinActivity activity;

    PinTableTextUpdater(RechargePinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int i, numRows;

        numRows = activity.list.getChildCount();
        for (i = 1; i < numRows; i++) {

            TableRow r = (TableRow) activity.list.getChildAt(i);
            TextView t = (TextView) r.getChildAt(2);
            // Data row i (after header row 0) takes entry i - 1, so the list needs at least one
            // entry per data row or get throws IndexOutOfBoundsException.
            t.setText(activity.session.rechargeCreditList.get(i - 1)
                    .getToken());
            t = (TextView) r.getChildAt(3);
            t.setText(activity.session.rechargeCreditList.get(i - 1)
                    .getAccountId());
        }

    }
}

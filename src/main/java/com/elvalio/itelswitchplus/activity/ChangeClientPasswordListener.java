/*
 * Click handler for an Edit link in a client table row. It reads the text of the row's first cell
 * and opens ChangeClientPasswordActivity with that text under the "clientid" extra.
 */
package com.elvalio.itelswitchplus.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

class ChangeClientPasswordListener implements View.OnClickListener {
    private final RechargeClientActivity activity;

    ChangeClientPasswordListener(RechargeClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity,
                ChangeClientPasswordActivity.class);
        // The clicked view must sit directly in a TableRow whose child 0 is a TextView; otherwise
        // the casts throw ClassCastException.
        intent.putExtra("clientid",
                ((TextView) ((TableRow) view.getParent())
                        .getChildAt(0)).getText().toString());
        activity.startActivity(intent);
    }
}

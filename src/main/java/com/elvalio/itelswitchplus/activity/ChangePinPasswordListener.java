/*
 * Click handler for a pin table row. It reads the text of the row's first cell and opens
 * ChangePinPasswordActivity with that text under the "pin" extra.
 */
package com.elvalio.itelswitchplus.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

class ChangePinPasswordListener implements View.OnClickListener {
    private final RechargePinActivity activity;

    ChangePinPasswordListener(RechargePinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity,
                ChangePinPasswordActivity.class);
        // The clicked view's parent must be a TableRow whose first child is a TextView, or the
        // casts throw ClassCastException.
        intent.putExtra("pin",
                ((TextView) ((TableRow) view.getParent())
                        .getChildAt(0)).getText().toString());
        activity.startActivity(intent);
    }
}

/*
 * Stateless dialog button handler that cancels whichever dialog it is attached to, so one shared
 * INSTANCE serves every dialog.
 */
package app.permission;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {}

    @Override public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

/*
 * Holds a single static shortcut to the app's system settings page; its dialog and which
 * parameters match DialogInterface.OnClickListener.onClick, so a dialog button listener can
 * forward to it.
 */
package app.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class PermissionHelper {

    private PermissionHelper() {}

    /**
     * Closes the dialog and opens this app's page in the system settings, where the user can
     * allow a permission that was permanently denied.
     */
    static void openAppSettings(Context context, DialogInterface dialog, int which) {
        dialog.cancel();
        // The "package" URI built from this app's own package name picks which app's details page
        // opens.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}

/*
 * Receives the outcome of a multi-permission request made through the Dexter library and routes
 * it. If any permission is permanently denied, it shows a non-cancelable dialog that offers the
 * app settings screen. Otherwise the callback gets onGranted when every permission was granted and
 * onDenied in the remaining cases. Rationale prompts are skipped by continuing the request at
 * once.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelswitchplus.activity.R;

import java.util.List;

final class MultiPermissionListener implements MultiplePermissionsListener {

    final Activity activity;
    final String appName;
    final PermissionCallback callback;

    MultiPermissionListener(
            Activity activity,
            String appName,
            PermissionCallback callback
    ) {
        this.activity = activity;
        this.appName = appName;
        this.callback = callback;
    }

    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
        // This is checked first, so a report with a permanently denied permission never reaches
        // the callback and the user is sent toward settings instead.
        if (report.isAnyPermissionPermanentlyDenied()) {
            final Context context = activity;
            final String appName = this.appName;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Need permission");
            builder.setMessage(context.getString(R.string.settingsExplanation, appName, appName));
            builder.setCancelable(false);
            builder.setPositiveButton("Go to settings", (dialog, which) -> PermissionHelper.openAppSettings(context, dialog, which));
            builder.setNegativeButton("Cancel", CancelClickListener.INSTANCE);
            builder.show();
            return;
        }
        if (report.areAllPermissionsGranted()) {
            callback.onGranted();
            return;
        }
        callback.onDenied();
    }

    @Override public void onPermissionRationaleShouldBeShown(
            List<PermissionRequest> permissions, PermissionToken token
    ) {
        // Resumes the pending request without showing the user any explanation.
        token.continuePermissionRequest();
    }
}

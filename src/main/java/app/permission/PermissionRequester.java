/*
 * Each instance is bound to one context and asks Dexter for READ_CONTACTS, handing
 * MultiPermissionListener the activity, the app name from resources and the callback.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.elvalio.itelswitchplus.activity.R;
import com.karumi.dexter.Dexter;

/**
 * Asks for READ_CONTACTS through Dexter; the outcome reaches the callback through
 * MultiPermissionListener.
 */
public final class PermissionRequester {

    private final Context context;

    private PermissionRequester(Context context) {
        this.context = context;
    }

    public static PermissionRequester getInstance(Context context) {
        // Every call builds a new requester; nothing is cached or shared between calls.
        return new PermissionRequester(context);
    }

    public void requestPermission(Activity activity, PermissionCallback callback) {
        // check() only starts the request, so the result arrives later through the listener and
        // never as a return value.
        Dexter.withContext(context)
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(new MultiPermissionListener(activity, context.getString(R.string.app_name), callback))
                .check();
    }
}

// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.answers;

import android.app.Activity;

/** Records the lifecycle events of the app's activities. */
abstract class v {
    abstract void a(Activity activity, SessionEvent.Type type);
}

// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.answers;

import android.content.Context;

import io.fabric.sdk.android.o.b.f;
import io.fabric.sdk.android.services.common.s;

/** The files of the session events. */
class t {
    t(Context context, y transform, s strategy, f fileStore) {
    }
}

// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.b;

import io.fabric.sdk.android.Kit;

public class a extends Kit<Void> {
    @Override
    protected Void doInBackground() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:beta";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}

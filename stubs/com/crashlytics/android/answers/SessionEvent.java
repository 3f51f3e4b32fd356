// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.answers;

class SessionEvent {
    /**
     * This stub has fewer types than the real enum.
     */
    enum Type { START, RESUME, PAUSE, STOP }
}

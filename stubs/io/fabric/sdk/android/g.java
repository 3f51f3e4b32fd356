// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

/** The context a kit works in. */
class g extends ContextWrapper {
    g(Context base, String identifier, String path) {
        super(base);
    }
}

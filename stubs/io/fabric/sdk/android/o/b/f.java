// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android.o.b;

import android.content.Context;

import java.io.File;

/** A store of event files under a kit's files folder. */
public class f {
    public f(Context context, File folder, String workingFile, String targetFolder) {
    }
}

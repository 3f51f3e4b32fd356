// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android.o.c;

import java.io.File;

public abstract class b_2 implements a {
    /** The kit's files folder. */
    public abstract File a();
}

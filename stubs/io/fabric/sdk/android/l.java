// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android;

import java.util.Collection;

/** A kit made of other kits. */
public interface l {
    Collection<? extends Kit> b();
}

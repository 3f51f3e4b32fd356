// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android.o.c;

import android.content.SharedPreferences;

public abstract class d implements c_2 {
    public abstract SharedPreferences.Editor a();

    public abstract SharedPreferences b();
}

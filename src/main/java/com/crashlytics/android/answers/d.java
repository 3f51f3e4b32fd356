/*
 * Builds the session analytics files manager. It takes the files directory from the provider,
 * opens a file store there under the names session_analytics.tap and session_analytics_to_send,
 * and combines that store with a fresh transform and file strategy.
 */
package com.crashlytics.android.answers;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

class d {
    final Context a;
    final io.fabric.sdk.android.o.c.a b;

    public d(Context context, io.fabric.sdk.android.o.c.a fileStoreProvider) {
        this.a = context;
        this.b = fileStoreProvider;
    }

    public t a() throws IOException {
        // A call from the main looper's thread fails with IllegalStateException before any
        // directory lookup or file store work begins.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("AnswersFilesManagerProvider cannot be called on the main thread");
        }
        y transform = new y();
        io.fabric.sdk.android.services.common.s sessionAnalyticsFileStrategy = new io.fabric.sdk.android.services.common.s();
        File filesDir = ((io.fabric.sdk.android.o.c.b_2) this.b).a();
        io.fabric.sdk.android.o.b.f fileStore = new io.fabric.sdk.android.o.b.f(this.a, filesDir, "session_analytics.tap",
                "session_analytics_to_send");
        return new t(this.a, transform, sessionAnalyticsFileStrategy, fileStore);
    }
}

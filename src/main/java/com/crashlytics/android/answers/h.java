/*
 * Reaches the AppMeasurement class by reflection when it is on the class path, and forwards events
 * to its logEventInternal method. The factory returns null if the class, its getInstance singleton
 * or the method cannot be found, so callers must check for null. Once an instance is built, each
 * log call swallows every reflection failure.
 */
package com.crashlytics.android.answers;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;

public class h {
    private final Method a;
    private final Object b;

    public static h a(Context context) {
        Class appMeasurementClazz = null;
        try {
            appMeasurementClazz = context.getClassLoader().loadClass("com.google.android.gms.measurement.AppMeasurement");
        } catch (Exception e) {
        }
        if (appMeasurementClazz == null) {
            return null;
        }
        Object target = null;
        try {
            // getInstance is invoked as a static method, so invoke ignores the class object passed
            // as the receiver.
            target = appMeasurementClazz.getDeclaredMethod("getInstance", Context.class).invoke(appMeasurementClazz, context);
        } catch (Exception e2) {
        }
        if (target == null) {
            return null;
        }
        Method logEventMethod = null;
        try {
            logEventMethod = appMeasurementClazz.getDeclaredMethod("logEventInternal", String.class, String.class, Bundle.class);
        } catch (Exception e3) {
        }
        if (logEventMethod == null) {
            return null;
        }
        return new h(target, logEventMethod);
    }

    public h(Object target, Method logEventMethod) {
        this.b = target;
        this.a = logEventMethod;
    }

    public void a(String origin, String name, Bundle bundle) {
        try {
            this.a.invoke(this.b, origin, name, bundle);
        } catch (Exception e) {
        }
    }
}

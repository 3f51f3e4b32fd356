/*
 * Holds a shared BigDecimal constant of one million at class level.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class a extends q<a> {
    static final BigDecimal a = BigDecimal.valueOf(1000000L);
}

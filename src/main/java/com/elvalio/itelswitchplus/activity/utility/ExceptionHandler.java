/*
 * Declares an empty class with no fields or methods.
 */
package com.elvalio.itelswitchplus.activity.utility;

public class ExceptionHandler {
}

/*
 * Static helpers that the screens call on TextViews. They read and check a view's text, look that
 * text up in a KeyValueTable, set text, gravity, size and colour, and show a toast. Nothing is
 * kept between calls, so the methods can be used in any order.
 */
package app.common.util.helper;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import app.model.KeyValueTable;

/**
 * Static helpers shared by the screens: field checks, lookups, cell styling and toasts.
 */
public class InputValidator {

	public static void showMessage(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}

	/**
	 * compareTo of the view's text: 0 when it equals the given text.
	 */
	public static int compareText(TextView view, String text) {
		return view.getText().toString().compareTo(text);
	}

	/**
	 * Returns 0 when the check fails: with "" the field must not be empty, otherwise it must hold
	 * exactly the expected text.
	 */
	public static int checkField(TextView field, String expected) {
		String text = field.getText().toString();
		// With expected "", an empty field fails and "x" passes; with expected "abc", only "abc"
		// passes and both "" and "ab" fail.
		boolean failed = expected.length() == 0 ? text.length() == 0 : !text.equals(expected);
		return failed ? 0 : 1;
	}

	/**
	 * The value stored under the view's text, or null when the table has no such key.
	 */
	public static String matchClientId(TextView view, KeyValueTable table) {
		return table.findValue(view.getText().toString());
	}

	public static void styleView(TextView view, String text, int gravity, int color) {
		view.setText(text);
		view.setGravity(gravity);
		view.setTextColor(color);
	}

	public static void applyCellStyle(TextView view, String text, int width, int maxWidth, int gravity) {
		view.setText(text);
		// setWidth fixes both the minimum and the maximum width, so setMaxWidth has to come after
		// it to let the cell grow up to maxWidth.
		view.setWidth(width);
		view.setMaxWidth(maxWidth);
		view.setGravity(gravity);
	}

	public static void applyCellSize(TextView view, String text, int scale, int width, int maxScale, int maxWidth, int gravity, int color) {
		// Both sizes are products: scale 2 with width 60 gives 120 pixels, and maxScale 3 with
		// maxWidth 80 gives 240.
		applyCellStyle(view, text, scale * width, maxScale * maxWidth, gravity);
		view.setTextColor(color);
	}
}

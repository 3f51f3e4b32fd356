/*
 * Limits an input field to a whole number no greater than 255 by parsing the text the pending edit
 * would produce.
 */
package com.elvalio.itelswitchplus.activity;

import android.text.Spanned;

class IpOctetInputFilter implements android.text.InputFilter {
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Deletions, where the replacement is empty, are always allowed. Example: dest "25" plus a
		// typed "6" gives "256", which is over 255, so returning "" cancels the edit, while null
		// keeps it.
		if (end > start) {
			String src = dest.toString();

			src = src.substring(0, dstart) + source.subSequence(start, end)
					+ src.substring(dend);

			int res = -1;
			try {
				res = Integer.valueOf(src);

			} catch (Exception ex) {
				// text that is not a number is rejected
				return "";
			}

			if (res <= 255)
				return null;
			else
				return "";
		} else {
			return null;
		}
	}

	IpOctetInputFilter(SaveIPPortActivity saveipportactivity)
	{
		super();
	}
}

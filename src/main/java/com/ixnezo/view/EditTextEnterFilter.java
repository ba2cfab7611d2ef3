package com.ixnezo.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps line breaks out of a one-line name field: Enter typed or pasted is dropped.
 */
public class EditTextEnterFilter implements InputFilter {

	/**
	 * @param context unused
	 * @param text the field's text when the filter is made (unused)
	 */
	public EditTextEnterFilter(Context context, String text) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String input = source.subSequence(start, end).toString();
		if (input.indexOf('\n') < 0 && input.indexOf('\r') < 0)
			return null;
		return input.replace("\n", "").replace("\r", "");
	}
}

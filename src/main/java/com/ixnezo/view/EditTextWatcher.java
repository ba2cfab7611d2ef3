package com.ixnezo.view;

import android.text.Editable;
import android.text.TextWatcher;

import java.nio.charset.StandardCharsets;

/**
 * Caps a text field at a number of bytes (UTF-8, as the library stores names): characters typed
 * past the limit are removed from the end.
 */
public class EditTextWatcher implements TextWatcher {
	private int maxLen;

	public EditTextWatcher(int maxLen) {
		this.maxLen = maxLen;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each delete fires this watcher again, which then finds the text within the limit or trims
		// one more character.
		if (s.length() > 0 && s.toString().getBytes(StandardCharsets.UTF_8).length > maxLen) {
			s.delete(s.length() - 1, s.length());
		}
	}
}

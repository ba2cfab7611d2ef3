package com.ixnezo.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a serial number in groups of four characters separated by spaces ("1234 5678 9012");
 * callers strip the spaces before use.
 */
public class SnTextWatcher implements TextWatcher {
	private boolean formatting = false;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The replace below fires this watcher again.
		if (formatting)
			return;
		String sn = s.toString().replace(" ", "");
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < sn.length(); i++) {
			if (i > 0 && i % 4 == 0)
				grouped.append(' ');
			grouped.append(sn.charAt(i));
		}
		if (!grouped.toString().equals(s.toString())) {
			formatting = true;
			s.replace(0, s.length(), grouped);
			formatting = false;
		}
	}
}

package com.ixnezo.view.dialog;

/**
 * The dialog as its click listeners see it.
 */
public interface CustomDialogInterface {

	void dismiss();

	interface OnClickListener {
		/**
		 * @param which the index of the picked list entry (or the button's DialogInterface.BUTTON_* value)
		 * @param item the picked entry's text as it was given, null for buttons
		 */
		void onClick(CustomDialogInterface dialog, int which, CharSequence item);
	}
}

package com.ixnezo.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * Builder-style dialog over an android.app.AlertDialog. A click on a button or a list entry only
 * calls its listener (which closes the dialog with dismiss() when it is done); a button without a
 * listener closes the dialog. A cancelable dialog also closes on back or a touch outside.
 */
public class CustomDialog implements CustomDialogInterface {

	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private boolean cancelable = true;
	private CharSequence[] items;
	private OnClickListener itemsListener;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;

	public CustomDialog(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public CustomDialog setTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public CustomDialog setMessage(String message) {
		builder.setMessage(message);
		return this;
	}

	public CustomDialog setIcon(int resId) {
		builder.setIcon(resId);
		return this;
	}

	public CustomDialog setView(View view) {
		builder.setView(view);
		return this;
	}

	public CustomDialog setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		builder.setCancelable(cancelable);
		return this;
	}

	public CustomDialog setPositiveButton(String text, OnClickListener listener) {
		positiveListener = listener;
		builder.setPositiveButton(text, null);
		return this;
	}

	public CustomDialog setNegativeButton(String text, OnClickListener listener) {
		negativeListener = listener;
		builder.setNegativeButton(text, null);
		return this;
	}

	/**
	 * A tap on an entry calls the listener with its index and the entry itself.
	 */
	public CustomDialog setItems(CharSequence[] items, OnClickListener listener) {
		this.items = items;
		itemsListener = listener;
		builder.setItems(items, null);
		return this;
	}

	/**
	 * A radio list; checkedItem outside the list leaves every entry unchecked.
	 */
	public CustomDialog setSingleChoiceItems(final CharSequence[] items, int checkedItem,
			final OnClickListener listener) {
		if (checkedItem < 0 || checkedItem >= items.length)
			checkedItem = -1;
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				listener.onClick(CustomDialog.this, which, items[which]);
			}
		});
		return this;
	}

	/**
	 * The first call builds the dialog; later calls show the same dialog again.
	 */
	public void show() {
		if (dialog != null) {
			dialog.show();
			return;
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(cancelable);
		// The AlertDialog's own handlers would close it on every click; its views exist once shown.
		dialog.show();
		bindButton(DialogInterface.BUTTON_POSITIVE, positiveListener);
		bindButton(DialogInterface.BUTTON_NEGATIVE, negativeListener);
		if (items != null) {
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					itemsListener.onClick(CustomDialog.this, position, items[position]);
				}
			});
		}
	}

	private void bindButton(final int which, final OnClickListener listener) {
		dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomDialog.this, which, null);
				} else {
					dismiss();
				}
			}
		});
	}

	@Override
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}

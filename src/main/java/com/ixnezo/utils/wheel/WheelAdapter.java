package com.ixnezo.utils.wheel;

/**
 * The items a WheelView offers.
 */
public interface WheelAdapter {

	/**
	 * The text of an item, null outside 0..getItemsCount()-1.
	 */
	String getItem(int index);

	int getItemsCount();

	/**
	 * The longest item text, in characters.
	 */
	int getMaximumLength();

	/**
	 * The adapter's display type (0 for plain numbers).
	 */
	int getType();
}

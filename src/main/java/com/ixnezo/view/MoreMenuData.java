package com.ixnezo.view;

/**
 * One entry of the title bar's "more" menu: an icon and its label.
 */
public class MoreMenuData {
	private int icon;
	private String title;

	public MoreMenuData(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}

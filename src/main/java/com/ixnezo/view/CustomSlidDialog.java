/*
 * Shows a dialog pinned to the bottom of the window that lists caller-supplied labels with icons,
 * either as full-width strips (at most 6) or as a four-column icon grid (at most 12). The caller
 * picks the mode and data with setStripItems or setIconItems and may set the title, cancel button,
 * colours and styles; no item view is built until show(). Each show clears the item container,
 * checks the arrays, inflates one view per item and sizes the window to a height worked out from
 * the screen size and which of title and cancel button are visible. Item clicks go to the current
 * listener with the item text and its index.
 */
package com.ixnezo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmevo.giearth.R;

/**
 * 底部滑动弹窗<br>
 * 样式：<br>
 * item：两种样式，长条样式和图标样式<br><br>
 * 注意：<br>
 * 长条样式最多6个item<br>
 * 图标样式最多12个item<br>
 * 图标样式思路：根据屏幕大小，使item在高度平均分布，但最大高度不超过屏幕高度的1/2；<br>
 * 图标样式中，item个数一行4个；<br>
 * 
 */
public class CustomSlidDialog extends Dialog {

	private Activity context;
	private LayoutInflater inflater;
	private Window window;
	private View viewParent;												// 当前弹出Dialog的根视图
	private LinearLayout llStatGroup;
	private LinearLayout llVariableGroup;									// 动态组件的父容器

	private String[] items;													// 条目名称
	private int[] icons;													// 条目icon数组
	private CustomSlidDialogItemOnClickListener listener;					// 条目点击事件监听器
	private final int Horizontal_ICON_NUM = 4;								// icon条目依次排列数量
	private final int MAX_SCALE_OF_HEIGHT = 2;								// icon条目总高度不能超过1/2
	private final int FIT_GRIP_ROW = 2;										// icon条目适应网格的最大排列行数
	private final int MAX_GRID_ITEM = Horizontal_ICON_NUM * 3;				// icon条目适应网格的最大条目数量
	private final int MAX_STRIP_ITEM = 6;									// strip条目的最大条目数量

	/**
	 * Pixel limits read once in the constructor: maxHeight is half the screen height and maxWidth
	 * the full screen width.
	 */
	private int maxHeight;
	private int maxWidth;
	private int realHeight;													// 视图高度（用于在show时调整视图大小）

	public static final int STRIP_STYLE_DEFAULT = -1;						// 长条样式item显示，默认样式
	public static final int STRIP_STYLE_CENTER_ALIGN = 0;					// 长条样式item显示：居中对齐
	public static final int STRIP_STYLE_JUSTIFY_ALIGN = 1;					// 长条样式item显示：对齐
	public static final int STRIP_STYLE_TEXT_VERTICAL_CENTER_ALIGN = 2;		// 长条样式item显示：居中对齐,垂直方向居中
	/**
	 * R.color.main_color acts as the "not set" marker: while it is held, the layout's own lines
	 * keep their colour. Any other value is used directly as a colour int, not as a resource id.
	 */
	private int lineColor = R.color.main_color;								// 条目之间的线条颜色
	/**
	 * -1 in this field and the next means nothing was set, so the inflated item keeps its layout's
	 * text colour or background.
	 */
	private int textColor = -1;												// item的字体颜色
	private int itemSelector = -1;											// item被点击的时候状态（selector文件）
	private int stripItemStyle = -1;										// strip item 布局样式
	private boolean isStripItem = false;									// 是否strip item样式

	// 构造函数
	public CustomSlidDialog(Activity context) {
		this(context, 0);
	}

	public CustomSlidDialog(Activity context, int theme) {
		super(context, R.style.CustomDialogStyle);

		this.context = context;

		DisplayMetrics dMetrics = new DisplayMetrics();
		context.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// For example, a 1920 px tall screen gives maxHeight 960, the ceiling for the icon grid's
		// window.
		maxHeight = dMetrics.heightPixels / MAX_SCALE_OF_HEIGHT;
		maxWidth = dMetrics.widthPixels;

		window = this.getWindow();
		window.setGravity(Gravity.BOTTOM);
		inflater = context.getLayoutInflater();
		viewParent = inflater.inflate(R.layout.custom_slid_dialog, null);
		llStatGroup = (LinearLayout) viewParent.findViewById(R.id.ll_pop_layout);
		llVariableGroup = (LinearLayout) viewParent.findViewById(R.id.ll_pop_content_layout);
	}

	// 一般调用此方法，设置条目点击监听器来监听点击事件
	public void setStripItems(String[] items, int[] icons, CustomSlidDialogItemOnClickListener listener) {
		// The arrays are only stored here; they are checked at show(), which throws if they are
		// empty, too long or of unequal length.
		this.items = items;
		this.icons = icons;
		this.listener = listener;
		isStripItem = true;
	}

	public void setIconItems(String[] items, int[] icons, CustomSlidDialogItemOnClickListener listener) {
		this.items = items;
		this.icons = icons;
		this.listener = listener;
		isStripItem = false;
	}

	/**
	 * Any style other than -1 replaces the icon's layout params and places it left of ll_center.
	 * An unrecognised value keeps MATCH_PARENT params with CENTER text gravity.
	 */
	private void setStripItemStyle(ImageView iv, TextView tv) {
		if (stripItemStyle != -1) {
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			int gravity = Gravity.CENTER;
			switch (stripItemStyle) {
			case STRIP_STYLE_CENTER_ALIGN:
				lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				gravity = Gravity.CENTER;
				break;
			case STRIP_STYLE_JUSTIFY_ALIGN:
				lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				gravity = Gravity.CENTER_VERTICAL;
				break;
			case STRIP_STYLE_TEXT_VERTICAL_CENTER_ALIGN:
				lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				gravity = Gravity.CENTER_VERTICAL;
			// The vertical-centre case runs into default, which only breaks, so it ends with the
			// same params and gravity as the justify case.
			default:
				break;
			}
			lParams.addRule(RelativeLayout.LEFT_OF, R.id.ll_center);
			iv.setLayoutParams(lParams);
			tv.setGravity(gravity);
		}
	}

	private void initStripView() {
		// Throws before any view is added, so a bad array leaves the container empty and show()
		// fails.
		confirmParm(MAX_STRIP_ITEM);

		int margin = dip2px(context, 48);
		int marginSide = dip2px(context, 5);
		// 视图总高度: the items with their 1 px lines, and 60dp for each of the title and the cancel
		// button that is shown, as in the icon layout
		realHeight = (margin + marginSide * 2 + 1) * items.length
				+ (llStatGroup.findViewById(R.id.custom_dialog_btn_title).getVisibility() == View.VISIBLE ? dip2px(context, 60) : 0)
				+ (llStatGroup.findViewById(R.id.custom_dialog_btn_cancle).getVisibility() == View.VISIBLE ? dip2px(context, 60) : 0);
		// With density 2 each item adds 96 + 20 + 1 = 117 px, so three items with both title and
		// cancel shown give 351 + 240 = 591 px.
		for (int i = 0; i < items.length; i++) {
			RelativeLayout viewItemGroup = (RelativeLayout) inflater.inflate(R.layout.custom_slid_dialog_item, null);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, margin);
			lParams.setMargins(marginSide, marginSide, marginSide, marginSide);

			ImageView ivIcon = (ImageView) viewItemGroup.findViewById(R.id.iv_dialog_item_icon);
			TextView tvText = (TextView) viewItemGroup.findViewById(R.id.tv_dialog_item);
			setStripItemStyle(ivIcon, tvText);
			ivIcon.setImageResource(icons[i]);
			tvText.setText(items[i]);

			viewItemGroup.setLayoutParams(lParams);
			setItemButtomOnclick(viewItemGroup, this, items[i], i);
			setItemBackground(viewItemGroup);
			setItemTextColor_(tvText);
			llVariableGroup.addView(viewItemGroup);
			// A 1 px line follows every item, the last one included, which is the "+ 1" per item
			// in realHeight.
			addHorizontalLine(llVariableGroup);
		}
		initWindowView(viewParent);
	}

	// 验证参数
	private void confirmParm(int max) {
		// Both arrays must hold between 1 and max entries and match in length, since item i is
		// paired with icon i.
		if (items == null || items.length < 1 || items.length > max) {
			throw new IllegalArgumentException("数组参数错误");
		}
		if (icons == null || icons.length < 1 || icons.length > max) {
			throw new IllegalArgumentException("数组参数错误");
		}
		if (items.length != icons.length) {
			throw new IllegalArgumentException("icon数组长度与下标数组长度不等");
		}
	}

	private void initIconView() {
		confirmParm(MAX_GRID_ITEM);

		// 统计标题和返回Button是否存在
		int viewTitle = llStatGroup.findViewById(R.id.custom_dialog_btn_title).getVisibility();
		int viewCancel = llStatGroup.findViewById(R.id.custom_dialog_btn_cancle).getVisibility();

		// 公用布局参数
		int marginLine = dip2px(context, 5);
		int marginLinCenter = dip2px(context, 10);
		// For example, 1080 px wide at density 3: (1080 - 60) / 4 = 255 px per cell.
		int itemWidth = (maxWidth - dip2px(context, 20)) / Horizontal_ICON_NUM; // 计算icon条目宽度，20为margin长度

		int row = items.length / Horizontal_ICON_NUM; // 满行数
		int perRow = items.length % Horizontal_ICON_NUM;
		// Ten items give row = 2, perRow = 2 and rowNum = 3; eight items give 2, 0 and 2.
		int rowNum = row + ((perRow > 0) ? 1 : 0); // 实际行数

		int cutPx = 0, itemHeight = 0;
		// INVISIBLE counts as present in the first test, so both views INVISIBLE still reserve
		// 120dp. Only GONE reduces the cut.
		if (viewCancel != View.GONE && viewTitle != View.GONE) { // 标题和返回Button都存在
			cutPx = dip2px(context, 120);
		} else if (viewCancel != View.VISIBLE && viewTitle != View.VISIBLE) { // 都不显示
			cutPx = 0;
		} else { // 少一个
			cutPx = dip2px(context, 60);
		}

		// 如果适应网格行数 大于2 行,则依次排列图标到 可视最大区域
		if (rowNum > FIT_GRIP_ROW) {
			// More than two rows fill exactly half the screen: 960 px high, 360 px cut (density 3)
			// and 3 rows give 200 px per row.
			itemHeight = (maxHeight - cutPx) / rowNum;
			realHeight = maxHeight;
		} else { // 否则 按照最大 2 行计算高度
			itemHeight = (maxHeight - cutPx) / FIT_GRIP_ROW;
			// Two rows or fewer keep the two-row cell height and add a fixed 120dp. With 960 and
			// 360 px, one row gives 300 + 360 = 660 px.
			realHeight = itemHeight * rowNum + dip2px(context, 120);
		}

		// 填充 满行的条目图标
		for (int i = 0; i < row; i++) {
			LinearLayout viewItemGroup = new LinearLayout(context);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
			// 自动调整margin
			if (i == row - 1 && perRow == 0) {
				lParams.setMargins(0, marginLine, 0, marginLine);
			} else {
				lParams.setMargins(0, marginLine, 0, 0);
			}

			viewItemGroup.setLayoutParams(lParams);
			for (int j = 0; j < Horizontal_ICON_NUM; j++) {// 水平排列icon
				LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(itemWidth,
						LinearLayout.LayoutParams.MATCH_PARENT);
				View rlItem = inflater.inflate(R.layout.custom_slid_dialog_icon_item, null);

				// 边缘 item 调整边缘 margin
				if (j == 0) {
					lParams1.setMargins(marginLinCenter, 0, 0, 0);
				} else if (j == Horizontal_ICON_NUM - 1) {
					lParams1.setMargins(0, 0, marginLinCenter, 0);
				}
				rlItem.setLayoutParams(lParams1);
				// Cells are filled row by row: row 1, column 2 is item 6.
				int currentItem = i * Horizontal_ICON_NUM + j;
				TextView tv = (TextView) rlItem.findViewById(R.id.tv_dialog_item);
				tv.setText(items[currentItem]);
				setItemTextColor_(tv);

				((ImageView) rlItem.findViewById(R.id.iv_dialog_item_icon)).setImageResource(icons[currentItem]);
				setItemButtomOnclick(rlItem, this, items[currentItem], currentItem);
				setItemBackground(rlItem);
				viewItemGroup.addView(rlItem);
			}
			llVariableGroup.addView(viewItemGroup);
		}

		/**
		 *  剩下不规则排列条目，这里最多只有 1 行
		 *  与 上面逻辑基本一致，上下margin保持一致
		 */
		if (perRow != 0) {
			LinearLayout viewItemGroup = new LinearLayout(context);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
			lParams.setMargins(0, marginLine, 0, marginLine);

			viewItemGroup.setLayoutParams(lParams);
			for (int i = 0; i < perRow; i++) {
				LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(itemWidth,
						LinearLayout.LayoutParams.MATCH_PARENT);
				View rlItem = inflater.inflate(R.layout.custom_slid_dialog_icon_item, null);
				// The partial row has at most 3 cells, so only its first cell gets a side margin.
				if (i == 0) {
					lParams1.setMargins(marginLinCenter, 0, 0, 0);
				} else if (i == Horizontal_ICON_NUM - 1) {
					lParams1.setMargins(0, 0, 0, marginLinCenter);
				}
				rlItem.setLayoutParams(lParams1);

				// The partial row carries on the numbering after the full rows: with row = 2 its
				// cells are items 8, 9, ...
				int currentItem = row * Horizontal_ICON_NUM + i;
				TextView tv = (TextView) rlItem.findViewById(R.id.tv_dialog_item);
				tv.setText(items[currentItem]);
				setItemTextColor_(tv);

				((ImageView) rlItem.findViewById(R.id.iv_dialog_item_icon)).setImageResource(icons[currentItem]);
				setItemButtomOnclick(rlItem, this, items[currentItem], currentItem);
				viewItemGroup.addView(rlItem);
				setItemBackground(rlItem);
			}
			llVariableGroup.addView(viewItemGroup);
		}
		initWindowView(viewParent);
	}

	// 显示前先生成条目视图
	@Override
	public void show() {
		// Item views are built anew on every show, from the items, icons and styles set at that
		// moment.
		llVariableGroup.removeAllViews();
		// Title, cancel button and colours must be set before this call, because heights and
		// colours are read while the views are built.
		prepareShowRes();
		super.show();
	}

	/**
	 * A null title hides the title and its line, so the next show leaves that header out of the
	 * height.
	 */
	public void setTitle(String title) {
		TextView tvTitle = (TextView) llStatGroup.findViewById(R.id.custom_dialog_btn_title);
		View viewTitleLine = llStatGroup.findViewById(R.id.iv_line_title);
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
			viewTitleLine.setVisibility(View.GONE);
		} else {
			viewTitleLine.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
	}

	/**
	 * 设置标题背景色
	 * @param resColor
	 */
	public void setTitleBackgroundColor(int resColor) {
		llStatGroup.findViewById(R.id.custom_dialog_btn_title).setBackgroundColor(resColor);
	}

	public void setCancelButton(String btnStr, View.OnClickListener listener) {
		Button btnCancel = (Button) llStatGroup.findViewById(R.id.custom_dialog_btn_cancle);
		View viewBottomLine = llStatGroup.findViewById(R.id.iv_line_bottom);
		// A null text hides the button and the bottom line, which shrinks the height computed at
		// the next show.
		if (btnStr == null) {
			btnCancel.setVisibility(View.GONE);
			viewBottomLine.setVisibility(View.GONE);
		} else {
			btnCancel.setVisibility(View.VISIBLE);
			viewBottomLine.setVisibility(View.VISIBLE);
			btnCancel.setText(btnStr);
		}

		// A null listener leaves any listener set earlier in place.
		if (listener != null) {
			btnCancel.setOnClickListener(listener);
		}
	}

	/**
	 * 定义 返回Button 背景色
	 * @param resColor
	 */
	public void setCancelButtonBackgroundColor(int resColor) {
		llStatGroup.findViewById(R.id.custom_dialog_btn_cancle).setBackgroundColor(resColor);
	}

	/**
	 * 定义 返回Button 背景图片，使之有按钮的背景
	 * @param RDrawableSelector
	 */
	public void setCancelButtonBackground(int RDrawableSelector) {
		llStatGroup.findViewById(R.id.custom_dialog_btn_cancle).setBackgroundResource(RDrawableSelector);
	}

	/**
	 * 定义 item 点击时的 盒子样式（selector）
	 * @param RDrawableSelector
	 */
	public void setItemClickSeletor(int RDrawableSelector) {
		this.itemSelector = RDrawableSelector;
	}

	/**
	 * 设置item 文字的颜色
	 * @param resColor
	 */
	public void setItemTextColor(int resColor) {
		this.textColor = resColor;
	}

	/**
	 * 设置条目之间的分界线颜色
	 * @param resColor
	 */
	public void setLineColor(int resColor) {
		this.lineColor = resColor;
	}

	/**
	 * 设置Dialog背景
	 * @param background
	 */
	public void setDialogBackgound(Drawable background) {
		// This id is the same container that holds the item views, so the background sits behind
		// the items only.
		llStatGroup.findViewById(R.id.ll_pop_content_layout).setBackgroundDrawable(background);
	}

	/**
	 * 长条样式，设置icon图标的样式<br>
	 * STRIP_STYLE_DEFAULT:默认显示<br>
	 * STRIP_STYLE_CENTER_ALIGN:居中对齐<br>
	 * STRIP_STYLE_JUSTIFY_ALIGN:对齐<br>
	 */
	public void setStripItemStyle(int stripStyle) {
		stripItemStyle = stripStyle;
	}

	// 呼叫弹窗显示
	private void prepareShowRes() {
		setLineColor_();
		if (isStripItem) {
			initStripView();
		} else {
			initIconView();
		}
	}

	// 每次显示决定线条色彩
	private void setLineColor_() {
		// Only a changed colour is applied, and it is applied again on every show.
		if (lineColor != R.color.main_color) {
			llStatGroup.findViewById(R.id.iv_line_title).setBackgroundColor(lineColor);
			llStatGroup.findViewById(R.id.iv_line_bottom).setBackgroundColor(lineColor);
		}
	}

	// 配置item背景
	private void setItemBackground(View v) {
		if (itemSelector != -1) {
			v.setBackgroundResource(itemSelector);
		}
	}

	// 配置item字体颜色
	private void setItemTextColor_(TextView tv) {
		if (textColor != -1) {
			tv.setTextColor(textColor);
		}
	}

	// 添加竖线
	private void addVerticalLine(LinearLayout ll) {
		int margin = dip2px(context, 12);
		View view = new View(context);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(dip2px(context, 1),
				LinearLayout.LayoutParams.MATCH_PARENT);
		lParams.setMargins(0, margin, 0, margin);
		view.setBackgroundColor(lineColor == R.color.main_color ? context.getResources().getColor(lineColor) : lineColor);
		view.setLayoutParams(lParams);
		ll.addView(view);
	}

	// 添加横线
	private void addHorizontalLine(LinearLayout ll) {
		View view = new View(context);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// The default marker is resolved through resources, while any other value is used as a
		// colour as it stands.
		view.setBackgroundColor(lineColor == R.color.main_color ? context.getResources().getColor(lineColor) : lineColor);
		view.setLayoutParams(lParams);
		ll.addView(view);
	}

	// 按计算出的高度调整窗口大小
	private void initWindowView(View v) {
		// The same root view is set as content on every show, and the window height takes the
		// realHeight computed by the build just before.
		window.setContentView(v);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = realHeight;
		window.setAttributes(lp);
	}

	// item绑定
	private void setItemButtomOnclick(View v, final CustomSlidDialog dialog, final String item, final int witch) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at click time, so setOnItemClickListener after show still
				// takes effect.
				if (listener != null) {
					listener.onItemClick(dialog, item, witch);
				}
			}
		});
	}

	// 动态设置条目监听器
	public void setOnItemClickListener(CustomSlidDialogItemOnClickListener listener) {
		this.listener = listener;
	}

	public static interface CustomSlidDialogItemOnClickListener {
		public void onItemClick(CustomSlidDialog dialog, String item, int witch);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 5dp at
		// density 1.5 gives 7.5 + 0.5, which becomes 8.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 8 px at density 1.5 gives 5.33 + 0.5, which becomes 5.
		return (int) (pxValue / scale + 0.5f);
	}
}

/*
 * An ImageView that draws up to two concentric rings growing out from its center, each widening
 * and fading as it goes. startAnim sizes the rings from the current view bounds and starts a Timer
 * that fires every 10 ms. Each tick posts a message to animHandler, which advances both rings and
 * calls invalidate, and onDraw then strokes every ring whose radius is positive. A second ring
 * starts when one ring is past two thirds of maxR while the other is below one third. stopAnim
 * cancels the timer and resets both rings, so startAnim must run after layout for getWidth and
 * getHeight to be nonzero.
 */
package com.ixnezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DrawRingView extends ImageView {

	/**水波动画的时长，单位为10毫秒一帧的帧数*/
	private float waveLifeTime = 18 * 10;
	/** 水波初始宽度*/
	private float ringWidth;
	/** 圆环的颜色*/
	private int R = 0;
	private int G = 170;
	private int B = 200;

	private static final int DEFAULT_STYLE = 0;
	private static final float DEFAULT_RING_WIDTH = 10;

	/** 同时显示两个波*/
	private boolean isExistTwoWave = false;
	/** 决定画笔透明度的步长*/
	private int counter = 1;

	private final Paint paintFir, paintSec;

	/**管理动画的计时器*/
	private Timer timer;
	/**
	 * The Timer thread must not touch the view, so each tick is handed to this Handler, which runs
	 * on the looper of the thread that built the view.
	 */
	private Handler animHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// This runs before both ring handlers, so an idle ring can be restarted in the same
			// tick.
			if (existTwoWave()) isExistTwoWave = true;
			else isExistTwoWave = false;

			handleFirRing();
			handleSecRing();

			invalidate();
			return false;
		}
	});

	/**delta of radius and ringWidth*/
	private float t_radiu ;
	/**
	 * Per-tick growth of the radius and stroke width, set by startAnim from maxR and ringWidth.
	 */
	private float t_width ;
	private int alphaFir, alphaSec;
	private float centerX, centerY;
	/**
	 * The Draw fields accumulate growth, and innerCircle and ringWidth copy them for onDraw;
	 * innerCircle at 0 means the ring is idle.
	 */
	private float circleDrawRadiuFir;
	private float ringDrawWidthFir;
	private float innerCircleFir;
	private float ringWidthFir;

	private float circleDrawRadiuSec;
	private float ringDrawWidthSec;
	private float innerCircleSec;
	private float ringWidthSec;


	private final float scale; // 密度比例系数
	private float maxR;

	private float cirticalPoint; // 当大于这个点时，开始出现第二个波
	private float cirticalLowPoint; // 少于这个点时，准备结束一个波的动画



	public DrawRingView(Context context){
		this(context, null);
	}

	public DrawRingView(Context context, AttributeSet attr){
		this(context, attr, DEFAULT_STYLE);
	}

	public DrawRingView(Context context, AttributeSet attrs, int style){
		super(context, attrs, style);

		paintFir = new Paint();
		paintFir.setAntiAlias(true);
		paintFir.setStyle(Paint.Style.STROKE);

		paintSec = new Paint();
		paintSec.setAntiAlias(true);
		paintSec.setStyle(Paint.Style.STROKE);

		scale = context.getResources().getDisplayMetrics().density;
		ringWidth = DEFAULT_RING_WIDTH * scale;

		clearData();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Idle rings, with radius 0, are skipped.
		if (innerCircleFir > 0){
			paintFir.setARGB(alphaFir, R, G, B);
			paintFir.setStrokeWidth(ringWidthFir);
			canvas.drawCircle(centerX, centerY, innerCircleFir, paintFir);
		}

		if (innerCircleSec > 0){
			paintSec.setARGB(alphaSec, R, G, B);
			paintSec.setStrokeWidth(ringWidthSec);
			canvas.drawCircle(centerX, centerY, innerCircleSec, paintSec);
		}

	}

	public void setRingWidth(float ringW) {
		this.ringWidth = ringW;
	}

	/**
	 * 设置动画播放的时间
	 * @param round 毫秒为单位
	 */
	public void setRoundTime(int round){
		// Integer division truncates, so 1805 ms gives 180 frames; the new value is used only at
		// the next startAnim.
		this.waveLifeTime = round / 10;
	}

	public void setRingColor(int color) {
		// Only the RGB bytes are kept, because alpha comes from the fade: 0xFF00AAC8 gives R=0,
		// G=170, B=200.
		int mask = 0xff0000;
		this.R = (color & mask) >> 16;

		mask = 0xff00;

		this.G = (color & mask) >> 8;

		mask = 0xff;
		this.B = mask & color;

	}

	public void startAnim(){
		if (timer!=null){
			timer.cancel();
			timer = null;
		}

		// maxR is half the diagonal, so rings grow until they reach the corners: a 200x100 view
		// gives center (100,50) and maxR of about 111.8.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		maxR = (float) Math.sqrt(centerX * centerX + centerY * centerY);

		t_radiu = maxR / waveLifeTime;
		t_width = ringWidth/ waveLifeTime;

		cirticalPoint = formatFloatAccuracy(maxR * 2f / 3f, 2);
		cirticalLowPoint = formatFloatAccuracy(maxR / 3f, 2);

		// 第一个波从0开始
		innerCircleFir = 1;

		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				animHandler.sendEmptyMessage(0);
			}
		}, 0, 10);
	}

	public void stopAnim(){
		if (timer != null){
			timer.cancel();
			timer = null;
		}

		clearData();

		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// A closed screen's ring stops with it, whether or not stopAnim was called.
		super.onDetachedFromWindow();
		stopAnim();
	}

	/**
	 * This clears the field without cancelling anything, so callers cancel the timer first.
	 */
	private void clearData() {
		timer = null;

		innerCircleFir = 0;
		ringWidthFir = ringWidth;

		circleDrawRadiuFir = 0;
		ringDrawWidthFir = ringWidth;
		alphaFir = 255;

		innerCircleSec = 0;
		ringWidthSec = ringWidth;

		circleDrawRadiuSec = 0;
		ringDrawWidthSec = ringWidth;
		alphaSec = 255;
	}

	private void handleFirRing(){
		if (innerCircleFir > 0 ){
			alphaFir -= counter;
			alphaFir = ((alphaFir >= 0) ? alphaFir : 0);
			circleDrawRadiuFir += t_radiu;
			ringDrawWidthFir += t_width;
			innerCircleFir = circleDrawRadiuFir;
			ringWidthFir = ringDrawWidthFir;
		}

		// A radius of exactly 0 with a second wave due restarts this ring at 1.
		if (innerCircleFir == 0 && isExistTwoWave) innerCircleFir = 1;

		// Once past maxR the ring goes back to its idle, full-width, opaque state.
		if (innerCircleFir > maxR ) {
			innerCircleFir = 0;
			ringWidthFir = ringWidth;

			circleDrawRadiuFir = 0;
			ringDrawWidthFir = ringWidth;
			alphaFir = 255;
		}
	}

	private void handleSecRing(){
		if (innerCircleSec > 0 ) {
			alphaSec -= counter;

			alphaSec  = (alphaSec >= 0 ?  alphaSec : 0);
			circleDrawRadiuSec += t_radiu;
			ringDrawWidthSec += t_width;

			innerCircleSec = circleDrawRadiuSec;
			ringWidthSec = ringDrawWidthSec;
		}

		if (innerCircleSec == 0 && isExistTwoWave) innerCircleSec = 1;

		if (innerCircleSec > maxR ){
			innerCircleSec = 0;

			ringWidthSec = ringWidth;

			circleDrawRadiuSec = 0;
			ringDrawWidthSec = ringWidth;
			alphaSec = 255;
		}
	}

	/**
	 * 判断是否需要绘制第二个波纹
	 */
	private boolean existTwoWave(){

		// With maxR 120, the thresholds are 80 and 40, so the first ring at 81 with the second
		// idle at 0 returns true.
		return ((innerCircleFir > cirticalPoint) && (innerCircleSec < cirticalLowPoint)) ||
				((innerCircleSec > cirticalPoint) && (innerCircleFir < cirticalLowPoint));
	}

	/**
	 * Rounds to index decimals: index 2 builds the pattern "##0.00", and an index outside 0 to 7
	 * throws.
	 */
	private float formatFloatAccuracy(float num, int index){
		if (index < 0 || index > 7)
			throw new IllegalArgumentException("精确位数不能小于0");

		StringBuffer bufferDouble = new StringBuffer("##0");
		if (index >= 1)
			bufferDouble.append(".0");

		for (int i = 1; i < index; i++) bufferDouble.append("0");

		// ASCII digits and a point, which Float.valueOf reads in every locale.
		DecimalFormat fnum = new DecimalFormat(bufferDouble.toString(), DecimalFormatSymbols.getInstance(Locale.US));
		return Float.valueOf(fnum.format(num));
	}
}

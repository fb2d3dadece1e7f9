/*
 * Draws a live spectrum of the shared sound engine (GlobalValues._soundEngine) and lets the user
 * set the detection threshold by dragging. The first frame with a measured width fixes the plot
 * geometry and converts the engine's fDeltaThreshold into a line position. Each onDraw then plots
 * the FFT bands between minIdx and maxIdx, lists the engine's peak frequencies and shows the
 * detection and recording status. onTouchEvent moves that line and writes the matching threshold
 * back to the engine, reversing the mapping used at layout time. Nothing is drawn until
 * setDrawable(true) is called, and onCreate makes the next frame redo the layout.
 */
package com.evvinor.soundAlert.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.soundAlert.GlobalValues;

public class FFTView extends View {
	private static final String DETECTED_LABEL = "Detected!";

	private Rect canvasRect = new Rect();

	private Paint paint;
	private Paint paintBg;
	private Paint paintRect;
	private Paint paintText;
	private Paint paintDetected;

	// 넓이, 높이 Scale
	private float drawScaleH = 10.0f;
	private float drawScaleW = 1.0f;
	
	// 위 아래 차이를 줄이기 위한 step value..
	private float fDrawStepW = 2;

	/**
	 * dB 를 표현하기 위해서...
	 */
	private float maxDBToDraw = 300;

	/**
	 * Y pixel for a band value of zero; band values and the threshold are plotted upward from it
	 * at drawScaleH pixels per unit.
	 */
	private int drawBaseLine = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Plot area, inset 10 px from the view edges with 50 px left free below it for the frequency
	 * labels.
	 */
	private Rect graphRect = new Rect();
	private Rect detectRect = new Rect();
	
	private boolean bDrawable = false;	// 화면에 그릴 수 있는 형태인가...

	// threshold 선의 y 좌표
	private int thresholdLineY = 0;

	public FFTView(Context context) {
		super(context);
		init();
	}

	public FFTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FFTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(1.0f);
		paint.setStyle(Paint.Style.STROKE);
		
		paintBg = new Paint();
		paintBg.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBg.setColor(Color.BLACK);
		paintBg.setStrokeWidth(10.0f);
		
		paintRect = new Paint();
		paintRect.setStyle(Paint.Style.STROKE);
		paintRect.setColor(Color.YELLOW);
		paintRect.setStrokeWidth(2.0f);

		paintText = new Paint();
		paintText.setColor(Color.GREEN);
		paintText.setStrokeWidth(1.0f);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextSize(25 * PRJFUNC.DPI / PRJCONST.SCREEN_DPI);

		paintDetected = new Paint();
		paintDetected.setColor(Color.WHITE);
		paintDetected.setStrokeWidth(1.0f);
		paintDetected.setTextAlign(Paint.Align.CENTER);
		paintDetected.setStyle(Paint.Style.FILL);
		paintDetected.setTextSize(40 * PRJFUNC.DPI / PRJCONST.SCREEN_DPI);
	}

	/**
	 * Clearing displayWidth makes the next onDraw recompute the layout from the view's current
	 * size.
	 */
	public void onCreate()
	{
		displayWidth = 0;
		displayHeight = 0;
	}

	public void setDrawable(boolean bDrawable)
	{
		this.bDrawable = bDrawable;
	}

	public boolean isDetecting()
	{
		// True only while the engine is not recording and GlobalValues.m_bDetect is set; it
		// assumes the engine is non-null, which onDraw checks before calling it.
		return (!GlobalValues._soundEngine.isRecording()) && (GlobalValues.m_bDetect);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Until an engine exists and setDrawable(true) has been called, not even the background is
		// painted.
		if(null == GlobalValues._soundEngine || !bDrawable)
			return;

		SoundEngine _engine = GlobalValues._soundEngine;

		// Display Resolution 이 바뀌거나 하면...
		if(displayWidth == 0 && getWidth() > 0)
		{
			// 화면에 표시할 사이즈를 setting...
			displayWidth = getWidth();
			// Layout runs once, on the first frame that has a measured width, and stays cached
			// until onCreate clears displayWidth.
			displayHeight = getHeight();
			canvasRect.set(0, 0, getWidth(), getHeight());

			drawScaleW = drawScaleW * displayWidth / (_engine.maxIdx - _engine.minIdx);

			graphRect.set(10, 10, displayWidth - 10, displayHeight - 50);
			// Detection label box: the left half of the plot inset 50 px on each side, 40 px tall
			// around the vertical center.
			detectRect.set(graphRect.left + 50, graphRect.centerY() - 20, graphRect.centerX() - 50, graphRect.centerY() + 20);

			// 차수...
			fDrawStepW = (float)graphRect.width() / (_engine.maxIdx - _engine.minIdx);
			
			drawBaseLine = graphRect.bottom - 10;
			
			// Example: baseline 400, fDeltaThreshold 5 and drawScaleH 10 give a threshold line at
			// y = 350.
			thresholdLineY = (int)(drawBaseLine - _engine.fDeltaThreshold * drawScaleH);
		}

		if (null != canvasRect)
		{
			canvas.drawRect(canvasRect, paintBg);
		}

		Math.log10(_engine.FFT_SIZE);

		float tmpBandVal = 0.f, tmpH = 0.f, tmpW = 0.f, maxBandVal = 0.f;
		
		int bi = 0;
		int oldBi = 0;
		
		// fDrawStepW is pixels per bin (a 1000 px plot over 500 bins gives 2). tmpW accumulates
		// it, and a segment is drawn each time its integer part moves to a new pixel. When bins
		// are narrower than a pixel, they are merged by their maximum: with a step of 0.4, bins
		// one and two leave bi at 0, bin three reaches 1.2, and one segment is drawn to the
		// largest of the three. Each segment starts at the previous segment's height, so the trace
		// stays continuous.
		for (int i = _engine.minIdx; i < _engine.maxIdx; i++)
		{
			tmpBandVal = _engine.fft.getBand(i);
			
			if (maxBandVal < tmpBandVal)
			{
				maxBandVal = tmpBandVal;
			}

			tmpW += fDrawStepW;		// Step Width
			bi = (int)tmpW;
			if (bi > oldBi)
			{
				canvas.drawLine(graphRect.left + oldBi, drawBaseLine - tmpH * drawScaleH, graphRect.left + bi, drawBaseLine - maxBandVal * drawScaleH, paint);

				tmpH = maxBandVal;
				oldBi = bi;
				
				maxBandVal = 0.f;
			}
		}

		paintText.setColor(Color.rgb(255, 70, 70));
		int cntMaxFreq = 0;
		// The peak list ends at the first zero frequency, and cntMaxFreq counts only the rows
		// actually drawn.
		for(int i = 0; i < _engine.PLOT_FREQ_COUNT; i++)
		{
			if(_engine.maxFreqs[i] == 0)
			{
				break;
			}

			paintText.setTextAlign(Paint.Align.LEFT);
			String freqStr = String.format("%d : %.2f Hz", i + 1, _engine.maxFreqs[i]);
			// Row y positions scale by DPI/SCREEN_DPI, 40 units per row, to match the DPI-scaled text
			// size.
			canvas.drawText(freqStr, graphRect.right * 1/2, (50 + i*40) * PRJFUNC.DPI / PRJCONST.SCREEN_DPI, paintText);
			paintText.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(String.format("%.4f", _engine.maxVals[i]), graphRect.right-10, (50 + i * 40) * PRJFUNC.DPI / PRJCONST.SCREEN_DPI, paintText);

			cntMaxFreq++;
		}

		// The label appends PRJFUNC.DETECTED_NUMBER and DETECTED_TYPE after an underscore.
		if(_engine.m_bDetected)
		{
			paintDetected.setTextSize(40);
			paintDetected.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(DETECTED_LABEL + PRJFUNC.DETECTED_NUMBER + "_" + PRJFUNC.DETECTED_TYPE, detectRect.centerX(), detectRect.centerY(), paintDetected);
		}

		String recordingMsg = null;
		// isDetecting already requires that the engine is not recording, so at most one of the two
		// messages applies.
		if(isDetecting())
		{
			recordingMsg = "Detecting...";
		}
		if(_engine.isRecording())
		{
			recordingMsg = "Recording...";
		}

		if(recordingMsg != null)
		{
			paintDetected.setTextSize(24);
			paintDetected.setTextAlign(Paint.Align.RIGHT);

			canvas.drawText(recordingMsg, graphRect.right - 10, graphRect.bottom - 60, paintDetected);
		}

		// maximum count
		paintText.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(String.format("Maximum Cnt : %d", cntMaxFreq), 30, 50, paintText);
		// paintText is shared: red for the peak list, yellow for the counts and the threshold
		// line, then green for the axis labels, so these color changes must stay in this order.
		paintText.setColor(Color.YELLOW);
		canvas.drawText(String.format("Detected count : %d", SoundEngine.DETECTED_CNT), 30, 100, paintText);

		canvas.drawRect(graphRect, paintRect);

		// draw to threshold line...
		canvas.drawLine(graphRect.left, thresholdLineY, graphRect.right, thresholdLineY, paintText);

		// 건너 뛰는 주파수 표시
		paintText.setColor(Color.GREEN);

		// Frequency range labels sit 30 px below the plot, left- and right-aligned to its edges.
		String filterMinString = String.format("%d Hz", (int)(_engine.minFreqToDraw));
		paintText.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(filterMinString, graphRect.left, graphRect.bottom + 30, paintText);
		String filterMaxString = String.format("%d Hz", (int)(_engine.maxFreqToDraw));
		paintText.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(filterMaxString, graphRect.right, graphRect.bottom + 30, paintText);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(null == GlobalValues._soundEngine)
		{
			return false;
		}

		// The touch is clamped between the plot top and one pixel above the baseline, so the
		// threshold stays positive (at least 1/drawScaleH).
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			thresholdLineY = (int)event.getY();

			if (null != graphRect && thresholdLineY < graphRect.top)
			{
				thresholdLineY = graphRect.top;
			}
			else if (thresholdLineY >= drawBaseLine)
			{
				thresholdLineY = drawBaseLine - 1;
			}

			// Inverse of the layout mapping: a touch at y 350 with baseline 400 and scale 10 sets
			// the threshold to 5. Every event returns true while an engine exists, so the view
			// keeps receiving the gesture.
			GlobalValues._soundEngine.fDeltaThreshold = (float)(drawBaseLine - thresholdLineY) / drawScaleH;
		}
		
		return true;
	}
}

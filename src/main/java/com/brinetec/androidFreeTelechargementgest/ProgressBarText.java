/*
 * A ProgressBar that paints a centred white label over itself. setText stores the label and
 * invalidates the view, so onDraw repaints the bar first and the text on top.
 */
package com.brinetec.androidFreeTelechargementgest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws a text over the bar.
 */
public class ProgressBarText extends ProgressBar {

	String text = "";

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressBarText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// A size of 14 scaled by the screen density, which is 14dp.
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paint aligns text to the centre, so x is the middle of the view. ascent is negative,
		// so (height - ascent - descent) / 2 centres the glyphs vertically.
		canvas.drawText(text, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}

} // termina ProgressBarText

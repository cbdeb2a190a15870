/*
 * Draws a bar whose bright part spans value/maxValue of the width and whose remainder is dim,
 * outlined in white and overlaid with evenly stepped labels. The green-to-red gradients are
 * rebuilt on every measure, and label positions are cached until the range, the maximum or the
 * size changes. Label positions use maxValue, not rangeMax, as full scale.
 */
package org.bririza.ETContactTool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

// horizontal gauge showing the magnetic field strength against a labelled scale
public class ScaleView extends View {

	private Paint paint = new Paint();
	private float rangeMin, rangeMax, step;
	private float value, maxValue;
	private int[] dimGradient, brightGradient;
	private int height, width;
	private ScaleLabel[] labels;
	private boolean labelsValid;
	/**
	 * True only when min, max and step are all whole numbers, so labels print as 0, 20, 40 rather
	 * than 0.0, 20.0.
	 */
	private boolean integerLabels;

	public ScaleView(Context context)
	{
		super(context);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		width = height = 10;
		setMinimumWidth(width);
		setMinimumHeight(height);
	}

	// format a value using integers, if possible
	private String formatValue(float val) {
		if(integerLabels)
			return Integer.toString((int)val);
		else
			return Float.toString(val);
	}

	public void setRange(float min, float max, float step) {
		rangeMin = min;
		rangeMax = max;
		this.step = step;
		integerLabels = (int)min == min && (int)max == max && (int)step == step;
		labelsValid = false;
	}

	// draws the gradient bar, its border and the scale labels
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		// Example: width 200, value 57.5 and maxValue 115 give col 100, so the left half is
		// bright; col is clamped to 0..width for out-of-range readings.
		int col = (int)(width * value / maxValue);
		if (col < 0)
			col = 0;
		if (col > width)
			col = width;

		// Both gradients use the same pixel layout with stride width, and the dim bar starts at
		// offset col so its rows line up with the bright part. With hasAlpha false, the zero alpha
		// byte in these colors is treated as opaque.
		if (col > 0)
			canvas.drawBitmap(brightGradient, 0, width, 0, 0, col, height, false, null);

		if (col < width)
			canvas.drawBitmap(dimGradient, col, width, col, 0, width - col, height, false, null);

		float right = width - 1, bottom = height - 1;

		paint.setColor(Color.WHITE);
		canvas.drawLine(0, 0, right, 0, paint);
		canvas.drawLine(0, 0, 0, bottom, paint);
		canvas.drawLine(right, bottom, right, 0, paint);
		canvas.drawLine(right, bottom, 0, bottom, paint);

		// With a step of 0 drawing stops here, because the label loops below would never advance.
		if(step == 0)
			return;

		// recompute the label positions if we have to
		if(!labelsValid) {
			// measure the widest and highest labels
			Rect r = new Rect();
			final String maxLabel = Float.toString(rangeMax);
			float textSize = 32;
			paint.setTextSize(textSize);
			paint.getTextBounds(maxLabel, 0, 3, r);

			float maxW = 0, maxH = 0;
			int count = 0;
			for(float lval = rangeMin; lval <= rangeMax; lval += step) {
				final String text = formatValue(lval);
				paint.getTextBounds(text, 0, text.length(), r);
				final float w = r.right - r.left;
				final float h = r.bottom - r.top;
				if(maxW < w) maxW = w;
				if(maxH < h) maxH = h;
				count++;
			}

			// shrink the text size so the largest label fits between two steps
			// and in half the height
			if(maxW > step * width / maxValue / 2) {
				// step * width / maxValue is the pixel distance between labels; e.g. width 400,
				// maxValue 100 and step 20 give 80 px, so a 60 px label at size 32 is scaled by
				// 40/60 to about 21.
				textSize *= step * width / maxValue / 2 / maxW;
				maxH *= step * width / maxValue / 2 / maxW;
			}
			if(maxH > height/2) {
				textSize *= (height/2) / maxH;
			}

			paint.setTextSize(textSize);

			// One slot for each step from rangeMin to rangeMax inclusive, e.g. 0 to 100 by 20
			// gives 6 labels. The count comes from the same float steps as the loop below, which
			// may take one more than (rangeMax - rangeMin) / step, e.g. 0 to 4.5 by 0.3.
			labels = new ScaleLabel[count];
			int index = 0;
			for(float lval = rangeMin; lval <= rangeMax; lval += step) {
				final String text = formatValue(lval);
				paint.getTextBounds(text, 0, text.length(), r);

				// Each label is centred on its value's position along the bar and on the middle
				// line vertically.
				final float x = width * lval / maxValue;
				final float y = height / 2;
				final ScaleLabel label = new ScaleLabel();
				label.x = x - (r.right - r.left) / 2;
				label.y = y - (r.top - r.bottom) / 2;
				label.text = text;
				labels[index++] = label;
			}

			labelsValid = true;
		}

		// draw the scale on the colored area
		for(ScaleLabel label: labels)
			canvas.drawText(label.text, label.x, label.y, paint);
	}

	// invoked to determine the size of our window
	// the view's size isn't determined until now, so we can't just
	// allocate the arrays at the time of the constructor
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The spec sizes are used as given whatever the measure mode, and both gradient arrays are
		// reallocated at width*height ints on every measure.
		width = MeasureSpec.getSize(widthSpec);
		height = MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(width, height);

		// precompute the background data using the size we now know
		brightGradient = new int[width * height];
		dimGradient = new int[width * height];
		for (int i = 0; i < width; i++) {
			// Column i maps to 0..90 degrees across the width, so red rises with the sine and
			// green falls with the cosine; the dim bar uses a third of the bright intensity (85
			// against 255).
			final float cosv = (float)Math.cos(i * Math.PI / 2.0 / width);
			final float sinv = (float)Math.sin(i * Math.PI / 2.0 / width);
			final int dimColor = ((int)(sinv * 85f) << 16) + ((int)(cosv * 85f) << 8);
			final int brightColor = ((int)(sinv * 255) << 16) + ((int)(cosv * 255) << 8);

			for (int j = 0; j < height; j++) {
				dimGradient[i + j * width] = dimColor;
				brightGradient[i + j * width] = brightColor;
			}
		}

		// A new size moves every label, so the positions are recomputed on the next draw.
		labelsValid = false;
	}

	// records the new magnetic field reading and invalidates the view;
	// the label positions are not recomputed here
	public void setMag(float mag) {
		value = mag;
		invalidate();
	}

	public void setMax(float max) {
		maxValue = max;
		// Label x positions depend on maxValue, hence the invalidation; no redraw is requested
		// here.
		labelsValid = false;
	}
}

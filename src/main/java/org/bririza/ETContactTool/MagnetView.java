/*
 * Draws a compass needle, red end north, turned by the angle given to setRot in radians.
 */
package org.bririza.ETContactTool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MagnetView extends View {
	private final Paint paint = new Paint();
	private float rot;

	public MagnetView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(12);
	}

	public void setRot(float radians) {
		rot = radians;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		final float cx = getWidth() / 2f, cy = getHeight() / 2f;
		final float len = Math.min(cx, cy) * 0.8f;
		// north half points up when rot is 0, and turns clockwise with rot
		final float dx = (float)Math.sin(rot) * len, dy = -(float)Math.cos(rot) * len;
		paint.setColor(Color.RED);
		canvas.drawLine(cx, cy, cx + dx, cy + dy, paint);
		paint.setColor(Color.WHITE);
		canvas.drawLine(cx, cy, cx - dx, cy - dy, paint);
	}
}

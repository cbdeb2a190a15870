/*
 * A button styled like the ButtonBarView cells: w by h pixels, text size in pixels, the bar's
 * nine-patch backgrounds and text colours, normal and pressed.
 */
package org.bririza.ETContactTool;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class BarButton extends Button {
	public BarButton(Context ctx, String text, int w, int h, float textSize) {
		super(ctx);
		setText(text);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setLayoutParams(new ViewGroup.LayoutParams(w, h));
		final StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed },
				ctx.getResources().getDrawable(R.drawable.button_pressed));
		background.addState(new int[0], ctx.getResources().getDrawable(R.drawable.button_normal));
		setBackground(background);
		setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { 0xffffffff, 0xffaa88ff }));
	}

	// a click on this button clicks b
	public void setOnClickListener(final Button b) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				b.performClick();
			}
		});
	}
}

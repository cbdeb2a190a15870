/*
 * Draws a row of equal-width buttons, no taller than they are wide, with centred and possibly
 * multiline text, and reports touch-down selections to an ItemSelectedListener. The constructor
 * splits and measures every label at a reference size of 256. onMeasure scales that size so the
 * widest line and the tallest stack of lines fit inside each button's padding, then re-measures
 * every line for drawing. onDraw uses those cached sizes, and onTouch maps touches through bounds
 * computed in onMeasure, so nothing can be selected before the first measure.
 */
package org.bririza.ETContactTool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;

// this view provides a bar of equally sized buttons, which
// can be used to select the content area
// the buttons are sized to fill the width of the window
public class ButtonBarView extends View implements View.OnTouchListener {

    // all of the buttons are the same size, all styled the same, etc.
    // use our own font to display the text and determine its size
    private Paint textPaint;

    // number of items and what they are, and the default selected item
    private int itemCount;
    /**
     * items and itemCount are fixed at construction, and every per-item array below uses the same
     * index.
     */
    private String[] items;
    /**
     * -1 means no button is highlighted; any other value highlights that index in onDraw.
     */
    private int selectedIndex;

    private ItemSelectedListener itemSelectedListener;

    // precalculated bounds for each button
    private Rect[] itemBounds;

    // knowing what size the text is really going to be requires
    // measuring it; the results of this are cached here
    private int itemTextHeights[];
    /**
     * For each item and line, the height and width of the line's text bounds at the current font
     * size.
     */
    private int lineHeights[][];
    private int lineWidths[][];
    private String[][] itemLines;
    /**
     * The largest single-line width and the largest stacked height of one item's lines, both
     * measured at size 256 and kept for scaling in onMeasure.
     */
    private int maxTextWidth, maxTextHeight;
    private Rect measureRect;				// placeholder used in measuring

    //
    // measured or standard dimensions of stuff to draw in
    //
    private NinePatchDrawable normalBackground;
    private NinePatchDrawable pressedBackground;
    private int normalTextColor;
    private int selectedTextColor;
    private int buttonWidth, buttonHeight;
    private int viewWidth;

    public ButtonBarView(Context ctx, String[] buttonStrings, Typeface typeface) {
        super(ctx);

        // store the button strings
        measureRect = new Rect();
        items = buttonStrings;
        itemCount = items.length;
        selectedIndex = -1;
        itemBounds = new Rect[itemCount];
        for(int i = 0; i < itemCount; ++i)
            itemBounds[i] = new Rect();
        normalTextColor = 0xffaa88ff;
        selectedTextColor = 0xffffffff;

        // mutate() keeps this view's drawables from sharing mutable state with other drawables
        // loaded from the same resource.
        normalBackground = (NinePatchDrawable)ctx.getResources().getDrawable(R.drawable.button_normal).mutate();
        pressedBackground = (NinePatchDrawable)ctx.getResources().getDrawable(R.drawable.button_pressed).mutate();

        // create the paint object we'll use to display the text
        textPaint = new Paint();
        textPaint.setTextSize(256f);    // pick something nice and big then shrink it
        if (typeface != null)
            textPaint.setTypeface(typeface);

        // allocate the arrays used to store precalculated info about
        // the text contents of each button
        // because we allow multiline contents, the arrays
        // have extra dimensions not found in that of itemBounds[]
        itemTextHeights = new int[itemCount];
        lineHeights = new int[itemCount][];
        lineWidths = new int[itemCount][];
        itemLines = new String[itemCount][];
        for(int i = 0; i < itemCount; ++i) {
            // Splitting must come before measuring, which updates the maxima shared across all
            // items.
            itemLines[i] = splitLines(items[i]);
            lineHeights[i] = new int[itemLines[i].length];
            lineWidths[i] = new int[itemLines[i].length];
            measureLines(itemLines[i]);
        }

        // set the minimum size from the measured text plus padding
        setMinimumWidth(maxTextWidth / 32 + 9 * 2);
        setMinimumHeight(maxTextHeight / 32 + 9 * 2);
    }

    // measure each line to determine the maximum width and height
    // (used to measure the font characteristics, not as a final answer)
    private void measureLines(String[] lines) {
        final Rect r = new Rect();
        // Line heights are summed with no interline spacing; onMeasure adds that later.
        int totalHeight = 0;
        for(int i = 0; i < lines.length; ++i) {
            textPaint.getTextBounds(lines[i], 0, lines[i].length(), r);
            int w = r.right - r.left, h = r.bottom - r.top;
            if(maxTextWidth < w)    
                maxTextWidth = w;
            totalHeight += h;
        }

        if(maxTextHeight < totalHeight)
            maxTextHeight = totalHeight;
    }

    // split a (possibly multiline) button text into an array of strings separated
    // by the \n character
    private static String[] splitLines(String lines) {
        // Example: "Go\nHome" yields "Go" and "Home"; a trailing newline gives an empty last line,
        // and an empty string gives one empty line.
        final int len = lines.length();

        // how many line breaks do we have?
        int nLines = 1;
        for(int i = 0; i < len; ++i)
            if(lines.charAt(i) == '\n')
                nLines++;
        final String[] result = new String[nLines];

        int startPt = 0;
        int nextLineNo = 0;
        for(int i = 0; i < len; ++i) {
            if(lines.charAt(i) == '\n') {
                result[nextLineNo++] = lines.substring(startPt, i);
                startPt = i + 1;
            }
        }
        result[nextLineNo++] = lines.substring(startPt);
        return result;
    }

    // singular forms since they only return one measured box
    public int getEachBoxHeight() { return buttonHeight; }
    public int getEachBoxWidth() { return buttonWidth; }
    /**
     * Returns the size chosen in onMeasure, or 256 before the first measure.
     */
    public float getTextSize() { return textPaint.getTextSize(); }

    public int getSelectedIndex() { return selectedIndex; }

    // draw one button cell onscreen
    // std padding is 9 px on each side
    private void drawItem(Canvas canvas, int item, int leftCoord, NinePatchDrawable s) {
        // draw the "nine patch" background of the button
        s.setBounds(leftCoord, 0, leftCoord + buttonWidth, buttonHeight);
        s.draw(canvas);

        // now put the button text in the centered area and draw it
        // remember that the y coordinates are measured from the *top* of the window
        final String[] lineArray = itemLines[item];
        final int lastLine = lineArray.length;
        // The text block is centred vertically. The y passed to drawText is the baseline, taken as
        // the line's top plus its measured bound height, and each next line starts one pixel
        // lower, matching the spacing counted in itemTextHeights.
        int curTextY = (buttonHeight - itemTextHeights[item]) / 2;
        for(int lineNo = 0; lineNo < lastLine; ++lineNo) {
            // Each line is centred horizontally in the cell on its own measured width.
            final int textX = (buttonWidth - lineWidths[item][lineNo]) / 2;
            final int textY = curTextY + lineHeights[item][lineNo];
            canvas.drawText(lineArray[lineNo], textX + leftCoord, textY , textPaint);
            curTextY = textY + 1;
        }
    }

    // draw the buttons, centered horizontally in the view
    @Override
    protected void onDraw(Canvas canvas) {
        // fill the background first
        canvas.drawColor(Color.BLACK);

        // now draw the buttons
        int x = (viewWidth - items.length * buttonWidth) / 2;
        // The starting x spreads the pixels left over by integer division: a width of 403 with 4
        // items gives 100 px buttons starting at x 1.
        for(int i = 0; i < items.length; ++i) {
            boolean selected = i == selectedIndex;
            // The color has to be set before each drawItem because one Paint serves every button.
            textPaint.setColor(selected ? selectedTextColor : normalTextColor);
            drawItem(canvas, i, x, selected ? pressedBackground : normalBackground);
            x += buttonWidth;
        }
    }

	// chooses the scale factor for the text to fit in the drawn window
	// and precomputes the text measurements and button bounds
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		final int totalWidth = MeasureSpec.getSize(wSpec);
		final int totalHeight = MeasureSpec.getSize(hSpec);
		viewWidth = totalWidth;	
		// Buttons are as tall as they are wide unless the height spec is smaller.
		buttonWidth = totalWidth / itemCount;
		buttonHeight = buttonWidth;
		if(buttonHeight > totalHeight)
			buttonHeight = totalHeight;

		// measure text (including re-measuring global text variables needed
		// to render it) so the text actually fits in the allowed real estate
		final int maxTW = buttonWidth - 9 * 2;
		final int maxTH = buttonHeight - 9 * 2;
		// The smaller ratio wins so the text fits both ways; e.g. an 82 px width with maxTextWidth
		// 1000 gives 20.99 and an 82 px height with maxTextHeight 500 gives 41.98, so the size is
		// floor(20.99) = 20.
		final float fontScaleX = 256f * maxTW / maxTextWidth;
		final float fontScaleY = 256f * maxTH / maxTextHeight;
		final float fontSize = (float)Math.floor(fontScaleX > fontScaleY ? fontScaleY : fontScaleX);
		textPaint.setTextSize(fontSize);
		for(int it = 0; it < itemCount; ++it) {
			final String[] lines = itemLines[it];
			// Starting at lines - 1 counts the one pixel drawItem leaves between lines.
			itemTextHeights[it] = lines.length - 1;	// interline spacing
			for(int line = 0; line < lines.length; ++line) {
				final String lineText = lines[line];
				textPaint.getTextBounds(lineText, 0, lineText.length(), measureRect);
				itemTextHeights[it] += measureRect.bottom - measureRect.top;
				lineHeights[it][line] = measureRect.bottom - measureRect.top;
				lineWidths[it][line] = measureRect.right - measureRect.left;
			}
		}

		// we now know where each button's touch area is
		int x = (viewWidth - itemCount * buttonWidth) / 2;
		for(int i = 0; i < itemCount; ++i) {
			final Rect r = itemBounds[i];
			// Each touch rectangle is maxTW by maxTH, inside the cell's 9 px padding; touches
			// outside the rectangles select nothing.
			r.left = x + 9;
			r.right = x + 9 + maxTW;
			r.top = 9;
			r.bottom = 9 + maxTH;

			x += buttonWidth;
		}

		// we actually only use the width returned from the parent here,
		// but the heightSpec limits how big the button height can be
		setMeasuredDimension(viewWidth, buttonHeight);
	}

    // selects the button under a touch-down and notifies the listener
    @Override
    public boolean onTouch(View v, MotionEvent me) {
        // Only ACTION_DOWN selects, and the first rectangle containing the point wins. Every event
        // is reported as consumed, so the view takes all touches while a listener is set.
        if(itemSelectedListener == null || itemBounds == null ||
           me.getActionMasked() != MotionEvent.ACTION_DOWN)
            return true;

        // figure out which button (if any) corresponds to
        // the location of the event coordinates
        final int x = (int)me.getX(), y = (int)me.getY();
        for(int i = 0; i < itemCount; ++i) {
            if(itemBounds[i].contains(x, y)) {
                setSelectedIndex(i);
                itemSelectedListener.onItemSelected(this, i);
                break;
            }
        }
        return true;
    }

    // sets the listener callback invoked whenever the button choice
    // changes
    public void setOnItemSelectedListener(ItemSelectedListener l) {
        itemSelectedListener = l;
        // Clearing the listener also removes the touch handler, so the view stops consuming
        // touches.
        setOnTouchListener(l == null ? null : this);
    }

    // sets the selected button and redraws the view
    public void setSelectedIndex(int idx) {
        // The listener is not called here and the index is not range-checked; -1 clears the
        // highlight.
        selectedIndex = idx;
        invalidate();
    }
}

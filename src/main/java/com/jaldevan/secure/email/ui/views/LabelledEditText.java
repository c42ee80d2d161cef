/*
 * An EditText that paints a text label inside the field at its left side, before the typed text.
 * The two constructors that take attributes read the label, color, text size and gap from XML, and
 * each constructor then builds the Paint. The Paint therefore uses whatever values the attributes
 * set. On the first draw, the label is measured once and its width plus the gap is added to the
 * left padding, so the typed text starts after the label.
 */
package com.jaldevan.secure.email.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jaldevan.secure.email.R;

public class LabelledEditText extends EditText {

	private int labelColor;
	private float labelTextSize;
	private float labelRightPadding;

	private String label = "";
	private Paint labelPaint;
	private Rect bounds;

	public LabelledEditText(final Context context) {
		super(context);
		initializePaint();
	}

	public LabelledEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
		initializePaint();
	}

	public LabelledEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
		initializePaint();
	}

	/**
	 * Padding is widened from the label present at the first draw; a later setLabelText only
	 * repaints the label.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		// the label's room is added to the left padding once
		if (bounds == null) {
			setPadding();
		}

		final int x = bounds.left;
		// Text bounds are relative to the baseline, so centerY is usually negative; with height
		// 100 and bounds top -20, bottom 0, centerY is -10 and y is 60, centring the label at 50.
		final int y = (getHeight() / 2) - bounds.centerY();

		canvas.drawText(label, x, y, labelPaint);

		// The label is drawn before the EditText's own content.
		super.onDraw(canvas);
	}

	public synchronized void setLabelText(final int labelId) {
		label = getContext().getString(labelId);
		// postInvalidate schedules a redraw and may be called from a thread other than the UI
		// thread.
		this.postInvalidate();
	}

	public synchronized void setLabelText(final String label) {
		this.label = label;
		this.postInvalidate();
	}

	private void setAttrs(final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LabelledEditText, 0, 0);

			// Without this attribute the label stays "", which measures to zero width and adds
			// only the gap.
			if (typedArray.hasValue(R.styleable.LabelledEditText_label)) {
				label = typedArray.getString(R.styleable.LabelledEditText_label);
			}
			labelColor = typedArray.getColor(R.styleable.LabelledEditText_labelColor, Color.GRAY);
			// getDimension returns the default unchanged, so these fallbacks are pixels, not
			// scaled units.
			labelTextSize = typedArray.getDimension(R.styleable.LabelledEditText_labelTextSize, 14f);
			labelRightPadding = typedArray.getDimension(R.styleable.LabelledEditText_labelRightPadding, 5f);
		}
	}

	private void initializePaint() {
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(labelColor);
		labelPaint.setTextSize(labelTextSize);
	}

	private void setPadding() {
		bounds = new Rect();
		labelPaint.getTextBounds(label, 0, label.length(), bounds);
		// With left padding 10, gap 5 and label width 40, the new left padding is 55.
		this.setPadding((int) (getPaddingLeft() + labelRightPadding) + bounds.width(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}
}

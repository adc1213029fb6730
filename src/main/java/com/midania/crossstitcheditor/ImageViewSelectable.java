package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image preview on which the user drags a selection rectangle with one finger. The rectangle is
 * kept inside the displayed image and reported on finger-up in view coordinates.
 */
public class ImageViewSelectable extends ImageView {
	public interface OnUpCallback {
		void onUp(Rect rect);
	}

	// A drag narrower or lower than this, in pixels, is no selection.
	private static final int MIN_SELECTION = 5;

	private OnUpCallback onUpCallback = null;

	private final Rect selection = new Rect();
	private float startX;
	private float startY;
	private boolean dragging = false;

	private final Paint outlinePaint = new Paint();
	private final Paint linePaint = new Paint();

	public ImageViewSelectable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewSelectable(Context context) {
		super(context);
		init();
	}

	private void init() {
		// A yellow line over a wider dark one stays visible on light and dark pictures.
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(5);
		outlinePaint.setColor(Color.DKGRAY);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.YELLOW);
	}

	public void setOnUpCallback(OnUpCallback callback) {
		onUpCallback = callback;
	}

	public void resetSelection() {
		selection.setEmpty();
		dragging = false;
		invalidate();
	}

	/**
	 * The drawable's bounds after the image matrix, shifted by the padding. Empty without a
	 * drawable.
	 */
	public static Rect getImageBounds(ImageView view) {
		Rect result = new Rect();
		Drawable drawable = view.getDrawable();
		if (drawable == null)
			return result;

		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		view.getImageMatrix().mapRect(bounds);
		bounds.offset(view.getPaddingLeft(), view.getPaddingTop());
		bounds.round(result);
		return result;
	}

	private static float clamp(float value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	private void updateSelection(float x, float y) {
		selection.set(Math.round(Math.min(startX, x)), Math.round(Math.min(startY, y)),
				Math.round(Math.max(startX, x)), Math.round(Math.max(startY, y)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);

		Rect bounds = getImageBounds(this);
		float x = clamp(event.getX(), bounds.left, bounds.right);
		float y = clamp(event.getY(), bounds.top, bounds.bottom);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);

				startX = x;
				startY = y;
				dragging = true;
				selection.setEmpty();
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					updateSelection(x, y);
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging)
					return true;

				dragging = false;
				updateSelection(x, y);
				if (selection.width() < MIN_SELECTION || selection.height() < MIN_SELECTION)
					selection.setEmpty();
				invalidate();

				if (onUpCallback != null)
					onUpCallback.onUp(new Rect(selection));
				return true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!selection.isEmpty()) {
			canvas.drawRect(selection, outlinePaint);
			canvas.drawRect(selection, linePaint);
		}
	}
}

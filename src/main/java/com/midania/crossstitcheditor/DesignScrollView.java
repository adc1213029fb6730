package com.midania.crossstitcheditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroller of the design view; it scrolls only while scrolling is enabled (the move tool).
 */
public class DesignScrollView extends ScrollView
{
	private boolean scrollingEnabled = true;

	public DesignScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setEnableScrolling(boolean enabled)
	{
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return scrollingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return scrollingEnabled && super.onTouchEvent(event);
	}
}

/*
 * Adds touch zooming on top of ImageViewTouchBase. Each touch event goes first to a touch handler
 * chosen by platform version in init, and reaches the gesture detector only while that handler has
 * no gesture in progress. startScale follows zoom changes made outside such a gesture. Lifting a
 * finger snaps the scale back into the range 1 to max zoom.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {
	protected GestureDetector gestureDetector;
	protected int touchSlop;
	protected float scaleSpacing, startScale;
	protected boolean dragging;
	protected int scaleDirection;

	protected GestureListener gestureListener;
	protected TouchListener touchListener;
	TouchHandler touchHandler;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Advances a zoom cycle one step and flips scaleDirection at the ends. With max zoom 3,
	 * spacing is 1, so calls starting from scale 1 return 2, then 3 (since 2+2 exceeds 3), then 1.
	 */
	protected final float stepScale(float scale, float target) {
		if (scaleDirection == 1) {
			if (scale + 2 * scaleSpacing <= target)
				return scale + scaleSpacing;
			else {
				scaleDirection = -1;
				return target;
			}
		} else
			scaleDirection = 1;
		return 1;
	}

	@Override
	protected final void init() {
		super.init();
		touchSlop = ViewConfiguration.getTouchSlop();
		gestureListener = new GestureListener(this);
		touchListener = new TouchListener(this);

		Context ctx = getContext();
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
			touchHandler = new SingleTouchHandler(ctx);
		else
			touchHandler = new MultiTouchHandler(ctx);
		touchHandler.listener = touchListener;

		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
			gestureDetector = new GestureDetector(getContext(), gestureListener);
		else
			gestureDetector = new GestureDetector(getContext(),
					gestureListener, null, true);
		startScale = 1;
		scaleDirection = 1;
		// Half the zoom span above 1, so two steps from 1 reach max zoom.
		scaleSpacing = (getMaxZoom() - 1) / 2;
	}

	@Override
	protected final void onZoom(float scale) {
		super.onZoom(scale);
		// Only scale changes made outside a handler gesture become the starting scale.
		if (!touchHandler.isInProgress())
			startScale = scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchHandler.onTouchEvent(event);
		if (!touchHandler.isInProgress())
			gestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			dragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Snap back into the allowed zoom range
			if (getScale() < 1)
				zoomTo(1, 50);
			if (getScale() > getMaxZoom())
				zoomTo(getMaxZoom(), 500);
			break;
		}
		// Returning true consumes every event, so the rest of the gesture keeps arriving here.
		return true;
	}
}

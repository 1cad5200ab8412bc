/*
 * Darkens the button's background with a fixed color while a finger is down and removes the tint
 * on release or cancel, giving press feedback over whatever background drawable the button has.
 * Each of the three constructors installs the same touch listener, so the effect is present
 * however the button is created.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * The lint warning is suppressed because the listener returns false, so the button's own touch
 * handling still runs and clicks and accessibility keep working.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomButton extends Button {
	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// SRC_ATOP paints the color only where the background already has pixels, so
					// the drawable's shape and transparent corners are kept.
					v.getBackground().setColorFilter(0xaa111111,PorterDuff.Mode.SRC_ATOP);
					// Redraws now so the tint shows on the touch itself, not on some later redraw.
					v.invalidate();
					break;

				case MotionEvent.ACTION_UP:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				// Clearing on cancel too keeps the background from staying dark when the gesture
				// is taken away, for example by a scrolling parent.
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}

				// False leaves the event unconsumed, so the click listener still fires on release.
				return false;
			}

		});
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getBackground().setColorFilter(0xaa111111,PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;

				case MotionEvent.ACTION_UP:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}

				return false;
			}

		});
	}

	public CustomButton(Context context) {
		super(context);
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getBackground().setColorFilter(0xaa111111,PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;

				case MotionEvent.ACTION_UP:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}

				return false;
			}

		});

	}
}

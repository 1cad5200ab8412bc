/*
 * Checks CustomTextView and a pressed tab on the main screen. A narrow exact width shrinks the
 * text but not below its minimum, and a wide one restores the full size. A pressed tab gets a
 * color filter on its background, cancel or lift clears it, and a press followed by a lift still
 * counts as a click.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own views: the count text that shrinks to fit, the button that darkens while pressed. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Sends one touch at (5, 5) inside the view, with the same down time and event time.
	 */
	static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	@Test
	public void countTextShrinksToItsWidthAndNoFurther() {
		CustomTextView count = new CustomTextView(Robolectric.buildActivity(Activity.class).setup().get());
		float max = count.getTextSize();
		count.setText("1234567890123456789012345678901234567890");

		count.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// 4000 pixels is enough for the full-size text, so the size stays at its maximum.
		assertEquals(max, count.getTextSize(), 0);

		count.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertTrue(count.getTextSize() < max);
		assertTrue(count.getTextSize() >= count.getMinTextSize());
		// Either the text now fits in 30 pixels, or it has reached the minimum size and cannot
		// shrink further.
		assertTrue(count.getPaint().measureText(count.getText().toString()) <= 30 || count.getTextSize() == count.getMinTextSize());

		count.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// Measuring wide again restores the maximum, so shrinking does not stick.
		assertEquals(max, count.getTextSize(), 0);
	}

	@Test
	public void buttonDarkensWhilePressedAndStillClicks() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = main.findViewById(R.id.tab_02);

		touch(tab, MotionEvent.ACTION_DOWN);
		assertNotNull(tab.getBackground().getColorFilter());
		touch(tab, MotionEvent.ACTION_CANCEL);
		// Cancel clears the filter, and no click follows.
		assertNull(tab.getBackground().getColorFilter());

		touch(tab, MotionEvent.ACTION_DOWN);
		touch(tab, MotionEvent.ACTION_UP);
		assertNull(tab.getBackground().getColorFilter());
		// The click is handled only after the queue runs, and then the second tab (index 1) is
		// lit.
		Host.idle();
		assertEquals(R.drawable.tab_02, BoardsTest.lit(main, 1));
	}
}

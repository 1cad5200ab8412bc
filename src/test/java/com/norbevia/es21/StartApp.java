package com.norbevia.es21;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a launcher would, with Robolectric as its host (README: "Start the app").
 * Not part of the test suite: it prints what a user sees once MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		System.out.println("LoadingActivity shows the interstitial ad");

		// The loading screen starts the next screen later, so the queue is drained until an
		// activity is started. Each started screen is then followed until MainActivity shows.
		while (!(screen instanceof MainActivity)) {
			Intent next = Host.nextStarted();
			if (next == null)
				Host.idle();
			else
				screen = Host.start(next);
		}
		MainActivity main = (MainActivity) screen;
		ListView list = main.findViewById(R.id.list_View);
		Host.waitFor("the first board's rows", () -> list.getChildCount() > 0);

		for (int i = 0; i < BoardsTest.TABS.length; i++) {
			TextView tab = main.findViewById(BoardsTest.TABS[i]);
			// A tab is lit when its drawable is the lit form for that position.
			if (BoardsTest.lit(main, i) == BoardsTest.LIT[i])
				System.out.println("Tab lit: " + tab.getText());
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.item_text_01);
			System.out.println("  " + title.getText());
		}
	}
}

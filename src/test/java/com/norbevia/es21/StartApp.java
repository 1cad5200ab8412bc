package com.norbevia.es21;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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

		int[] tabs = {R.id.tab_01, R.id.tab_02, R.id.tab_03, R.id.tab_04, R.id.tab_05, R.id.tab_06, R.id.tab_07, R.id.tab_08, R.id.tab_09, R.id.tab_10};
		int[] lit = {R.drawable.tab_01, R.drawable.tab_02, R.drawable.tab_03, R.drawable.tab_04, R.drawable.tab_05, R.drawable.tab_06, R.drawable.tab_07, R.drawable.tab_08, R.drawable.tab_09, R.drawable.tab_10};
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = main.findViewById(tabs[i]);
			if (Shadows.shadowOf(tab.getBackground()).getCreatedFromResId() == lit[i])
				System.out.println("Tab lit: " + tab.getText());
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.item_text_01);
			System.out.println("  " + title.getText());
		}
	}
}

/*
 * Covers LoadingActivity. On start it must broadcast a zero badge count, clear notifications and
 * start registration with GCMIntentService, then hand over to MainActivity. With a kakaotest link
 * as its intent, the board and item in the link reach MainActivity, which lights that board's tab,
 * shows its view and opens the item for result. With no active network, MainActivity still opens.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen, plain and opened by a link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startResetsBadgeAndNotificationsRegistersAndOpensMainOnceTheAdCloses() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification first, so the zero count after start proves the start cancelled it.
		notifications.notify(7, new Notification());

		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(0, badge.getIntExtra("badge_count", -1));
		assertEquals(0, shadowOf(notifications).size());
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

		MainActivity main = Host.startNext(MainActivity.class);
		// A plain start passes no board_type, and the first board's list loads.
		assertNull(main.getIntent().getStringExtra("board_type"));
		Host.waitFor("first board", () -> "말씀 23".equals(BoardsTest.firstTitle(BoardsTest.list(main))));
	}

	@Test
	public void linkOpensItsBoardAndItemOnceTheAdCloses() {
		// The link's query names board M7 and item 704, and the checks below expect them as
		// extras, as the lit seventh tab (index 6) and as the detail request.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaotest://kakaolink?board_type=M7&board_index=704"));
		Robolectric.buildActivity(LoadingActivity.class, link).setup();

		MainActivity main = Host.startNext(MainActivity.class);
		assertEquals("704", main.getIntent().getStringExtra("board_index"));
		assertEquals(R.drawable.tab_07, BoardsTest.lit(main, 6));
		assertEquals(main.menu7_view, main._view.getChildAt(0));
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("M7", detail.getStringExtra("type"));
		assertEquals("704", detail.getStringExtra("index"));
		Host.waitFor("board M7", () -> "메뉴7 6".equals(BoardsTest.firstTitle(BoardsTest.list(main))));
	}

	@Test
	public void withNoNetworkTheAdFailsAndMainOpensAllTheSame() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Host.startNext(MainActivity.class);
	}
}

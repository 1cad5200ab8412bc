/*
 * Opens DetailActivity from a list row or straight from an intent and checks what it shows, how
 * likes and shares reach the backend and come back, the dialog shown when an item cannot be
 * loaded, and how its result updates the list row. open builds a detail for a type and index and
 * waits until the like button carries a tag, which marks a loaded item. device gives each test its
 * own ANDROID_ID, so like counts made here are not shared with other tests. BoardsTest's table and
 * helpers are reused to walk the ten tabs.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** The item detail, likes and the store link; the network dialog and the row refresh rules. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void device() {
		// A device of its own, so that the likes this test makes are its alone on the server.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID());
	}

	/**
	 * Type and index are the extras DetailActivity reads; the dn_btn tag stays null until the item
	 * has loaded, then reads Y or N.
	 */
	static DetailActivity open(String type, String index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("type", type);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		Host.waitFor("detail of " + type + index, () -> detail.dn_btn.getTag() != null);
		return detail;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rowOpensItsDetailAndBackWritesTheShareCountIntoTheRow() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = BoardsTest.list(main);
		Host.waitFor("rows", () -> list.getChildCount() > 0);
		// Read from the list's JSON before the detail opens, to compare with what the detail shows
		// and hands back.
		int shared = main.word_view.json_array.getJSONObject(0).getInt("share_count");

		list.getChildAt(0).findViewById(R.id.item_01).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// 9999 is the request code the list uses for a detail; onActivityResult is called with it
		// in the tests below.
		assertEquals(9999, started.requestCode);
		// Builds the detail from the very intent the row started.
		DetailActivity detail = Host.start(started.intent);
		Host.waitFor("item text", () -> text(detail, R.id.item_title).equals("말씀 23"));
		assertEquals(R.drawable.top_title_3, shadowOf(((ImageView) detail.findViewById(R.id.title_img)).getDrawable()).getCreatedFromResId());
		assertEquals("말씀 23번 글입니다.", text(detail, R.id.item_content));
		assertEquals("http://app.example/store/w-23", text(detail, R.id.item_url));
		assertEquals(String.valueOf(shared), text(detail, R.id.sh_count));
		Host.waitFor("item image", () -> ((ImageView) detail.findViewById(R.id.item_img)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		// Sharing through the dialog's etc button raises the share count by one, e.g. 5 to 6.
		detail.findViewById(R.id.sh_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.etc_btn).performClick();
		Host.waitFor("raised count", () -> text(detail, R.id.sh_count).equals(String.valueOf(shared + 1)));

		SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh_layout);
		// A pull to refresh must end on its own.
		Host.drag(swipe, 10, 400);
		assertTrue(swipe.isRefreshing());
		Host.waitFor("end of refresh", () -> !swipe.isRefreshing());

		detail.findViewById(R.id.back_btn).performClick();
		assertTrue(detail.isFinishing());
		// The result is handed to the list by hand; the row's share_count must then read the
		// raised count.
		shadowOf(main).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(String.valueOf(shared + 1), main.word_view.json_array.getJSONObject(0).getString("share_count"));
	}

	@Test
	public void likeButtonLikesAndUnlikesOnTheServer() {
		DetailActivity detail = open("M4", "402");
		// N because this device, new from device, has not liked item 402.
		assertEquals("N", detail.dn_btn.getTag());
		int likes = Integer.parseInt(text(detail, R.id.like_count));

		// The first tap likes and the second unlikes, each changing the count on the server by
		// one.
		detail.dn_btn.performClick();
		Host.waitFor("like", () -> text(detail, R.id.like_count).equals(String.valueOf(likes + 1)));
		assertEquals("Y", detail.dn_btn.getTag());

		detail.dn_btn.performClick();
		Host.waitFor("unlike", () -> text(detail, R.id.like_count).equals(String.valueOf(likes)));
		assertEquals("N", detail.dn_btn.getTag());
	}

	@Test
	public void storeLinkLikesOnceAndOpensTheStore() {
		DetailActivity detail = open("M5", "502");
		int likes = Integer.parseInt(text(detail, R.id.like_count));

		// The store link starts a view intent for the item's URL and, on first use, likes the
		// item.
		detail.findViewById(R.id.item_url).performClick();
		Intent store = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://app.example/store/m5-502", store.getDataString());
		Host.waitFor("like", () -> text(detail, R.id.like_count).equals(String.valueOf(likes + 1)));

		// A second tap leaves the like as it is: the tag stays Y and the count stays one above the
		// start.
		detail.findViewById(R.id.item_url).performClick();
		Host.settle(500);
		assertEquals("Y", detail.dn_btn.getTag());
		assertEquals(String.valueOf(likes + 1), text(detail, R.id.like_count));
	}

	@Test
	public void unknownItemShowsTheNetworkDialogOnEachOfThreeTries() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("index", "9999");
		intent.putExtra("type", "W");
		// Built so the detail's result can be handed back to a list at the end.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// Three seconds of looper time for all three tries to fail.
		Host.settle(3000);

		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				assertEquals("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.", shadowOf((AlertDialog) dialog).getMessage().toString());
				shown++;
			}
		assertEquals(3, shown);

		// Back still closes the screen, with no counts to hand back to the list.
		detail.findViewById(R.id.back_btn).performClick();
		assertTrue(detail.isFinishing());
		// Must complete without an exception even with no counts in the result.
		main.onActivityResult(9999, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void aFailedRefreshOrLikeKeepsTheItemAndItsCounts() {
		DetailActivity detail = open("M6", "602");
		String likes = text(detail, R.id.like_count);
		// Every call after this fails.
		detail.json_post.base_url += "missing/";

		SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh_layout);
		Host.drag(swipe, 10, 400);
		Host.waitFor("end of refresh", () -> !swipe.isRefreshing());
		detail.dn_btn.performClick();
		Host.settle(500);
		// Title and like count stay as loaded after both failures.
		assertEquals("메뉴6 2", text(detail, R.id.item_title));
		assertEquals(likes, text(detail, R.id.like_count));

		detail.findViewById(R.id.back_btn).performClick();
		// Back still answers RESULT_OK, with the like count that was shown.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(likes, shadowOf(detail).getResultIntent().getStringExtra("like"));
	}

	@Test
	public void detailResultRefreshesTheRowOnTheTabThatOpenedIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int tab = 0; tab < 10; tab++) {
			String[] board = BoardsTest.BOARDS[tab];
			main.findViewById(BoardsTest.TABS[tab]).performClick();
			ListView list = BoardsTest.list(main);
			Host.waitFor(board[0] + " rows", () -> board[2].equals(BoardsTest.firstTitle(list)));

			// A result as a detail sends it: sh becomes the row's share_count, e.g. 770 for the
			// first tab and 779 for the last.
			Intent result = new Intent().putExtra("index", board[1]).putExtra("type", board[0]).putExtra("like", "1").putExtra("sh", "77" + tab);
			main.onActivityResult(9999, Activity.RESULT_OK, result);
			Object shown = main._view.getChildAt(0);
			// Each board is its own class with its own json_array field, so the field is read by
			// reflection from whichever view is shown.
			JSONArray rows = (JSONArray) shown.getClass().getDeclaredField("json_array").get(shown);
			// Only the row with the result's index, here the first, takes the count; the second
			// row keeps its own.
			assertEquals("77" + tab, rows.getJSONObject(0).getString("share_count"));
			assertNotEquals("77" + tab, rows.getJSONObject(1).get("share_count"));
		}
	}
}

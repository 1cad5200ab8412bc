/*
 * Drives MainActivity in Robolectric against the backend. It checks that each of the ten tabs
 * lights only its own tab, lists its board and opens its newest item's detail, and that sort tabs,
 * pull to refresh and scrolling reload or append pages. Each test starts from a MainActivity that
 * open has already shown with the first board's rows. BOARDS and the helpers list, firstTitle and
 * lit are shared with DetailTest. Waits go through Host.waitFor and Host.settle, which run the
 * main looper while the app's network threads work, so rows are asserted only after the looper has
 * taken the replies.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ten boards, their sort tabs, pull to refresh and paging. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

	/**
	 * Tab ids in the same order as LIT, UNLIT and BOARDS, so one index picks a tab, its two
	 * backgrounds and its board.
	 */
	static final int[] TABS = {R.id.tab_01, R.id.tab_02, R.id.tab_03, R.id.tab_04, R.id.tab_05, R.id.tab_06, R.id.tab_07, R.id.tab_08, R.id.tab_09, R.id.tab_10};
	/**
	 * Background resource a tab has while its board is shown; lit is compared against these.
	 */
	static final int[] LIT = {R.drawable.tab_01, R.drawable.tab_02, R.drawable.tab_03, R.drawable.tab_04, R.drawable.tab_05, R.drawable.tab_06, R.drawable.tab_07, R.drawable.tab_08, R.drawable.tab_09, R.drawable.tab_10};
	/**
	 * Background resource of every tab whose board is not shown.
	 */
	static final int[] UNLIT = {R.drawable.tab_01_no, R.drawable.tab_02_no, R.drawable.tab_03_no, R.drawable.tab_04_no, R.drawable.tab_05_no, R.drawable.tab_06_no, R.drawable.tab_07_no, R.drawable.tab_08_no, R.drawable.tab_09_no, R.drawable.tab_10_no};
	// Per tab: board type, newest item's index and title, the SaveLast key and that item's creation.
	static final String[][] BOARDS = {
			{"W", "23", "말씀 23", "word", "2024-03-23 11:34:00"},
			{"P", "112", "기도 12", "prayer", "2024-04-12 10:17:00"},
			{"D", "204", "나눔 4", "divide", "2024-05-04 12:21:00"},
			{"M4", "403", "메뉴4 3", "menu4", "2024-05-03 11:14:00"},
			{"M5", "505", "메뉴5 5", "menu5", "2024-05-05 13:28:00"},
			{"M6", "603", "메뉴6 3", "menu6", "2024-05-03 11:14:00"},
			{"M7", "706", "메뉴7 6", "menu7", "2024-05-06 14:35:00"},
			{"M8", "804", "메뉴8 4", "menu8", "2024-05-04 12:21:00"},
			{"M9", "903", "메뉴9 3", "menu9", "2024-05-03 11:14:00"},
			{"M10", "1005", "메뉴10 5", "menu10", "2024-05-05 13:28:00"}};

	/**
	 * Built again by open before each test, so no screen state carries from one test to the next.
	 */
	MainActivity main;

	@Before
	public void open() {
		// setup runs create through resume and visible, which starts the first board's load.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// As a user sees it, the first board has shown its rows before another tab or sort is touched.
		Host.waitFor("first board", () -> "말씀 23".equals(firstTitle(list(main))));
	}

	/**
	 * The shown board is the only child of _view, and every board's list has the same id, so this
	 * finds the current list whatever tab is shown.
	 */
	static ListView list(MainActivity main) {
		return ((ViewGroup) main._view.getChildAt(0)).findViewById(R.id.list_View);
	}

	static String firstTitle(ListView list) {
		// Null until the list has laid out a row, so waitFor can poll this before the rows arrive.
		return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(R.id.item_text_01)).getText().toString();
	}

	static String firstIndex(WordLayout board) throws Exception {
		// Reads the JSON row behind position 0 rather than the laid-out view, so it checks the
		// order the server sent.
		return board.json_array.getJSONObject(0).getString("index");
	}

	static int lit(MainActivity main, int tab) {
		// The shadow of the background drawable gives the resource id it was made from, which the
		// tests compare with LIT or UNLIT.
		return shadowOf(main.findViewById(TABS[tab]).getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachTabLightsAndListsItsBoard() {
		// Runs from the last tab down, so the first click leaves the first board and the first tab
		// is clicked only after every other board has been shown.
		for (int tab = 9; tab >= 0; tab--) {
			String[] board = BOARDS[tab];
			main.findViewById(TABS[tab]).performClick();
			for (int other = 0; other < 10; other++)
				assertEquals(other == tab ? LIT[other] : UNLIT[other], lit(main, other));

			ListView list = list(main);
			Host.waitFor(board[0] + " rows", () -> board[2].equals(firstTitle(list)));
			// Showing a board stores its newest item's creation under the board's SaveLast key,
			// e.g. 2024-03-23 11:34:00 under word for the first tab.
			assertEquals(board[4], main.getSharedPreferences("SaveLast", 0).getString(board[3], null));

			list.getChildAt(0).findViewById(R.id.item_01).performClick();
			// The row's click must start DetailActivity with that row's type and index, e.g. W and
			// 23 for the first tab.
			Intent detail = Host.nextStarted();
			assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(board[0], detail.getStringExtra("type"));
			assertEquals(board[1], detail.getStringExtra("index"));
		}

		// The loop ends on the first board, so the third tab was shown and loaded earlier; coming
		// back to it must keep the very same JSONArray and the same view after 300 ms of looper
		// time, so a return to a tab does not load it again.
		JSONArray loaded = main.divide_view.json_array;
		main.findViewById(R.id.tab_03).performClick();
		Host.settle(300);
		assertSame(loaded, main.divide_view.json_array);
		assertSame(main.divide_view, main._view.getChildAt(0));
	}

	@Test
	public void aTabTouchedWhileTheFirstBoardLoadsGetsItsRowsToo() {
		// Only create has run, so the tab is touched before start and resume, while the first
		// board's load has not finished.
		ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
		early.get().findViewById(R.id.tab_10).performClick();
		early.start().postCreate(null).resume().visible();
		// The touched board must still list its rows, and the first board must still finish its
		// ten-row page behind it.
		Host.waitFor("M10 rows", () -> "메뉴10 5".equals(firstTitle(list(early.get()))));
		Host.waitFor("W rows", () -> early.get().word_view.json_array.length() == 10);
	}

	@Test
	public void everyEighthRowCarriesABanner() {
		ListView list = list(main);
		for (int position = 0; position < 10; position++) {
			// Calling the adapter directly builds rows not laid out on screen too; among the first
			// ten, only position 7 shows the banner.
			View row = list.getAdapter().getView(position, null, list);
			assertEquals(position == 7 || position == 15 ? View.VISIBLE : View.GONE, row.findViewById(R.id.banner_layout).getVisibility());
		}
	}

	@Test
	public void sortTabsReloadPageOneInTheirOrder() throws Exception {
		// The second sort tab asks for page one again in another order, so the first row changes
		// from 말씀 23 to 말씀 16.
		main.word_view.findViewById(R.id.sort_layout_02).performClick();
		Host.waitFor("most liked first", () -> "말씀 16".equals(firstTitle(list(main))));
		assertEquals(10, main.word_view.json_array.length());
		// The tapped sort tab shows its lit image.
		assertEquals(R.drawable.item_tab02, shadowOf(((android.widget.ImageView) main.word_view.findViewById(R.id.sort_img_02)).getDrawable()).getCreatedFromResId());

		main.word_view.findViewById(R.id.sort_layout_01).performClick();
		Host.waitFor("newest first again", () -> "말씀 23".equals(firstTitle(list(main))));
		// Going back to the first sort restores newest first, so the first row is index 23 again.
		assertEquals("23", firstIndex(main.word_view));
	}

	@Test
	public void pullToRefreshReloadsKeepingTheSort() throws Exception {
		main.word_view.findViewById(R.id.sort_layout_02).performClick();
		Host.waitFor("most liked first", () -> "말씀 16".equals(firstTitle(list(main))));
		// Kept by reference, so waitFor can tell when the refresh has put a new array in place.
		JSONArray before = main.word_view.json_array;

		SwipeRefreshLayout swipe = main.word_view.findViewById(R.id.swipe_refresh_layout);
		// A 400 pixel drag down from near the top of the layout starts its refresh.
		Host.drag(swipe, 10, 400);
		assertTrue(swipe.isRefreshing());
		Host.waitFor("reload", () -> main.word_view.json_array != before);
		// The reload asks for page one in the sort already chosen, so the first row is still 16
		// and sort stays P.
		assertEquals("16", firstIndex(main.word_view));
		assertEquals("P", main.word_view.sort);
		Host.waitFor("end of refresh", () -> !swipe.isRefreshing());
	}

	static void dragUp(ListView list) {
		// A 4000 pixel drag upward from near the bottom flings the list to its end, which is what
		// asks the board for its next page.
		Host.drag(list, list.getHeight() - 10, -4000);
	}

	/** Scrolls the first board again whenever it is not loading, until it holds the given rows. */
	void scrollUntil(String what, ListView list, int rows) {
		// Dragging only while no page is loading keeps a drag from landing during a load in
		// flight; the check counts rows, e.g. 20 after the second page.
		Host.waitFor(what, () -> {
			if (!main.word_view.mIsLoadingMore)
				dragUp(list);
			return main.word_view.json_array.length() == rows;
		});
	}

	@Test
	public void scrollingAppendsPagesUntilCount() throws Exception {
		ListView list = list(main);
		dragUp(list);
		// The worker has had its reply by now; the rows join the list only when the main thread takes them.
		Thread.sleep(2500);
		// Still ten rows: the second page is not in the array until the looper runs.
		assertEquals(10, main.word_view.json_array.length());
		Host.waitFor("second page", () -> main.word_view.json_array.length() == 20);
		// The word board holds 23 items, so pages of ten give 10, 20 and then 23 rows at page 3.
		assertEquals(23, main.word_view.total);
		scrollUntil("third page", list, 23);
		// With page 3 reached and mIsLoadingMore left set, a further drag must not ask for a
		// fourth page: after 1500 ms rows and page are still 23 and 3.
		Host.waitFor("end of paging", () -> main.word_view.page == 3 && main.word_view.mIsLoadingMore);
		dragUp(list);
		Host.settle(1500);
		assertEquals(23, main.word_view.json_array.length());
		assertEquals(3, main.word_view.page);
	}

	@Test
	public void aPageThatFailsToLoadIsAskedForAgainOnTheNextScroll() {
		ListView list = list(main);
		String base = main.json_post.base_url;
		// A path that does not exist makes the next page fail; base_url is put back before the
		// retry.
		main.json_post.base_url = base + "missing/";
		dragUp(list);
		// The failed page clears mIsLoadingMore and leaves rows and page as they were, so page 2
		// is asked for again on the next scroll.
		Host.waitFor("end of the failed load", () -> !main.word_view.mIsLoadingMore);
		assertEquals(10, main.word_view.json_array.length());
		assertEquals(1, main.word_view.page);

		main.json_post.base_url = base;
		scrollUntil("second page", list, 20);
		assertEquals(2, main.word_view.page);
	}

	@Test
	public void aSortTouchedWhileAPageLoadsDropsThatPage() throws Exception {
		ListView list = list(main);
		dragUp(list);
		// The sort is touched while the scroll's page 2 is still loading.
		main.word_view.findViewById(R.id.sort_layout_02).performClick();
		// Both replies are in by now, the page the scroll asked for and the new sort's first page.
		Thread.sleep(2500);
		Host.waitFor("most liked first", () -> "말씀 16".equals(firstTitle(list)));
		// After the looper has taken both replies, only the new sort's first page is listed: ten
		// rows at page 1, the scrolled page being dropped.
		Host.settle(300);
		assertEquals(10, main.word_view.json_array.length());
		assertEquals(1, main.word_view.page);

		// Asks the backend directly for page 2 of the P sort, to know which row must follow the
		// tenth.
		String second = main.json_post.List("W", 2, "P").getJSONArray("List").getJSONObject(0).getString("index");
		scrollUntil("second page", list, 20);
		// Row 10, the first of the next page, must match it, showing that page 2 was asked for in
		// the new sort.
		assertEquals(second, main.word_view.json_array.getJSONObject(10).getString("index"));
	}

	@Test
	public void aFailedRefreshStopsTheSpinnerAndKeepsTheRowsOnEveryBoard() {
		String base = main.json_post.base_url;
		// Each board has its own refresh handling, so all ten are checked in turn.
		for (int tab = 0; tab < 10; tab++) {
			String[] board = BOARDS[tab];
			main.findViewById(TABS[tab]).performClick();
			ListView list = list(main);
			Host.waitFor(board[0] + " rows", () -> board[2].equals(firstTitle(list)));

			main.json_post.base_url = base + "missing/";
			// Looked up in the board now in _view, since each board has its own swipe layout.
			SwipeRefreshLayout swipe = ((ViewGroup) main._view.getChildAt(0)).findViewById(R.id.swipe_refresh_layout);
			Host.drag(swipe, 10, 400);
			assertTrue(swipe.isRefreshing());
			Host.waitFor(board[0] + " end of refresh", () -> !swipe.isRefreshing());
			// The failed reload keeps the first row; base_url is restored before the next tab
			// loads.
			assertEquals(board[2], firstTitle(list));
			main.json_post.base_url = base;
		}
	}
}

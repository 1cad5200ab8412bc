/*
 * Drives the settings screen, the notice list and the back-button dialog of the main screen under
 * Robolectric, using Host to start the next launched activity, poll for conditions and read the
 * recorded push-setting requests. The first test starts on the main screen and walks to the
 * settings screen, then checks its version text, the push toggle, the notice button and the mail
 * button both with and without a registered mail app. The second loads the notices, opens and
 * closes one row, then makes a refresh fail. The third makes one back press fail quietly, then
 * opens the recommended-apps dialog twice, first to launch an app and then to close.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, notices, and the recommended apps on leaving the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Compares icons by resource id: the shadow of the view's drawable reports which R.drawable it
	 * was created from.
	 */
	static int art(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsShowTheVersionFlipPushAndOpenNoticesAndMail() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.setting_btn).performClick();
		SettingActivity setting = Host.startNext(SettingActivity.class);
		assertEquals("현재 : 1.0", ((TextView) setting.findViewById(R.id.ver_text)).getText().toString());

		ImageView push = setting.findViewById(R.id.push_btn);
		assertEquals(R.drawable.push_on, art(push));
		// Counts the push-setting records made before these clicks, so the two lookups below read
		// the records added by the first and the second click.
		int seen = Host.pushSets().size();
		push.performClick();
		assertEquals(R.drawable.push_off, art(push));
		// The default is true, so this check passes only if the click really stored false under
		// push_yn; the next check uses the opposite default for the same reason.
		assertFalse(setting.getSharedPreferences("PUSH", 0).getBoolean("push_yn", true));
		assertEquals("N", Host.nextPushSet(seen).getString("push_yn"));
		push.performClick();
		assertEquals(R.drawable.push_on, art(push));
		assertTrue(setting.getSharedPreferences("PUSH", 0).getBoolean("push_yn", false));
		assertEquals("Y", Host.nextPushSet(seen + 1).getString("push_yn"));

		setting.findViewById(R.id.setting_btn_01).performClick();
		assertEquals(NoticActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// Registers a made-up activity that answers a text/plain SEND with the default category,
		// so the mail button's intent can resolve.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(setting.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(setting.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that resolves to nothing, so removing the mail activity below makes the second click
		// fail to start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The dialog count taken before the click proves that a successful send shows no alert.
		int dialogs = ShadowDialog.getShownDialogs().size();
		setting.findViewById(R.id.setting_btn_02).performClick();
		Intent email = Host.nextStarted();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"contact@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// The mail app is gone now, so the second click must give the alert instead of starting an
		// activity.
		shadowOf(setting.getPackageManager()).removeActivity(mail);
		setting.findViewById(R.id.setting_btn_02).performClick();
		assertEquals("Email을 사용 불가능한 기기입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void noticesOpenAndCloseUnderTheirTitle() {
		NoticActivity notice = Robolectric.buildActivity(NoticActivity.class).setup().get();
		ListView list = notice.findViewById(R.id.list_View);
		// Rows load later, so the test polls until all three are present.
		Host.waitFor("notices", () -> list.getChildCount() == 3);
		assertEquals("서버 점검 안내", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

		TextView content = list.getChildAt(1).findViewById(R.id.content_text);
		assertEquals("3월 10일 새벽 2시부터 4시까지 점검합니다.", content.getText().toString());
		ImageView arrow = list.getChildAt(1).findViewById(R.id.arrow_img);
		list.getChildAt(1).findViewById(R.id.title_layout).performClick();
		assertTrue(content.isShown());
		assertEquals(R.drawable.arrow_up, art(arrow));
		// Opening row 1 must leave row 0 folded.
		assertFalse(list.getChildAt(0).findViewById(R.id.content_text).isShown());

		list.getChildAt(1).findViewById(R.id.title_layout).performClick();
		assertFalse(content.isShown());
		assertEquals(R.drawable.arrow_down, art(arrow));
		// Points the notice requests at a path under the server that is not there, so the
		// pull-to-refresh below fails.
		notice.json_post.base_url += "missing/";
		SwipeRefreshLayout swipe = notice.findViewById(R.id.swipe_refresh_layout);
		Host.drag(swipe, 10, 400);
		Host.waitFor("end of the failed refresh", () -> !swipe.isRefreshing());
		// A failed refresh leaves the three rows already shown.
		assertEquals(3, list.getChildCount());
	}

	/**
	 * Presses back and waits until the latest dialog is an AlertDialog titled 추천 BEST that differs
	 * from earlier, so a dialog left from an earlier back press is not taken for the new one. The
	 * first call passes null.
	 */
	static AlertDialog recommended(MainActivity main, AlertDialog earlier) {
		main.onBackPressed();
		Host.waitFor("recommended apps", () -> ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "추천 BEST".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backOnMainOffersRecommendedAppsAndClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String base = main.json_post.base_url;
		// With the recommended-apps request failing, a back press must leave the activity open.
		// The real URL is restored afterwards for the next press.
		main.json_post.base_url = base + "missing/";
		main.onBackPressed();
		Host.settle(300);
		assertFalse(main.isFinishing());
		main.json_post.base_url = base;

		AlertDialog apps = recommended(main, null);
		ListView list = apps.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("기도 노트", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title_text)).getText().toString());

		// Item 1 is the row whose title was just checked, and choosing it opens that app's web
		// address with ACTION_VIEW.
		shadowOf(apps).clickOnItem(1);
		Intent app = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("http://app.example/apps/prayer-note", app.getDataString());

		// Passes the first dialog as earlier so the wait finds the new one.
		AlertDialog again = recommended(main, apps);
		assertEquals("앱 종료", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the queued work from the click run before checking that the activity is finishing.
		Host.idle();
		assertTrue(main.isFinishing());
	}
}

/*
 * Opens a detail screen through DetailTest.open and drives its share dialog. Each choice must
 * start the expected intent and raise the count in sh_count, which the tests poll because it
 * changes later. Receiving apps are faked by adding activities with matching intent filters to
 * Robolectric's package manager. Without them, the two kakao choices show install alerts instead,
 * and cancel only closes the dialog. The last test expects StoryLink to reject a blank field with
 * IllegalArgumentException.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;

/** The share dialog and each of its choices. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Adds a made-up activity whose filter matches the given action, the default category and the
	 * data scheme, so intents built on that scheme resolve. The class name includes the scheme, so
	 * installing two schemes gives two separate activities.
	 */
	static void install(String action, String scheme) {
		ComponentName app = new ComponentName("com.example.messenger", "com.example.messenger." + scheme);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}

	/**
	 * Taps the share button, takes the dialog it shows, presses the given button and checks that
	 * the dialog closed itself.
	 */
	static void choose(DetailActivity detail, int button) {
		detail.findViewById(R.id.sh_btn).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		assertTrue(select.isShowing());
		select.findViewById(button).performClick();
		assertFalse(select.isShowing());
	}

	static void waitForCount(DetailActivity detail, int count) {
		Host.waitFor("share count " + count, () -> DetailTest.text(detail, R.id.sh_count).equals(String.valueOf(count)));
	}

	@Test
	public void eachShareChoiceIsRecordedAndRaisesTheCount() throws Exception {
		DetailActivity detail = DetailTest.open("M8", "803");
		// The starting count is read from the screen, and each choice below raises it by one
		// through ++count.
		int count = Integer.parseInt(DetailTest.text(detail, R.id.sh_count));
		// The link shared for the item passed to open, with idx 803 and type M8.
		String link = "http://app.example/es21/es21.php?idx=803&type=M8";

		choose(detail, R.id.etc_btn);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, the body, a fixed app line and then the link.
		assertEquals("메뉴8 3\n\n메뉴8 3번 글입니다.\n\n\n[필수앱가이드] 해당 글보기\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
		waitForCount(detail, ++count);

		install(Intent.ACTION_VIEW, "kakaolink");
		choose(detail, R.id.kakao_btn);
		Intent talk = shadowOf(detail).getNextStartedActivity();
		JSONObject template = new JSONObject(talk.getData().getQueryParameter("template_json"));
		// The kakaolink URI carries its template as JSON in template_json, and that template must
		// point back to board M8, item 803.
		assertTrue(template.toString().contains("board_type=M8&board_index=803"));
		waitForCount(detail, ++count);

		install(Intent.ACTION_SEND, "storylink");
		choose(detail, R.id.kakaos_btn);
		Uri story = shadowOf(detail).getNextStartedActivity().getData();
		assertEquals("메뉴8 3\n\n메뉴8 3번 글입니다.\n\n\n" + link, story.getQueryParameter("post"));
		assertEquals("com.norbevia.es21", story.getQueryParameter("appid"));
		assertEquals("1.0", story.getQueryParameter("apiver"));
		assertEquals("필수앱가이드", story.getQueryParameter("appname"));
		JSONObject urlinfo = new JSONObject(story.getQueryParameter("urlinfo"));
		assertEquals("메뉴8 3", urlinfo.getString("title"));
		// The image address is a fixed host plus the img field of the detail's loaded JSON.
		assertEquals("http://service-host.example/es21/" + detail.json_object.getString("img"), urlinfo.getJSONArray("imageurl").getString(0));
		waitForCount(detail, ++count);

		choose(detail, R.id.face_btn);
		// A one-element array lets the lambda below store the intent it finds.
		IntentForResult[] dialog = new IntentForResult[1];
		// Polls until a start with a real request code appears. Only that start is the share
		// dialog.
		Host.waitFor("share dialog", () -> {
			// Plain starts are listed here too, with request code -1.
			while ((dialog[0] = shadowOf(detail).getNextStartedActivityForResult()) != null && dialog[0].requestCode == -1) {}
			return dialog[0] != null;
		});
		assertEquals(link, dialog[0].intent.getStringExtra(Intent.EXTRA_TEXT));
		// Returning RESULT_OK for that request is what raises the count.
		shadowOf(detail).receiveResult(dialog[0].intent, Activity.RESULT_OK, new Intent());
		waitForCount(detail, ++count);
	}

	@Test
	public void missingAppsGiveInstallPromptsAndCancelJustCloses() {
		DetailActivity detail = DetailTest.open("M8", "804");
		String count = DetailTest.text(detail, R.id.sh_count);

		// Robolectric resets the package manager for each test, so nothing answers these intents
		// here and each choice shows an install alert.
		choose(detail, R.id.kakao_btn);
		assertEquals("카카오톡을 설치하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		choose(detail, R.id.kakaos_btn);
		assertEquals("카카오스토리를 설치하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		choose(detail, R.id.cancel_btn);

		Host.settle(500);
		// Once the app has settled, none of the three choices has started anything or changed the
		// count.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals(count, DetailTest.text(detail, R.id.sh_count));
	}

	@Test(expected = IllegalArgumentException.class)
	public void storyLinkRefusesAnEmptyField() {
		Activity activity = DetailTest.open("M8", "804");
		// The post argument is a single space, which must be rejected before any link is built.
		ShareSelectHelper.StoryLink.getLink(activity).openKakaoLink(activity, " ", "com.norbevia.es21", "1.0", "필수앱가이드", "UTF-8", new HashMap<String, Object>());
	}
}

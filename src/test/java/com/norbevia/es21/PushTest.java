/*
 * Feeds registration and message intents to GCMIntentService and checks what the app does with
 * them: the id it stores and sends to push_set.php, the GCMDialogActivity that shows a message
 * with or without an image, the notification, the badge broadcast and where the confirm button
 * leads. appNotRunning clears MainActivity.mContext before each test, so the app counts as not
 * running unless a test builds MainActivity itself. push builds a message for item 704 of board M7
 * and returns the dialog activity the service starts.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The application's notification manager; its shadow counts posted notifications.
	 */
	NotificationManager notifications;

	@Before
	public void appNotRunning() {
		// Static, so an earlier test's MainActivity would otherwise still be here.
		MainActivity.mContext = null;
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The host has no notification sound to play: the device is on vibrate.
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	static GCMDialogActivity push(String pushImg, String pushType) throws Exception {
		// The text is URL-encoded in EUC-KR, and the dialog must show it decoded.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", URLEncoder.encode("새 글이 올라왔습니다", "EUC-KR"))
				.putExtra("push_img", pushImg).putExtra("push_type", pushType)
				.putExtra("board_type", "M7").putExtra("board_index", "704");
		// startCommand hands the intent to the service as a delivered push would.
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		return Host.startNext(GCMDialogActivity.class);
	}

	static List<Intent> badges() {
		// Every broadcast the app has sent; the badge goes out as badge_count.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void registrationStoresTheIdAndSendsItToTheServer() throws Exception {
		// The loading screen starts the registration service, whose intent carries
		// registration_id.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		String id = registration.getStringExtra("registration_id");
		assertNotNull(id);

		// A fixed ANDROID_ID, so the device_id sent can be compared.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Counted first, so only the call this test makes is read.
		int seen = Host.pushSets().size();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		JSONObject sent = Host.nextPushSet(seen);
		assertEquals(id, sent.getString("push_id"));
		assertEquals("9774d56d682e549c", sent.getString("device_id"));
		assertEquals("Y", sent.getString("push_yn"));
		// The id is also kept in the PUSH preferences under registrationId.
		assertEquals(id, RuntimeEnvironment.getApplication().getSharedPreferences("PUSH", 0).getString("registrationId", null));
	}

	@Test
	public void textPushShowsItsDialogAndNotificationAndConfirmStartsTheApp() throws Exception {
		// An empty push_img with type A gives a text-only dialog.
		GCMDialogActivity dialog = push("", "A");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("필수앱가이드", shadowOf(alert).getTitle().toString());
		assertEquals("새 글이 올라왔습니다", shadowOf(alert).getMessage().toString());
		assertEquals(1, shadowOf(notifications).size());

		// Confirm finishes the dialog, starts LoadingActivity with the board type and index, and
		// removes the notification.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(dialog.isFinishing());
		Intent start = Host.nextStarted();
		assertEquals(LoadingActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("M7", start.getStringExtra("board_type"));
		assertEquals("704", start.getStringExtra("board_index"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aPushWithNoImageFieldShowsItsTextDialogAndNotification() throws Exception {
		// With no push_img extra at all the text dialog and notification are the same.
		push(null, "A");
		assertEquals("새 글이 올라왔습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void imagePushSetsTheBadgeFromTheUnreadCountAndConfirmOpensTheItem() throws Exception {
		MainActivity running = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor("first board", () -> running.word_view.json_array.length() > 0);
		// Marks what each board was last seen at so that the unread count this push computes is 3;
		// the broadcasts are cleared so the first one seen is this push's.
		running.getSharedPreferences("SaveLast", 0).edit().putString("word", "2024-03-20 18:13:00")
				.putString("prayer", "9").putString("divide", "9").putString("menu4", "9").putString("menu5", "9")
				.putString("menu6", "9").putString("menu7", "9").putString("menu8", "9").putString("menu9", "9").putString("menu10", "9").commit();
		badges().clear();

		// An image push loads the picture into the dialog and into the notification's big picture.
		push("img/push.png", "A");
		Host.waitFor("badge", () -> !badges().isEmpty());
		assertEquals(3, badges().get(0).getIntExtra("badge_count", -1));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((ImageView) alert.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With MainActivity running, confirm starts MainActivity itself, which shows the M7 board
		// and opens item 704.
		MainActivity main = Host.startNext(MainActivity.class);
		assertEquals(main.menu7_view, main._view.getChildAt(0));
		assertEquals("704", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("index"));
	}

	@Test
	public void pushTypeBLeavesOnlyANotification() throws Exception {
		// Type B finishes the dialog activity at once and leaves no message dialog, only the
		// notification.
		GCMDialogActivity dialog = push("img/push.png", "B");
		assertTrue(dialog.isFinishing());
		Host.waitFor("notification", () -> shadowOf(notifications).size() == 1);
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof AlertDialog && !(shown instanceof android.app.ProgressDialog));
	}
}

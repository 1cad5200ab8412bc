/*
 * Goes from an item's detail to ReActivity and REReActivity. It checks that replies list, post
 * with or without a picked photo, are refused when writer or content is blank, keep what was typed
 * when sending fails, and that a reply to a reply raises its parent's count. write fills the two
 * fields and taps send on either screen; replies opens an item's reply screen and waits for its
 * replies. The photo pick starts a GET_CONTENT request for images, and the tests hand its result
 * back with receiveResult.
 */
package com.norbevia.es21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** Replies and replies to a reply, with a photo picked for the upload. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Both reply screens use the same writer_edit, content_edit and send_btn ids, so this serves
	 * either.
	 */
	static void write(Activity screen, String writer, String content) {
		((EditText) screen.findViewById(R.id.writer_edit)).setText(writer);
		((EditText) screen.findViewById(R.id.content_edit)).setText(content);
		screen.findViewById(R.id.send_btn).performClick();
	}

	/**
	 * Goes through the detail's reply button, so ReActivity gets the intent the detail builds.
	 */
	static ReActivity replies(String type, String index) {
		DetailActivity detail = DetailTest.open(type, index);
		detail.findViewById(R.id.re_btn).performClick();
		ReActivity re = Host.startNext(ReActivity.class);
		Host.waitFor("replies", () -> re.json_array.length() > 0);
		return re;
	}

	@Test
	public void replyScreenListsRepliesAndPostsOneWithAPhoto() throws Exception {
		ReActivity re = replies("W", "1");
		ListView list = re.findViewById(R.id.list_View);
		Host.waitFor("rows", () -> list.getChildCount() > 0);
		int before = re.json_array.length();

		re.findViewById(R.id.photo_btn).performClick();
		IntentForResult pick = shadowOf(re).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// A real 40 by 30 PNG on disk, returned as a file URI, so the screen decodes a bitmap 40
		// wide.
		File picture = File.createTempFile("picked", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(re).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// A picked photo shows the preview.
		assertEquals(View.VISIBLE, re.findViewById(R.id.photo_layout).getVisibility());
		ImageView photo = re.findViewById(R.id.photo);
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		write(re, "테스터", "사진과 함께 남기는 댓글");
		// The new reply lands at position 0; a non-empty re_img shows the photo went up, and the
		// preview is hidden after sending.
		Host.waitFor("posted reply", () -> re.json_array.length() == before + 1);
		JSONObject posted = re.json_array.getJSONObject(0);
		assertEquals("테스터", posted.getString("re_writer"));
		assertFalse(posted.getString("re_img").isEmpty());
		assertEquals(View.GONE, re.findViewById(R.id.photo_layout).getVisibility());
		Host.waitFor("row of the reply", () -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.content_text).equals("사진과 함께 남기는 댓글"));
		ImageView image = list.getChildAt(0).findViewById(R.id.re_img);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The row loads the uploaded image.
		Host.waitFor("uploaded image", () -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anEmptyWriterOrContentShowsItsDialogAndSendsNothing() throws Exception {
		ReActivity re = replies("P", "101");
		int before = re.json_array.length();

		// A writer of a single space gets the writer dialog, so a blank writer counts as empty.
		write(re, " ", "내용만 있음");
		assertEquals("작성자를 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		write(re, "작성자만 있음", "");
		assertEquals("내용을 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Host.settle(500);
		// Asks the backend directly, so a sent reply would show here even if the screen did not
		// list it.
		assertEquals(before, re.json_post.ReList("P", "101").getJSONArray("List").length());
	}

	@Test
	public void aFailedSendKeepsWhatWasWritten() {
		ReActivity re = replies("W", "1");
		int before = re.json_array.length();
		// Every send after this fails.
		re.json_post.base_url += "missing/";
		write(re, "테스터", "다시 보낼 댓글");
		Host.settle(500);
		// The typed content and the listed replies stay as they were.
		assertEquals("다시 보낼 댓글", ((EditText) re.findViewById(R.id.content_edit)).getText().toString());
		assertEquals(before, re.json_array.length());
	}

	@Test
	public void replyToAReplyShowsTheParentFirstAndRaisesItsCount() throws Exception {
		DetailActivity detail = DetailTest.open("W", "1");
		detail.findViewById(R.id.re_btn).performClick();
		// The controller is kept so the screen can be stopped and resumed later.
		ActivityController<ReActivity> controller = Robolectric.buildActivity(ReActivity.class, Host.nextStarted()).setup();
		ReActivity re = controller.get();
		ListView list = re.findViewById(R.id.list_View);
		Host.waitFor("rows", () -> list.getChildCount() > 0);
		// Finds reply re_index 1 wherever the server's order puts it.
		int row = -1;
		for (int i = 0; i < re.json_array.length(); i++)
			if (re.json_array.getJSONObject(i).getString("re_index").equals("1"))
				row = i;
		int count = re.json_array.getJSONObject(row).getInt("re_re_count");

		// getView builds the row directly, so its button works whether or not it is laid out.
		list.getAdapter().getView(row, null, list).findViewById(R.id.re_re_btn).performClick();
		REReActivity rere = Host.startNext(REReActivity.class);
		ListView rows = rere.findViewById(R.id.list_View);
		// The parent reply is the first row, so the list has one row more than json_array, e.g. 3
		// replies give 4 rows.
		Host.waitFor("replies to the reply", () -> rere.json_array.length() == count && rows.getChildCount() == count + 1);
		assertEquals("민수", text(rows.getChildAt(0), R.id.name_text));
		assertEquals("좋은 앱이네요.", text(rows.getChildAt(0), R.id.content_text));
		assertEquals("저도 써봤어요.", text(rows.getChildAt(1), R.id.content_text));

		write(rere, "답글러", "답글입니다");
		// REReActivity adds the new reply at the end, unlike ReActivity, which puts it first.
		Host.waitFor("posted", () -> rere.json_array.length() == count + 1);
		JSONArray listed = rere.json_array;
		assertEquals("답글입니다", listed.getJSONObject(listed.length() - 1).getString("re_re_content"));

		// Stopping and resuming ReActivity is what brings the raised re_re_count into its rows.
		controller.pause().stop().restart().start().resume();
		int parent = row;
		Host.waitFor("raised count", () -> {
			try {
				// json_array may be mid-reload and shorter, so a failed read counts as not yet.
				return re.json_array.getJSONObject(parent).getInt("re_re_count") == count + 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aCancelledPhotoPickSendsTheReplyWithoutAPhotoOnBothScreens() throws Exception {
		ReActivity re = replies("P", "101");
		ListView list = re.findViewById(R.id.list_View);
		Host.waitFor("rows", () -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.re_re_btn).performClick();
		REReActivity rere = Host.startNext(REReActivity.class);
		Host.waitFor("replies to the reply", () -> ((ListView) rere.findViewById(R.id.list_View)).getChildCount() > 0);

		int before = re.json_array.length();
		for (Activity screen : new Activity[] {re, rere}) {
			screen.findViewById(R.id.photo_btn).performClick();
			IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
			// A cancelled pick with no data must leave the preview hidden.
			shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
			assertEquals(View.GONE, screen.findViewById(R.id.photo_layout).getVisibility());
			write(screen, "취소한 사람", "사진 없이 남기는 댓글");
		}
		Host.waitFor("posted reply", () -> re.json_array.length() == before + 1);
		// A reply sent without a photo has an empty re_img.
		assertEquals("", re.json_array.getJSONObject(0).getString("re_img"));
		Host.waitFor("posted reply to the reply", () -> rere.json_array.length() > 0
				&& rere.json_array.optJSONObject(rere.json_array.length() - 1).optString("re_re_content").equals("사진 없이 남기는 댓글"));
	}
}

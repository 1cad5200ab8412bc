package com.norbevia.es21;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Lets the user pick an image through the system's picker and puts it into the given ImageView
 * as a bitmap, which the reply screens upload with the reply.
 */
public class ImageSelectHelper {

	/**
	 * Results with any other request code are ignored by onActivityResult, so the host activity
	 * can pass every result through here.
	 */
	public static final int REQUEST_SELECT_IMAGE = 1001;

	private Activity mActivity;
	private ImageView mImageView;

	public ImageSelectHelper(Activity activity, ImageView imageView) {
		mActivity = activity;
		mImageView = imageView;
	}

	public void startSelectImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The picked image comes back to the activity's onActivityResult, which has to forward it
		// to this helper.
		mActivity.startActivityForResult(intent, REQUEST_SELECT_IMAGE);
	}

	// A cancelled or foreign result leaves the preview as it is.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SELECT_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;

		try {
			InputStream is = mActivity.getContentResolver().openInputStream(data.getData());
			// A stream that cannot be decoded gives a null bitmap, which clears the preview.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			mImageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

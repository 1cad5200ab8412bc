package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.util.helper.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ShareSelectHelper {

	/**
	 * Builds and launches a KakaoStory posting link. params accumulates the URI as appendParam and
	 * appendUrlInfo add to it, so one instance builds one link at a time.
	 */
	public static class StoryLink {
		private static StoryLink storyLink;

		private static String storyLinkURLBaseString = "storylink://posting";

		private static String storyLinkApiVersion = "1.0";

		private Context context;

		private String params;

		/**
		 * The charset check in openKakaoLink and every URLEncoder call both use UTF-8 through
		 * these two fields.
		 */
		private static Charset storyLinkCharset = Charset.forName("UTF-8");
		private static String storyLinkEncoding = storyLinkCharset.name();

		public static StoryLink getLink(Context context) {
			// storyLink is never assigned here, so every call returns a new instance bound to the
			// given context.
			if (storyLink != null)
				return storyLink;
			return new StoryLink(context);
		}

		private StoryLink(Context context) {
			this.context = context;
			this.params = getBaseStoryLinkUrl();
		}

		private void openStoryLink(Activity activity, String message) {

			Uri uri = Uri.parse(message);
			Intent storyIntent = new Intent(Intent.ACTION_SEND, uri);
			activity.startActivity(storyIntent);
		}

		public void openKakaoLink(Activity activity, String postString,
				String appId, String appVersion, String appName,
				String encoding, Map<String, Object> extraInfo) {

			// If any of the five strings is null or blank, IllegalArgumentException is thrown
			// before anything is built.
			if (isEmptyString(postString) || isEmptyString(appId)
					|| isEmptyString(appVersion) || isEmptyString(appName)
					|| isEmptyString(encoding))
				throw new IllegalArgumentException();

			try {
				// The text is turned into bytes and decoded again as UTF-8 only when the caller
				// passes a UTF-8 encoding name. An unknown charset name makes Charset.forName
				// throw an unchecked exception, which this catch does not handle.
				if (storyLinkCharset.equals(Charset.forName(encoding))) {
					postString = new String(postString.getBytes(encoding),
							storyLinkEncoding);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Resetting to the bare base URL keeps parameters from an earlier call on the same
			// instance out of this link.
			params = getBaseStoryLinkUrl();

			// Each call adds "name=value&", for example appendParam("appver", "1.0") adds
			// "appver=1.0&". After the five calls params ends in "&", so urlinfo can be appended
			// last.
			appendParam("post", postString);
			appendParam("appid", appId);
			appendParam("appver", appVersion);
			appendParam("apiver", storyLinkApiVersion);
			appendParam("appname", appName);

			appendUrlInfo(extraInfo);

			openStoryLink(activity, params);
		}

		/**
		 * Asks the package manager for activities that accept ACTION_SEND with the bare storylink
		 * URI as a default action. A true result means at least one exists, which KakaoS checks
		 * before opening a link.
		 */
		public boolean isAvailableIntent() {
			Uri uri = Uri.parse(storyLinkURLBaseString);
			final Intent intent = new Intent(Intent.ACTION_SEND, uri);

			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(
					intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (activities == null)
				return false;

			return activities.size() > 0;
		}

		private boolean isEmptyString(String content) {
			return content == null || content.trim().length() == 0;
		}

		/**
		 * URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26", which keeps
		 * values from splitting the query. On an encoding error the parameter is left out.
		 */
		private void appendParam(String name, String value) {
			try {
				String encoded = URLEncoder.encode(value, storyLinkEncoding);
				params += name + "=" + encoded + "&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		private void appendUrlInfo(Map<String, Object> extraInfo) {

			params += "urlinfo=";

			JSONObject jsonObject = new JSONObject();
			try {
				// The "imageurl" value must be a String[] because getImageUrl casts it, and it
				// becomes a JSON array. Other values are stored as given. A JSONException ends the
				// loop, and the keys added so far are still encoded.
				for (String key : extraInfo.keySet()) {
					if ("imageurl".equals(key)) {
						jsonObject.put(key, getImageUrl(extraInfo.get(key)));
					} else {
						jsonObject.put(key, extraInfo.get(key));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String encoded = URLEncoder.encode(jsonObject.toString(),
						storyLinkEncoding);
				params += encoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		private JSONArray getImageUrl(Object imageUrls) {
			JSONArray imageUrlArrays = new JSONArray();

			String[] urls = (String[]) imageUrls;
			for (int i = 0; i < urls.length; i++) {
				imageUrlArrays.put(urls[i]);
			}

			return imageUrlArrays;
		}

		private String getBaseStoryLinkUrl() {
			return storyLinkURLBaseString + "?";
		}

		/**
		 * Sends an image URI as a stream straight to the com.kakao.story package with type
		 * image/png. startActivity throws if no activity in that package accepts it.
		 */
		public void openStoryLinkImageApp(Activity activity, String message) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/png");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message));
			shareIntent.setPackage("com.kakao.story");
			activity.startActivity(shareIntent);
		}

	}

	/**
	 * Stays null until the first startSelectShare, which uses it to decide whether to inflate the
	 * layout and look up the buttons.
	 */
	private View viewlayout = null;
	public View mBtnKakao = null;
	public View mBtnKakaoS = null;
	public View mBtnFace = null;
	public View mBtnCancel = null;
	public View etc_btn = null;

	private Activity mActivity;

	/**
	 * Created once by showSelectDialog with viewlayout as its content, and shown again on later
	 * calls.
	 */
	private Dialog mSelectDialog;

	int _like_count;
	int _shared_count;
	int _comment_count;

	/**
	 * Passed to the KakaoTalk feed template as the image size.
	 */
	int _img_width;
	int _img_height;

	// 공유 내용들
	String _type;
	String _index;
	String _title;
	String _content;
	String _img_url;

	/**
	 * Set by FaceBook_Share. The Facebook SDK delivers login and share results through
	 * CallbackManager.onActivityResult, so the activity has to forward its results to this object.
	 */
	public CallbackManager callbackManager;

	public int get_like_count() {
		return _like_count;
	}

	public void set_like_count(int _like_count) {
		this._like_count = _like_count;
	}

	public int get_shared_count() {
		return _shared_count;
	}

	public void set_shared_count(int _shared_count) {
		this._shared_count = _shared_count;
	}

	public int get_comment_count() {
		return _comment_count;
	}

	public void set_comment_count(int _comment_count) {
		this._comment_count = _comment_count;
	}

	public int get_img_width() {
		return _img_width;
	}

	public void set_img_width(int _img_width) {
		this._img_width = _img_width;
	}

	public int get_img_height() {
		return _img_height;
	}

	public void set_img_height(int _img_height) {
		this._img_height = _img_height;
	}

	public String get_type() {
		return _type;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

	public String get_index() {
		return _index;
	}

	public void set_index(String _index) {
		this._index = _index;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String _content) {
		this._content = _content;
	}

	public String get_img_url() {
		return _img_url;
	}

	public void set_img_url(String _img_url) {
		this._img_url = _img_url;
	}

	public ShareSelectHelper(Activity activity) {

		mActivity = activity;
	}

	public void startSelectShare() {
		if (viewlayout == null) {
			setDefaultButtons();

		}

		// Listeners are set on every call, each replacing the one set before. They read
		// mSelectDialog, which showSelectDialog fills right after.
		setButtonsClick();
		showSelectDialog();
	}

	@SuppressLint("InflateParams")
	private void setDefaultButtons() {
		viewlayout = mActivity.getLayoutInflater().inflate(
				R.layout.shareselect_helper, null);
		mBtnKakao = viewlayout.findViewById(R.id.kakao_btn);
		mBtnKakaoS = viewlayout.findViewById(R.id.kakaos_btn);
		mBtnFace = viewlayout.findViewById(R.id.face_btn);
		mBtnCancel = viewlayout.findViewById(R.id.cancel_btn);
		etc_btn = viewlayout.findViewById(R.id.etc_btn);

	}

	private void setButtonsClick() {

		mBtnKakao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectDialog.dismiss();
				KakaoT();
			}
		});
		mBtnKakaoS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectDialog.dismiss();
				KakaoS();
			}
		});
		mBtnFace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectDialog.dismiss();
				FaceBook_Share();
			}
		});
		etc_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mSelectDialog != null && mSelectDialog.isShowing()) {
					mSelectDialog.dismiss();
					ETC();

				}
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectDialog != null && mSelectDialog.isShowing()) {
					mSelectDialog.dismiss();
				}
			}
		});
	}

	private void showSelectDialog() {

		if (mSelectDialog == null) {
			mSelectDialog = new Dialog(mActivity);
			mSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSelectDialog.setContentView(viewlayout);

		}

		mSelectDialog.show();

	}

	// 기타 외부 앱 공유
	public void ETC() {

		// The message body is the title, the content and a link built from _index and _type.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Intent.EXTRA_SUBJECT, "필수앱가이드");
		i.putExtra(Intent.EXTRA_TEXT, _title + "\n\n" + _content
				+ "\n\n\n[필수앱가이드] 해당 글보기\n" + "http://app.example/es21/es21.php?idx="
				+ _index + "&type=" + _type);
		i.putExtra(Intent.EXTRA_TITLE, "필수앱가이드");
		i.setType("text/plain");
		// Share_Send runs as soon as the chooser opens, whether or not the user picks an app.
		mActivity.startActivity(Intent.createChooser(i, "기타 공유")); // 시스템 공유채널
																	// 선택창

		// 공유 카운트 업데이트
		((DetailActivity) mActivity).Share_Send();

	}

	// 카카오톡(톡) 공유
	public void KakaoT() {

		// The same idx/type URL serves as both the web and the mobile web link. The Android
		// execution params carry board_type and board_index.
		String url = "http://app.example/es21/es21.php?idx=" + this._index
				+ "&type=" + this._type;

		// The description takes at most the first 40 characters. Content of 100 characters is cut
		// to 40, and content of 12 keeps all 12. _content must not be null.
		FeedTemplate params = FeedTemplate
				.newBuilder(
						ContentObject
								.newBuilder(
										_title,
										_img_url,
										LinkObject
												.newBuilder()
												.setWebUrl(url)
												.setMobileWebUrl(url)
												.setAndroidExecutionParams(
														"board_type=" + _type
																+ "&board_index="
																+ _index)
												.build())
								.setImageWidth(_img_width)
								.setImageHeight(_img_height)
								.setDescrption(_content.substring(0, Math.min(40, _content.length())))
								.build()).build();

		// Share_Send runs only when KakaoTalk reports success. On failure the error is logged and
		// an alert asks the user to install KakaoTalk.
		KakaoLinkService.getInstance().sendDefault(mActivity, params,
				new ResponseCallback<KakaoLinkResponse>() {

					@Override
					public void onSuccess(final KakaoLinkResponse result) {

						((DetailActivity) mActivity).Share_Send();

					}

					@Override
					public void onFailure(final ErrorResult errorResult) {
						Logger.e(errorResult.toString());
						Dialog("카카오톡을 설치하세요.");
					}
				});

	}

	// 카카오 스토리 공유
	public void KakaoS() {

		// Hashtable rejects null values, so _title, _content and _img_url must all be set before
		// this runs, or put throws NullPointerException. The capacity of 1 grows as the four
		// entries go in.
		Map<String, Object> urlinfo = new Hashtable<String, Object>(1);
		urlinfo.put("title", _title);
		urlinfo.put("desc", _content);
		urlinfo.put("imageurl", new String[] { _img_url });
		urlinfo.put("type", "article");

		StoryLink storyLink = StoryLink.getLink(mActivity);

		// Without an app for storylink the user gets an alert, and nothing is sent or counted.
		if (!storyLink.isAvailableIntent()) {
			Dialog("카카오스토리를 설치하세요.");
			return;
		}

		// The post text is the title, the content and the idx/type link, and urlinfo becomes the
		// JSON extra. Share_Send follows right after the intent is launched, not on confirmation
		// from KakaoStory.
		storyLink
				.openKakaoLink(
						mActivity,
						_title + "\n\n" + _content
								+ "\n\n\nhttp://app.example/es21/es21.php?idx="
								+ _index + "&type=" + _type, "com.norbevia.es21",
						"1.0", "필수앱가이드", "UTF-8", urlinfo);

		// 공유 카운트 업데이트
		((DetailActivity) mActivity).Share_Send();

	}

	// 페이스북 공유
	public void FaceBook_Share() {

		// Each call initializes the SDK, makes a fresh CallbackManager and registers a new login
		// callback, then starts login with the email read permission. The share dialog appears
		// only after login succeeds and the Graph me request completes.
		FacebookSdk.sdkInitialize(mActivity);
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {

						// 로그인 후 공유창 표시
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {

									@Override
									public void onCompleted(JSONObject object,
											GraphResponse response) {

										final ShareDialog shareDialog = new ShareDialog(
												mActivity);
										ShareLinkContent content = new ShareLinkContent.Builder()
												.setContentTitle(_title)
												.setContentDescription(_content)
												.setContentUrl(
														Uri.parse("http://app.example/es21/es21.php?idx="
																+ _index
																+ "&type="
																+ _type))
												.setImageUrl(
														Uri.parse(_img_url))
												.build();

										shareDialog
												.show(content);

										// The share callback is registered after show and is
										// reached later through callbackManager when the dialog's
										// result returns. Only its success path counts the share.
										shareDialog
												.registerCallback(
														callbackManager,
														new FacebookCallback<Sharer.Result>() {

															@Override
															public void onCancel() {

															}

															@Override
															public void onError(
																	FacebookException error) {

															}

															@Override
															public void onSuccess(
																	Sharer.Result result) {

																// 완료되면 카운트 업데이트
																((DetailActivity) mActivity)
																		.Share_Send();

															}

														});
									}
								});
						request.executeAsync();

					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException exception) {

						// An authorization error with a saved token logs out and reruns this whole
						// method after 500 ms through a Handler on the current thread. An
						// authorization error without a token shows nothing. Any other error shows
						// its message in a toast.
						if (exception instanceof FacebookAuthorizationException) {
							if (AccessToken.getCurrentAccessToken() != null) {
								LoginManager.getInstance().logOut();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										FaceBook_Share();
									}
								}, 500);
							}
						} else
							Toast.makeText(mActivity, exception.getMessage(),
									Toast.LENGTH_LONG).show();

					}
				});

		LoginManager.getInstance().logInWithReadPermissions(mActivity,
				Arrays.asList("email"));

	}

	// Dialog
	public void Dialog(String msg) {

		// Shows a Holo light themed alert on API 14 and later and a plain builder below that. It
		// carries the messages for a missing KakaoTalk or KakaoStory app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity,
					AlertDialog.THEME_HOLO_LIGHT);
			alert.setMessage(msg).setPositiveButton("확인", null).show();

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			alert.setMessage(msg).setPositiveButton("확인", null).show();
		}

	}

}

/*
 * Shows one item fetched by the type and index passed in the intent. The user can like the item,
 * share it, open its store link, or open ReActivity, and on leaving the caller gets back the
 * updated counts. JSON_POST requests run on background threads, and their results are posted
 * through mHandler to the main thread, where json_object is replaced and the views are updated.
 * json_object is the state that the click handlers read, and those handlers do nothing while it is
 * null. The like state is kept as "Y" or "N" in dn_btn's tag.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	ShareSelectHelper shareselect_helper;
	SwipeRefreshLayout swipe_refresh_layout;

	ImageView title_img;
	CustomButton back_btn;

	JSON_POST json_post;
	JSONObject json_object;
	Handler mHandler = new Handler();

	String _index;
	String _type;

	ImageView item_img;
	TextView item_title;
	TextView item_content;
	TextView item_url;

	LinearLayout sh_btn;
	LinearLayout dn_btn;

	CustomTextView sh_count;
	CustomTextView like_count;

	RelativeLayout banner2_layout;
	AdView mAd2View;

	/**
	 * True from the start of Share_Send until its request returns; onRestart skips its refresh
	 * meanwhile because Share_Send refreshes on its own when done.
	 */
	boolean share_sending = false;

	@Override
	public void onRestart() {
	    super.onRestart();

	    if(!share_sending){
	    	onRefresh();
	    }
	}

	@Override
	@SuppressLint("WrongConstant") public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		// Broadcasts a badge count of 0 naming this package and LoadingActivity, and then cancels
		// all of this app's notifications, so opening a detail clears pending alerts.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", "com.norbevia.es21");
		intent.putExtra("badge_count_class_name", "com.norbevia.es21.LoadingActivity");

		// FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, so it is added only above API 11.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		sendBroadcast(intent);
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		json_post = new JSON_POST(DetailActivity.this);
		shareselect_helper = new ShareSelectHelper(DetailActivity.this);

		_index = getIntent().getStringExtra("index");
		_type = getIntent().getStringExtra("type");

		title_img = findViewById(R.id.title_img);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		// The type picks the header image; a type not listed keeps whatever image the layout sets.
		if(_type.equals("W")){
			title_img.setImageResource(R.drawable.top_title_3);
		}else if(_type.equals("P")){
			title_img.setImageResource(R.drawable.top_title_4);
		}else if(_type.equals("D")){
			title_img.setImageResource(R.drawable.top_title_5);
		}else if(_type.equals("M4")){
			title_img.setImageResource(R.drawable.top_title_7);
		}else if(_type.equals("M5")){
			title_img.setImageResource(R.drawable.top_title_8);
		}else if(_type.equals("M6")){
			title_img.setImageResource(R.drawable.top_title_9);
		}else if(_type.equals("M7")){
			title_img.setImageResource(R.drawable.top_title_10);
		}else if(_type.equals("M8")){
			title_img.setImageResource(R.drawable.top_title_11);
		}else if(_type.equals("M9")){
			title_img.setImageResource(R.drawable.top_title_12);
		}else if(_type.equals("M10")){
			title_img.setImageResource(R.drawable.top_title_13);
		}

		swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(DetailActivity.this);

		item_img = findViewById(R.id.item_img);
		item_title = findViewById(R.id.item_title);
		item_content = findViewById(R.id.item_content);
		item_url = findViewById(R.id.item_url);

		sh_btn = findViewById(R.id.sh_btn);
		dn_btn = findViewById(R.id.dn_btn);
		sh_btn.setOnClickListener(this);
		dn_btn.setOnClickListener(this);
		findViewById(R.id.re_btn).setOnClickListener(this);

		sh_count = findViewById(R.id.sh_count);
		like_count = findViewById(R.id.like_count);

		banner2_layout = findViewById(R.id.banner2_layout);
		mAd2View = findViewById(R.id.ad2_view);
		banner2_layout.setVisibility(View.VISIBLE);

		AdRequest adRequest = new AdRequest.Builder().build();
	    mAd2View.loadAd(adRequest);

		InitView();
	}

	/**
	 * Counts failed loads; it is reset to 0 on success.
	 */
	int init_count = 0;

	/**
	 * A null reply is retried after 500 ms while init_count < 2, so there are at most three
	 * attempts: 0→1, 1→2, then 2 stops with the dialog closed and nothing shown.
	 */
	public void InitView() {
			json_post.LoadDialog_start("Loading..");

			new Thread(new Runnable() {
				public void run() {
					json_object = json_post.ListDetail(_type, _index);

					mHandler.post(new Runnable() {
						@Override public void run() {
							json_post.LoadDialog_stop();

							if (json_object == null) {
								// retry loading up to two more times
								if (init_count < 2) {
									mHandler.postDelayed(new Runnable() {
										public void run() {
											init_count++;
											InitView();
										}
									}, 500);
								}
							}else{
								init_count = 0;

								try {
									// The reply's img field is a path appended to domain_url.
									Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img);
									item_title.setText(json_object.getString("title"));
									item_content.setText(json_object.getString("content"));
									item_url.setText(json_object.getString("store_url"));
									like_count.setText(json_object.getString("like_count"));
									sh_count.setText(json_object.getString("share_count"));

									// A like_yn of 0 means not liked; any other value counts as
									// liked.
									if(json_object.getInt("like_yn")==0){
										dn_btn.setTag("N");
									}else{
										dn_btn.setTag("Y");
									}

									// The pull-to-refresh spinner is stopped only on a successful
									// parse.
									swipe_refresh_layout.setRefreshing(false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}).start();
	}

	/**
	 * Opening the store link also counts as a like: if the item is not liked yet, the tag is set
	 * and a like is sent before the browser intent starts.
	 */
	public void onButtonClicked(View v) {
		// Nothing loaded (every try failed): there is no link to open.
		if(json_object == null) return;
		if(!dn_btn.getTag().toString().equals("Y")){
			dn_btn.setTag("Y");
			onLike("Y");
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(json_object.getString("store_url")));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.sh_btn:
			// The title and content are read from the views, and the image size is read from
			// item_img as currently laid out.
			if(json_object == null) break;
			try {
				shareselect_helper.set_type(_type);
				shareselect_helper.set_index(_index);
				shareselect_helper.set_title(item_title.getText().toString());
				shareselect_helper.set_content(item_content.getText().toString());
				shareselect_helper.set_img_url(json_post.domain_url+json_object.getString("img"));
				shareselect_helper.set_img_width(item_img.getWidth());
				shareselect_helper.set_img_height(item_img.getHeight());
				shareselect_helper.set_shared_count(json_object.getInt("share_count"));

				shareselect_helper.startSelectShare();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case R.id.dn_btn:
			if(json_object == null) break;
			// The tag flips at once so a quick second tap toggles back; the server reply in onLike
			// then overwrites it with its own like_yn.
			if(dn_btn.getTag().toString().equals("Y")){
				dn_btn.setTag("N");
				onLike("N");
			}else{
				dn_btn.setTag("Y");
				onLike("Y");
			}
			break;
		case R.id.re_btn:
			// Opens ReActivity for the same item with a slide-in transition.
			Intent intent = new Intent(DetailActivity.this, ReActivity.class);
			intent.putExtra("index", _index);
			intent.putExtra("type", _type);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
			break;
		}
	}

	public void onLike(final String likeYn) {
		new Thread(new Runnable() {
			public void run() {
				// This replaces json_object with the like response, so later reads of img, title
				// or store_url use whatever fields that response carries. A failed request
				// (null) keeps the last one.
				final JSONObject reply = json_post.LikeClick(_type, _index, likeYn);

				mHandler.post(new Runnable() {
					@Override public void run() {
						if(reply == null) return;
						json_object = reply;

						try {
							// The counts and tag come from the reply, so the tag reflects the
							// server's state rather than the local toggle.
							like_count.setText(json_object.getString("like_count"));
							sh_count.setText(json_object.getString("share_count"));

							if(json_object.getInt("like_yn")==0){
								dn_btn.setTag("N");
							}else{
								dn_btn.setTag("Y");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The counts are returned as strings under "like" and "sh", together with the index and type
	 * so the caller can find the item.
	 */
	public void onBackPressed() {
		// With nothing loaded (every try failed) there are no counts to hand back.
		if(json_object != null) {
			try {
				Intent i = new Intent();
				i.putExtra("index", _index);
				i.putExtra("type", _type);
				i.putExtra("like", json_object.getString("like_count"));
				i.putExtra("sh", json_object.getString("share_count"));
				setResult(RESULT_OK, i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no result set, the caller receives RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}

	/**
	 * Reloads like InitView but without the dialog or retries, and leaves item_url as it was.
	 */
	public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				final JSONObject reply = json_post.ListDetail(_type, _index);

				mHandler.post(new Runnable() {
					@Override public void run() {
						// A failed request (null) keeps the item on screen and stops the spinner.
						if(reply == null) {
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						json_object = reply;

						try {
							Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img);
							item_title.setText(json_object.getString("title"));
							item_content.setText(json_object.getString("content"));
							like_count.setText(json_object.getString("like_count"));
							sh_count.setText(json_object.getString("share_count"));

							if(json_object.getInt("like_yn")==0){
								dn_btn.setTag("N");
							}else{
								dn_btn.setTag("Y");
							}

							swipe_refresh_layout.setRefreshing(false);
						} catch (JSONException e) {
							// Unlike InitView, the spinner also stops when parsing fails.
							swipe_refresh_layout.setRefreshing(false);
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The outcome of the share request is not checked; the refresh afterwards reloads the share
	 * count from the server.
	 */
	public void Share_Send() {
		share_sending = true;

		new Thread(new Runnable() {
			public void run() {
				json_post.Share(_type, _index);

				mHandler.post(new Runnable() {
					@Override public void run() {
						share_sending = false;
						onRefresh();
					}
				});
			}
		}).start();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the share helper's callbackManager so that share flows
		// returning through an activity result reach it.
		shareselect_helper.callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}

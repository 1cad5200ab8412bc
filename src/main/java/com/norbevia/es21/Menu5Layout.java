/*
 * Shows a list of "M5" items fetched page by page through MainActivity's json_post, with two sort
 * tabs ("T" and "P"), pull-to-refresh, and more rows loaded on scrolling to the end. InitView and
 * onRefresh fetch page 1 on a plain thread, post the reply to the UI thread through mHandler and
 * replace json_array, while LoadDataTask fetches the next page and appends to it. json_array,
 * total and page are shared by these paths and by the adapter, which reads json_array for every
 * row. Each fetch casts the activity to MainActivity, so the hosting Activity has to be one.
 */
package com.norbevia.es21;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu5Layout extends RelativeLayout implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	Activity mActivity;
	LayoutInflater mInflater;
	ListView list_View;
	ListAdapter adapter;
	JSONArray json_array;
	JSONObject json_object;

	Handler mHandler = new Handler();
	/**
	 * Gates scroll-triggered loads: true while a page is loading, and also left true once every
	 * row in total is present, so loading stops until InitView or onRefresh reset it.
	 */
	boolean mIsLoadingMore = false;
	LoadDataTask load_task;

	SwipeRefreshLayout swipe_refresh_layout;

	int mCurrentScrollState;
	RelativeLayout sort_layout_01, sort_layout_02;
	ImageView sort_img_01, sort_img_02;

	String sort = "T";
	/**
	 * total holds the server's "Count"; page is the last page already in json_array.
	 */
	int total = 0;
	int page = 1;
	
	/**
	 * Picks the item2 row layout over item in getView.
	 */
	boolean tablet = false;
	
	SharedPreferences preference;
	SharedPreferences.Editor editor;
	
	public Menu5Layout(Activity mActivity) {
		super(mActivity);

		this.mActivity = mActivity;
		mInflater = LayoutInflater.from(this.mActivity);
		mInflater.inflate(R.layout.main_item, this, true);

		preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
		// Large and xlarge screen sizes both count as tablet; other sizes leave it false.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			tablet = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			tablet = true;
		}

		sort_layout_01 = findViewById(R.id.sort_layout_01);
		sort_layout_02 = findViewById(R.id.sort_layout_02);
		sort_img_01 = findViewById(R.id.sort_img_01);
		sort_img_02 = findViewById(R.id.sort_img_02);
		sort_layout_01.setOnClickListener(this);
		sort_layout_02.setOnClickListener(this);

		json_array = new JSONArray();
		swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);

		list_View = findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		list_View.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int currentTop = 0;
				// Pull-to-refresh is enabled only when the first row is at the very top, so a
				// downward swipe mid-list scrolls the list instead of refreshing it.
				if (list_View != null && list_View.getChildCount() != 0)
					currentTop = list_View.getChildAt(0).getTop();
				swipe_refresh_layout
						.setEnabled(firstVisibleItem == 0 && currentTop >= 0);

				// Example: firstVisibleItem 12, visibleItemCount 8, totalItemCount 20 gives 20 >=
				// 20, so the last row is on screen.
				boolean isLastItem = (firstVisibleItem + visibleItemCount >= totalItemCount);

				// Needs a first page already loaded, no load in flight, and a scroll the user is
				// actively making; a layout pass that merely shows the last row while idle starts
				// nothing.
				if (json_array.length() != 0 && !mIsLoadingMore && isLastItem
						&& mCurrentScrollState != SCROLL_STATE_IDLE) {
					mIsLoadingMore = true;
					((MainActivity) mActivity).json_post
							.LoadDialog_start("Loading..");
					load_task = new LoadDataTask();
					load_task.execute();
				}
			}
		});

	}

	/**
	 * Reloads page 1 for newSort and replaces the whole list; the sort field itself is set by the
	 * caller. A page still loading for the old list is dropped.
	 */
	public void InitView(final String newSort) {
		if (load_task != null)
			load_task.cancel(false);
		// Resets paging so the reply below counts as page 1 and a later scroll asks for page 2.
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		list_View.setSelection(0);

		((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Writes the layout's json_object on the worker thread; the posted runnable then
				// reads it on the UI thread.
				json_object = ((MainActivity) mActivity).json_post.List("M5",
						page, newSort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							((MainActivity) mActivity).json_post
									.LoadDialog_stop();
							// On a failed fetch the old rows stay and only the loading dialog is
							// closed.
							if (json_object == null) {
								return;
							}
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							// The newest row's "creation" is saved under "menu5" only for sort
							// "T".
							if (json_array.length() > 0 && newSort.equals("T")) {
								editor = preference.edit();
								editor.putString("menu5", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// Each tab highlights itself, dims the other, sets sort, then reloads page 1 for that
		// sort.
		switch (v.getId()) {
		case R.id.sort_layout_01: {
			sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
			sort_layout_02.setBackgroundResource(0);
			sort_img_01.setImageResource(R.drawable.item_tab01);
			sort_img_02.setImageResource(R.drawable.item_tab02_no);
			sort = "T";
			InitView(sort);
		}
			break;
		case R.id.sort_layout_02: {
			sort_layout_01.setBackgroundResource(0);
			sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);
			sort_img_01.setImageResource(R.drawable.item_tab01_no);
			sort_img_02.setImageResource(R.drawable.item_tab02);
			sort = "P";
			InitView(sort);
		}
			break;
		}
	}

	@Override
	public void onRefresh() {
		if (load_task != null)
			load_task.cancel(false);
		total = 0;
		page = 1;
		mIsLoadingMore = false;

		// The dialog is shown only for an empty list; otherwise the swipe spinner already shows
		// progress, and the same check on the UI thread decides whether to close it.
		if (json_array.length() == 0)
			((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

		new Thread(new Runnable() {
			@Override
			public void run() {
				json_object = ((MainActivity) mActivity).json_post.List("M5",
						page, sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (json_array.length() == 0) {
							((MainActivity) mActivity).json_post
									.LoadDialog_stop();
						}
						// A failed fetch stops the spinner and keeps the current rows.
						if (json_object == null) {
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						try {
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							if (json_array.length() > 0 && sort.equals("T")) {
								editor = preference.edit();
								editor.putString("menu5", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						} catch (JSONException e) {
							swipe_refresh_layout.setRefreshing(false);
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sets share_count on each row whose "index" value equals index; nothing is redrawn here, so
	 * the new count appears when the row is next bound.
	 */
	public void ItemRefresh(String index, String type, String like,
			String re, String share_count) {
		for (int i = 0; i < json_array.length(); i++) {
			try {
				if (json_array.getJSONObject(i).get("index").equals(index))
					json_array.getJSONObject(i).put("share_count", share_count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds each json_array row to a reused row view; the view fields are looked up again in every
	 * getView call.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private AdView mAdView;
		private RelativeLayout banner_layout;
		private LinearLayout item_01;
		private ImageView item_img_01;
		private TextView item_text_01, item_text_02;

		public ListAdapter() {
			inflater = (LayoutInflater) mActivity.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Appends rows to the shared json_array; it runs on the UI thread in onPostExecute,
		 * before notifyDataSetChanged.
		 */
		public void Add_list(JSONArray jsonarray) throws JSONException {
			for (int i = 0; i < jsonarray.length(); i++) {
				json_array.put(jsonarray.get(i));
			}
		}

		@Override
		public int getCount() {
			return json_array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row's JSON.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			
			
			// Only a fresh view is inflated; a recycled convertView keeps the layout it was made
			// with.
			if (v == null) {
				if(tablet){
					v = inflater.inflate(R.layout.item2, parent, false);
				}
				else{
				v = inflater.inflate(R.layout.item, parent, false);
				}
			}
			
			item_img_01 = v.findViewById(R.id.item_img_01);
			item_text_01 = v.findViewById(R.id.item_text_01);
			item_text_02 = v.findViewById(R.id.item_text_02);
			item_01 = v.findViewById(R.id.item_01);
			
			banner_layout = v.findViewById(R.id.banner_layout);
			mAdView = v.findViewById(R.id.ad_view);
			
			// Every eighth row (positions 7, 15, 23, ...) shows the banner and loads an ad; the
			// others hide it, including recycled views that showed one before.
			if( (position + 1) % 8 == 0){
				banner_layout.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad in the background.
				mAdView.loadAd(adRequest);
				
			}else{
				banner_layout.setVisibility(View.GONE);
			}

			try {
				// The tag carries the row's "index", which the click handler passes to DetailView
				// with "M5".
				item_01.setTag(json_array.getJSONObject(position).getString(
						"index"));

				// The image URL is json_post.domain_url followed by the row's "img" value.
				Picasso.with(mActivity)
						.load(((MainActivity) mActivity).json_post.domain_url
								+ json_array.getJSONObject(position)
										.getString("img")).into(item_img_01);

				item_text_01.setText(json_array.getJSONObject(position)
						.getString("title"));
				item_text_02.setText(json_array.getJSONObject(position)
						.getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			item_01.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) mActivity).DetailView(v.getTag().toString(),
							"M5");
				}
			});
			return v;
		}

	}

	/**
	 * Loads the page after page for the current sort and appends it; started from the scroll
	 * listener, cancelled by InitView and onRefresh.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		// This task's own reply: InitView and onRefresh post the layout's json_object to the UI
		// thread, so the background thread leaves that one alone.
		JSONObject json_object;

		@Override
		protected Void doInBackground(Void... params) {
			// Fetches only when rows exist and fewer than total are loaded, e.g. 20 rows of 45
			// asks for page 2 after a one-second pause; otherwise json_object stays null and
			// onPostExecute only redraws.
			if (json_array.length() != 0 && json_array.length() < total) {
				try {
					Thread.sleep(1000);
					json_object = ((MainActivity) mActivity).json_post.List(
							"M5", page + 1, sort);
				} catch (InterruptedException e) {
					((MainActivity) mActivity).json_post.LoadDialog_stop();
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((MainActivity) mActivity).json_post.LoadDialog_stop();
			mIsLoadingMore = false;
			// The page joins json_array here, on the UI thread that the list reads it on. page
			// moves on only once the page has arrived, so the same page is requested on the next
			// attempt after a failure.
			if (json_object != null) {
				try {
					adapter.Add_list(json_object.getJSONArray("List"));
					total = json_object.getInt("Count");
					page++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
			// Example: after the third page json_array holds 45 rows and total is 45, so
			// mIsLoadingMore stays true and scrolling starts no more loads.
			if (json_array.length() != 0 && json_array.length() >= total)
				mIsLoadingMore = true;
		}
	}
}

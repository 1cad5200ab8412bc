/*
 * Shows a paged list of rows fetched through the host MainActivity's json_post, with two sort
 * tabs, pull-to-refresh and loading of further pages at the end of the list. InitView and
 * onRefresh reset paging and fetch page 1 on a plain thread. They post the reply through mHandler,
 * which replaces json_array. LoadDataTask then appends later pages to that same array, the
 * adapter's only data source. total, page and mIsLoadingMore together decide whether another page
 * is requested.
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

/**
 * Acts as its own click listener for the sort tabs and its own swipe refresh listener. The
 * Activity must be a MainActivity, since every load casts mActivity to reach json_post.
 */
public class Menu8Layout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	Activity mActivity;

	LayoutInflater mInflater;

	SharedPreferences.Editor editor;
	SharedPreferences preference;

	RelativeLayout sort_layout_01, sort_layout_02;
	ImageView sort_img_01, sort_img_02;

	JSONObject json_object;
	/**
	 * Rows behind the adapter: replaced whole by each page-1 reply and grown in place by Add_list
	 * for later pages.
	 */
	JSONArray json_array;

	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	ListAdapter adapter;
	/**
	 * Built with no looper argument, so it posts to the thread that creates this layout; the fetch
	 * threads use it before touching views.
	 */
	Handler mHandler = new Handler();
	int mCurrentScrollState;

	/**
	 * True from the moment a page is requested until it arrives, and left true once every row is
	 * loaded, until InitView or onRefresh clears it.
	 */
	boolean mIsLoadingMore = false;
	LoadDataTask load_task;

	/**
	 * Sort code sent with every request: onClick sets "T" for the first tab and "P" for the
	 * second.
	 */
	String sort = "T";

	/**
	 * Row count from the reply's Count value; a shorter json_array means more pages remain.
	 */
	int total = 0;
	int page = 1;

	public Menu8Layout(Activity ac) {
		super(ac);

		mActivity = ac;

		mInflater = LayoutInflater.from(mActivity);
		mInflater.inflate(R.layout.main_item, this, true);

		// Private preferences file where the first row's creation value is kept under the key
		// menu8.
		preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);

		// Large and xlarge screens use the tablet item layout
		boolean xlarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean large = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		if (xlarge) {
			tablet = true;
		} else if (large) {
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
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

				// Offset of the first visible row: negative once it has scrolled partly out at the
				// top, and 0 when the list has no children.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0
						: list_View.getChildAt(0).getTop();
				// Pull-to-refresh is allowed only when the list is fully at the top, so a downward
				// drag mid-list scrolls it instead of refreshing.
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

				// True when the last visible row is the adapter's last, for example first 10 plus
				// 5 visible against 15 rows.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

				// onScroll also fires on layout passes such as after notifyDataSetChanged, where
				// the state is idle; requiring a non-idle state limits requests to real scrolling.
				if (json_array.length() != 0 && !mIsLoadingMore && loadMore
						&& mCurrentScrollState != SCROLL_STATE_IDLE) {
					mIsLoadingMore = true;
					((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
					load_task = new LoadDataTask();
					load_task.execute();
				}
			}
		});
	}

	public void InitView(final String sort) {

		// Resets paging and the load-more flag, so a sort change starts again from page 1. A page
		// still loading for the old list is dropped.
		if (load_task != null) {
			load_task.cancel(false);
		}
		total = 0;
		page = 1;
		mIsLoadingMore = false;

		list_View.setSelection(0);

		((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

		new Thread(new Runnable() {

			@Override
			public void run() {
				json_object = ((MainActivity) mActivity).json_post.List("M8", page, sort);

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						try {
							((MainActivity) mActivity).json_post.LoadDialog_stop();

							if (json_object == null) {
								return;
							}

							total = json_object.getInt("Count");

							json_array = json_object.getJSONArray("List");

							// Only the "T" sort saves the first row's creation value; a "P" list
							// leaves the stored value unchanged.
							if (json_array.length() > 0 && sort.equals("T")) {
								editor = preference.edit();
								editor.putString("menu8", json_array.getJSONObject(0).getString("creation"));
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

	boolean tablet = false;

	private LinearLayout item_01;
	private ImageView item_img_01;
	private TextView item_text_01;
	private TextView item_text_02;

	private RelativeLayout banner_layout;
	private AdView mAdView;

	@Override
	public void onClick(View v) {
		// Each case marks its own tab as selected, clears the other, stores the sort code and
		// reloads from page 1 through InitView.
		switch (v.getId()) {
		case R.id.sort_layout_01:
			sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
			sort_layout_02.setBackgroundResource(0);

			sort_img_01.setImageResource(R.drawable.item_tab01);
			sort_img_02.setImageResource(R.drawable.item_tab02_no);

			sort = "T";
			InitView(sort);

			break;
		case R.id.sort_layout_02:
			sort_layout_01.setBackgroundResource(0);
			sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);

			sort_img_01.setImageResource(R.drawable.item_tab01_no);
			sort_img_02.setImageResource(R.drawable.item_tab02);

			sort = "P";
			InitView(sort);

			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {

		if (load_task != null) {
			load_task.cancel(false);
		}
		total = 0;
		page = 1;
		mIsLoadingMore = false;

		// With rows already shown the swipe spinner is the progress signal, so the dialog appears
		// only for an empty list.
		if (json_array.length() == 0) {
			((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				json_object = ((MainActivity) mActivity).json_post.List("M8", page, sort);

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						if (json_array.length() == 0) {
							((MainActivity) mActivity).json_post.LoadDialog_stop();
						}

						// A failed request keeps the current rows but must still stop the spinner
						// so the gesture can be repeated.
						if (json_object == null) {
							swipe_refresh_layout.setRefreshing(false);
							return;
						}

						try {
							total = json_object.getInt("Count");

							json_array = json_object.getJSONArray("List");

							if (json_array.length() > 0 && sort.equals("T")) {
								editor = preference.edit();
								editor.putString("menu8", json_array.getJSONObject(0).getString("creation"));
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

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter() {
			inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Appends each element of a page in order after the existing rows; duplicates are not
		 * checked.
		 */
		public void Add_list(JSONArray array) throws JSONException {

			for (int i = 0; i < array.length(); i++) {
				json_array.put(array.get(i));
			}
		}

		@Override
		public int getCount() {
			return json_array.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// tablet is set in the constructor for large and xlarge screens and picks the
				// item2 layout.
				if (tablet) {
					convertView = inflater.inflate(R.layout.item2, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.item, parent, false);
				}
			}

			item_img_01 = convertView.findViewById(R.id.item_img_01);
			item_text_01 = convertView.findViewById(R.id.item_text_01);
			item_text_02 = convertView.findViewById(R.id.item_text_02);

			item_01 = convertView.findViewById(R.id.item_01);

			banner_layout = convertView.findViewById(R.id.banner_layout);
			mAdView = convertView.findViewById(R.id.ad_view);

			// Show an ad banner on every 8th row
			if ((position + 1) % 8 == 0) {
				banner_layout.setVisibility(View.VISIBLE);

				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);

			} else {
				// Hiding must be explicit because a recycled view may come from a banner row;
				// position 7, the eighth row, shows the banner and position 8 hides it.
				banner_layout.setVisibility(View.GONE);
			}

			try {
				// The row's index value goes on the tag so the click listener can read it from the
				// clicked view.
				item_01.setTag(json_array.getJSONObject(position).getString("index"));

				Picasso.with(mActivity)
						.load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img"))
						.into(item_img_01);

				item_text_01.setText(json_array.getJSONObject(position).getString("title"));
				item_text_02.setText(json_array.getJSONObject(position).getString("content"));

			} catch (JSONException e) {

				e.printStackTrace();
			}

			// The tag is read at click time, so a recycled view opens the row it currently shows.
			item_01.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) mActivity).DetailView(v.getTag().toString(), "M8");
				}
			});

			return convertView;
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		// This task's own reply: InitView and onRefresh post the layout's json_object to the UI
		// thread, so the background thread leaves that one alone.
		JSONObject json_object;

		@Override
		protected Void doInBackground(Void... params) {

			// Fetches only when some rows exist and fewer than total are held; otherwise
			// json_object stays null and onPostExecute only closes the dialog.
			if (json_array.length() != 0 && json_array.length() < total) {
				try {
					Thread.sleep(1000);

					// Asks for the page after the last one appended; page itself is not changed
					// here.
					json_object = ((MainActivity) mActivity).json_post.List("M8", page + 1, sort);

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

			// Cleared first so the next scroll can retry; set again below when nothing remains.
			mIsLoadingMore = false;

			// Appends the new page to json_array here, on the UI thread, before updating total.
			// The page is advanced only once it has arrived, so the next scroll retries a failed
			// page.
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

			// For example 40 rows held with total 40: no pages remain, so the flag stays set and
			// onScroll stops asking.
			if (json_array.length() != 0 && json_array.length() >= total) {
				mIsLoadingMore = true;
			}
		}
	}

	/**
	 * Only share_count is updated on matching items; the other values passed in are not stored, and
	 * the adapter is not notified.
	 */
	public void ItemRefresh(String index, String type, String like, String re, String share_count) {

		// Updates every row whose index equals the argument, so duplicate indexes all change; a
		// row that fails to parse is logged and the scan goes on.
		for (int i = 0; i < json_array.length(); i++) {
			try {
				if (json_array.getJSONObject(i).get("index").equals(index)) {
					json_array.getJSONObject(i).put("share_count", share_count);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}

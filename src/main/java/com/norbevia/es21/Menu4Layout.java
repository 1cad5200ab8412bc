/*
 * Shows a paged, pull-to-refresh list of "M4" items that it fetches through the hosting
 * MainActivity's json_post, with two sort tabs that switch the request between "T" and "P".
 * InitView, onRefresh and LoadDataTask all share json_array, total, page, sort and mIsLoadingMore.
 * InitView and onRefresh reset paging and replace json_array with page 1. Scrolling to the bottom
 * starts LoadDataTask, which appends the next page. ListAdapter draws each row straight from
 * json_array, and the constructor loads nothing until InitView or onRefresh runs.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
 * Listens to its own two sort tabs and to the swipe-refresh gesture, so onClick and onRefresh
 * below are both entry points for reloading.
 */
public class Menu4Layout extends RelativeLayout implements OnClickListener, OnRefreshListener {

	Activity mActivity;
	LayoutInflater mInflater;
	SharedPreferences preference;
	SharedPreferences.Editor editor;
	Handler mHandler = new Handler();
	
	RelativeLayout sort_layout_01;
	RelativeLayout sort_layout_02;
	ImageView sort_img_01;
	ImageView sort_img_02;
	
	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	ListAdapter adapter;
	JSONArray json_array;
	int mCurrentScrollState;
	JSONObject json_object;
	/**
	 * Stops onScroll from starting a second page load while one is running, and is left true once
	 * every row has arrived so scrolling asks for nothing more.
	 */
	boolean mIsLoadingMore = false;
	LoadDataTask load_task;
	
	/**
	 * Sent with every request; it starts as "T" and onClick switches it between "T" and "P".
	 */
	String sort = "T";
	/**
	 * The server's "Count", compared with json_array.length() to decide whether another page
	 * exists.
	 */
	int total = 0;
	/**
	 * The last page loaded; paging asks for page + 1 and increments this only after that page
	 * arrives.
	 */
	int page = 1;
	boolean tablet = false;
	
	@SuppressLint("NewApi") public Menu4Layout(Activity activity) {
		super(activity);
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mInflater.inflate(R.layout.main_item, this, true);

		preference = getContext().getSharedPreferences("SaveLast",Context.MODE_PRIVATE);
		
		//테블릿 구별
		int layout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		// Large and xlarge screens both count as tablets, which makes getView inflate item2
		// instead of item.
		if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			tablet = true;
		} else if(layout == Configuration.SCREENLAYOUT_SIZE_LARGE){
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
		
		//리스트뷰 스크롤 밑바닦 체크
		list_View = findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		list_View.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}
			
			@SuppressLint("NewApi") @Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The first visible row's top goes negative once the list is scrolled partly past
				// it.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
				// Pull-to-refresh works only at the very top; for example, first row 0 with top
				// -12 disables it, so the drag scrolls the list instead.
				swipe_refresh_layout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
			
				// An empty list means no first page has loaded, so there is nothing to page from.
				if(json_array.length() != 0){
					// Example: first 15 + visible 5 >= total 20 means the last row is on screen.
					boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;
			        // Requiring a non-idle scroll state means layout-driven onScroll calls, such
			        // as one after notifyDataSetChanged, do not start a load.
			        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
			        	mIsLoadingMore = true;
			        	((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
			    		load_task = new LoadDataTask();
			    		load_task.execute();
			        }
				}
			}
		}); 
	}

	//데이터 리셋
	public void InitView(final String sort){
		
		// Paging state is reset before the request, so the result replaces the list as page 1. A
		// page still loading for the old list is dropped.
		if(load_task != null) load_task.cancel(false);
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		list_View.setSelection(0);

		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		// The request runs on a worker thread, and its result is applied through mHandler so views
		// and json_array change on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run(){
				// page is 1 here, and sort is the method's parameter, not the field.
				json_object = ((MainActivity)mActivity).json_post.List("M4", page, sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							((MainActivity)mActivity).json_post.LoadDialog_stop();
							
							// On a null reply the list keeps its old rows; the dialog was already
							// stopped above.
							if(json_object == null){
								return;
							}
							
							total = json_object.getInt("Count");
							// Replaces the rows instead of appending, so old pages are dropped.
							json_array = json_object.getJSONArray("List");
							
							// Only the "T" sort records the first row's "creation" under "menu4"
							// in "SaveLast".
							if(json_array.length() > 0 && sort.equals("T")){
								editor = preference.edit();
								editor.putString("menu4", json_array.getJSONObject(0).getString("creation"));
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
		switch (v.getId()) {
			case R.id.sort_layout_01:
				sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
				// Resource 0 clears the other tab's background.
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
		}
	}
	
	@Override
	public void onRefresh() {
		
		if(load_task != null) load_task.cancel(false);
		total = 0;
		page = 1;
		mIsLoadingMore = false;

		// The blocking dialog is shown only when there are no rows; otherwise the swipe spinner is
		// the sole indicator.
		if(json_array.length() == 0){
			((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		}
		
		new Thread(new Runnable() {
			@Override
			public void run(){
				json_object = ((MainActivity)mActivity).json_post.List("M4", page, sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						// Repeats the start check, so a dialog shown for an empty list is closed
						// here.
						if(json_array.length() == 0){
							((MainActivity)mActivity).json_post.LoadDialog_stop();
						}
						
						// The spinner must be stopped on failure too, or it keeps spinning.
						if(json_object == null){
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						
						try {
							
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							if(json_array.length() > 0 && sort.equals("T")){
								editor = preference.edit();
								editor.putString("menu4", json_array.getJSONObject(0).getString("creation"));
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

	//리스트 페이징
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		// This task's own reply: InitView and onRefresh post the layout's json_object to the UI
		// thread, so the background thread leaves that one alone.
		JSONObject json_object;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Fetches only when a first page exists and rows remain; for example, 20 rows of total
			// 45 requests page + 1. Otherwise json_object stays null and onPostExecute only clears
			// the loading state.
			if(json_array.length() != 0 && json_array.length() < total){
			
				try {
					// Waits one second before the request; an interrupt skips the request and
					// closes the dialog.
					Thread.sleep(1000);
					json_object = ((MainActivity)mActivity).json_post.List("M4", page + 1, sort);
				} catch (InterruptedException e) {
					((MainActivity)mActivity).json_post.LoadDialog_stop();
					e.printStackTrace();
				}
			} 
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			((MainActivity)mActivity).json_post.LoadDialog_stop();
			
			mIsLoadingMore = false;
			// The page joins json_array here, on the UI thread that the list reads it on. page
			// moves on only once the page has arrived, so the next attempt after a failure asks
			// for the same page again.
			if(json_object != null){
				try {
					adapter.Add_list(json_object.getJSONArray("List"));
					total = json_object.getInt("Count");
					page++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
			
			// Example: 45 rows with total 45 leaves mIsLoadingMore true, so no further task starts
			// until InitView or onRefresh resets it.
			if(json_array.length() != 0 && json_array.length() >= total){
				mIsLoadingMore = true;
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		private ImageView item_img_01;
		private TextView item_text_01;
		private TextView item_text_02;
		private LinearLayout item_01;
		private RelativeLayout banner_layout;
		private AdView mAdView;
		
		public ListAdapter() {
			inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Appends the page's elements to the shared json_array in order; rows already present are
		 * not filtered out.
		 */
		public void Add_list(JSONArray add_json_array) throws JSONException{
			
			for(int i=0; i<add_json_array.length(); i++){
				json_array.put(add_json_array.get(i));
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public int getCount() {
			return json_array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, because getView reads rows straight from json_array.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates only when no recycled row is given; a recycled row keeps the layout it was
			// inflated with.
			if (convertView == null) {
				if(tablet){
					convertView = inflater.inflate(R.layout.item2, parent, false);
					
				}else{
					convertView = inflater.inflate(R.layout.item, parent, false);
				}
			}
			
			// These fields are looked up again on each call and point at the current row's views
			// only during this call.
			item_img_01 = convertView.findViewById(R.id.item_img_01);
			item_text_01 = convertView.findViewById(R.id.item_text_01);
			item_text_02 = convertView.findViewById(R.id.item_text_02);
			item_01 = convertView.findViewById(R.id.item_01);
			
			banner_layout = convertView.findViewById(R.id.banner_layout);
			mAdView = convertView.findViewById(R.id.ad_view);
			
			// Positions 7, 15, 23 and so on (every eighth row) show the banner and request an ad
			// on each bind. Other rows hide it, since a recycled row may still have it showing.
			if((position+1) % 8 == 0){
				banner_layout.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}else{
				banner_layout.setVisibility(View.GONE);
			}
			
			try {
				// The row's "index" is stored as the tag and read back by the click listener below
				// to open the detail view with "M4".
				item_01.setTag(json_array.getJSONObject(position).getString("index"));
				// The image URL is json_post.domain_url followed by the row's "img".
				Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img")).into(item_img_01);
				item_text_01.setText(json_array.getJSONObject(position).getString("title"));
				item_text_02.setText(json_array.getJSONObject(position).getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			item_01.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)mActivity).DetailView(v.getTag().toString(), "M4");
				}
			});
			
			return convertView;
		}
	}
	
	//공유 수 갱신
	public void ItemRefresh(String index, String type, String like, String re, String share_count){
		// Sets share_count on each row whose stored "index" equals the argument under
		// String.equals. No redraw is requested, so the new value shows when the row is next
		// bound.
		for(int i=0; i<json_array.length(); i++){
			try {
				if(json_array.getJSONObject(i).get("index").equals(index)){
					json_array.getJSONObject(i).put("share_count", share_count);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

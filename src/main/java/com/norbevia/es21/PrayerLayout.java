/*
 * A RelativeLayout that shows a paged list of JSON items fetched through the hosting
 * MainActivity's json_post, with two sort tabs, pull-to-refresh and load-more on scroll. InitView
 * and onRefresh fetch page 1 on a plain thread, post the reply to the UI thread through mHandler
 * and replace json_array. LoadDataTask fetches the next page and appends it through the adapter.
 * The scroll listener, the adapter and these loaders all share json_array, total, page and
 * mIsLoadingMore. The activity must be a MainActivity, since every fetch and dialog call casts to
 * it.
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

	public class PrayerLayout extends RelativeLayout implements OnClickListener, OnRefreshListener{
		Activity mActivity;
		
		/**
		 * Created with no looper argument, so it posts to the thread that builds this layout; the
		 * fetch threads use it to touch views and json_array there.
		 */
		Handler mHandler = new Handler();
		
		LayoutInflater mInflater;
		RelativeLayout sort_layout_01, sort_layout_02;
		ImageView sort_img_01, sort_img_02;
		
		//listview 초기화 있는 스크롤 변수 
		int mCurrentScrollState;
		/**
		 * Gate for load-more: true while a page is loading, and left true once the whole list has
		 * arrived, until InitView or onRefresh clears it.
		 */
		boolean mIsLoadingMore = false;
		LoadDataTask load_task;
		
		 
		/**
		 * sort is "T" or "P", set by the two tabs; total is the server's "Count" and page is the
		 * last page number merged into json_array.
		 */
		String sort = "T";
		int total = 0, page = 1;
		boolean tablet = false;
		
		ListView list_View;
		
		//리스트 뷰에 보여지는 어댑터 변수
		ListAdapter adapter;
		
		SwipeRefreshLayout swipe_refresh_layout;
		JSONObject json_object;
		JSONArray json_array;
		
		SharedPreferences  preference;
		SharedPreferences.Editor editor;
		
		
		public PrayerLayout(Activity activity) {
			super(activity);
			
			mActivity = activity;
			mInflater = LayoutInflater.from(mActivity);
			mInflater.inflate(R.layout.main_item, this, true);
			preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
			
			// 태블릿 스마트폰 사이즈 판단
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// LARGE and XLARGE screens set tablet, which makes getView inflate item2 instead of
			// item.
			switch (screenSize) {
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
						tablet = true;
						break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						tablet = true;
						break;
				default:
					break;
			}
			
			// 필터
			sort_layout_01 = findViewById(R.id.sort_layout_01);
			sort_layout_02 = findViewById(R.id.sort_layout_02);
			sort_img_01 = findViewById(R.id.sort_img_01);
			sort_img_02 = findViewById(R.id.sort_img_02);
			// Both tabs go to onClick, which picks the tab by view id.
			sort_layout_01.setOnClickListener(this);
			sort_layout_02.setOnClickListener(this);
			
			
			json_array = new JSONArray();
			
			// 새로고침
			swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
			swipe_refresh_layout.setOnRefreshListener(this);
			
			
			// 리스트 초기화
			list_View = findViewById(R.id.list_View);
	        // Transparent cache hint and selector plus zero divider height leave row drawing to
	        // the item layouts.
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
	
		        @Override
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        	/** 새로고침 */
		        	int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 
		        								0 : list_View.getChildAt(0).getTop();
		        	// Pull-to-refresh is allowed only at the very top: first row is item 0 and its
		        	// top is not scrolled above the list. If item 0's top is at -20, refresh stays
		        	// off.
		        	swipe_refresh_layout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
		        	
		        	
		        	/** 더보기 */
		        	boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount);
		        	// loadMore holds when the last visible row reaches the end, e.g. 12 + 8 >= 20.
		        	// The user must be actively scrolling (not idle), the list must be non-empty
		        	// and no load may be running.
		        	if(json_array.length() != 0 && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
		        		// Set before the task starts so later onScroll calls during the same fling
		        		// cannot start a second task.
		        		mIsLoadingMore = true;
		        		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		        		load_task = new LoadDataTask();
		        		load_task.execute();
		        	}
		    	}
			});
		}

		// 서버에서 return 받은 JSON을 adapter로 binding
		public void InitView(final String sort){
			// Resets paging so the first page is fetched fresh. It also clears the end-of-list
			// flag that onPostExecute may have set, and drops a page still loading for the old list.
			if(load_task != null) load_task.cancel(false);
			total = 0;
			page = 1;
			mIsLoadingMore = false;
			// Jumps back to the first row, because the next reply replaces the whole list.
			list_View.setSelection(0);
			((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
			final Thread JsonList_Thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// page was just reset to 1, so this always asks for the first page.
					json_object = ((MainActivity) mActivity).json_post.List("P", page, sort);
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							try {
								((MainActivity) mActivity).json_post.LoadDialog_stop();
								// On a null reply the current list and rows stay as they were.
								if(json_object == null)
									return;
								
								total = json_object.getInt("Count");
								// Replaces json_array outright rather than appending, so earlier
								// pages are dropped.
								json_array = json_object.getJSONArray("List");
								
								// Only under sort "T" is the first item's "creation" saved as
								// "prayer" in the "SaveLast" preferences.
								if(json_array.length() > 0 && sort.equals("T")){
									editor = preference.edit();
									String creation = json_array.getJSONObject(0).getString("creation");
									editor.putString("prayer", creation);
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
			});
			JsonList_Thread.start();
		}
	
		
		@Override
		public void onClick(View v) {
			// Each tab swaps both backgrounds and icons so exactly one looks selected, then
			// reloads from page 1 with its sort.
			switch(v.getId()) {
				case R.id.sort_layout_01 : 
					sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
					sort_layout_02.setBackgroundResource(0);
					sort_img_01.setImageResource(R.drawable.item_tab01); 
					sort_img_02.setImageResource(R.drawable.item_tab02_no);
					sort = "T";
					InitView(sort);
					break;
				case R.id.sort_layout_02 :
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
			// Same paging reset as InitView, for the current sort.
			if(load_task != null) load_task.cancel(false);
			total = 0;
			page = 1;
			mIsLoadingMore = false;
			// The dialog is shown only for an empty list; otherwise the swipe spinner is the only
			// indicator. The check is repeated on the UI thread to stop it.
			if(json_array.length() == 0)
				((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
			
			final Thread RefreshJsonList_Thread = new Thread(new Runnable() {
				@Override
				public void run() {
					json_object = ((MainActivity) mActivity).json_post.List("P", page, sort);
					
					// json_obj Return해옴
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							if(json_array.length() == 0)
								((MainActivity) mActivity).json_post.LoadDialog_stop();
							// The spinner must be stopped on a null reply too, or it would keep
							// spinning.
							if(json_object == null) {
								swipe_refresh_layout.setRefreshing(false);
								return;
							}
							
							try {
								total = json_object.getInt("Count");
								json_array = json_object.getJSONArray("List");
								if(json_array.length() > 0 && sort.equals("T")){
									editor = preference.edit();
									String creation = json_array.getJSONObject(0).getString("creation");
									editor.putString("prayer", creation);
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
			});
			RefreshJsonList_Thread.start();
		}
		
		/** 더보기 */
		private class LoadDataTask extends AsyncTask<Void, Void, Void> {
			// This task's own reply: InitView and onRefresh post the layout's json_object to the
			// UI thread, so the background thread leaves that one alone.
			JSONObject json_object;

	        protected Void doInBackground(Void... params) {
	        	// Fetches only while some items are loaded and fewer than total. With 20 of 45
	        	// loaded it sleeps one second, then asks for page + 1. With 45 of 45 nothing is
	        	// fetched and json_object stays null.
	        	if(json_array.length() != 0 && json_array.length() < total) {
		    		try {
		    			Thread.sleep(1000);
		    			json_object = ((MainActivity) mActivity).json_post.List("P", page + 1, sort);
		
		    		} catch (InterruptedException e) {
		    			((MainActivity) mActivity).json_post.LoadDialog_stop();
		    			e.printStackTrace();
		    		}
	    		}
	    		return null;
	        }
	        
	        @Override
	    	protected void onPostExecute(Void result) {
	    		// JSONArray에 데이터 추가가 끝나면 어댑터 noti
	    		super.onPostExecute(result);
	    		((MainActivity) mActivity).json_post.LoadDialog_stop();
				mIsLoadingMore = false;
				// The page joins json_array here on the UI thread, which getView reads. page moves
				// on only when the page arrived, so a failed request (null, or no "List" or
				// "Count") asks for the same page again on the next scroll.
				if(json_object != null) {
					try {
						adapter.Add_list(json_object.getJSONArray("List"));
						total = json_object.getInt("Count");
						page++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
				// Once everything has arrived (45 of 45), the flag is raised again so the scroll
				// listener stops starting tasks.
				if(json_array.length() != 0 && json_array.length() >= total) {
					mIsLoadingMore = true;
				}
	    	}
	    }
		
		/** 1개 리프레쉬 **/
		public void ItemRefresh(String index, String type, String like, String re, String share_count) {
			// Scans every loaded entry and compares its raw "index" value with equals. Only
			// share_count is overwritten on a match, and the visible rows are redrawn.
			for(int i=0; i<json_array.length(); i++) {
				try {
					if(json_array.getJSONObject(i).get("index").equals(index)) {
						json_array.getJSONObject(i).put("share_count", share_count);
						
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
				
		/** 리스트 어댑터 **/
		private class ListAdapter extends BaseAdapter {
			private LayoutInflater inflater;
			private ImageView item_img_01;
			private TextView item_text_01, item_text_02;
			private LinearLayout item_01;
			private RelativeLayout banner_layout;
			private AdView mAdView;
			
			public ListAdapter() {
				inflater = (LayoutInflater)mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			}
			
			/** 더보기 시 dataAdd **/
			public void Add_list(JSONArray json_list) throws JSONException {
				for(int i=0; i<json_list.length(); i++) {
					// Appends each element in order to the shared json_array, which getCount and
					// getView read. It must run on the UI thread.
					json_array.put(json_list.get(i));
				}
			}
			
			@Override
			public int getCount() {
				return json_array.length();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the JSON entry; rows read json_array directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as is, so every field below is reset for each position.
				if(convertView == null){
					if(tablet)
						convertView = inflater.inflate(R.layout.item2, parent, false);
					else
						convertView = inflater.inflate(R.layout.item, parent, false);
				}
				item_img_01 = convertView.findViewById(R.id.item_img_01);
				item_text_01 = convertView.findViewById(R.id.item_text_01);
				item_text_02 = convertView.findViewById(R.id.item_text_02);
				item_01 = convertView.findViewById(R.id.item_01);
				banner_layout = convertView.findViewById(R.id.banner_layout);
				mAdView = convertView.findViewById(R.id.ad_view);
				
				// Every eighth row (positions 7, 15, 23, …) shows the banner and requests a fresh
				// ad each time it is bound. Other rows hide it, so a recycled row does not keep a
				// banner.
				if((position+1) % 8 ==0) {
					banner_layout.setVisibility(View.VISIBLE);
					
					AdRequest adRequest = new AdRequest.Builder().build();
			
					// Start loading the ad in the background.
					mAdView.loadAd(adRequest);
				}else {
					banner_layout.setVisibility(View.GONE);
				}
				
				try {
					// The entry's "index" goes into the tag. The click listener reads it to open
					// DetailView with type "P".
					item_01.setTag(json_array.getJSONObject(position).getString("index"));
					
					// The image URL is json_post.domain_url followed by the entry's "img" path.
					Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url+json_array.getJSONObject(position).getString("img")).into(item_img_01);
					
					String title = json_array.getJSONObject(position).getString("title");
					item_text_01.setText(title);
					
					String content = json_array.getJSONObject(position).getString("content");
					item_text_02.setText(content);
										
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
				item_01.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)mActivity).DetailView(v.getTag().toString(), "P");
					}
				});
				return convertView;
			}
		}
}

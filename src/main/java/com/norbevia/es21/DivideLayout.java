/*
 * Shows a pull-to-refresh, paged list of "D" board entries fetched through the host MainActivity's
 * json_post, with two sort tabs that send "T" or "P" as the sort code. InitView and onRefresh
 * fetch page 1 on a plain thread and post the reply through mHandler to the UI thread, where it
 * replaces json_array. LoadDataTask, started from the scroll listener, fetches page+1 and appends
 * it. json_array is what the adapter draws, total is the server's "Count", and mIsLoadingMore
 * keeps a second page load from starting while one runs. The host Activity must be a MainActivity,
 * since it is cast to one throughout.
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

public class DivideLayout extends RelativeLayout implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {

	Activity mActivity;
	LayoutInflater mInflater;
	ListView list_View;
	RelativeLayout sort_layout_01,sort_layout_02;
	ImageView sort_img_01,sort_img_02;
	ListAdapter adapter;
	SwipeRefreshLayout swipe_refresh_layout;
	/**
	 * Set true when a page load starts and false when it ends or the list is reset; it stays true
	 * once json_array holds total entries, so scrolling starts no further loads until the next
	 * reset.
	 */
	boolean mIsLoadingMore=false;
	LoadDataTask load_task;
	String sort="T";
	JSONObject json_object;
	Handler mHandler = new Handler();
	/**
	 * total is the server's "Count" of all entries for the current sort, page is the last page
	 * held, and mCurrentScrollState is the last state reported to the scroll listener.
	 */
	int total=0,page=1,mCurrentScrollState;
	JSONArray json_array;
	SharedPreferences preference;
	SharedPreferences.Editor editor;
	boolean tablet=false;

	public DivideLayout(Activity act) {
		super(act);
		mActivity=act;
		mInflater = LayoutInflater.from(mActivity);
		mInflater.inflate(R.layout.main_item, this,true);
		
		preference=mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
		
		// Large and xlarge screens both count as tablets, and the adapter then inflates item2
		// instead of item.
		int s_size=getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
		if (s_size==Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			tablet=true;
		}
		else
		{
	      if(s_size==Configuration.SCREENLAYOUT_SIZE_LARGE)
	      {
	    	  tablet=true;
	      }
		}

		//리스트 탭
		sort_layout_01  	= findViewById(R.id.sort_layout_01);
		sort_layout_02  	= findViewById(R.id.sort_layout_02);
		sort_img_01  		= findViewById(R.id.sort_img_01);
		sort_img_02  		= findViewById(R.id.sort_img_02);
		
		sort_layout_01.setOnClickListener(this);
		sort_layout_02.setOnClickListener(this);
		
		// Starts empty so getCount and onScroll work before the first reply arrives.
		json_array=new JSONArray();
		//스크롤뷰
		swipe_refresh_layout  = findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		
		list_View = findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
	

		list_View.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) 
			{
				mCurrentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
			{
				// Top of the first visible row; a negative value means that row is partly scrolled
				// off the top.
				int topRowVerticalPosition = list_View == null || list_View.getChildCount() == 0 ? 0 : list_View.getChildAt(0).getTop();

				// Pull-to-refresh is enabled only when the list sits at its very top, so a
				// downward drag elsewhere scrolls the list instead.
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);	
				// True when the last item is on screen; e.g. first visible 14 with 6 visible rows
				// and 20 items gives 14 + 6 >= 20.
				boolean loadMore =firstVisibleItem + visibleItemCount >= totalItemCount;
				// An empty list never loads more; its first page must come from InitView or
				// onRefresh.
				if(json_array.length()==0){return;}
		        // onScroll is also called after layout changes while the list is idle, so
		        // requiring a non-idle state limits loads to real scrolling.
		        if(!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
		            mIsLoadingMore = true;
		    		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		    		load_task = new LoadDataTask();
		    		load_task.execute();
		           
		        }
		       
			}
		});
	}
	
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private TextView item_text_01,item_text_02;
		private ImageView item_img_01;
		private LinearLayout item_01;
		private RelativeLayout banner_layout;
		private AdView mAdView;

		public ListAdapter() {
			inflater = (LayoutInflater) mActivity.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		
		/**
		 * Appends each element after the existing ones, in order; an empty array adds nothing.
		 */
		public void Add_list(JSONArray data) throws JSONException {
			for (int i = 0; i < data.length(); i++) {
				json_array.put(data.get(i));
			}
		}

		@Override
		public int getCount() {
			return json_array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the entry; callers read json_array directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is; tablet is fixed at construction, so every recycled
			// view has the same layout.
			View v = convertView; 
			if (v == null) {
				if(tablet)
					v = inflater.inflate(R.layout.item2, parent, false);
				else
					v = inflater.inflate(R.layout.item, parent, false);
			} 
			
			// The row views are looked up on every call and kept in adapter fields, which
			// therefore hold only the row bound last.
			item_img_01  	= v.findViewById(R.id.item_img_01);
			item_text_01 	= v.findViewById(R.id.item_text_01);
			item_text_02 	= v.findViewById(R.id.item_text_02);

			item_01   		= v.findViewById(R.id.item_01);
			banner_layout  		= v.findViewById(R.id.banner_layout);
			mAdView = v.findViewById(R.id.ad_view);
		
			// Every eighth row (positions 7, 15, 23, …) shows the banner and loads an ad; other
			// rows hide it, because a recycled view may still have it visible.
			if(((position+1)%8)==0)
			{
				banner_layout.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder()
				 .build();
				mAdView.loadAd(adRequest);
			}else
			{
				banner_layout.setVisibility(View.GONE);
			}

			try 
			{
				// The tag carries the entry's "index" to the click listener. If a key is missing,
				// the exception skips the remaining fields of this row.
				item_01.setTag(json_array.getJSONObject(position).getString("index"));
				Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img")).into(item_img_01);

				item_text_01.setText(json_array.getJSONObject(position).getString("title"));
				item_text_02.setText(json_array.getJSONObject(position).getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

				// A click opens the detail screen for the tagged index, with board code "D".
				item_01.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					((MainActivity)mActivity).DetailView(v.getTag().toString(),"D");
				}
			});
			return v;
		}

		
	}

	/**
	 * Resets paging to page 1 and replaces json_array wholesale with the first page for the given
	 * sort. A page still loading for the old list is dropped.
	 */
	public void InitView(final String sort)
	{
		// mIsLoadingMore is cleared so load-more can fire again even after the old list had
		// reached total.
		if(load_task!=null){load_task.cancel(false);}
		total=0;
		page=1;
		mIsLoadingMore=false;
		list_View.setSelection(0);
		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Runs off the UI thread because it waits on the network; the reply is held in the
				// field json_object until the posted runnable reads it.
				json_object=((MainActivity)mActivity).json_post.List("D",page,sort);
				// mHandler was created with the layout on the UI thread, so this runnable runs
				// where the adapter and views may be touched.
				mHandler.post(new Runnable() {
					@Override
					public void run() 
					{
						try 
						{
							((MainActivity)mActivity).json_post.LoadDialog_stop();
							// With no reply, the previous list and total stay as they were.
							if(json_object==null){return;}
							total=json_object.getInt("Count");
							// Replaced wholesale rather than appended, which is how a sort change
							// discards the old entries.
							json_array= json_object.getJSONArray("List");
							
							// Only for sort "T" is the first entry's "creation" stored under
							// "divide" in SaveLast; GCMDialogActivity reads that key when asking
							// for the unread count.
							if(json_array.length()>0 && sort.equals("T"))
							{
								editor=preference.edit();
								editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Each tab highlights itself, clears the other, records its sort code and reloads from
		// page 1.
		case R.id.sort_layout_01:
			sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
			sort_layout_02.setBackgroundResource(0);
			sort_img_01.setImageResource(R.drawable.item_tab01);
			sort_img_02.setImageResource(R.drawable.item_tab02_no);
			sort="T";
			
			InitView(sort);
			break;
		case R.id.sort_layout_02:
			sort_layout_01.setBackgroundResource(0);
			sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);
			sort_img_01.setImageResource(R.drawable.item_tab01_no);
			sort_img_02.setImageResource(R.drawable.item_tab02);
			sort="P";
			
			InitView(sort);
			break;

		}
	}
	
	/**
	 * Resets the same state as InitView, but the loading dialog appears only for an empty list
	 * (the swipe spinner shows progress otherwise), the scroll position is kept, and the sort
	 * field is used.
	 */
	@Override
	public void onRefresh() {
		if(load_task!=null){load_task.cancel(false);}
		total=0;
		page=1;
		mIsLoadingMore=false;
		
		if(json_array.length()==0)
		{((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");}
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				json_object=((MainActivity)mActivity).json_post.List("D",page,sort);
				mHandler.post(new Runnable() {
					@Override
					public void run() 
					{	
						if(json_array.length()==0)
						{((MainActivity)mActivity).json_post.LoadDialog_stop();}
						// A missing reply still stops the spinner.
						if(json_object==null){swipe_refresh_layout.setRefreshing(false);return;}
						
						try 
						{
							total=json_object.getInt("Count");
							json_array= json_object.getJSONArray("List");
							
							if(json_array.length()>0 && sort.equals("T"))
							{
								editor=preference.edit();
								editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						}
						catch (JSONException e) 
						{
							swipe_refresh_layout.setRefreshing(false);
							e.printStackTrace();
						}
					}
				});
			}
		}).start();		
	}
	
	/**
	 * Sets "share_count" on every entry whose "index" value equals index and redraws after each
	 * match; a match needs the same type of value, since equals compares the JSON value with a
	 * String.
	 */
	public void ItemRefresh(String index, String type, String like, String re, String share_count)
	{
		for(int i = 0; i<json_array.length(); i++)
		{
			try {
				if(json_array.getJSONObject(i).get("index").equals(index))
				{
					json_array.getJSONObject(i).put("share_count", share_count);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//페이징 처리 
	private class LoadDataTask extends AsyncTask<Void, Void, Void> 
	{
		// This task's own reply: InitView and onRefresh post the layout's json_object to the UI
		// thread, so the background thread leaves that one alone.
		JSONObject json_object;

		@Override
        protected Void doInBackground(Void... voids) 
		{
			// Stops without fetching when the list is empty or already holds total entries;
			// json_object then stays null and onPostExecute only redraws.
			if(json_array.length()==0){return null;}
			if(json_array.length()>=total){return null;}
			try 
			{
	            // Waits one second before asking for the next page.
	            Thread.sleep(1000);
	            // The next page is asked for here; page is advanced in onPostExecute, once it has
	            // arrived, so a failed fetch retries the same page next time.
	            json_object=((MainActivity)mActivity).json_post.List("D",page+1,sort);
	        } 
			catch(InterruptedException e) 
	        {
				((MainActivity)mActivity).json_post.LoadDialog_stop();
	            e.printStackTrace();
	        } 
	        return null;
	    }
		
		@Override
        protected void onPostExecute(Void result) 
		{
            super.onPostExecute(result);
            ((MainActivity)mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            // The page joins json_array here, on the UI thread that the list reads it on.
            if(json_object!=null)
            {
            	try 
            	{
            		// Example: page 1 held 20 of Count 45; the page-2 reply brings 20 more, so
            		// json_array has 40 and page becomes 2; page 3 then brings 45.
            		adapter.Add_list(json_object.getJSONArray("List"));
            		total=json_object.getInt("Count");
            		page++;
            	}
            	catch (JSONException e) 
            	{
            		e.printStackTrace();
            	}
            }
            adapter.notifyDataSetChanged();
            
            if(json_array.length()==0){return;}
			// Once all entries are held, the flag stays true so the scroll listener starts no more
			// loads until InitView or onRefresh resets it.
			if(json_array.length()>=total){mIsLoadingMore=true;return;}
        }
	}

}

/*
 * Shows a paged, sortable list of items fetched from the server as JSON, inside a swipe-to-refresh
 * list whose rows open a detail view when tapped. The constructor wires up the two sort tabs, the
 * refresh gesture and a scroll listener. InitView and onRefresh fetch page 1 on a plain thread and
 * hand the reply to the UI thread through mHandler, while LoadDataTask fetches the next page once
 * the user scrolls to the bottom. All three share json_array, total and page, and the adapter
 * reads json_array directly, so the list shows a change only after notifyDataSetChanged. The
 * activity must be a MainActivity, whose json_post and DetailView are used throughout.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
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

@SuppressLint("InflateParams")
public class Menu6Layout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	Activity mActivity;
	LayoutInflater mInflater;
	ImageView sort_img_01, sort_img_02;
	RelativeLayout sort_layout_01, sort_layout_02;
	/**
	 * Reply to the latest page-1 request, written by the background thread in InitView or
	 * onRefresh and read by the Runnable that thread posts.
	 */
	JSONObject json_object;
	/**
	 * Rows currently shown. It starts empty, so getCount is 0 until the first reply; page-1 loads
	 * replace it and LoadDataTask appends to it.
	 */
	JSONArray json_array;
	
	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	ListAdapter adapter;
	Handler mHandler = new Handler();
	/**
	 * total is the server's "Count" and page is the last page already in json_array, so
	 * LoadDataTask asks for page + 1.
	 */
	int mCurrentScrollState,total=0, page=1;
	/**
	 * mIsLoadingMore blocks new loads while one runs, and it is left true once every row is
	 * loaded, which stops further loads until a page-1 load clears it.
	 */
	boolean mIsLoadingMore = false, tablet=false;
	/**
	 * Kept so that a page-1 load can cancel a next-page fetch still in flight.
	 */
	LoadDataTask load_task;
	
	/**
	 * Sort code sent with every request; onClick switches it between "T" and "P".
	 */
	String sort = "T";
	/**
	 * Opened as "SaveLast"; page-1 loads of the "T" list store their first row's creation value
	 * there under "menu6".
	 */
	SharedPreferences preference;
	SharedPreferences.Editor editor;
	
    public Menu6Layout(Activity mActivity) {
		super(mActivity);
		this.mActivity = mActivity;
		mInflater = LayoutInflater.from(this.mActivity);
		// The layout is attached to this view, so the findViewById calls below find its children.
		mInflater.inflate(R.layout.main_item, this, true);
		preference = this.mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
		
		// The mask keeps only the size bits of screenLayout, dropping the other flags packed into
		// it.
		int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large and extra-large screens use the tablet item layout
        if (screen_size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	tablet = true;
        } else if (screen_size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	tablet = true;
        }
        
        sort_layout_01 = this.findViewById(R.id.sort_layout_01);
        sort_layout_02 = this.findViewById(R.id.sort_layout_02);
        sort_img_01 = findViewById(R.id.sort_img_01);
        sort_img_02 = findViewById(R.id.sort_img_02);
        
        sort_layout_01.setOnClickListener(this);
        sort_layout_02.setOnClickListener(this);
        
        json_array = new JSONArray();
        
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(Menu6Layout.this);

        list_View = this.findViewById(R.id.list_View);
        list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		
		list_View.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Remembered for onScroll, which loads more only while the user is scrolling.
                Menu6Layout.this.mCurrentScrollState = scrollState;
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            	// The first child's top edge goes negative once that row is partly scrolled off,
            	// for example -20 after a 20-pixel scroll.
            	int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                // Refresh is enabled only at the very top: with firstVisibleItem 0 but a top of
                // -20, a downward drag scrolls the list instead of refreshing it.
                swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // True when the last row is on screen: for example, first 15 plus 5 visible gives
                // 20, which meets a totalItemCount of 20.
                final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                
                // An empty list never asks for page 2, so scroll callbacks before page 1 arrives
                // start nothing.
                if(json_array.length() != 0) {
                	// onScroll also fires after notifyDataSetChanged while the list is idle, so
                	// requiring a non-idle state means only user scrolling starts a load.
                	if (!mIsLoadingMore && loadMore && Menu6Layout.this.mCurrentScrollState != SCROLL_STATE_IDLE) { 
 	            		mIsLoadingMore = true;
 	            		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
 	            		load_task = new LoadDataTask();
 	            		load_task.execute();
                	} 
                }
            }
        });
    }
    
    /**
     * Resets paging to page 1 and replaces json_array with the server's first page for the given
     * sort. A page still loading for the old list is dropped.
     */
    public void InitView(final String sort) {
    	// A cancelled task never runs onPostExecute, so mIsLoadingMore is reset below instead of
    	// there.
    	if(load_task != null) load_task.cancel(false);
    	total = 0;
    	page=1;
    	mIsLoadingMore = false;

		// Jumps back to the first row so the new list is shown from its top.
		list_View.setSelection(0);
		
		((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		
		new Thread(new Runnable(){
			public void run(){
				json_object = ((MainActivity)mActivity).json_post.List("M6", page, sort);
				// Views and the adapter are touched only on the UI thread, hence the post.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							((MainActivity)mActivity).json_post.LoadDialog_stop();
							
							// On a null reply the current rows stay as they were.
							if(json_object == null)
								return; 
							
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							// Only the "T" list records its first row's creation value; a "P" load
							// leaves the saved value as it was.
							if(json_array.length() > 0 && sort.equals("T")) {
	    						editor = preference.edit();
	    						editor.putString("menu6", json_array.getJSONObject(0).getString("creation"));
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
    
    /**
     * Each tab sets the backgrounds and icons of both tabs so that exactly one looks selected,
     * then reloads page 1 with its sort code.
     */
    public void onClick(View v) {
    	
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
		}
	}
    
    /**
     * Same reset as InitView, but it keeps the current sort and shows the dialog only for an empty
     * list, where the swipe spinner alone would show nothing to wait for.
     */
    public void onRefresh() {
        if(load_task != null) load_task.cancel(false);
        total = 0;
        page=1;
        mIsLoadingMore = false;
        
        if(json_array.length() == 0) {
			((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		}
		
		new Thread(new Runnable(){
			public void run(){
				json_object = ((MainActivity)mActivity).json_post.List("M6", page, sort);
				mHandler.post(new Runnable() {
					public void run() {
						
						// json_array has not been replaced yet, so this matches the check that
						// started the dialog.
						if(json_array.length() == 0) {
							((MainActivity)mActivity).json_post.LoadDialog_stop();
						}
						
						// The spinner is stopped even on a null reply so the gesture always ends.
						if(json_object == null) {
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						
						try {
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							if(json_array.length() > 0 && sort.equals("T")) {
	    						editor = preference.edit();
	    						editor.putString("menu6", json_array.getJSONObject(0).getString("creation"));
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
    
    public void ItemRefresh(String index, String type, String like, String re, String share_count) {
    	// Every row with a matching "index" is updated, so duplicates all receive share_count; the
    	// other arguments are not used, and the list is not redrawn here.
    	for(int i=0; i<json_array.length(); i++) {
    		try {
    			// get returns the stored object, so only a string "index" equal to the argument
    			// matches; a numeric value has a different type and does not.
    			if(json_array.getJSONObject(i).get("index").equals(index)) {
    				json_array.getJSONObject(i).put("share_count", share_count);
    			}
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
    	}
    }

	/**
	 * Binds rows straight from the enclosing layout's json_array. Position serves as both the item
	 * and the id.
	 */
	private class ListAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
    	/**
    	 * These view fields are reassigned on each getView call, so they only ever hold the row
    	 * being bound.
    	 */
    	private ImageView item_img_01;
    	private TextView item_text_01;
    	private TextView item_text_02;
    	private LinearLayout item_01;
    	private RelativeLayout banner_layout;
    	private AdView mAdView;
    	
    	public ListAdapter(){
			inflater = (LayoutInflater)mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	/**
    	 * Appends each element of m_array to json_array in order; the caller must call
    	 * notifyDataSetChanged afterwards.
    	 */
    	public void Add_list(JSONArray m_array) throws JSONException {
        	for (int i=0;i<m_array.length();i++) {
        		json_array.put(m_array.get(i));
        	}
        }
    	
        public int getCount() {
        	return json_array.length();
        }
        
        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	// tablet is fixed at construction, so a recycled view always has the right row layout.
        	if (convertView == null) {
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

    		  // Banner ad on every eighth row
    		  if((position+1)%8 == 0) {
             	banner_layout.setVisibility(View.VISIBLE);
        		AdRequest adRequest = new AdRequest.Builder().build();
        		// A new ad request is made every time an ad row is bound, including when it is
        		// scrolled back into view.
        		mAdView.loadAd(adRequest);
        	} else {
        		// Hidden explicitly, because a recycled view may come from an ad row.
        		banner_layout.setVisibility(View.GONE);
        	}

    		try {
    			// The tag carries the row's "index" for the click listener below.
    			item_01.setTag(json_array.getJSONObject(position).getString("index"));
          	    // "img" is appended to json_post.domain_url to form the image address.
          	    Picasso.with(mActivity).load((((MainActivity)mActivity).json_post.domain_url)+json_array.getJSONObject(position).getString("img")).into(item_img_01);
      			item_text_01.setText(json_array.getJSONObject(position).getString("title"));
      			item_text_02.setText(json_array.getJSONObject(position).getString("content"));
   			} catch (JSONException e) {
   				e.printStackTrace();
   			}  
    		
            // The tag is read at click time, so a recycled row opens the item it currently shows.
            item_01.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				((MainActivity)mActivity).DetailView(v.getTag().toString(),"M6");
    			}
    		});
            
            return convertView;
        }
    }
    
    /**
     * An AsyncTask runs only once, which is why the scroll listener creates a new one for each
     * load.
     */
    private class LoadDataTask extends android.os.AsyncTask<Void, Void, Void> {

        // This task's own reply: InitView and onRefresh post the layout's json_object to the UI
        // thread, so the background thread leaves that one alone.
        JSONObject json_object;

        protected Void doInBackground(Void... params) {
        	
        	if(json_array.length() != 0) {
	        	// For example, 20 rows against a total of 45 fetches, while 45 against 45 does
	        	// not.
	        	if(json_array.length()<total) {
					try {
						Thread.sleep(1000);
						
						// Requests page + 1 without touching page, which onPostExecute advances
						// only on success.
						json_object = ((MainActivity)mActivity).json_post.List("M6", page + 1, sort);
						
					} catch (InterruptedException e1) {
						((MainActivity)mActivity).json_post.LoadDialog_stop();
						e1.printStackTrace();
					}
	        	}
        	}
            return null;

        }

        /**
         * Runs on the UI thread, so it can update json_array and the adapter directly.
         */
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            ((MainActivity)mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            // The page joins json_array here, on the UI thread that the list reads it on. Rows are
            // appended before total is updated, and page moves on only once the page has arrived,
            // so the next scroll retries the same page after a failed fetch.
            if(json_object != null) {
            	try {
            		adapter.Add_list(json_object.getJSONArray("List"));
            		total = json_object.getInt("Count");
            		page+=1;
            	} catch (JSONException e1) {
            		e1.printStackTrace();
            	}
            }
            // Notified even when nothing was added, which costs only a redraw.
            adapter.notifyDataSetChanged();
            
            if(json_array.length() != 0) {
	        	// For example, 45 rows against a total of 45 leaves mIsLoadingMore true, so
	        	// further scrolling starts no task until InitView or onRefresh clears it.
	        	if(json_array.length()>=total) {
	        		mIsLoadingMore = true;
	        	}
            }
        }
    }
}

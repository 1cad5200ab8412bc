/*
 * Shows the M10 list as a scrolling feed inside a custom RelativeLayout. Two sort tabs pick sort
 * "T" or "P", and pull-to-refresh and InitView both reload page 1. Page 1 is fetched on a plain
 * Thread and handed back through mHandler, where it replaces json_array. Later pages come from a
 * LoadDataTask that appends to the same array in onPostExecute, and each change to the array is
 * followed by notifyDataSetChanged on the main thread. page, total and mIsLoadingMore are shared
 * by these paths: a reload resets them, and paging stops once json_array holds total rows.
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

public class Menu10Layout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    Activity mActivity;
    LayoutInflater mInflater;
    SharedPreferences preference;
    SharedPreferences.Editor editor;
    RelativeLayout sort_layout_01, sort_layout_02;
    ImageView sort_img_01, sort_img_02;
    ListAdapter adapter;
    JSONObject json_object;
    Handler mHandler = new Handler();
    /**
     * Last state from onScrollStateChanged; onScroll starts a page load only while this is not
     * SCROLL_STATE_IDLE, so a layout pass that happens to show the last row does not trigger a
     * fetch by itself.
     */
    int mCurrentScrollState;
    JSONArray json_array;
    ListView list_View;
    /**
     * Keeps a second LoadDataTask from starting while one runs, and stays true as a latch once
     * every row is loaded, until InitView or onRefresh clears it.
     */
    boolean mIsLoadingMore = false;
    LoadDataTask load_task;
    /**
     * Either "T" or "P", set by the tabs and passed to every List call.
     */
    String sort = "T";

    /**
     * The "Count" from the latest reply; while it is 0, doInBackground fetches nothing.
     */
    int total = 0;
    /**
     * Last page already in json_array; LoadDataTask asks for page + 1.
     */
    int page = 1;

    SwipeRefreshLayout swipe_refresh_layout;

    boolean tablet = false;

    public Menu10Layout(final Activity context) {
        super(context);
        mActivity = context;
        mInflater = LayoutInflater.from(mActivity);
        mInflater.inflate(R.layout.main_item, this, true);
        preference = mActivity.getSharedPreferences("SaveLast", Activity.MODE_PRIVATE);
        // Large and xlarge screens set tablet, which makes getView inflate item2 instead of item.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE :
                tablet = true;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                tablet = true;
                break;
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
        list_View.setCacheColorHint(Color.alpha(0));//쓰레기 값 캐쉬 해제
        list_View.setSelector(android.R.color.transparent); //클릭 컬러 없애기
        list_View.setDividerHeight(0);
        adapter = new ListAdapter();
        list_View.setAdapter(adapter);
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first child, or 0 with no children; a negative value means the
                // first row is partly scrolled off.
                int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only when the list sits at its very top, so a
                // downward drag in mid-list scrolls instead of reloading.
                swipe_refresh_layout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
                // True when the last visible row is the adapter's last row, e.g. first 10 +
                // visible 5 >= total 15.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                // An empty list means page 1 has not arrived, so there is nothing to append to.
                if(json_array.length() == 0) return;
                if(!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    mIsLoadingMore = true;
                    ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
                    // Do background work
                    load_task = new LoadDataTask();
                    load_task.execute();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each tab swaps the highlight and icons, then reloads page 1 through InitView; tapping
        // the tab that is already active still reloads.
        switch(v.getId()) {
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

    @Override
    public void onRefresh() {

        // Resets paging so the reply replaces the list from page 1 and the end-of-list latch is
        // cleared. A page still loading for the old list is dropped.
        if(load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        if(json_array.length() == 0) ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");

        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread and stores the reply in the layout's json_object field,
                // which the posted runnable then reads.
                json_object = ((MainActivity)mActivity).json_post.List("M10", page, sort);
                //새로운 값을 받고 post.
                mHandler.post(new Runnable() {
                    public void run() {
                        if(json_array.length() == 0) ((MainActivity)mActivity).json_post.LoadDialog_stop();

                        // A null reply leaves the current rows in place and only stops the
                        // spinner.
                        if(json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            total = json_object.getInt("Count");
                            // Assigning a new array instead of appending drops every row that
                            // earlier pages added.
                            json_array = json_object.getJSONArray("List");
                            if(json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                // Saves the first row's "creation" value under "menu10" in the
                                // SaveLast preferences, and only for sort "T".
                                editor.putString("menu10", json_array.getJSONObject(0).getString("creation"));
                                editor.commit();
                            }
                            adapter.notifyDataSetChanged();
                            swipe_refresh_layout.setRefreshing(false);
                        } catch (JSONException e) {swipe_refresh_layout.setRefreshing(false); e.printStackTrace();}
                    }
                });}
        }).start();
    }

    /**
     * Rows come from the enclosing json_array. The view fields are reassigned on every getView
     * call, so they point only at the row being bound.
     */
    private class ListAdapter extends BaseAdapter {
        private LinearLayout item_01;
        private TextView item_text_01, item_text_02;
        private ImageView item_img_01;
        private RelativeLayout banner_layout;
        private AdView mAdView;
        private LayoutInflater inflater;
        public ListAdapter() {
            inflater = (LayoutInflater) mActivity.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends each element of json_temp to json_array in order, with no duplicate check.
         */
        public void Add_list(JSONArray json_temp) throws JSONException {

            for(int i=0; i<json_temp.length(); i++) {
                json_array.put(json_temp.get(i));
            }
        }

        @Override
        public int getCount() {
            return json_array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row's JSON.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A recycled view is reused as is; a new one is inflated from item2 or item depending
            // on tablet.
            if (v == null) {
                if(tablet) v = inflater.inflate(R.layout.item2, parent, false);
                else       v = inflater.inflate(R.layout.item, parent, false);
            }
            item_img_01 = v.findViewById(R.id.item_img_01);
            item_text_01 = v.findViewById(R.id.item_text_01);
            item_text_02 = v.findViewById(R.id.item_text_02);
            item_01 = v.findViewById(R.id.item_01);

            //광고
            banner_layout = v.findViewById(R.id.banner_layout);
            mAdView = v.findViewById(R.id.ad_view);
            // The position is 1-based here, so positions 7, 15 and 23 (rows 8, 16 and 24) get the
            // banner.
            int real_position = position + 1;
            // Every 8th row shows a banner ad
            if(real_position%8 == 0) {
                //구글 광고 로딩
                banner_layout.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                // A new ad request is built every time such a row is bound, including rebinds
                // after scrolling.
                mAdView.loadAd(adRequest);
            } else {
                // Set explicitly because a recycled view may come from a banner row.
                banner_layout.setVisibility(View.GONE);
            }

            try {
                // Stores the row's "index" string on item_01, and the click handler reads it back.
                item_01.setTag(json_array.getJSONObject(position).getString("index"));
                Picasso.with(mActivity)
                        .load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img"))
                        .into(item_img_01);
                item_text_01.setText(json_array.getJSONObject(position).getString("title"));
                item_text_02.setText(json_array.getJSONObject(position).getString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new listener is set on each bind; it opens the detail for the tapped row's tag
            // under "M10".
            item_01.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity)mActivity).DetailView(v.getTag().toString(), "M10");
                }
            });

            return v;
        }
    }

    /**
     * Fetches page + 1 in the background and appends it on the main thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        // This task's own reply: InitView and onRefresh post the layout's json_object to the UI
        // thread, so the background thread leaves that one alone.
        JSONObject json_object;

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is fetched before page 1 arrives or once every row is present; e.g. 20 rows
            // with total 20 returns here, and onPostExecute then sets the latch.
            if (json_array.length() == 0 || json_array.length() >= total) {
                return null;
            }

            try {
                // Short delay before loading the next page
                Thread.sleep(1000);
                // On interrupt json_object stays null, so onPostExecute appends nothing.
                json_object = ((MainActivity)mActivity).json_post.List("M10", page + 1, sort );
            } catch (InterruptedException e) {
                ((MainActivity)mActivity).json_post.LoadDialog_stop();
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((MainActivity)mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            // Rows are appended here on the main thread, right before notifyDataSetChanged. page
            // is bumped only once the page has arrived, so a retry asks for the same page.
            if (json_object != null) {
                try {
                    adapter.Add_list(json_object.getJSONArray("List"));
                    total = json_object.getInt("Count");
                    page++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Called even when nothing was added, which keeps the adapter in step with json_array.
            adapter.notifyDataSetChanged();
            // Latch: e.g. 45 rows with total 45 keeps it true, which blocks onScroll loads until
            // InitView or onRefresh resets it.
            if(json_array.length() != 0 && json_array.length() >= total) mIsLoadingMore = true;
        }
    }

    /**
     * Reloads page 1 for the given sort, shows the dialog, scrolls to the top and replaces the
     * list on the main thread. A page still loading for the old list is dropped.
     */
    public void InitView(final String sort) {
        if(load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        // Jumps to the top before the new rows arrive.
        list_View.setSelection(0);
        ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
        new Thread(new Runnable() {
            public void run() {
                // Here sort is the parameter, which shadows the field of the same name.
                json_object = ((MainActivity)mActivity).json_post.List("M10", page, sort);

                //새로운 값을 받고 post.
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            ((MainActivity)mActivity).json_post.LoadDialog_stop();
                            // A null reply keeps the old rows and closes only the dialog.
                            if(json_object ==null){
                                return;
                            }
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");
                            if(json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("menu10", json_array.getJSONObject(0).getString("creation"));
                                editor.commit();
                            }
                            adapter.notifyDataSetChanged();
                            swipe_refresh_layout.setRefreshing(false);
                        } catch (JSONException e) {e.printStackTrace();}
                    }
                });}
        }).start();
    }
    /**
     * Writes share_count into each row whose "index" equals index. get returns the stored object,
     * so only a stored String equal to index matches. The adapter is not notified, so a visible
     * row shows the new value only once it is rebound.
     */
    public void ItemRefresh(String index, String type, String like, String re, String share_count) {
        for(int i=0; i<json_array.length(); i++) {
            try {
                if(json_array.getJSONObject(i).get("index").equals(index)) {
                    json_array.getJSONObject(i).put("share_count", share_count);
                }
            } catch (JSONException e) {e.printStackTrace();}
        }
    }
}

/*
 * Shows a paged, pull-to-refresh list of "M9" items fetched through MainActivity's json_post, with
 * two sort tabs that pick "T" or "P". InitView and onRefresh reset paging and fetch page 1 on a
 * new thread, then post the reply to the UI thread through mHandler, where it replaces json_array.
 * Scrolling to the end starts a LoadDataTask, which fetches page + 1 and appends it in
 * onPostExecute. json_array, total, page and mIsLoadingMore are shared by these paths, and the
 * adapter reads json_array directly. For sort "T", the first item's "creation" value is saved to
 * the "SaveLast" preferences.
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

public class Menu9Layout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{


    SwipeRefreshLayout swipe_refresh_layout;
    ListView list_View;
    Menu9Layout.ListAdapter adapter;

    Activity mActivity;
    LayoutInflater mInflater;
    SharedPreferences preference;
    SharedPreferences.Editor editor;

    JSONArray json_array;
    JSONObject json_object;

    /**
     * Last state passed to onScrollStateChanged; paging starts only while this is not idle.
     */
    int mCurrentScrollState;

    RelativeLayout sort_layout_01;
    RelativeLayout sort_layout_02;
    ImageView sort_img_01;
    ImageView sort_img_02;

    Handler mHandler = new Handler();
    /**
     * Set while a page loads, and also kept true once every item is loaded, which blocks further
     * paging until InitView or onRefresh clears it.
     */
    boolean mIsLoadingMore = false;
    LoadDataTask load_task;

    /**
     * "T" or "P", set by the tabs and sent with every List request, including the next-page ones.
     */
    String sort = "T";
    /**
     * The server's "Count"; paging stops once json_array holds this many items.
     */
    int total = 0;
    /**
     * Number of the last page loaded; LoadDataTask asks for page + 1 and only advances this when
     * that page arrives.
     */
    int page = 1;

    boolean tablet = false;

    public Menu9Layout(Activity pActivity) {
        super(pActivity);
        mActivity = pActivity;
        mInflater = LayoutInflater.from(mActivity);
        // Inflated into this layout itself, so the findViewById calls below find the tab, swipe
        // and list views.
        mInflater.inflate(R.layout.main_item, this, true);


        preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);

        // Large and extra-large screens use the tablet item layout
        switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                tablet = true;
                break;
            case 3:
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

                int topRowVerticalPosition =
                        (list_View == null || list_View.getChildCount() == 0) ?
                                0 : list_View.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only at the very top of the list; if the first row's
                // top is at -12, the gesture scrolls the list instead of refreshing.
                swipe_refresh_layout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

                // The last visible row has reached the end: for example 12 + 8 >= 20 when 20 rows
                // are loaded.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                // With nothing loaded there is no page to continue from, so no task starts.
                if(json_array.length() == 0) return;

                    // onScroll also fires after layout changes with no user scrolling; requiring a
                    // non-idle state keeps those calls from starting a load, and the flag keeps
                    // one task at a time.
                    if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                        mIsLoadingMore = true;
                        ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
                        load_task = new LoadDataTask();
                        load_task.execute();
                    }


            }
        });



    }


    /**
     * Reloads page 1 for the given sort. The old rows stay until the reply arrives and is applied
     * on the UI thread, where json_array is replaced rather than cleared.
     */
    public void InitView(final String sort){

        // A page still loading for the old list is dropped.
        if(load_task != null) load_task.cancel(false);
        // Resetting the flag also lifts the latch left by a fully loaded list, so the new list can
        // page again.
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        list_View.setSelection(0);
        ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
        Thread rThread = new Thread(new Runnable() {
            @Override
            public void run() {
                json_object = ((MainActivity)mActivity).json_post.List("M9" ,page, sort);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((MainActivity)mActivity).json_post.LoadDialog_stop();
                            // A null reply leaves the current rows as they are; the dialog has
                            // already been stopped.
                            if(json_object == null) return;
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                            // Only the "T" order saves its first item's "creation" value, under
                            // the key "menu9".
                            if(json_array.length() > 0 && sort.equals("T")){
                                editor = preference.edit();
                                editor.putString("menu9", json_array.getJSONObject(0).getString("creation"));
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
        rThread.start();
    }

    @Override
    public void onClick(View v) {
        // Each tab highlights itself, clears the other tab, and reloads with its sort; tapping the
        // active tab reloads it too.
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

    @Override
    public void onRefresh() {
        if(load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        if(json_array.length() == 0){
            ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
        }
        Thread rThread = new Thread(new Runnable() {

            @Override
            public void run() {
                json_object = ((MainActivity)mActivity).json_post.List("M9" , page, sort);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The same empty check runs before json_array is replaced, so the dialog
                        // is stopped in the case where onRefresh started it.
                        if(json_array.length() == 0){
                            ((MainActivity)mActivity).json_post.LoadDialog_stop();
                        }
                        // A failed request keeps the rows on screen and stops the spinner.
                        if(json_object == null){
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                            if(json_array.length() > 0 && sort.equals("T")){
                                editor = preference.edit();
                                editor.putString("menu9", json_array.getJSONObject(0).getString("creation"));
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
        rThread.start();
    }

    /**
     * Writes share_count into every item whose "index" equals the given string. The equals
     * comparison means an "index" stored as a number never matches.
     */
    public void ItemRefresh(String index, String type, String like, String re, String share_count) {
        // Changes only the data; rows already on screen show the new count when they are bound
        // again.
        for(int i = 0; i < json_array.length(); i++){
            try {
                if(json_array.getJSONObject(i).get("index").equals(index)){
                    json_array.getJSONObject(i).put("share_count", share_count);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds rows straight from json_array by position; the view fields are reassigned on every
     * getView call, for whichever row is being bound.
     */
    private class ListAdapter extends BaseAdapter{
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
         * Appends in place to the shared json_array. LoadDataTask calls this on the UI thread, in
         * onPostExecute.
         */
        public void Add_list(JSONArray array) throws JSONException {
            for(int i = 0; i<array.length(); i++){
                json_array.put(array.get(i));
            }
        }

        @Override
        public int getCount() {
            return json_array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the JSON item; callers read json_array directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows keep the layout chosen when they were first inflated. That is fine
            // because tablet never changes after construction.
            if (convertView == null) {
                if(tablet){
                    convertView = inflater.inflate(R.layout.item2, parent, false);
                }else {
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
            if( (position + 1) % 8 == 0){
                banner_layout.setVisibility(VISIBLE);

                // A new request is built each time such a row is bound, so rebinding that row
                // loads the ad again.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }else{
                banner_layout.setVisibility(View.GONE);
            }

            try {

                // The item's "index" travels in the tag, so the click handler sends it to
                // DetailView with "M9".
                item_01.setTag(json_array.getJSONObject(position).getString("index"));

                // The image URL is json_post.domain_url followed by the item's "img" value.
                Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img")).into(item_img_01);


                item_text_01.setText(json_array.getJSONObject(position).getString("title"));
                item_text_02.setText(json_array.getJSONObject(position).getString("content"));


            } catch (JSONException e) {
                e.printStackTrace();
            }




            item_01.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((MainActivity)mActivity).DetailView(v.getTag().toString(), "M9");

                }
            });


            return convertView;
        }
    }


    /**
     * A new task is created for each page, since an AsyncTask instance can be executed only once.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        // This task's own reply: InitView and onRefresh post the layout's json_object to the UI
        // thread, so the background thread leaves that one alone.
        JSONObject json_object;

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is fetched when the list is empty or already holds total items; json_object
            // then stays null and onPostExecute only updates the flags. With 20 of 45 loaded on
            // page 1, page 2 is requested.
            if(json_array.length() == 0) return null;
            if(json_array.length() < total){
                try {
                    Thread.sleep(1000);
                    json_object = ((MainActivity)mActivity).json_post.List("M9" ,page + 1, sort);


                } catch (InterruptedException e1) {
                    ((MainActivity)mActivity).json_post.LoadDialog_stop();
                    e1.printStackTrace();
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute for a cancelled task, so a page cancelled by InitView
            // or onRefresh is never appended.
            super.onPostExecute(result);
            ((MainActivity)mActivity).json_post.LoadDialog_stop();

            mIsLoadingMore = false;
            // The page joins json_array here, on the UI thread. The page is advanced only once it
            // has arrived, so the next attempt after a failure asks for the same page.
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

            // With 45 of 45 loaded, the flag is set back to true here, so scrolling starts no more
            // tasks.
            if(json_array.length() ==0) return;
            // Everything is loaded; stop further paging
            if(json_array.length() >= total)  mIsLoadingMore = true;

        }

    }



}

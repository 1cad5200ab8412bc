/*
 * A list screen for the "M7" menu with two sort tabs ("T" and "P"), pull-to-refresh and
 * load-on-scroll paging. InitView and onRefresh fetch page 1 on a plain thread, then post to
 * mHandler to replace json_array, set total from the reply's "Count" and redraw. LoadDataTask
 * fetches the next page once the user scrolls to the end and appends it to the same json_array,
 * which is the adapter's only data. The fields total, page and mIsLoadingMore decide whether
 * another page is asked for, and for sort "T" the first item's "creation" is saved under "menu7".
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

public class Menu7Layout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipe_refresh_layout;
    ListAdapter adapter;
    ListView list_View;
    Activity mActivity;
    LayoutInflater mInflater;
    Handler mHandler = new Handler();
    /**
     * Gates the scroll trigger: set while a page loads, left true once every row is loaded so no
     * more requests fire, and cleared only by InitView and onRefresh.
     */
    boolean mIsLoadingMore = false;
    /**
     * The load-more check needs a non-idle state, so onScroll calls that come from layout passes
     * rather than a user scroll start no request.
     */
    int mCurrentScrollState;
    /**
     * Kept so InitView and onRefresh can cancel a next-page load that belongs to the list they are
     * replacing.
     */
    LoadDataTask load_task;

    RelativeLayout sort_layout_01, sort_layout_02;
    ImageView sort_img_01, sort_img_02;
    /**
     * Either "T" or "P", set by the tabs and sent with every page request.
     */
    String sort = "T";
    /**
     * total is the last reply's "Count"; page is the last page already in json_array, starting at
     * 1.
     */
    int total = 0;
    int page = 1;
    SharedPreferences preference;
    SharedPreferences.Editor editor;
    boolean tablet = false;

    JSONObject json_object;
    JSONArray json_array;

    public Menu7Layout(Activity c) {
        super(c);

        mActivity = c;
        mInflater = LayoutInflater.from(mActivity);
        mInflater.inflate(R.layout.main_item, this, true);

        preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);

        // Large and xlarge screens both count as tablets, which makes getView inflate item2
        // instead of item for new rows.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            tablet = true;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tablet = true;
        }

        sort_layout_01 = findViewById(R.id.sort_layout_01);
        sort_layout_02 = findViewById(R.id.sort_layout_02);

        sort_img_01 = findViewById(R.id.sort_img_01);
        sort_img_02 = findViewById(R.id.sort_img_02);

        sort_layout_01.setOnClickListener(this);
        sort_layout_02.setOnClickListener(this);

        // Starts empty, so getCount is 0 and the load-more trigger, which needs a non-empty array,
        // stays off until the first page arrives.
        json_array = new JSONArray();

        swipe_refresh_layout = this.findViewById(R.id.swipe_refresh_layout);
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top of the first child, or 0 when no rows exist; a row scrolled 20px up gives
                // -20, which turns pull-to-refresh off so the swipe does not fire in the middle of
                // the list.
                int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // True when the last visible position reaches the end, e.g. first 12 + visible 8
                // >= 20 rows.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                if (json_array.length() != 0 && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    mIsLoadingMore = true;
                    ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
                    load_task = new LoadDataTask();
                    load_task.execute();
                }
            }
        });
    }

    /**
     * Restarts the list from page 1 for the given sort, replacing json_array with the first page
     * once the response arrives. A page still loading for the old list is dropped.
     */
    public void InitView(final String sort) {
        // With cancel(false) a request already under way still runs, but AsyncTask then skips
        // onPostExecute, so that page is never appended to the new list.
        if (load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        // Jumps back to the top because the rows below are about to be replaced by page 1.
        list_View.setSelection(0);
        ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

        // The network call runs off the handler's thread; the reply is applied only inside the
        // posted Runnable, where the views and json_array are touched.
        new Thread(new Runnable() {
            public void run() {
                json_object = ((MainActivity) mActivity).json_post.List("M7", page, sort);
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                            // A null reply stops the dialog and leaves the current rows and total
                            // unchanged.
                            if (json_object == null) {
                                return;
                            }
                            // total is compared with json_array's length to decide whether more
                            // pages exist.
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");
                            // Only the "T" sort writes the first item's "creation" into the
                            // "SaveLast" preferences.
                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("menu7", json_array.getJSONObject(0).getString("creation"));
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
     * Each tab swaps both backgrounds and both icons, stores its sort code and restarts the list
     * from page 1.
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
     * Works like InitView but uses the stored sort field and does not scroll to the top.
     */
    public void onRefresh() {
        if (load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        // With rows on screen the swipe spinner already shows progress, so the dialog is only used
        // when the list is empty.
        if (json_array.length() == 0) {
            ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
        }

        new Thread(new Runnable() {
            public void run() {
                json_object = ((MainActivity) mActivity).json_post.List("M7", page, sort);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (json_array.length() == 0) {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                        }
                        // A failed request keeps the rows on screen and stops the spinner.
                        if (json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");
                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("menu7", json_array.getJSONObject(0).getString("creation"));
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
     * Only share_count is written into the matching item, matched by its "index" value; the type,
     * like and re arguments are not stored, and the change shows only after the adapter is
     * next notified.
     */
    public void ItemRefresh(String index, String type, String like, String re, String share_count) {
        // Every item whose "index" equals the argument is updated, so duplicates all change; the
        // comparison is Object.equals, so a stored index that is not a String never matches.
        for (int k = 0; k < json_array.length(); k++) {
            try {
                if (json_array.getJSONObject(k).get("index").equals(index)) {
                    json_array.getJSONObject(k).put("share_count", share_count);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the page after page and appends it; started only from the scroll listener.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        // This task's own reply: InitView and onRefresh post the layout's json_object to the UI
        // thread, so the background thread leaves that one alone.
        JSONObject json_object;

        @Override
        protected Void doInBackground(Void... args) {
            // pause for a time
            if (json_array.length() != 0 && json_array.length() < total) {
                try {
                    Thread.sleep(1000);
                    // Asks for page + 1 but leaves page itself alone; onPostExecute advances it.
                    json_object = ((MainActivity) mActivity).json_post.List("M7", page + 1, sort);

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
            // New rows join the shared json_array here, on the UI thread. The page counter moves
            // on only once the page has arrived, so a failed page is requested again on the next
            // scroll instead of being skipped.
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


            // Once all rows are in, e.g. 45 of total 45, the flag stays set so scrolling to the
            // end no longer starts tasks.
            if (json_array.length() != 0 && json_array.length() >= total) {
                mIsLoadingMore = true;
            }
        }
    }

    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageView item_img_01;
        private TextView item_text_01, item_text_02;
        private LinearLayout item_01;
        private AdView mAdView;
        private RelativeLayout banner_layout;

        public ListAdapter() {
            inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends each element in order with no check for duplicates, and does not notify; the
         * caller must call notifyDataSetChanged.
         */
        public void Add_list(JSONArray result) throws JSONException {
            for (int i = 0; i < result.length(); i++) {
                json_array.put(result.get(i));
            }
        }

        public int getCount() {
            // return the number of views we want to display in our list
            return json_array.length();
        }

        /**
         * Returns the position itself rather than the row data; rows read json_array directly.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View view, ViewGroup parent) {

            // A recycled view keeps whichever row layout it was first inflated with.
            if (view == null) {
                if (tablet) {
                    view = inflater.inflate(R.layout.item2, parent, false);
                } else {
                    view = inflater.inflate(R.layout.item, parent, false);
                }
            }

            // Views are looked up on every call and held in adapter fields that the next getView
            // overwrites.
            item_img_01 = view.findViewById(R.id.item_img_01);
            item_text_01 = view.findViewById(R.id.item_text_01);
            item_text_02 = view.findViewById(R.id.item_text_02);
            item_01 = view.findViewById(R.id.item_01);
            banner_layout = view.findViewById(R.id.banner_layout);

            mAdView = view.findViewById(R.id.ad_view);
            // Positions 7, 15, 23 and so on show the banner and send a new ad request each time
            // they are bound; other rows hide it because a recycled view may still have it
            // visible.
            if ((position + 1) % 8 == 0) {
                banner_layout.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                banner_layout.setVisibility(View.GONE);
            }

            try {
                // The tag carries the item's "index" so the click listener can pass it to
                // DetailView with "M7".
                item_01.setTag(json_array.getJSONObject(position).getString("index"));

                // The image URL is json_post.domain_url followed by the item's "img" value.
                Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img")).into(item_img_01);
                item_text_01.setText(json_array.getJSONObject(position).getString("title"));
                item_text_02.setText(json_array.getJSONObject(position).getString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            item_01.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) mActivity).DetailView(v.getTag().toString(), "M7");
                        }
                    }
            );

            return view;
        }
    }
}

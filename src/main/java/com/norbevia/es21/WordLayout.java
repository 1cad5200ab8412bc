/*
 * Shows a pull-to-refresh list of items of kind "W" fetched through the owning MainActivity's
 * json_post, with two tabs that switch the sort code sent with each request between "T" and "P".
 * InitView and onRefresh load page 1 on a plain thread and hand the reply to the UI thread through
 * mHandler, where it replaces json_array; scrolling to the end of the list starts a LoadDataTask
 * that appends the next page. json_array, total and page are shared by these three paths and by
 * the adapter, which renders json_array directly and shows an ad banner on every eighth row. The
 * layout casts its Activity to MainActivity throughout, so it must be built with one.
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

public class WordLayout extends RelativeLayout implements View.OnClickListener , SwipeRefreshLayout.OnRefreshListener {

    Activity mActivity;
    LayoutInflater mInflater;
    /**
     * Bound to the looper of the thread that builds this view, so runnables posted from the loader
     * threads run there and may touch views.
     */
    Handler mHandler = new Handler();
    RelativeLayout sort_layout_01, sort_layout_02;
    ImageView sort_img_01, sort_img_02;

    SharedPreferences preference;
    SharedPreferences.Editor editor;

    /**
     * Sort code sent with every request; starts as "T" to match the first tab and is changed only
     * by onClick.
     */
    String sort = "T";
    /**
     * Item count reported in the reply's "Count"; paging stops once json_array holds at least this
     * many.
     */
    int total = 0;
    /**
     * Number of the last page held in json_array; reset to 1 for a new list and raised only after
     * a further page arrives.
     */
    int page = 1;

    JSONObject json_object;
    JSONArray json_array;

    SwipeRefreshLayout swipe_refresh_layout;
    ListView list_View;
    ListAdapter adapter;

    /**
     * Blocks new page loads while one is in flight, and is also left true once the whole list is
     * loaded; InitView and onRefresh clear it.
     */
    boolean mIsLoadingMore = false;
    int mCurrentScrollState;
    LoadDataTask load_task;

    /**
     * True for large and extra-large screens; it picks the row layout in getView.
     */
    boolean tablet = false;

    public WordLayout(Activity activity) {
        super(activity);

        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mInflater.inflate(R.layout.main_item, this, true);

        preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);

        // Masking keeps only the size bits of screenLayout, since the other bits hold unrelated
        // flags.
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

        json_array = new JSONArray();

        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        list_View = findViewById(R.id.list_View);
        // Color.alpha(0) is 0, so the cache hint is fully transparent.
        list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);
        list_View.setDividerHeight(0);

        adapter = new ListAdapter();
        list_View.setAdapter(adapter);

        // 스크롤 이벤트 발생시...
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                // The first child's top goes negative while it is partly scrolled off, so
                // swipe-to-refresh is enabled only when row 0 is visible and fully at the top.
                int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // True when the last row is visible, e.g. firstVisibleItem 12 plus
                // visibleItemCount 8 reaches totalItemCount 20. The idle-state check below keeps
                // onScroll calls made during layout, such as after notifyDataSetChanged, from
                // starting a load.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                // 스크롤 중에 목록 끝에 닿았고 로딩 중이 아니면
                if (json_array.length() != 0 && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    // 다른 데이터를 로딩합니다.
                    mIsLoadingMore = true;
                    ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
                    // Kept so that InitView and onRefresh can cancel a page load that belongs to
                    // the old list.
                    load_task = new LoadDataTask();
                    load_task.execute();
                }

            }
        });
    }

    /**
     * This resets paging to page 1 for the given sort and replaces the whole list. It also clears
     * mIsLoadingMore so that paging can resume after the end of a previous list was reached, and
     * drops a page still loading for the old list.
     */
    public void InitView(final String sort) {

        if (load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        // Jumps back to the first row so the new list starts at its top even before the reply
        // arrives.
        list_View.setSelection(0);

        ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread because List blocks on the request; the reply goes into
                // the shared field and is read back in the posted runnable.
                json_object = ((MainActivity) mActivity).json_post.List(
                        "W",
                        page,
                        sort);

                // Views and json_array are changed only inside this posted runnable, on the
                // handler's thread.
                mHandler.post(new Runnable() {
                    public void run() {

                        try {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();

                            // A null reply leaves the previous list on screen; the dialog has
                            // already been stopped above.
                            if (json_object == null) {
                                return;
                            }

                            total = json_object.getInt("Count");
                            // Replaces the array rather than appending, so the list holds only
                            // page 1 of the new sort.
                            json_array = json_object.getJSONArray("List");

                            // Only for sort "T", the first item's "creation" value is written
                            // under "word" in the "SaveLast" preferences; commit writes
                            // synchronously.
                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("word", json_array.getJSONObject(0).getString("creation"));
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
     * Each tab takes the selected background and icon, resets the other tab, stores its sort code
     * and reloads from page 1; clicks from other views match no case.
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

    @Override
    public void onRefresh() {

        // Same reset as InitView, but keeps the current sort and does not move the scroll
        // position.
        if (load_task != null) load_task.cancel(false);
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        // The dialog is shown only for an empty list; otherwise the swipe spinner already shows
        // progress.
        if (json_array.length() == 0) {
            ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
        }

        new Thread(new Runnable() {
            public void run() {

                json_object = ((MainActivity) mActivity).json_post.List(
                        "W",
                        page,
                        sort);

                mHandler.post(new Runnable() {
                    public void run() {
                        if (json_array.length() == 0) {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                        }

                        // The spinner must be stopped on every exit, or it keeps spinning after a
                        // failed request.
                        if (json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }

                        try {

                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("word", json_array.getJSONObject(0).getString("creation"));
                                editor.commit();
                            }

                            adapter.notifyDataSetChanged();
                            swipe_refresh_layout.setRefreshing(false);

                        } catch (JSONException e) {
                            // Stops the spinner even when the reply lacks "Count" or "List".
                            swipe_refresh_layout.setRefreshing(false);
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();

    }

    /**
     * Only "share_count" is updated, for items whose "index" equals the given one. The other
     * arguments are not used. The adapter is not notified, so visible rows change only on their
     * next redraw.
     */
    public void ItemRefresh(String index, String type, String like, String re, String share_count) {

        for (int i=0; i<json_array.length(); i++) {

            try {

                if(json_array.getJSONObject(i).get("index").equals(index)) {
                    json_array.getJSONObject(i).put("share_count", share_count);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads rows straight from the layout's json_array, so a replaced array is picked up on the
     * next notifyDataSetChanged without being handed over.
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ImageView item_img_01;
        private TextView item_text_01, item_text_02;
        private LinearLayout item_01;

        private RelativeLayout banner_layout;
        private AdView mAdView;

        public ListAdapter() {
            inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends each element to json_array in order without filtering duplicates; the caller
         * must notify the adapter afterwards.
         */
        public void Add_list(JSONArray newItems) throws JSONException {
            for (int i=0; i<newItems.length(); i++) {
                json_array.put(newItems.get(i));
            }
        }

        @Override
        public int getCount() {
            return json_array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON item; rows are bound from json_array by
            // position in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views keep the layout they were inflated with. That layout depends only
            // on tablet, which is fixed in the constructor.
            if (convertView == null) {

                if (tablet) {
                    convertView = inflater.inflate(R.layout.item2, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item, parent, false);
                }

            }

            // Lookups run on every bind because no holder is kept; the adapter fields hold the
            // results only for this call.
            item_img_01 = convertView.findViewById(R.id.item_img_01);

            item_text_01 = convertView.findViewById(R.id.item_text_01);
            item_text_02 = convertView.findViewById(R.id.item_text_02);

            item_01 = convertView.findViewById(R.id.item_01);

            banner_layout = convertView.findViewById(R.id.banner_layout);
            mAdView = convertView.findViewById(R.id.ad_view);

            // Positions are zero-based, so cnt counts from 1: positions 7, 15, 23 give 8, 16, 24
            // and show the banner.
            int cnt = position + 1;

            if ((cnt % 8) == 0) {
                banner_layout.setVisibility(View.VISIBLE);
                // A new ad request is made each time such a row is bound, including when it
                // scrolls back into view.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                banner_layout.setVisibility(View.GONE);
            }

            try {

                // The item's "index" rides on the row as its tag, read back by the click listener
                // below.
                item_01.setTag(json_array.getJSONObject(position).getString("index"));

                // The image path from the item is appended to json_post.domain_url; loading into a
                // recycled ImageView replaces Picasso's earlier request for that view.
                Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position).getString("img")).into(item_img_01);

                item_text_01.setText(json_array.getJSONObject(position).getString("title"));
                item_text_02.setText(json_array.getJSONObject(position).getString("content"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The listener reads the tag at click time, so it opens the item bound to the row
            // then, with kind "W".
            item_01.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) mActivity).DetailView(v.getTag().toString(), "W");
                }
            });

            return convertView;
        }

    }

    // 다음 페이지 데이터를 비동기로 불러오는 작업
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        // This task's own reply: InitView and onRefresh post the layout's json_object to the UI
        // thread, so the background thread leaves that one alone.
        JSONObject json_object;

        /**
         * A page is requested only if some items are loaded and fewer than total: 20 items with
         * total 45 fetch page + 1, while 45 of 45 fetch nothing and leave json_object null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // 데이터를 로딩합니다.
            if (json_array.length() != 0 && json_array.length() < total) {
                try {
                    //데이터 로딩중 1초동안 멈춥니다. 데이터 로딩중 로딩화면이 보이는것처럼 하기 위해서
                    Thread.sleep(1000);
                    // 로딩할 다음페이지
                    json_object = ((MainActivity) mActivity).json_post.List(
                            "W",
                            page + 1,
                            sort);

                } catch (InterruptedException e) {
                    ((MainActivity) mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                }
            }
            // The reply reaches onPostExecute through this task's json_object field, which stays
            // null when no page was due or the sleep was interrupted.
            return null;
        }

        /**
         * Runs on the UI thread; AsyncTask skips it for a task that was cancelled.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((MainActivity) mActivity).json_post.LoadDialog_stop();
            // Cleared first so the next scroll to the end can load again; the check below sets it
            // back once everything is loaded.
            mIsLoadingMore = false;
            // The page joins json_array here on the UI thread, which getView reads. page moves on
            // only when the page arrived, so a failed one (null, or no "List" or "Count") is asked
            // for again on the next scroll.
            if (json_object != null) {
                try {
                    adapter.Add_list(json_object.getJSONArray("List"));
                    total = json_object.getInt("Count");
                    page += 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            // 모든 데이터를 불러왔으면 더 이상 로딩하지 않도록 막는다
            if (json_array.length() != 0 && json_array.length() >= total) {
                // With 45 items and a Count of 45 this stays true, so no scroll starts a load
                // until InitView or onRefresh clears it.
                mIsLoadingMore = true;
            }
        }
    }

}

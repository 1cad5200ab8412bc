/*
 * Shows the notice list in an activity with pull-to-refresh and a back button that closes it with
 * a slide-out animation. onCreate wires the views and calls InitView. InitView and onRefresh both
 * call json_post.NoticeList() on a new thread and post the reply to the UI thread through
 * mHandler, where it replaces json_array and the adapter is notified. The adapter binds each row's
 * title, creation date and content, and tapping a title shows or hides that row's content and
 * flips its arrow.
 */
package com.norbevia.es21;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticActivity extends Activity implements View.OnClickListener,  SwipeRefreshLayout.OnRefreshListener{


    CustomButton back_btn;
    SwipeRefreshLayout swipe_refresh_layout;
    ListView list_View;
    ListAdapter adapter;

    /**
     * Created in onCreate for this activity; it is used for the notice requests and the loading
     * dialog.
     */
    JSON_POST json_post;
    Activity mActivity;

    /**
     * Starts empty, so the list shows no rows until the first reply is applied.
     */
    JSONArray json_array;
    JSONObject json_object;

    Handler mHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        mActivity= this;

        json_post = new JSON_POST(this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        json_array = new JSONArray();

        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        list_View = findViewById(R.id.list_View);
        list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);

        adapter = new ListAdapter();
        list_View.setAdapter(adapter);
        // The scroll listener only controls when pull-to-refresh is allowed; this list has no
        // paging.
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int topRowVerticalPosition =
                        (list_View == null || list_View.getChildCount() == 0) ?
                                0 : list_View.getChildAt(0).getTop();
                // Refresh is enabled only when the first row is fully at the top, so dragging down
                // from the middle of the list scrolls it instead.
                swipe_refresh_layout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

            }
        });


        // The first load shows the dialog; later pull-to-refresh loads use only the swipe spinner.
        InitView();

    }

    public void InitView(){

        json_post.LoadDialog_start("Loading..");
        Thread rThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply is held in a final local and copied into json_object on the UI thread,
                // so the field changes only there.
                final JSONObject reply = json_post.NoticeList();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        json_post.LoadDialog_stop();
                        json_object = reply;
                        // A failed request (null) keeps the list on screen and stops the spinner.
                        if (json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            json_array = json_object.getJSONArray("List");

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




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn :
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
    }



    /**
     * Same fetch as InitView, but without the dialog. The swipe spinner shows progress and is
     * cleared when the reply arrives, or the request fails.
     */
    @Override
    public void onRefresh() {

        Thread rThread = new Thread(new Runnable() {

            @Override
            public void run() {
                final JSONObject reply = json_post.NoticeList();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        json_object = reply;
                        if (json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            json_array = json_object.getJSONArray("List");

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
     * Binds one notice per row from json_array; getItem returns the position, and the view fields
     * are reassigned on every getView call.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private TextView title_text;
        private TextView date_text;
        private TextView content_text;
        private ImageView arrow_img;

        private LinearLayout title_layout;
        private LinearLayout content_layout;


        public ListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notice_item, parent, false);
            }
            title_text = convertView.findViewById(R.id.title_text);
            date_text = convertView.findViewById(R.id.date_text);
            content_text = convertView.findViewById(R.id.content_text);

            title_layout = convertView.findViewById(R.id.title_layout);
            content_layout = convertView.findViewById(R.id.content_layout);
            arrow_img = convertView. findViewById(R.id.arrow_img);

            // Tags link a row's parts by position: at position 3 the title is "3", the content
            // "content_3" and the arrow "arrow_3".
            title_layout.setTag(String.valueOf(position));
            content_layout.setTag("content_" + String.valueOf(position));
            arrow_img.setTag("arrow_" + String.valueOf(position));

            try {

                title_text.setText(json_array.getJSONObject(position).getString("title"));
                date_text.setText(json_array.getJSONObject(position).getString("creation"));
                content_text.setText(json_array.getJSONObject(position).getString("content"));



            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Tapping the title toggles the content and the arrow
            title_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the title layout, so the content is looked up by tag across the list's
                    // attached rows, where each position's tag is distinct.
                    content_layout = list_View.findViewWithTag("content_" + v.getTag().toString());
                    // This search covers only v and its descendants, so the arrow is found only
                    // when it sits inside the title layout.
                    arrow_img = v.findViewWithTag("arrow_" + v.getTag().toString());

                    // Only GONE counts as hidden; any other visibility is treated as shown and is
                    // hidden on tap.
                    if(content_layout.getVisibility() == View.GONE){

                        arrow_img.setImageResource(R.drawable.arrow_up);
                        content_layout.setVisibility(View.VISIBLE);
                    }else{
                        arrow_img.setImageResource(R.drawable.arrow_down);
                        content_layout.setVisibility(View.GONE);
                    }


                }
            });

            return convertView;
        }
    }
}

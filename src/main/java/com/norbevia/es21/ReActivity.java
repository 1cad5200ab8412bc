/*
 * Lists the replies of one post, chosen by the "index" and "type" intent extras, and lets the user
 * add a reply with an optional picture. Loads, refreshes and sends all call json_post on a new
 * worker thread. Each then posts back through mHandler, replacing json_array with the response's
 * "List" array and notifying ListAdapter. Each row carries a button that opens REReActivity for
 * that reply's sub-replies, passing the row's JSON along. The list is fetched again on every
 * restart, so returning from that screen reloads it.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ReActivity extends Activity implements OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Intent extras naming the post whose replies are shown. They are passed unchanged to
	 * REReActivity.
	 */
	String _index;
	String _type;
	
	JSON_POST json_post = null;
	
	CustomButton back_btn = null;
	
	RelativeLayout photo_layout = null;
	ImageView photo_btn = null;
	CustomButton close_btn = null;
	ImageView photo = null;
	ImageSelectHelper image_select = null;
	
	EditText writer_edit = null;
	EditText content_edit = null;
	CustomButton send_btn = null;
	
	ListView list_View = null;
	
	ListAdapter adapter;
	
	SwipeRefreshLayout swipe_refresh_layout = null;
	
	/**
	 * Reply rows, replaced whole by each response's "List" array. It starts empty, so the list
	 * shows zero rows until the first load.
	 */
	JSONArray json_array = null;
	/**
	 * Latest whole response from the server, assigned only on the UI thread.
	 */
	JSONObject json_object = null;
	
	/**
	 * Built on the main thread, so runnables posted here may update views.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re);
		
		_index = getIntent().getStringExtra("index");
		_type = getIntent().getStringExtra("type");
		
		json_post = new JSON_POST(this);
		
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		photo_layout = findViewById(R.id.photo_layout);
		photo_btn = findViewById(R.id.photo_btn);
		photo_btn.setOnClickListener(this);
		close_btn = findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
		photo = findViewById(R.id.photo);
		
		image_select = new ImageSelectHelper(this,photo);
		
		writer_edit = findViewById(R.id.writer_edit);
		content_edit = findViewById(R.id.content_edit);
		send_btn = findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		
		json_array = new JSONArray();
		
		swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		
		list_View = findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		list_View.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with row 0 at the top but scrolled up by 25 px, the top is -25 and
				// pull-to-refresh is disabled. With no children, the top counts as 0.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
		
		InitView();
	}
	
	/**
	 * Runs whenever the stopped activity comes back, for example from REReActivity. All rows,
	 * including each re_re_count, are fetched again.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		InitView();
	}
	
	/**
	 * Shows a loading dialog and calls ReList on a worker thread. The reply is handled on the UI
	 * thread through mHandler.
	 */
	public void InitView(){
		
		json_post.LoadDialog_start("Loading..");
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject reply = json_post.ReList(_type, _index);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						// The dialog is closed first, so every outcome below, including a null
						// reply, dismisses it.
						json_post.LoadDialog_stop();
						json_object = reply;
						// A failed request (null) keeps the rows on screen and stops the spinner.
						if(json_object == null){
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						
						try {
							// A missing "List" leaves the previous data in place.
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
		th.start();
		
	}
	
	@Override
	public void onClick(View v) {
		
		Hidden_keyboard();
		
		// The keyboard is already hidden before any of these actions runs.
		switch(v.getId()){
			case R.id.back_btn : onBackPressed();
				break;
			case R.id.photo_btn :
				image_select.startSelectImage();
				break;
			case R.id.close_btn :
				// Clearing the picture goes with hiding its layout, because onSend checks only the
				// layout's visibility to decide whether to attach a bitmap.
				photo.setImageResource(0);
				photo_layout.setVisibility(View.GONE);
				break;
			case R.id.send_btn : onSend();
				break;
		}
		
	}

	/**
	 * Rejects an empty or whitespace-only writer, then content, with a dialog; nothing is sent in
	 * that case. The text is trimmed again when it is sent.
	 */
	public void onSend(){
		
		if(writer_edit.getText().toString().trim().length() == 0){ Dialog("작성자를 입력하세요."); return; }
		if(content_edit.getText().toString().trim().length() == 0){ Dialog("내용을 입력하세요."); return; }
		
		json_post.LoadDialog_start("전송중..");
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject reply;
				// GONE means no picture, so the send passes null for the bitmap.
				if(photo_layout.getVisibility() == View.GONE){
					
					reply = json_post.ReSend(_index, _type,
							writer_edit.getText().toString().trim(),
							content_edit.getText().toString().trim(),
							null);
					
				}else{
					
					final BitmapDrawable drawable = (BitmapDrawable) photo.getDrawable();
					
					reply = json_post.ReSend(_index, _type,
							writer_edit.getText().toString().trim(),
							content_edit.getText().toString().trim(),
							drawable.getBitmap());
					
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						json_post.LoadDialog_stop();
						json_object = reply;
						// A failed request (null) keeps what was written, to be sent again.
						if(json_object == null) return;
						
						try {
							
							// On a non-null reply, the inputs and picture are reset before "List"
							// is read. The new list comes from the send response, so no separate
							// reload is needed.
							writer_edit.setText("");
							content_edit.setText("");
							photo.setImageResource(0);
							photo_layout.setVisibility(View.GONE);
							json_array = json_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
		});
		th.start();
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Applied to the transition started by finish.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(image_select != null && resultCode == RESULT_OK){
			// The layout is shown only for a picked image (a cancelled pick leaves it as it was),
			// and the helper fills in photo.
			photo_layout.setVisibility(View.VISIBLE);
			image_select.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Uses the Holo light builder where the API level offers it. Otherwise it uses the default
	 * builder; both show a single dismiss-only button.
	 */
	public void Dialog(String text){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(text).setPositiveButton("확인",null).show();
		}else{
			new AlertDialog.Builder(this).setMessage(text).setPositiveButton("확인",null).show();	
		}
	}
	
	/**
	 * One row per reply, so the count equals json_array's length. Rows reuse recycled views from
	 * the list.
	 */
	private class ListAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public ListAdapter(){
			inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		/**
		 * These fields hold only the most recently bound row's views; getView looks them up again
		 * on every call.
		 */
		private TextView name_text,content_text,date_text,re_re_count;
		private ImageView re_img;
		private LinearLayout re_re_btn;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates only when no recycled view is offered. The child views are still found each
			// time, because a recycled view belonged to another position.
			if (convertView == null){
				convertView = inflater.inflate(R.layout.re_item, parent, false);
			}
			
			name_text = convertView.findViewById(R.id.name_text);
			content_text = convertView.findViewById(R.id.content_text);
			date_text = convertView.findViewById(R.id.date_text);
			re_re_count = convertView.findViewById(R.id.re_re_count);
			re_img = convertView.findViewById(R.id.re_img);
			re_re_btn = convertView.findViewById(R.id.re_re_btn);
			
			try {
				
				name_text.setText(json_array.getJSONObject(position).getString("re_writer"));
				content_text.setText(json_array.getJSONObject(position).getString("re_content"));
				date_text.setText(json_array.getJSONObject(position).getString("re_creation"));
				re_re_count.setText(json_array.getJSONObject(position).getString("re_re_count"));
				
				// An empty "re_img" hides the picture. Otherwise it loads from domain_url followed
				// by the stored path.
				if(json_array.getJSONObject(position).getString("re_img").length() == 0){
					re_img.setVisibility(View.GONE);
				}else{
					re_img.setVisibility(View.VISIBLE);
					Picasso.with(ReActivity.this).load(json_post.domain_url + json_array.getJSONObject(position).getString("re_img")).into(re_img);
				}
				
				// The row's position is stored as a string tag and parsed back on click. Example:
				// row 4 gets tag "4" and opens json_array index 4.
				re_re_btn.setTag(String.valueOf(position));
				// A new listener is set on every bind, replacing the one left from the view's
				// earlier position.
				re_re_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							
							// REReActivity gets the same index and type, plus this reply as JSON
							// text. It reads re_index and the header fields from that text.
							Intent intent = new Intent(ReActivity.this, REReActivity.class);
							intent.putExtra("index", _index);
							intent.putExtra("type", _type);
							intent.putExtra("object", json_array.getJSONObject(Integer.parseInt(v.getTag().toString())).toString());
							startActivity(intent);
							overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
							
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}

	/**
	 * Fetches the same list as InitView but shows no loading dialog. The spinner is stopped
	 * whether the reply is null, missing "List", or good.
	 */
	@Override
	public void onRefresh() {
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject reply = json_post.ReList(_type, _index);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						json_object = reply;
						// A failed request (null) keeps the rows on screen and stops the spinner.
						if(json_object == null){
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
		th.start();
		
	}
	
	/**
	 * Returns early when nothing has focus. Otherwise it hides the keyboard for the focused view's
	 * window and clears that focus.
	 */
	public void Hidden_keyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if(view == null){
			return;
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		view.clearFocus();
	}

}

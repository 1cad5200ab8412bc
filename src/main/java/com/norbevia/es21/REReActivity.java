/*
 * Shows one parent reply as a header row with its sub-replies listed under it, and lets the user
 * post a new sub-reply with an optional picture. The parent reply arrives as JSON text in the
 * "object" intent extra. Its "re_index" field, together with the "index" and "type" extras,
 * selects the list that json_post.REReList returns. Every network call runs on a new worker
 * thread, and its reply is posted back through mHandler to the UI thread. There the "List" array
 * replaces json_array and the adapter is notified. onCreate must parse the parent reply before
 * calling InitView, because the request and the header row both read it.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class REReActivity extends Activity implements OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Read from the launching intent. With _re_index, these values pick which sub-reply list the
	 * server returns.
	 */
	String _index;
	/**
	 * Taken from the parent reply's "re_index" field. It stays null if the "object" extra does not
	 * parse.
	 */
	String _re_index;
	String _type;
	/**
	 * Parent reply passed in as JSON text. ListAdapter always draws it as row 0.
	 */
	JSONObject _json_object = null;
	
	JSON_POST json_post = null;
	
	CustomButton back_btn = null;
	
	RelativeLayout photo_layout = null;
	ImageView photo_btn = null;
	CustomButton close_btn = null;
	ImageView photo = null;
	/**
	 * Starts picking an image and fills photo; the result comes back through onActivityResult.
	 */
	ImageSelectHelper image_select = null;
	
	EditText writer_edit = null;
	EditText content_edit = null;
	CustomButton send_btn = null;
	
	ListView list_View = null;
	
	ListAdapter adapter;
	
	SwipeRefreshLayout swipe_refresh_layout = null;
	
	/**
	 * Sub-reply rows, replaced whole by the "List" array of each list or send response. It starts
	 * empty, so the adapter can count rows before the first load.
	 */
	JSONArray json_array = null;
	/**
	 * Latest whole response from the server, assigned only inside runnables posted to mHandler.
	 */
	JSONObject json_object = null;
	
	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * run where views may be changed.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re_re);
		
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
		// Pull-to-refresh is allowed only when the list sits at its very top.
		list_View.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: scrolled 40 px into row 0, its top is -40, so refresh is disabled. With
				// no child views, the top counts as 0 and refresh stays enabled.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
		
		// This must run before InitView, because the request needs _re_index and the header row
		// reads _json_object.
		try {
			_json_object = new JSONObject(getIntent().getStringExtra("object"));
			_re_index = _json_object.getString("re_index");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		InitView();
	}
	
	/**
	 * Shows a loading dialog and fetches the sub-replies on a worker thread. Then, on the UI
	 * thread, it closes the dialog and swaps in the new rows.
	 */
	public void InitView(){
		
		json_post.LoadDialog_start("Loading..");
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				// The network call runs off the main thread. Its reply is handed to json_object
				// inside the posted runnable.
				final JSONObject reply = json_post.REReList(_type, _index, _re_index);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						// The dialog is closed before the null check, so a failed request does not
						// leave it open.
						json_post.LoadDialog_stop();
						json_object = reply;
						// A failed request (null) keeps the rows on screen and stops the spinner.
						if(json_object == null){
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						
						try {
							// A response without a "List" array keeps the old json_array.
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
		
		// Every button first hides the soft keyboard, then acts by its view id.
		Hidden_keyboard();
		
		switch(v.getId()){
			case R.id.back_btn : onBackPressed();
				break;
			case R.id.photo_btn :
				image_select.startSelectImage();
				break;
			case R.id.close_btn :
				// Clearing the image and hiding the layout together mean "no photo attached";
				// onSend decides by the layout's visibility.
				photo.setImageResource(0);
				photo_layout.setVisibility(View.GONE);
				break;
			case R.id.send_btn : onSend();
				break;
		}
		
	}

	/**
	 * Whitespace-only text counts as empty. The writer is checked first, and either failure shows
	 * a dialog and sends nothing.
	 */
	public void onSend(){
		
		if(writer_edit.getText().toString().trim().length() == 0){ Dialog("작성자를 입력하세요."); return; }
		if(content_edit.getText().toString().trim().length() == 0){ Dialog("내용을 입력하세요."); return; }
		
		json_post.LoadDialog_start("전송중..");
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject reply;
				// The photo layout's visibility, not the ImageView's content, decides whether a
				// bitmap goes out. GONE sends null.
				if(photo_layout.getVisibility() == View.GONE){
					
					reply = json_post.REReSend(_index, _re_index,
							_type,
							writer_edit.getText().toString().trim(),
							content_edit.getText().toString().trim(),
							null);
					
				}else{
					
					// The attached picture is read back from the ImageView and sent as its bitmap.
					final BitmapDrawable drawable = (BitmapDrawable) photo.getDrawable();
					
					reply = json_post.REReSend(_index, _re_index,
							_type,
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
							
							// The form is cleared before "List" is read, so a reply without that
							// array still empties the inputs. The list then refreshes from the
							// send response itself, with no second request.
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
		// Set right after finish, so the closing screen uses the given exit animation.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The layout is shown only for a picked image; a cancelled pick leaves it as it was. The
		// helper decides what ends up in photo.
		if(image_select != null && resultCode == RESULT_OK){
			photo_layout.setVisibility(View.VISIBLE);
			image_select.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Shows a message with one button that only dismisses it. The Holo light theme is used where
	 * the two-argument builder exists.
	 */
	public void Dialog(String text){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(text).setPositiveButton("확인",null).show();
		}else{
			new AlertDialog.Builder(this).setMessage(text).setPositiveButton("확인",null).show();	
		}
	}
	
	/**
	 * Row 0 is the parent reply and rows 1 and up are sub-replies, so the count is json_array's
	 * length plus one. Example: 3 sub-replies give 4 rows, and row 2 reads json_array index 1.
	 */
	private class ListAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public ListAdapter(){
			inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return json_array.length() + 1;
		}
		
		@Override
		public Object getItem(int position) {
			return position + 1;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Views of the header row, kept apart from the sub-reply row views below.
		 */
		TextView _name_text,_content_text,_date_text;
		ImageView _re_img;
		
		private TextView name_text,content_text,date_text;
		private ImageView re_img;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each call inflates a fresh view and ignores convertView. This way a header layout is
			// never reused as a sub-reply row, or the other way round.
			View view = null;
			
			if(position == 0){
				
				view = inflater.inflate(R.layout.re_re_f, parent, false);
				
				_name_text = view.findViewById(R.id.name_text);
				_content_text = view.findViewById(R.id.content_text);
				_date_text = view.findViewById(R.id.date_text);
				_re_img = view.findViewById(R.id.re_img);
				
				try {
					
					_name_text.setText(_json_object.getString("re_writer"));
					_content_text.setText(_json_object.getString("re_content"));
					_date_text.setText(_json_object.getString("re_creation"));
					
					// An empty image path hides the image view. Otherwise the picture loads from
					// domain_url followed by the stored relative path.
					if(_json_object.getString("re_img").length() == 0){
						_re_img.setVisibility(View.GONE);
					}else{
						_re_img.setVisibility(View.VISIBLE);
						Picasso.with(REReActivity.this).load(json_post.domain_url + _json_object.getString("re_img")).into(_re_img);
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}else{
				
				// Steps past the header, so list position 1 maps to json_array index 0.
				position = position - 1;
				
				view = inflater.inflate(R.layout.re_re_item, parent, false);
				
				name_text = view.findViewById(R.id.name_text);
				content_text = view.findViewById(R.id.content_text);
				date_text = view.findViewById(R.id.date_text);
				re_img = view.findViewById(R.id.re_img);
				
				try {
					
					name_text.setText(json_array.getJSONObject(position).getString("re_re_writer"));
					content_text.setText(json_array.getJSONObject(position).getString("re_re_content"));
					date_text.setText(json_array.getJSONObject(position).getString("re_re_creation"));
					
					// Same rule as the header: an empty "re_re_img" hides the view, and any other
					// value is loaded under domain_url.
					if(json_array.getJSONObject(position).getString("re_re_img").length() == 0){
						re_img.setVisibility(View.GONE);
					}else{
						re_img.setVisibility(View.VISIBLE);
						Picasso.with(REReActivity.this).load(json_post.domain_url + json_array.getJSONObject(position).getString("re_re_img")).into(re_img);
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}
			
			return view;
		}
		
	}

	/**
	 * Repeats InitView's request without the loading dialog. The swipe layout's own spinner is
	 * stopped on every outcome.
	 */
	@Override
	public void onRefresh() {
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject reply = json_post.REReList(_type, _index, _re_index);
				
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
	 * Does nothing when no view has focus. Otherwise it hides the keyboard for that view's window
	 * and clears its focus, so the cursor leaves the field.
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

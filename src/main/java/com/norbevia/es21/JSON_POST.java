/*
 * Wraps the app's HTTP calls to its board server and the dialogs shown around them. Most methods
 * build a POST to a script under base_url with form-encoded or multipart fields, run it on one
 * shared client, and parse the whole response body as a single JSONObject. On any exception those
 * methods call TimeoutDialog and return null, so every caller must handle a null result. The
 * progress dialog in mProgressDialog is shared state: LoadDialog_start creates or reshows it,
 * LoadDialog_stop dismisses and clears it, and TimeoutDialog delays its alert by 250 ms while that
 * dialog is showing. AppPushSet uses its own short-lived client, and Share throws its response
 * away.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Lint's NewApi check is silenced for the whole class; the Holo themes used by the dialogs are
 * guarded by SDK_INT checks where they are used.
 */
@SuppressLint("NewApi")
public class JSON_POST {
	
	/**
	 * base_url is the prefix each endpoint script name is appended to, e.g. base_url + "list.php";
	 * being public, a change to it redirects every later call.
	 */
	public String domain_url, base_url;
	/**
	 * Shared by every request method except AppPushSet, which builds its own.
	 */
	HttpClient client;
	private ProgressDialog mProgressDialog;
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that constructs
	 * JSON_POST; that thread must have a Looper, and all dialog work posted here runs on it.
	 */
	private Handler mHandler = new Handler();
	Activity mActivity;
	
	/**
	 * The activity supplies the content resolver for ANDROID_ID, the "PUSH" preferences and the
	 * context for both dialogs.
	 */
	public JSON_POST(Activity activity){
		mActivity = activity;
		// This client is built only to borrow its default params and scheme registry for the
		// thread-safe connection manager below.
		DefaultHttpClient single = new DefaultHttpClient();
		// The boards, dialogs and detail screens call this client from their own threads at once.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(single.getParams(), single.getConnectionManager().getSchemeRegistry()), single.getParams());
		// Both URLs end in a slash, so script names are appended to them directly.
		domain_url = "http://service-host.example/es21/";
		base_url = "http://service-host.example/es21/app/";
	}
	
	public void AppPushSet(){
		try{
		    // A local client that shadows the field, so this call never uses the shared connection
		    // pool.
		    HttpClient client = new DefaultHttpClient();
		    HttpPost post = new HttpPost("http://service-host.example/es21/app/push_set.php");

		    // Read from the "PUSH" preferences file; push_id falls back to the literal text
		    // "no_registrationId" when no registration id is stored.
		    SharedPreferences preferences = mActivity.getSharedPreferences("PUSH", Context.MODE_PRIVATE);

		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    
		    // The device's ANDROID_ID identifies it to the server; ListDetail and LikeClick send
		    // the same value.
		    String android_id = Secure.getString(mActivity.getContentResolver(),
		                  Secure.ANDROID_ID); 
		    Log.i("-------", "onRegistered: device_id="+android_id);
		    
		    // A flag that was never stored defaults to true, so a fresh install reports "Y".
		    if (preferences.getBoolean("push_yn", true)) {
		    	nameValuePairs.add(new BasicNameValuePair("push_yn", "Y"));
		    }
		    else {
		    	nameValuePairs.add(new BasicNameValuePair("push_yn", "N"));
		    	
		    }
		    
		    nameValuePairs.add(new BasicNameValuePair("device_id", android_id));
		    
		    nameValuePairs.add(new BasicNameValuePair("push_id", preferences.getString("registrationId", "no_registrationId")));
		    
		    nameValuePairs.add(new BasicNameValuePair("package", "com.norbevia.es21"));
		    post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
		    // The response is never read; a failure only prints a stack trace and shows no dialog.
		    client.execute(post);
		    // This client serves one call, so its connection is released here.
		    client.getConnectionManager().shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fire-and-forget call. The response body is read and dropped, which frees the shared
	 * client's connection for the next request; every exception is ignored, and no timeout
	 * dialog is shown.
	 */
	public void Share(String type, String board_index){
		try{
			HttpPost post = new HttpPost(base_url+"share_send.php");
				
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("board_index",board_index));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			// getParams returns the client's own params, so these settings persist on the shared
			// client and apply to every request after this one; each method sets them again
			// anyway.
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// 10000 ms gives a 10-second limit to connect and a 10-second limit between reads.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			client.execute(post).getEntity().consumeContent();
		}catch(Exception e){
		}
	}
	
	/**
	 * Sends the board type, page and sort order; the page goes as decimal text, e.g. 3 becomes
	 * "3".
	 */
	public JSONObject List(String type,int page,String sort){
		try{
			HttpPost post = new HttpPost(base_url+"list.php");
	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(page)));
			nameValuePairs.add(new BasicNameValuePair("sort",sort));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			// Reading the whole body also releases the connection; a body that is not a JSON
			// object throws JSONException, which lands in the catch and shows the network alert.
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			// This runs on the request's own thread; TimeoutDialog only posts to mHandler, so the
			// alert is built on the handler's thread.
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Fetches one entry by type and index and sends the device id with it.
	 */
	public JSONObject ListDetail(String type,String index){
		try{
			HttpPost post = new HttpPost(base_url+"list_detail.php");
			
			String android_id = Secure.getString(mActivity.getContentResolver(), Secure.ANDROID_ID);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("index",index));
			nameValuePairs.add(new BasicNameValuePair("device_id", android_id));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * likeYn is passed through to the server unchanged as like_yn, together with the device id.
	 */
	public JSONObject LikeClick(String type,String index, String likeYn){
		try{
			HttpPost post = new HttpPost(base_url+"like_click.php");
			
			String android_id = Secure.getString(mActivity.getContentResolver(), Secure.ANDROID_ID);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("index",index));
			nameValuePairs.add(new BasicNameValuePair("device_id", android_id));
			nameValuePairs.add(new BasicNameValuePair("like_yn", likeYn));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Fetches the replies of one board entry.
	 */
	public JSONObject ReList(String type,String board_index){
		try{
			HttpPost post = new HttpPost(base_url+"re_list.php");
			  
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("board_index",board_index));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Fetches the replies to one reply, identified by board_index and re_index.
	 */
	public JSONObject REReList(String type,String board_index,String re_index){
		try{
			HttpPost post = new HttpPost(base_url+"re_re_list.php");
			  
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type",type));
			nameValuePairs.add(new BasicNameValuePair("board_index",board_index));
			nameValuePairs.add(new BasicNameValuePair("re_index",re_index));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Posts a reply as multipart form data, with an optional image.
	 */
	public JSONObject ReSend(String board_index,String type,String re_writer,String re_content, Bitmap bitmap){
		try{
			HttpPost post = new HttpPost(base_url + "re_send.php");
	        
			post.setHeader("Connection", "Keep-Alive");
			post.setHeader("Accept-Charset", HTTP.UTF_8);
			// "ENCTYPE" is sent as a plain custom header; the real Content-Type, with its
			// boundary, comes from the MultipartEntity set below.
			post.setHeader("ENCTYPE", "multipart/form-data");
			
			MultipartEntity reqEntity = new MultipartEntity();
			
			// With a null bitmap no img part is added and only the text fields are sent.
			if (bitmap!=null){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect; the encoded image is
				// held fully in memory, once in bos and again in the array that toByteArray
				// returns.
				bitmap.compress(CompressFormat.PNG, 100, bos);
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
				reqEntity.addPart("img", new InputStreamBody(bis, "img.png"));
			}
			
			// Each text part is encoded as UTF-8 so that non-ASCII text such as Korean arrives
			// intact.
			reqEntity.addPart("board_index", new StringBody(board_index,Charset.forName("UTF-8")));
			reqEntity.addPart("type", new StringBody(type,Charset.forName("UTF-8")));
			reqEntity.addPart("re_writer", new StringBody(re_writer,Charset.forName("UTF-8")));
			reqEntity.addPart("re_content", new StringBody(re_content,Charset.forName("UTF-8")));
		    post.setEntity(reqEntity);
		    
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch (Exception e) {
			// Unlike the other request methods, the exception is not logged; only the alert is
			// shown.
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Same request shape as ReSend with an extra re_index part, sent to the script for replies to
	 * a reply.
	 */
	public JSONObject REReSend(String board_index,String re_index,String type,String re_re_writer,String re_re_content, Bitmap bitmap){
		
		try{
			HttpPost post = new HttpPost(base_url + "re_re_send.php");
			        
			post.setHeader("Connection", "Keep-Alive");
			post.setHeader("Accept-Charset", HTTP.UTF_8);
			post.setHeader("ENCTYPE", "multipart/form-data");
			        
			MultipartEntity reqEntity = new MultipartEntity();

			if (bitmap!=null){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.PNG, 100, bos);
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
				reqEntity.addPart("img", new InputStreamBody(bis, "img.png"));
			}
			
			reqEntity.addPart("board_index", new StringBody(board_index,Charset.forName("UTF-8")));
			reqEntity.addPart("re_index", new StringBody(re_index,Charset.forName("UTF-8")));
			reqEntity.addPart("type", new StringBody(type,Charset.forName("UTF-8")));
			// The writer and content of the reply to a reply go under the same field names,
			// re_writer and re_content, that ReSend uses.
			reqEntity.addPart("re_writer", new StringBody(re_re_writer,Charset.forName("UTF-8")));
			reqEntity.addPart("re_content", new StringBody(re_re_content,Charset.forName("UTF-8")));
		    post.setEntity(reqEntity);

			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch (Exception e) {
			TimeoutDialog();
			return null;
		}
		
	}
	
	/**
	 * Requests the notice list; it sends no fields.
	 */
	public JSONObject NoticeList(){
		try{
			HttpPost post = new HttpPost(base_url + "notice_list.php");
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            // An empty pair list encodes to an empty form body, so the POST carries no parameters.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
            HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	/**
	 * Requests the recommended-app list with an empty form body, just as NoticeList does.
	 */
	public JSONObject RecommendAppList(){
		try{
			HttpPost post = new HttpPost(base_url + "recommend_app_list.php");
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
            HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Sends ten values under fixed field names, word, divide, prayer and menu4 to menu10, and
	 * returns the server's JSON reply.
	 */
	public JSONObject NoViewCount(String word,String divide,String prayer, String menu4, String menu5, String menu6,String menu7,String menu8,String menu9,String menu10){
		try{
			HttpPost post = new HttpPost(base_url+"noview_count.php");
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("word",word));
			nameValuePairs.add(new BasicNameValuePair("divide",divide));
			nameValuePairs.add(new BasicNameValuePair("prayer",prayer));
			nameValuePairs.add(new BasicNameValuePair("menu4",menu4));
			nameValuePairs.add(new BasicNameValuePair("menu5",menu5));
			nameValuePairs.add(new BasicNameValuePair("menu6",menu6));
			nameValuePairs.add(new BasicNameValuePair("menu7",menu7));
			nameValuePairs.add(new BasicNameValuePair("menu8",menu8));
			nameValuePairs.add(new BasicNameValuePair("menu9",menu9));
			nameValuePairs.add(new BasicNameValuePair("menu10",menu10));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
		    HttpConnectionParams.setSoTimeout(params, 10000);
			HttpResponse response = client.execute(post);
			HttpEntity respEntity = response.getEntity();
			JSONObject jo = new JSONObject(EntityUtils.toString(respEntity));
			return jo;
		}catch(Exception e){
			Log.i("JSON_POST","Exception : "+e.getMessage());
			TimeoutDialog();
			return null;
		}
	}
	
	/**
	 * Shows a one-button alert on the handler's thread; it is called from the catch blocks of the
	 * request methods.
	 */
	public void TimeoutDialog(){
		// The progress dialog is checked on the calling thread at the moment of the call, not when
		// the posted runnable later runs.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Holo Light is used on API 14 and above; older devices get the default alert
					// theme.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
						// The message says the network is poor and asks the user to retry shortly;
						// the button has a null listener, so pressing it only closes the alert.
						new Builder(mActivity,AlertDialog.THEME_HOLO_LIGHT).setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.").setPositiveButton("확인", null).show();
					}else{
						new Builder(mActivity).setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.").setPositiveButton("확인", null).show();
					}
				}
			}, 250);
		}else{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
						new Builder(mActivity,AlertDialog.THEME_HOLO_LIGHT).setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.").setPositiveButton("확인", null).show();
					}else{
						new Builder(mActivity).setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.").setPositiveButton("확인", null).show();
					}
				}
			});
		}
	}
	
	/**
	 * Shows the dialog directly rather than through mHandler, so it must be called on the UI
	 * thread.
	 */
	public void LoadDialog_start(String str)
	{
		if(mProgressDialog == null){	// created only on the first call
			// On API 11 and above the activity is wrapped in a Holo Light dialog theme; older
			// devices use the activity's own theme.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog));
			}else{
				mProgressDialog = new ProgressDialog(mActivity);
			}
			// The message is applied only when the dialog is created: start("A") followed by
			// start("B") with no stop in between still shows "A".
			mProgressDialog.setMessage(str);			
			// A tap outside the dialog does not close it; cancelable is left at its default, so
			// the back key can still close it.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}else{
			mProgressDialog.show();
		}
	}

	/**
	 * Posted through mHandler, so a worker thread can call it once its request finishes.
	 */
	public void LoadDialog_stop()
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a dialog that is still showing is dismissed and cleared; a dialog
					// hidden some other way stays referenced, and LoadDialog_start will show it
					// again.
					if (mProgressDialog!=null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						// Clearing the field makes the next LoadDialog_start build a fresh dialog
						// carrying its new message.
						mProgressDialog=null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns false when no dialog has been created or after LoadDialog_stop has cleared it.
	 */
	public boolean isLoadDialog() {
		if (mProgressDialog == null)
			return false;
		else
			return mProgressDialog.isShowing();
	}
	
}

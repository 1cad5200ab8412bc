package com.norbevia.es21;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GCMIntentService extends GCMBaseIntentService
{  
    //구글클라우드 접속을 위한 프로젝트ID
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    //로그캣에 표시할 태그이름
    private static final String TAG = "GCM::Service";

	/**
	 * Sets the sender id.
	 */
	public GCMIntentService()
	{
	    // The base class registers with this sender ID.
	    super(SENDER_ID);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // start foreground service
	    startForeground(1, new Notification());
	}
	
    /**
     * Called when the device has been registered.
     * @param context the Context
     * @param registrationId the registration ID
     */
    @Override
    protected void onRegistered(final Context context, final String registrationId)
    {
    	// 디바이스ID와 푸시아이디를 서버로 전송
        Thread thread = new Thread(new Runnable() {
            // The POST runs on its own thread. Any failure is only printed, and there is no retry,
            // so the server can miss a registration.
            public void run() {
                try {
        			HttpClient httpClient	= new DefaultHttpClient();
        			HttpPost httpPost		= new HttpPost("https://app.example/es21/app/push_set.php");
        			
        			// 푸시 아이디 저장 
        			SharedPreferences pref			= getSharedPreferences("PUSH", MODE_PRIVATE);
        			SharedPreferences.Editor editor	= pref.edit();
        			
        			// The ID is committed to preferences before the POST, so it is kept even if
        			// the network call fails.
        			editor.putString("registrationId", registrationId);
        			editor.commit();

        			List<NameValuePair> params	= new ArrayList<NameValuePair>();

        			String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        			// If "push_yn" was never stored, push counts as enabled and "Y" is sent.
        			if(pref.getBoolean("push_yn", true)){
        				params.add(new BasicNameValuePair("push_yn", "Y"));//push_yn  true:사용 false:사용하지 않음.
        			} else {
        				params.add(new BasicNameValuePair("push_yn", "N"));//push_yn  true:사용 false:사용하지 않음.
        			}

        			params.add(new BasicNameValuePair("device_id", device_id));//device_id Android ID
        			
        			Log.i(TAG, "onRegistered: registrationId=" + registrationId);
        			Log.i(TAG, "onRegistered: device_id=" + device_id);

        			params.add(new BasicNameValuePair("push_id", registrationId));//push_id 구글 푸시 ID
        			params.add(new BasicNameValuePair("package", "com.norbevia.es21"));//package 앱 패키지명

        			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 

        			httpClient.execute(httpPost);
        			// This client serves one call, so its connection is released here.
        			httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Called when the device has been unregistered.
     * @param context the Context
     * @param registrationId the registration ID
     */
    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
    	Log.i(TAG, "onUnregistered: registrationId=" + registrationId);
    }

    /**
     * Called when a cloud message has been received.
     * @param context the Context
     * @param intent the intent carrying the message
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	
        // 수신 인텐트가 아니면 무시한다
        if(!intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            return;
        }
    	
        try
        {
    		
        	// 기존에 떠있는 팝업창이 있으면 닫는다.
            if(GCMDialogActivity.mContext != null)
                ((GCMDialogActivity) GCMDialogActivity.mContext).finish();
            
        	Intent msgIntent = new Intent();
        	
        	// Both branches set the same flags, so the foreground check does not change how the
        	// dialog is launched.
        	if (isApplicationInBackground(context))
        	{
        		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	} else {
        		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	}
        	// The explicit component pins the dialog to this package's GCMDialogActivity.
        	msgIntent.setComponent(new ComponentName("com.norbevia.es21", "com.norbevia.es21.GCMDialogActivity"));
        	msgIntent.putExtra("title", getText(R.string.app_name));
        	// The message extra is URL-decoded as EUC-KR, so the server must encode it that way. A
        	// missing "message" extra throws a NullPointerException, which this catch block does
        	// not handle.
        	msgIntent.putExtra("msg", URLDecoder.decode(intent.getStringExtra("message"), "EUC-KR"));
        	msgIntent.putExtra("push_img", intent.getStringExtra("push_img"));
        	msgIntent.putExtra("board_type", intent.getStringExtra("board_type"));
        	msgIntent.putExtra("board_index", intent.getStringExtra("board_index"));
        	// A message without "push_type" is treated as type "A".
        	if(intent.getStringExtra("push_type") != null){
            	msgIntent.putExtra("push_type", intent.getStringExtra("push_type"));
        	} else {
            	msgIntent.putExtra("push_type", "A");
        	}
        	startActivity(msgIntent);     	
        } catch(UnsupportedEncodingException e){
        	e.printStackTrace();
        }
    }

    /**
     * Called on an error.
     * @param context the Context
     * @param errorId the error ID
     */
    @Override
    protected void onError(Context context, String errorId)
    {
        Log.e(TAG, "onError: errorId=" + errorId);
    }

    // Returns true when the top running task belongs to another package.
	public static boolean isApplicationInBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the single most recent task is examined.
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    // If no task is returned, the app counts as in the foreground and the method returns
	    // false.
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }   
	    return false;
	}
	
}

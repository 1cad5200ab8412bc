/*
 * Shows an incoming push message, whose title, msg, push_img, board_type, board_index, push_type
 * and screen_off come as intent extras. onCreate clears the app's notifications, shows the window
 * over the lock screen, sounds and vibrates, then builds an intent that opens MainActivity if
 * MainActivity.mContext is set and LoadingActivity otherwise. A push without an image is handled
 * at once: a text dialog (except for type "B") and a notification. A push with an image downloads
 * the picture and the unread count on a background thread, then on the UI thread shows the image
 * dialog (except for type "B"), the notification and a launcher badge. For type "B" the activity
 * finishes right after onCreate, so only the notification remains.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "InflateParams" })
public class GCMDialogActivity extends Activity {
	
	// Static reference to the running instance, set in onCreate; ImageAlert uses it to get the
	// layout inflater.
	public static Context mContext;
	JSON_POST json_post;
	
	// Prefix that push_img is appended to when the image is downloaded.
	String domain="http://push-server.example/es21/";
	
	String push_img,board_type,board_index,push_type;
	Handler mHandler = new Handler();
	Bitmap push_img_bitmap;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext=this;
        
        json_post=new JSON_POST(this);
        push_img			=getIntent().getStringExtra("push_img");
        // A message that carries no image field is a text push, like one with an empty image.
        if(push_img==null) {push_img="";}
  		board_type		=getIntent().getStringExtra("board_type");
  		board_index		=getIntent().getStringExtra("board_index");
  		push_type		=getIntent().getStringExtra("push_type");
  		
  		NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Clears the app's earlier notifications before the new one is posted.
		notificationmanager.cancelAll();
		
		Window window = this.getWindow();
		
		// Lets this window appear over the lock screen and dismiss a non-secure keyguard.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// A true screen_off extra leaves the screen off; otherwise the window also turns it on.
		boolean screen_off=getIntent().getBooleanExtra("screen_off", false);
	  	if(!screen_off)
	  	{window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);}
	  	
	  	AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	
	  	// The ringer mode is read once here and captured for the posted runnable.
	  	final int mode = mAudioManager.getRingerMode();
	  	
	  	final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
		Handler DelayHandler = new Handler();
        // Posted to the UI thread's queue, so the sound and vibration run after onCreate returns.
        DelayHandler.post(new Runnable()
		{	
			public void run()
			{
				
				if(mode == AudioManager.RINGER_MODE_NORMAL)//소리 모드일 때만 알림음 재생
				{
					Uri notification = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),  RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
					ringtone.play();
				}
				// Vibrates for 500 ms in every ringer mode, silent included.
				vibe.vibrate(500);
			}	
		});	
  		
  		
  		final Intent intent_noti = new Intent();  			
		// MainActivity.mContext is non-null only while the main screen exists; otherwise the app
		// is started through its loading screen.
		if(MainActivity.mContext==null)
		{
			intent_noti.setClassName("com.norbevia.es21","com.norbevia.es21.LoadingActivity");
		}
		else
		{
			intent_noti.setClassName("com.norbevia.es21","com.norbevia.es21.MainActivity");
		}
		// CLEAR_TOP removes activities above an existing instance of the target, so that instance
		// comes to the front with the board extras.
		intent_noti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent_noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent_noti.putExtra("board_type", board_type);
		intent_noti.putExtra("board_index", board_index);

		
 
		// Without an image the plain text dialog (not for type "B") and notification are shown at
		// once and the badge is not updated.
		if(push_img.length()==0)
		{
			if(!push_type.equals("B")) {Alert(intent_noti);}
			Noti(intent_noti);
		}
		
		else
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Returns null if the download or decoding fails; the dialog then shows no
					// picture and the notification gets a null big picture.
					push_img_bitmap=GetImageFromURL(domain+push_img);
				
					// Sends the last-seen value stored for each menu ("divide" is written by
					// DivideLayout); the reply's "Count" becomes the badge number.
					SharedPreferences preferences=getSharedPreferences("SaveLast", MODE_PRIVATE);
					final JSONObject noviewcount=json_post.NoViewCount(
														preferences.getString("word", ""),
														preferences.getString("divide", ""),
														preferences.getString("prayer", ""),
														preferences.getString("menu4", ""),
														preferences.getString("menu5", ""),														
														preferences.getString("menu6", ""),
														preferences.getString("menu7", ""),
														preferences.getString("menu8", ""),
														preferences.getString("menu9", ""),
														preferences.getString("menu10", ""));
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(push_type.equals("B"))
							{
								Noti(intent_noti);
							}
							else
							{
									
								ImageAlert(intent_noti);
								Noti(intent_noti);
							}
							
							// A missing reply or missing "Count" falls back to a badge of 1.
							if(noviewcount==null) {BadgeSet(1);}
							else{try {BadgeSet(noviewcount.getInt("Count"));} catch (JSONException e) {BadgeSet(1); e.printStackTrace();}}
						}
					});
				
				}
			}).start();

		}
		
		if(push_type.equals("B")) {finish();}
        
    }
    
    @SuppressLint("WrongConstant")
	public void BadgeSet(int count)
	{
  		// Badge broadcast carrying the count and the launcher activity, for launchers that handle
  		// this action.
  		Intent intent= new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count",count);
		intent.putExtra("badge_count_package_name","com.norbevia.es21");
		intent.putExtra("badge_count_class_name", "com.norbevia.es21.LoadingActivity");
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// Lets receivers in stopped packages receive the broadcast as well.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
	
		sendBroadcast(intent);
  	}
 	 	
    public void Alert(final Intent intent_noti)
	{
		AlertDialog.Builder containerDialog = null;
		// From API 14 on, the dialog uses the holo light theme; older versions get the default
		// theme.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			containerDialog = new AlertDialog.Builder(GCMDialogActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT); 
		}
		else
		{
			containerDialog = new AlertDialog.Builder(this); 
		}
		containerDialog.setIcon(R.drawable.ic_launcher);
		containerDialog.setTitle(getIntent().getStringExtra("title"));
		containerDialog.setMessage(getIntent().getStringExtra("msg")); 	
	 	// Confirm closes this activity, opens the target screen and clears the notifications;
	 	// cancel only closes this activity and leaves the notification.
	 	containerDialog.setPositiveButton("확인",  new DialogInterface.OnClickListener() { 
	 		public void onClick(DialogInterface dialog, int which) 
	 		{
	 			GCMDialogActivity.this.finish();
	 			startActivity(intent_noti);
	 			NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	 			notificationmanager.cancelAll();
		    }
	 	});
	 
	 	containerDialog.setNegativeButton("취소",  new DialogInterface.OnClickListener()
	 	{
	 		public void onClick(DialogInterface dialog, int which) 
	 		{
	 			GCMDialogActivity.this.finish();
		    }
	 	});
	 	AlertDialog alertDialog = containerDialog.create();
	 	// Not cancelable, so back and outside touches do not dismiss it; the user must press a
	 	// button.
	 	alertDialog.setCancelable(false);
	 	alertDialog.show();
	}
    
    public void ImageAlert(final Intent intent_noti)
	{
		View layout = ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_item, null);
		TextView msg = layout.findViewById(R.id.text);
		msg.setText(getIntent().getStringExtra("msg"));
		
		// Black text suits the holo light dialog used from API 14 on, white the default dialog
		// used before it.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{msg.setTextColor(Color.parseColor("#000000"));}
		else
		{msg.setTextColor(Color.parseColor("#FFFFFF"));}
		
		
		ImageView img = layout.findViewById(R.id.img);
		img.setImageBitmap(push_img_bitmap);
		
		AlertDialog.Builder containerDialog = null;
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			containerDialog = new AlertDialog.Builder(GCMDialogActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT); 
		}
		else
		{
			containerDialog = new AlertDialog.Builder(this); 
		}
		containerDialog.setView(layout);
		containerDialog.setIcon(R.drawable.ic_launcher);
		containerDialog.setTitle(getIntent().getStringExtra("title"));
	
	 	containerDialog.setPositiveButton("확인",  new DialogInterface.OnClickListener() { 
	 		public void onClick(DialogInterface dialog, int which) 
	 		{
	 			GCMDialogActivity.this.finish();
	 			startActivity(intent_noti);
	 			NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	 			notificationmanager.cancelAll();
		    }
	 	});
	 
	 	containerDialog.setNegativeButton("취소",  new DialogInterface.OnClickListener()
	 	{
	 		public void onClick(DialogInterface dialog, int which) 
	 		{
	 			GCMDialogActivity.this.finish();
		    }
	 	});
	 	AlertDialog alertDialog = containerDialog.create();
	 	alertDialog.setCancelable(false);
	 	alertDialog.show();
	}

    @SuppressLint("WrongConstant")
	public void Noti(final Intent intent_noti)
	{
		// Math.random() is in [0, 1), so this gives 1 to 45; a new notification that draws an id
		// still on screen replaces it.
		int notificationId =(int)((Math.random() * 45)+1);// 1 ~ 45 사이의 알림 id
		
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder builder=null;
		
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From API 26 a channel is required; creating one whose id already exists does not add
			// a second channel.
			@SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel("es21", "es21_Noti", NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(channel);
			builder=new NotificationCompat.Builder(getApplicationContext(),channel.getId());
		}
		else
		{
			builder=new NotificationCompat.Builder(getApplicationContext());
		}
		
		builder.setTicker(getIntent().getStringExtra("msg"));
		builder.setContentTitle(getIntent().getStringExtra("title"));
		builder.setContentText(getIntent().getStringExtra("msg"));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(largeIcon);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent_noti,Intent.FLAG_ACTIVITY_NEW_TASK));
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		
		// The big-picture style is always used; the picture is set only when the push named an
		// image.
		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
		if(push_img.length()!=0){bigPictureStyle.bigPicture(push_img_bitmap);}
				
		bigPictureStyle.setBigContentTitle(getIntent().getStringExtra("title"));
		bigPictureStyle.setSummaryText(getIntent().getStringExtra("msg"));
		
		mNotificationManager.notify(notificationId, bigPictureStyle.build());
	}
    
    // Blocking download, called here from a background thread. Any exception, or a stream
    // BitmapFactory cannot decode, yields null.
    public Bitmap GetImageFromURL(String url) {
	    Bitmap bm = null;
	    try 
	    {
	        URL aURL = new URL(url);
	        URLConnection conn = aURL.openConnection();
	        conn.connect();
	        int contentLength = conn.getContentLength();
	        // The stream buffer is sized from the reported content length, when the server reports one.
	        BufferedInputStream is = contentLength > 0 ? new BufferedInputStream(conn.getInputStream(), contentLength) : new BufferedInputStream(conn.getInputStream());
	        bm = BitmapFactory.decodeStream(is);
	        is.close();
	    } catch (Exception e) { e.printStackTrace();}
	    return bm;
	}
}

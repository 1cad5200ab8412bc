package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Start screen. It shows an interstitial ad and opens MainActivity once that ad is closed, or has
 * failed to load, passing along any board reference it received.
 */
public class LoadingActivity extends Activity {
	
	private InterstitialAd mInterstitialAd;
	String board_type, board_index;
	
    @Override
    @SuppressLint("WrongConstant")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

		// This broadcast resets the launcher badge count to 0 for this package. Launchers that do
		// not listen for it simply ignore it.
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", 0); // 숫자
		badgeIntent.putExtra("badge_count_package_name","com.norbevia.es21");  // 앱패키지명
		badgeIntent.putExtra("badge_count_class_name", "com.norbevia.es21.LoadingActivity"); // 런처액티비티명
		if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD_MR1) 
			badgeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.sendBroadcast(badgeIntent);
    	
        // The values read from the intent extras are replaced when the intent carries a data URI.
        // A URI without these query parameters sets both values to null.
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");
        if(getIntent() != null){
        	Uri uri = getIntent().getData();
        	if (uri != null){
        		board_type = uri.getQueryParameter("board_type");
        		board_index = uri.getQueryParameter("board_index");
        	}
        }
        
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, not only the one that opened it.
		notificationManager.cancelAll();
		
		//GCM-----------------------------------------------------------------------------------------
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		
        mInterstitialAd = new InterstitialAd(this); 
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.start_banner_id)); 
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The listener is set after loadAd is called. Navigation happens in onAdClosed, which an ad
        // that fails to load (no network, no fill) goes to at once.
        mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mInterstitialAd.show(); // 광고가 로드되면 인터스티셜 광고 보여줌
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				onAdClosed();
			}
			@Override
			public void onAdClosed(){
				super.onAdClosed();
				Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 태스크 중에서 상위에 있는 모든 액티비티를 없앤후 새 액티비티로 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 새로운 액티비티가 최상위가 되도록 한다.
				intent.putExtra("board_type", board_type);
				intent.putExtra("board_index", board_index);
				startActivity(intent);
			}
		});
    }
    
    /**
     * Finishing on stop removes this screen from the back stack once MainActivity covers it, so
     * Back cannot return to it.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	finish();
    }
    
    @Override
    public void onBackPressed() {
    	finish();
    }
    
}

/*
 * Settings screen that opens the notice screen, starts an email inquiry, shows the app's version
 * name and toggles push notifications. The push flag is stored in the private SharedPreferences
 * file "PUSH" under "push_yn". The toggle image's tag mirrors it as "Y" or "N": onCreate sets the
 * tag from the stored value and onClick reads it back. Each toggle writes the new flag first and
 * then runs JSON_POST.AppPushSet on a background thread.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class SettingActivity extends Activity implements View.OnClickListener {

	// 현재 뷰 객체
	CustomButton back_btn;
	LinearLayout setting_btn_01, setting_btn_02;
	ImageView push_btn;
	TextView ver_text;
	/**
	 * Created in onCreate with this activity and used only from the thread that PushSet starts.
	 */
	JSON_POST json_post;

	// 푸시여부
	SharedPreferences preference;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		json_post = new JSON_POST(this);

		// Push
		preference = getSharedPreferences("PUSH", MODE_PRIVATE);

		// 초기화
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		setting_btn_01 = findViewById(R.id.setting_btn_01);
		setting_btn_02 = findViewById(R.id.setting_btn_02);
		setting_btn_01.setOnClickListener(this);
		setting_btn_02.setOnClickListener(this);

		ver_text = findViewById(R.id.ver_text);
		push_btn = findViewById(R.id.push_btn);
		push_btn.setOnClickListener(this);

		// The default of true means a device with no saved value shows push as on. The tag keeps
		// the current state so onClick can pass it on without rereading preferences.
		if (preference.getBoolean("push_yn", true)) {
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
		} else {
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
		}

		// UI 초기화
		InitView();

	}

	/**
	 * If the package lookup throws, the stack trace is printed and ver_text keeps whatever text
	 * the layout gives it.
	 */
	public void InitView() {

		// 버전 정보
		PackageInfo pi;

		try {

			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver_text.setText("현재 : " + pi.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;

		case R.id.setting_btn_01:
			intent = new Intent(this, NoticActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in_r,
					R.anim.activity_no_change);
			break;

		case R.id.setting_btn_02:
			EmailSend();
			break;

		case R.id.push_btn:
			// The tag holds the state before the tap, so "Y" turns push off and any other value
			// turns it on.
			onPushSet(push_btn.getTag().toString());
			break;
		}

	}

	// 이메일 발송
	public void EmailSend() {

		// startActivity throws when no app handles a plain-text ACTION_SEND, and the catch turns
		// that into an alert instead of a crash.
		try {

			final Intent email = new Intent(android.content.Intent.ACTION_SEND);
			String[] to = { "contact@mail.example" };
			email.setType("text/plain");
			email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"[필수앱가이드 문의]");
			startActivity(email);

		} catch (Exception e) {

			Dialog("Email을 사용 불가능한 기기입니다.");

		}

	}

	// 푸시 설정
	public void onPushSet(String mode) {

		if (mode.equals("Y")) {

			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);

			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", false);
			// commit writes synchronously, so the new value is already stored when PushSet starts
			// its thread.
			editor.commit();

			PushSet();

		} else {

			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);

			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", true);
			editor.commit();

			PushSet();
		}

	}

	// 푸시설정 업데이트
	public void PushSet() {

		// The call runs off the main thread, and nothing reports its outcome back to this screen.
		new Thread(new Runnable() {
			public void run() {

				json_post.AppPushSet();

			}
		}).start();

	}

	@Override
	public void onBackPressed() {

		finish();
		overridePendingTransition(R.anim.activity_no_change,
				R.anim.activity_out_l);

	}

	// Dialog
	public void Dialog(String msg) {

		// On API 14 and later the builder gets the Holo light theme. Older versions use the
		// default builder with the same message and button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
			alert.setMessage(msg).setPositiveButton("확인", null).show();

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(msg).setPositiveButton("확인", null).show();
		}

	}

}

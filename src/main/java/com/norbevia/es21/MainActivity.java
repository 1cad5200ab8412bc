/*
 * Hosts a ten-tab board screen: each tab button swaps one of ten prebuilt list layouts into a
 * single container, a settings button opens the settings screen, and a launch intent carrying a
 * board type jumps straight to that tab and opens the detail screen for one entry. The shared page
 * field records the visible tab; onClick and onCreate set it, onSetTab and onDataSet act on it,
 * and onActivityResult reads it to send a returned detail result to the matching layout's
 * ItemRefresh. Back press fetches a recommended app list on a worker thread, then shows it in a
 * dialog built with ArrayAdapterFinish, from which the user can open an app link or finish the
 * activity.
 */
package com.norbevia.es21;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MainActivity extends Activity implements View.OnClickListener{

	/**
	 * Shared helper for requests and the loading dialog; onBackPressed uses it for the recommended
	 * list, and ArrayAdapterFinish reads its domain_url to build icon addresses.
	 */
	JSON_POST json_post;

	/**
	 * Static reference to the live activity, set in onCreate and onRestart and cleared in
	 * onDestroy; the back-press dialog and ArrayAdapterFinish take their context from it, so they
	 * need it to be set when they run.
	 */
	public static Context mContext;

	/**
	 * The ten tab buttons map in order to page values 0 through 9: tab_01 is 0 and tab_10 is 9.
	 */
	CustomButton setting_btn, tab_01, tab_02, tab_03, tab_04, tab_05, tab_06, tab_07, tab_08, tab_09, tab_10;

	RelativeLayout _view;

	/**
	 * One layout per tab, each built once in onCreate and kept for the activity's life, so a tab's
	 * loaded list survives switching away and back.
	 */
	WordLayout word_view;
	PrayerLayout prayer_view;
	DivideLayout divide_view;
	Menu4Layout menu4_view;
	Menu5Layout menu5_view;
	Menu6Layout menu6_view;
	Menu7Layout menu7_view;
	Menu8Layout menu8_view;
	Menu9Layout menu9_view;
	Menu10Layout menu10_view;

	/**
	 * Index of the visible tab, 0 to 9; onActivityResult relies on it to pick which layout
	 * receives the returned item.
	 */
	int page = 0;

	/**
	 * Created during construction on the main thread, so it posts work from the worker started in
	 * onBackPressed back to that thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * True when no recommended-list request is running; cleared while one is in flight so repeated
	 * back presses start only one request.
	 */
	boolean back_press = true;

	@SuppressLint("WrongConstant")
	@Override
	public void onRestart() {
		super.onRestart();

		// Points the static context back at this activity each time it returns from the stopped
		// state.
		mContext = MainActivity.this;

		// Reset the launcher icon badge count
		Intent in = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// Sends a count of 0 for this package, naming LoadingActivity as the class whose icon
		// carries the badge.
		in.putExtra("badge_count", 0);
		in.putExtra("badge_count_package_name", "com.norbevia.es21");
		in.putExtra("badge_count_class_name", "com.norbevia.es21.LoadingActivity");

		// On releases above GINGERBREAD_MR1 the flag also lets receivers in packages that are in
		// the stopped state get this broadcast.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			in.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

		sendBroadcast(in);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the static reference so it no longer keeps this finished activity reachable; code
		// reading mContext after this point sees null.
		mContext = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = MainActivity.this;

		// Created before anything else because onBackPressed and ArrayAdapterFinish both depend on
		// it.
		json_post = new JSON_POST(MainActivity.this);

		setting_btn = findViewById(R.id.setting_btn);

		tab_01 = findViewById(R.id.tab_01);
		tab_02 = findViewById(R.id.tab_02);
		tab_03 = findViewById(R.id.tab_03);
		tab_04 = findViewById(R.id.tab_04);
		tab_05 = findViewById(R.id.tab_05);
		tab_06 = findViewById(R.id.tab_06);
		tab_07 = findViewById(R.id.tab_07);
		tab_08 = findViewById(R.id.tab_08);
		tab_09 = findViewById(R.id.tab_09);
		tab_10 = findViewById(R.id.tab_10);

		// This activity handles every button; onClick tells them apart by view id.
		setting_btn.setOnClickListener(MainActivity.this);

		tab_01.setOnClickListener(MainActivity.this);
		tab_02.setOnClickListener(MainActivity.this);
		tab_03.setOnClickListener(MainActivity.this);
		tab_04.setOnClickListener(MainActivity.this);
		tab_05.setOnClickListener(MainActivity.this);
		tab_06.setOnClickListener(MainActivity.this);
		tab_07.setOnClickListener(MainActivity.this);
		tab_08.setOnClickListener(MainActivity.this);
		tab_09.setOnClickListener(MainActivity.this);
		tab_10.setOnClickListener(MainActivity.this);

		// All ten layouts are built now, even unseen ones, because onDataSet and onActivityResult
		// switch between these same instances.
		word_view = new WordLayout(MainActivity.this);
		prayer_view = new PrayerLayout(MainActivity.this);
		divide_view = new DivideLayout(MainActivity.this);
		menu4_view = new Menu4Layout(MainActivity.this);
		menu5_view = new Menu5Layout(MainActivity.this);
		menu6_view = new Menu6Layout(MainActivity.this);
		menu7_view = new Menu7Layout(MainActivity.this);
		menu8_view = new Menu8Layout(MainActivity.this);
		menu9_view = new Menu9Layout(MainActivity.this);
		menu10_view = new Menu10Layout(MainActivity.this);

		// Container that holds exactly one tab layout at a time.
		_view = findViewById(R.id._view);

		// Optional extra from the launching intent naming which board to open, such as "W" or
		// "M4"; each known code picks a page and then opens DetailView for the board_index extra.
		String type = getIntent().getStringExtra("board_type");

		// With no type, the first layout is shown and loaded but onSetTab is not called, so the
		// tab backgrounds stay as they were inflated.
		if(type == null || type.length() == 0)
		{
			_view.addView(word_view);
			word_view.InitView(word_view.sort);
		}
		else if(type.equals("W"))
		{
			// page is set before DetailView so the result from the detail screen is routed to this
			// same layout.
			page = 0;

			onSetTab(page);
			// The container is emptied before addView so it never holds two layouts.
			RemoveRootLayout();
			_view.addView(word_view);
			word_view.InitView(word_view.sort);

			// Opens the detail screen on top right away, so the list loads behind it and is in
			// place when the user comes back.
			DetailView(getIntent().getStringExtra("board_index"), "W");
		}
		else if(type.equals("P"))
		{
			page = 1;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(prayer_view);
			prayer_view.InitView(prayer_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "P");
		}
		else if(type.equals("D"))
		{
			page = 2;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(divide_view);
			divide_view.InitView(divide_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "D");
		}
		else if(type.equals("M4"))
		{
			// The M codes map to page as their number minus one: "M4" gives 3 and "M10" gives 9,
			// so a returned item for "M7" goes to menu7_view at page 6.
			page = 3;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu4_view);
			menu4_view.InitView(menu4_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M4");
		}
		else if(type.equals("M5"))
		{
			page = 4;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu5_view);
			menu5_view.InitView(menu5_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M5");
		}
		else if(type.equals("M6"))
		{
			page = 5;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu6_view);
			menu6_view.InitView(menu6_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M6");
		}
		else if(type.equals("M7"))
		{
			page = 6;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu7_view);
			menu7_view.InitView(menu7_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M7");
		}
		else if(type.equals("M8"))
		{
			page = 7;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu8_view);
			menu8_view.InitView(menu8_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M8");
		}
		else if(type.equals("M9"))
		{
			page = 8;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu9_view);
			menu9_view.InitView(menu9_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M9");
		}
		else if(type.equals("M10"))
		{
			page = 9;

			onSetTab(page);
			RemoveRootLayout();
			_view.addView(menu10_view);
			menu10_view.InitView(menu10_view.sort);

			DetailView(getIntent().getStringExtra("board_index"), "M10");
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.setting_btn:
				// Opens settings without finishing this activity, then replaces the default
				// transition with the app's own enter animation.
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
				overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
				break;

			case R.id.tab_01:
				// Each tab case sets page, then restyles the tabs before swapping the layout; both
				// calls read the same index.
				page = 0;

				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_02:
				page = 1;

				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_03:
				page = 2;

				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_04:
				page = 3;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_05:
				page = 4;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_06:
				page = 5;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_07:
				page = 6;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_08:
				page = 7;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_09:
				page = 8;
				onSetTab(page);
                onDataSet(page);
				break;

			case R.id.tab_10:
				page = 9;
				onSetTab(page);
                onDataSet(page);
				break;
		}
	}

	/**
	 * Gives the chosen tab its plain drawable and each of the other nine its _no variant; for tab
	 * 3, tab_04 gets tab_04 and the rest get their _no images. A value outside 0 to 9 matches no
	 * case and changes nothing.
	 */
	public void onSetTab(int tab)
	{
		switch (tab)
		{
			case 0:
				tab_01.setBackgroundResource(R.drawable.tab_01);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);

				break;

			case 1:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 2:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 3:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 4:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 5:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 6:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 7:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 8:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09);
				tab_10.setBackgroundResource(R.drawable.tab_10_no);
				break;


			case 9:
				tab_01.setBackgroundResource(R.drawable.tab_01_no);
				tab_02.setBackgroundResource(R.drawable.tab_02_no);
				tab_03.setBackgroundResource(R.drawable.tab_03_no);
				tab_04.setBackgroundResource(R.drawable.tab_04_no);
				tab_05.setBackgroundResource(R.drawable.tab_05_no);
				tab_06.setBackgroundResource(R.drawable.tab_06_no);
				tab_07.setBackgroundResource(R.drawable.tab_07_no);
				tab_08.setBackgroundResource(R.drawable.tab_08_no);
				tab_09.setBackgroundResource(R.drawable.tab_09_no);
				tab_10.setBackgroundResource(R.drawable.tab_10);
				break;
		}
	}

	/**
	 * Swaps the container's child to the layout for tab and calls InitView only if that layout's
	 * json_array is empty, so a tab already filled keeps its list. Opening tab 1, then tab 0, then
	 * tab 1 again calls prayer_view.InitView only the first time, provided that first load left
	 * items in its array.
	 */
	public void onDataSet(int tab)
	{
		switch (tab)
		{
			case 0:
				RemoveRootLayout();
				_view.addView(word_view);

				// An empty array counts as not loaded, so a load that returned no items is retried
				// on every visit to the tab.
				if(word_view.json_array.length() == 0)
				{
					word_view.InitView(word_view.sort);
				}
				break;

			case 1:
				RemoveRootLayout();
				_view.addView(prayer_view);

				if(prayer_view.json_array.length() == 0)
				{
					prayer_view.InitView(prayer_view.sort);
				}
				break;

			case 2:
				RemoveRootLayout();
				_view.addView(divide_view);

				if(divide_view.json_array.length() == 0)
				{
					divide_view.InitView(divide_view.sort);
				}
				break;

			case 3:
				RemoveRootLayout();
				_view.addView(menu4_view);

				if(menu4_view.json_array.length() == 0)
				{
					menu4_view.InitView(menu4_view.sort);
				}
				break;

			case 4:
				RemoveRootLayout();
				_view.addView(menu5_view);

				if(menu5_view.json_array.length() == 0)
				{
					menu5_view.InitView(menu5_view.sort);
				}
				break;

			case 5:
				RemoveRootLayout();
				_view.addView(menu6_view);

				if(menu6_view.json_array.length() == 0)
				{
					menu6_view.InitView(menu6_view.sort);
				}
				break;

			case 6:
				RemoveRootLayout();
				_view.addView(menu7_view);

				if(menu7_view.json_array.length() == 0)
				{
					menu7_view.InitView(menu7_view.sort);
				}
				break;

			case 7:
				RemoveRootLayout();
				_view.addView(menu8_view);

				if(menu8_view.json_array.length() == 0)
				{
					menu8_view.InitView(menu8_view.sort);
				}
				break;

			case 8:
				RemoveRootLayout();
				_view.addView(menu9_view);

				if(menu9_view.json_array.length() == 0)
				{
					menu9_view.InitView(menu9_view.sort);
				}
				break;

			case 9:
				RemoveRootLayout();
				_view.addView(menu10_view);

				if(menu10_view.json_array.length() == 0)
				{
					menu10_view.InitView(menu10_view.sort);
				}
				break;
		}
	}

	/**
	 * Clears the container so the next addView gets a layout with no parent; Android throws
	 * IllegalStateException when adding a view that already has one, and these tab layouts are
	 * reused.
	 */
	public void RemoveRootLayout()
	{
		if(_view.getChildCount() != 0)
		{
			_view.removeAllViews();
		}
	}

	/**
	 * Opens the detail screen for one board entry. index is the entry index and type is the board
	 * type code, such as "W" or "M4".
	 */
	public void DetailView(String index, String type)
	{
		// Started for a result so the detail screen's reply Intent comes back to onActivityResult.
		Intent in = new Intent(MainActivity.this, DetailActivity.class);
		in.putExtra("index", index);
		in.putExtra("type", type);
		startActivityForResult(in, 9999);
		overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The 9999 request code must stay equal to the one passed to startActivityForResult in
		// DetailView; any other request code is ignored here, and so is a detail screen that
		// closed with nothing loaded (no data).
		if(requestCode == 9999 && data != null)
		{
			// The returned extras index, type, like, re and sh are handed unchanged to ItemRefresh
			// of the layout for the current page; the returned type is passed through, not used to
			// choose the layout.
			switch (page)
			{
				case 0:
					word_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 1:
					prayer_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 2:
					divide_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 3:
					menu4_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 4:
					menu5_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 5:
					menu6_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 6:
					menu7_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 7:
					menu8_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 8:
					menu9_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;

				case 9:
					menu10_view.ItemRefresh(data.getStringExtra("index"), data.getStringExtra("type"), data.getStringExtra("like"), data.getStringExtra("re"), data.getStringExtra("sh"));
					break;
			}
		}
	}

	// Shows the recommended app list with an exit button instead of closing right away
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBackPressed()
	{
		// A press while a request is already running does nothing.
		if(back_press)
		{
			// The loading dialog opens before the thread starts and closes in the posted callback,
			// on both success and failure.
			json_post.LoadDialog_start("Loading..");
			back_press = false;

			new Thread(new Runnable() {
				public void run() {

					// The request runs on the worker thread, keeping the main thread free while it
					// waits.
					final JSONObject finish_object = json_post.RecommendAppList();

					// Dialogs and views may only be touched on the main thread, so the result is
					// handed back through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							json_post.LoadDialog_stop();
							// Reset before the null check so a failed request still lets the next
							// back press try again.
							back_press = true;
							// A failed request (null) has shown the network dialog instead.
							if(finish_object == null) return;

							try {
								// Expects the reply to hold its entries under "List"; a missing or
								// non-array value throws JSONException, which is logged below, and
								// no dialog appears.
								final JSONArray finish_array = finish_object.getJSONArray("List");

								ArrayAdapterFinish finish = new ArrayAdapterFinish(mContext, finish_array);

								AlertDialog.Builder alert_box;

								// Uses the Holo light theme where the two-argument builder exists,
								// and the default theme on older releases.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									alert_box = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
								else
									alert_box = new AlertDialog.Builder(mContext);

								alert_box.setTitle("추천 BEST");
								// Each row is one entry of finish_array, so which, the tapped
								// row's position, is also its array index.
								alert_box.setAdapter(finish, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
                                            Intent it = new Intent(Intent.ACTION_VIEW);
                                            it.addCategory(Intent.CATEGORY_DEFAULT);
                                            // Opens the entry's app_url with whichever app handles
                                            // that link; a missing app_url throws JSONException,
                                            // which is only logged.
                                            it.setData(Uri.parse(finish_array.getJSONObject(which).getString("app_url")));
                                            startActivity(it);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								// The positive button finishes this activity; dismissing the
								// dialog any other way leaves the screen open.
								alert_box.setPositiveButton("앱 종료", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();

							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});
				}
			}).start();
		}

	}

	/**
	 * Adapter that shows one row per element of the recommended list, reading the icon, title and
	 * subtitle from each JSON object.
	 */
	public class ArrayAdapterFinish extends BaseAdapter {

		private JSONArray finish_array;

		public ArrayAdapterFinish(Context context, JSONArray array) {
			finish_array = array;
		}

		/**
		 * Row count equals the array length; an empty array gives a dialog with only its title and
		 * button.
		 */
		public int getCount() {
			return finish_array.length();
		}

		/**
		 * Returns the position rather than the JSON object; the click listener reads finish_array
		 * by index instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates recommend_app_item only when no recycled row is given, then fills whichever
			// row it has, so each call refills the views for this position.
			if (convertView == null) {
				convertView = ((LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recommend_app_item, parent, false);
			}

			ImageView app_icon = convertView.findViewById(R.id.app_icon);
			TextView title_text = convertView.findViewById(R.id.title_text);
			TextView subtitle_text = convertView.findViewById(R.id.subtitle_text);

			try {
				// The icon address is domain_url followed by the entry's app_icon path, and
				// Picasso loads it into the image view asynchronously. A JSONException on any key
				// stops filling this row and is only logged.
				Picasso.with(mContext).load(json_post.domain_url + finish_array.getJSONObject(position).getString("app_icon")).into(app_icon);
				title_text.setText(finish_array.getJSONObject(position).getString("app_title"));
				subtitle_text.setText(finish_array.getJSONObject(position).getString("app_subtitle"));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return convertView;
		}
	}


}

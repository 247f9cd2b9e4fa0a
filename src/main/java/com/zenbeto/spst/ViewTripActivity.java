/*
 * Shows the people whose trips to the same city overlap one of the user's trips. It keeps their
 * trip and user rows in the local database and lets the user edit or delete the trip, filter the
 * list, hide people and start or answer chat requests. onResume loads the trip from the local
 * database, fills the list through updateListView and runs GetMatches, which fetches matching
 * trips from the server and stores them. GetMatches then prunes stale rows with MysteryAsync and
 * calls login, which checks Facebook friendship and the server relation for each listed user. Each
 * check writes a friend_status code into that user's row, and LazyAdapter turns the code into the
 * row's chat icon. Several tasks share activity fields such as json, success, message, pDialog and
 * cursor, and read their results back from those fields in onPostExecute.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import aws.push.SNSMobilePush;

import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphObject;
import com.facebook.widget.ProfilePictureView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.SPSTService;

import util.DBOperations;
import util.QuickAction;

/**
 * The OnItemSelectedListener methods near the end have empty bodies, so spinner selections here
 * change nothing.
 */
@SuppressLint("NewApi")
public class ViewTripActivity extends Activity implements AdapterView.OnItemSelectedListener {

	ActionBar act;
	TextView trip_title, start_date_view;
	EditText date1, date2;
	Button edit, delete;
	/**
	 * Ids passed to showDialog for the start and end date pickers; onCreateDialog switches on them
	 * to build the matching picker.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID_1 = 1;
	LinearLayout back_navigation;
	Session currentSession;
	/**
	 * Action ids of the filter quick action; its click listener maps each id to the label stored
	 * in currentFilter.
	 */
	private static final int ID_SHOW_ME_ALL = 1;
	private static final int ID_WOMEN = 2;
	private static final int ID_MEN = 3;
	private static final int ID_CREWS = 4;
	private static final int ID_FAMILIES = 5;
	/**
	 * Progress dialog shared by GetMatches, GetOverlapdate and CheckStatusOnClick; each new task
	 * replaces the reference, so a dismiss acts on whichever dialog was assigned last.
	 */
	private ProgressDialog pDialog;
	/**
	 * Runs the HTTP request of every server task and returns the parsed JSON; most tasks treat a
	 * null result as a failed request and leave success at 0.
	 */
	JSONParser jParser = new JSONParser(this);
	JSONArray users = null;
	/**
	 * Last response of GetMatches, DeleteTrips, GetOverlapdate or GetEditDates; GetMatches passes
	 * it to MysteryAsync after its fetch.
	 */
	JSONObject json;
	JSONObject json_status, json_set, json_status_onResume, friends_status;
	String message, status, message_set;
	DBOperations dbOperations;
	DateTime datetime;
	/**
	 * Result flags written in background tasks and read in their onPostExecute; possible is the
	 * overlap check's answer, 1 allowing the new dates and 0 meaning a clash.
	 */
	int success, returnId, possible;
	static int check;
	static long milliseconds, milliseconds1;
	/**
	 * Keys read from the server's JSON responses.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_POSSIBLE = "possible";
	private static final String TAG_STATUS = "status";
	private static final String TAG_RETURNID = "tripid";
	static final String TAG_RELATION = "relation_found";
	static final String TAG_USERS = "users";
	ImageView my_image, setting, hide, chat, flag, whom_image;
	Session mCurrentSession;
	Calendar tripStart, tripEnd;
	String tripIata, tripStartDate, tripEndDate, cityName, name, age,
			fav_dest, gender, purpose, kids_age, country, city,
			fbId_opposition, fbId_user;
	/**
	 * Set to the resumed instance in onResume.
	 */
	public static ViewTripActivity viewTrip;
	Cursor cursor, my_cursor;
	ListView list;
	JSONObject temp;
	int mDay, mMonth, mYear, mYearinst, mMonthinst, mDayinst;
	String mnth;
	SNSMobilePush snsobMobilePush;
	AmazonSNS sns;
	private static String url_all_trips = "http://203.0.113.10/~appuser/app/get_trip_search.php";
	private static String url_all_trips_edit = "http://203.0.113.10/~appuser/app/edit_trip.php";
	private static String url_delete_trips = "http://203.0.113.10/~appuser/app/delete_trip.php";
	private static String url_all_trips_overlap = "http://203.0.113.10/~appuser/app/get_trip_check.php";
	private static String url_all_status_check = "http://203.0.113.10/~appuser/app/check_relation.php";
	private static String url_all_status_set = "http://203.0.113.10/~appuser/app/set_relation.php";
	private static String url_hide_user = "http://203.0.113.10/~appuser/app/block_trip.php";
	private static String url_surprise = "http://203.0.113.10/~appuser/app/insert_suggestion.php";
	private static String url_send_apns = "http://203.0.113.10/~appuser/app/communicationPush.php";
	/**
	 * Field names inside each entry of a search response's users array; GetMatches copies them
	 * into local trip and user columns.
	 */
	static final String KEY_NAME = "user_name";
	static final String KEY_USER_ID = "userid";
	static final String KEY_TRIP_ID = "tripid";
	static final String KEY_TRIP_STARTDATE = "trip_startdate";
	static final String KEY_TRIP_ENDDATE = "trip_enddate";
	static final String KEY_CITY = "trip_city";
	static final String KEY_IATA = "trip_iata";
	static final String KEY_PURPOSE = "trip_purpose";
	static final String KEY_WORKGROUP = "work_group";
	static final String KEY_SPOUSE_AGE = "trip_spouse_age";
	static final String KEY_KIDS_AGE = "trip_kids_age";
	static final String KEY_FAV_DEST = "trip_fav_dest";
	static final String KEY_GENDER = "user_gender";
	static final String KEY_AGE = "user_age";
	static final String KEY_COUNTRY = "user_country";
	static final String KEY_USER_CC = "user_cc";
	static final String KEY_FB_USER_ID = "fb_user_id";
	static final String KEY_HOMETOWN = "user_hometown";
	String spouse_age, userId, userCc = "", work_group = "";
	String dialog_startdate, dialog_enddate, my_fb_id, userid_url,
			spinner, myUserIdString = "", whatToDo, myName, string, hide_by;
	String trip_id, hideBy, json_tripId;
	TextView my_name, family_ages, overlapping;
	Animation animBlink;
	ProfilePictureView profilePic;
	ArrayList<HashMap<String, String>> detailsList;
	ArrayList<String> user_ids;
	SessionTracker mSessionTracker;
	Button unhide, surprise;
	String[] hiden_users;
	Date datechanger, datechanger2;
	EditText inputSearch;
	/**
	 * Filter passed to the local user query: a quick-action label such as "Only Women", or the raw
	 * search text, whichever was set last; "All" before either is used.
	 */
	String currentFilter = "All";
	String searchString;
	LazyAdapter adapter;
	View vi;
	Bitmap bmp;
	String[] arr = { "Show me alone", "Men", "Women", "Crew", "Family" };
	String[] arr_date = { "01", "02", "03", "04", "05", "06", "07", "08", "09",
			"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
			"21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" };
	String[] arr_month = { "Jan", "Feb", "Mar", "Apr", "June", "July", "Aug",
			"Sep", "Oct", "Nov", "Dec" };
	String[] arr_year = { "2014", "2015", "2016", "2017", "2018", "2019",
			"2010" };
	HashMap<String, String> hashMap = new HashMap<String, String>();
	int sta = 0;
	ArrayList<String> purposeArrayList=new ArrayList<String>();
	ArrayList<String> fb_user_ids;
	AssetManager asset;
	Spinner sp, month, year, month2, year2;
	String whattodoArray[], month_string;
	int pos;
	/**
	 * Users still waiting for a relation check; login sets it to the total, each CheckStatus
	 * lowers it by one, and the list refreshes whenever it is a multiple of five.
	 */
	int count;
	
	/**
	 * Trip start and end as stored strings, loaded by updateDates; they feed the header, the
	 * overlap label in bindView and the GetMatches search.
	 */
	String start, end;
	/**
	 * Midnight today, computed in edit and compared with the chosen start date.
	 */
	Calendar startCalendar, endCalendar, now;
	ConnectionDetector cd;
	/**
	 * Read once in onCreate; later checks in dialogs and tasks use this stored value rather than
	 * testing the connection again.
	 */
	Boolean isInternetPresent = false;
	UserSettingActivity checked;
	/**
	 * The "hometown" preference; when true, a successful date edit also calls
	 * UserSettingActivity.async_call.
	 */
	Boolean hometown_share;
	
	Cursor intentCursor,userCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, otherwise the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_view_trip);
		act = getActionBar();
		dbOperations = new DBOperations(this);
		act.setCustomView(R.layout.actionbar_top);
		datetime = new DateTime();
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);
		act.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		// The connection state is sampled here only, and stays fixed for the life of the activity.
		cd = new ConnectionDetector(getApplicationContext());
		checked = new UserSettingActivity();
		isInternetPresent = cd.isConnectingToInternet();

		trip_title = (TextView) findViewById(R.id.trip_title);
		start_date_view = (TextView) findViewById(R.id.start_date_view);
		back_navigation = (LinearLayout) findViewById(R.id.bck_nvgtn);

		// onResume parses this id with Long.parseLong, so a user id has to be saved in the
		// preferences before this screen opens.
		myUserIdString = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("user_id", "");
		hometown_share = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("hometown", false);

		inputSearch = (EditText) findViewById(R.id.inputSearch);
		// Returns to MTCRichGraphicsActivity; CLEAR_TOP removes activities stacked above it and
		// finish closes this one.
		back_navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ViewTripActivity.this,
						MTCRichGraphicsActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		// Passed to LazyAdapter as its data list; the rows themselves are bound from the cursor.
		detailsList = new ArrayList<HashMap<String, String>>();
		// Makes the Facebook SDK log its requests, including the friendship checks in
		// facebookCheck.
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		Intent i = getIntent();
		// Id of the trip being shown; every local query and server call below uses it, and several
		// places parse it with Long.parseLong.
		trip_id = i.getStringExtra("trip_id");
		
		// Credentials come from a properties resource beside this class; on IOException the stack
		// trace is printed and sns stays null.
		try {
			sns = new AmazonSNSClient(new PropertiesCredentials(
					ViewTripActivity.class
							.getResourceAsStream("AwsCredentials.properties")));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		list = ((ListView) findViewById(R.id.list_view_trip));
		setting = (ImageView) findViewById(R.id.action_settings_trip);
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ViewTripActivity.this,
						UserSettingActivity.class);
				startActivity(i);
			}
		});

		// Five filter entries for the quick-action popup; the ids, not the display texts, decide
		// which label goes into currentFilter.
		ActionItem allItem = new ActionItem(ID_SHOW_ME_ALL, "Show me All",
				getResources().getDrawable(R.drawable.grey_4_filter));
		ActionItem womenItem = new ActionItem(ID_WOMEN, "Only Women",
				getResources().getDrawable(R.drawable.female));
		ActionItem menItem = new ActionItem(ID_MEN, "Only Men",
				getResources().getDrawable(R.drawable.male));
		ActionItem crewsItem = new ActionItem(ID_CREWS, "Only Crews",
				getResources().getDrawable(R.drawable.group));
		ActionItem familiesItem = new ActionItem(ID_FAMILIES, "Only Families",
				getResources().getDrawable(R.drawable.family));
		final QuickAction quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(allItem);
		quickAction.addActionItem(womenItem);
		quickAction.addActionItem(menItem);
		quickAction.addActionItem(crewsItem);
		quickAction.addActionItem(familiesItem);
		// Each choice replaces currentFilter with a fixed label and re-queries; the label is
		// handed unchanged to getAllUsersByTripID, and any text typed earlier is no longer
		// applied.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);
				if (actionId == ID_WOMEN) {
					currentFilter = "Only Women";
					updateListView();

				} else if (actionId == ID_MEN) {
					currentFilter = "Only Men";
					updateListView();
				} else if (actionId == ID_CREWS) {
					currentFilter = "Only Crews";
					updateListView();
				} else if (actionId == ID_FAMILIES) {
					currentFilter = "Only Families";
					updateListView();
				} else if (actionId == ID_SHOW_ME_ALL) {
					currentFilter = "All";
					updateListView();
				}
 			}
 		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		
		// Every keystroke copies the whole search text into currentFilter and re-queries,
		// replacing any quick-action label; clearing the box sets the filter to an empty string
		// rather than "All".
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				searchString = inputSearch.getText().toString();
				currentFilter = searchString;
				updateListView();
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			// Runs after onTextChanged's updateListView, which hides the box when no rows match;
			// showing it again here keeps a search that matches nobody editable.
			public void afterTextChanged(Editable arg0) {
				inputSearch.setVisibility(View.VISIBLE);
				inputSearch.setFocusable(true);
				inputSearch.setCursorVisible(true);
			}
		});

		ImageView imageView = (ImageView) findViewById(R.id.action_filter);
		// Opens the filter popup anchored on the tapped icon.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});
		
		// Draws each divider as a horizontal fade from transparent to white and back, one pixel
		// high.
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT }));
		list.setDividerHeight(1);

		@SuppressWarnings("unused")
		ArrayAdapter<String> adapter_purpose = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.spinner_item, arr);
		// Keeps the keyboard closed when the screen opens, even though the search box can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Reloads this trip's row from the local database into start, end, cityName, whatToDo and
	 * hideBy; when no row exists for trip_id these fields keep their earlier values. The cursor is
	 * closed in both cases.
	 */
	void updateDates() {
		intentCursor = dbOperations.getTripByTripID(Long.parseLong(trip_id));
		if ((intentCursor.getCount() > 0) && intentCursor.moveToNext()) {
			start = intentCursor.getString(intentCursor
					.getColumnIndexOrThrow("start_date"));
			end = intentCursor.getString(intentCursor
					.getColumnIndexOrThrow("end_date"));
			cityName = intentCursor.getString(intentCursor
					.getColumnIndexOrThrow("city"));
			whatToDo = intentCursor.getString(intentCursor
					.getColumnIndexOrThrow("purpose"));
			hideBy = intentCursor.getString(intentCursor
					.getColumnIndexOrThrow("hide_by"));
			// hide_by holds comma-separated user ids; for example "12,40" splits into {"12",
			// "40"}.
			hiden_users = new String[50];
			if (hideBy != null) {
				hiden_users = hideBy.split(",");
			}
		}
		intentCursor.close();
		// purpose is comma-separated too; for example "a,b" gives {"a", "b"}, which updateListView
		// and login pass to the user queries.
		whattodoArray = whatToDo.split(",");

	}

	/**
	 * Loads flags/<code>.png from the app's assets, so code "fr" reads flags/fr.png; returns null
	 * when the asset is missing or unreadable. The bitmap is also kept in the bmp field.
	 */
	public Bitmap getBitmap(String str) {
		asset = getAssets();
		try {
			InputStream in = asset.open("flags/" + str + ".png");
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the local "data_changed" broadcast while the screen is in front; onPause
		// unregisters the same receiver, keeping the two calls paired.
		IntentFilter inF = new IntentFilter("data_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				dataChangeReceiver, inF);
		
		// Static markers that this instance is the resumed one; onPause clears isActive again.
		viewTrip = this;
		isActive = true;
		// Has to run before the header and list code below, which read start, end, cityName and
		// whattodoArray.
		updateDates();
		trip_title.setText(cityName);
		// The header reads like "3 Mar 2015   -  10 Mar 2015", with month names from the default
		// locale.
		tripStart = datetime.stringToCalendar(start);
		tripEnd = datetime.stringToCalendar(end);
		start_date_view.setText(tripStart.get(Calendar.DATE) + " "
				+ tripStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ " " + tripStart.get(Calendar.YEAR) + "   -  " + tripEnd.get(Calendar.DATE)
				+ " "
				+ tripEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ " " + tripEnd.get(Calendar.YEAR));

		// The cursor stays open in my_cursor because a chat click later reads the user's own
		// user_chat_id from it.
		my_cursor = dbOperations.getUser(Long.parseLong(myUserIdString));
		if (my_cursor.getCount() > 0 && my_cursor.moveToFirst()) {
			myName = my_cursor.getString(my_cursor.getColumnIndexOrThrow("name"));
		}

		// onResume runs on the UI thread, so runOnUiThread executes the query immediately and
		// cursor is already set when the loop below reads it.
		updateListView();
		user_ids = new ArrayList<String>();
		fb_user_ids = new ArrayList<String>();
		// Walks the list cursor from its first row, count times, collecting each listed user's id
		// and Facebook id.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			for (int j = 0; j < cursor.getCount(); j++) {
				user_ids.add(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
				fb_user_ids.add(cursor.getString(cursor.getColumnIndexOrThrow("fb_user_id")));
				cursor.moveToNext();
			}
		}
		
		if (!isInternetPresent) {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		} else {
			// The server refresh is skipped when offline; the list then shows only what is already
			// stored locally.
			new GetMatches().execute();
		}

		// Refreshes once more after starting GetMatches; the fetched data arrives later through
		// GetMatches.onPostExecute.
		updateListView();
	}

	/**
	 * True between onResume and onPause, so other components can tell whether this screen is in
	 * front.
	 */
	public static boolean isActive = false;

	@Override
	protected void onPause() {
		System.gc();
		super.onPause();
		isActive = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				dataChangeReceiver);
	}

	/**
	 * Any "data_changed" broadcast simply re-queries and redraws the list.
	 */
	private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			updateListView();
		}
	};

	/**
	 * Re-queries this trip's users with currentFilter and whattodoArray and shows them; the first
	 * call creates LazyAdapter and later calls swap in the new cursor. Posting to the UI thread
	 * lets background callbacks call this too. The search box is hidden when the query returns no
	 * rows.
	 */
	public void updateListView() {
		runOnUiThread(new Runnable() {
			public void run() {
				cursor = dbOperations.getAllUsersByTripID(
						Long.parseLong(trip_id), currentFilter, whattodoArray,
						"0");
				if (cursor != null) {
					if (list.getAdapter() == null) {
						adapter = new LazyAdapter(ViewTripActivity.this,
								detailsList, cursor);
						list.setAdapter(adapter);
					} else {
						((LazyAdapter) list.getAdapter())
								.updateCursor(cursor);
					}
					if (list.getCount() == 0) {
						inputSearch.setVisibility(View.GONE);
					} else {
						inputSearch.setVisibility(View.VISIBLE);
					}
				}
			}

		});
	}

	/**
	 * Opens a dialog with the trip's current dates; tapping either field opens a date picker that
	 * writes straight into tripStart or tripEnd. OK validates the dates and starts GetOverlapdate,
	 * which leads to GetEditDates when the server allows them.
	 */
	void edit() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompt, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);

		date1 = (EditText) promptsView.findViewById(R.id.date1);
		date2 = (EditText) promptsView.findViewById(R.id.date2);
		 
		 // now becomes today at 00:00:00.000 in the default zone; HOUR_OF_DAY, set last, decides
		 // the hour whatever the AM/PM field holds.
		 now = Calendar.getInstance(TimeZone.getDefault());
		 now.set(Calendar.HOUR, 0);
		 now.set(Calendar.MINUTE, 0);
		 now.set(Calendar.SECOND, 0);
		 now.set(Calendar.HOUR_OF_DAY, 0);
		 now.set(Calendar.MILLISECOND, 0);

		final Calendar c = Calendar.getInstance();
		// Picker start values come from the trip dates; Calendar months are 0-based, as
		// DatePickerDialog expects.
		mYear = tripStart.get(Calendar.YEAR);
		mMonth = tripStart.get(Calendar.MONTH);
		mDay = tripStart.get(Calendar.DATE);
		
		mYearinst = tripEnd.get(Calendar.YEAR);
		mMonthinst = tripEnd.get(Calendar.MONTH);
		mDayinst = tripEnd.get(Calendar.DATE);


		// display the trip dates
		date1.setText(tripStart.get(Calendar.DATE) + " " + tripStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ " " + tripStart.get(Calendar.YEAR));
		date2.setText(tripEnd.get(Calendar.DATE) + " " + tripEnd.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ " " + tripEnd.get(Calendar.YEAR));

		date1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		date2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID_1);
			}
		});

		alertDialogBuilder
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog_startdate = date1.getText().toString();
						dialog_enddate = date2.getText().toString();
						
						// Checks run in order: a start before today, an end before the start
						// (compareTo gives -1), then connectivity, and only when all pass is the
						// server asked. The pickers have already written into tripStart and
						// tripEnd, which onResume reloads from the database.
						if (tripStart.compareTo(now) < 0) {
								Toast.makeText(getApplicationContext(),
										"You can not start trips from past dates", Toast.LENGTH_LONG).show();
						} else if(tripEnd.compareTo(tripStart) == -1){
							Toast.makeText(getApplicationContext(),
										"EndDate can not come before StartDate",
										Toast.LENGTH_LONG).show();
						}
						else if (!isInternetPresent) {
							Toast.makeText(getApplicationContext(),
									"No Internet Connection",
									Toast.LENGTH_SHORT).show();
						}
						 else {
							 new GetOverlapdate().execute();
							dialog.cancel();
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	// update the date in the date caption textview
	private void updateDisplay() {
		// mMonth is 0-based, so 1 is added before getMonth; mDay 5, mMonth 2 and mYear 2015 show
		// "5-Mar-2015 ".
		mnth = getMonth(mMonth + 1);
		date1.setText(new StringBuilder().append(mDay).append("-")
				.append(mnth).append("-").append(mYear).append(" "));
	}
	private void updateDisplay_endDate() {
		// Same form for the end date, built from the mYearinst, mMonthinst and mDayinst picker
		// values.
		mnth = getMonth(mMonthinst + 1);
		date2.setText(new StringBuilder().append(mDayinst).append("-")
				.append(mnth).append("-").append(mYearinst).append(" "));
	}

	/**
	 * Confirms deletion and cannot be dismissed with back. Delete starts DeleteTrips when online,
	 * then returns to MTCRichGraphicsActivity and finishes at once without waiting, so the
	 * server's answer appears as a toast after this screen has closed.
	 */
	void delete() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompt_delete, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (!isInternetPresent) {
							Toast.makeText(getApplicationContext(),
									"No Internet Connection",
									Toast.LENGTH_SHORT).show();
						} else {

							new DeleteTrips().execute();

						}
						Intent i = new Intent(ViewTripActivity.this,
								MTCRichGraphicsActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}

				}).setNegativeButton("Do nothing", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_trip, menu);
		// MTCRichGraphicsActivity.check 1 hides unhide, edit and delete, while 0 shows them; the
		// gift list entry is hidden in both cases, and any other value leaves the menu as
		// inflated.
		MenuItem unhide = menu.findItem(R.id.action_unhide_view);
		MenuItem edit = menu.findItem(R.id.action_edit_view);
		MenuItem delete = menu.findItem(R.id.action_delete_view);
		MenuItem gift_list=menu.findItem(R.id.action_gift_list);

		if (MTCRichGraphicsActivity.check == 1) {
			unhide.setVisible(false);
			edit.setVisible(false);
			delete.setVisible(false);
			gift_list.setVisible(false);

		} else if (MTCRichGraphicsActivity.check == 0) {
			unhide.setVisible(true);
			edit.setVisible(true);
			delete.setVisible(true);
			gift_list.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Both home ids return to MTCRichGraphicsActivity with CLEAR_TOP but, unlike the back
		// area, do not call finish here.
		case android.R.id.home:
			Intent intent = new Intent(this, MTCRichGraphicsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.home:
			Intent i = new Intent(ViewTripActivity.this,
					MTCRichGraphicsActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.action_edit_view:
			edit();
			break;
		case R.id.action_delete_view:
			delete();
			break;
		// Opens UnhideActivity for this trip, where hidden users can be restored.
		case R.id.action_unhide_view:
			Intent intent1=new Intent(this,UnhideActivity.class).putExtra("trip_id", trip_id);
			startActivity(intent1);
			break;
		case R.id.action_gift_list:
			Intent i1 = new Intent(this,SurpriseActivity.class)
			.putExtra("trip_id", trip_id);
			startActivity(i1);
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Maps 1 to 12 to the short names written below and caches the result in month_string; any
	 * other number returns the previous call's value, or null if there was none.
	 */
	String getMonth(int i) {
		switch (i) {
		case 1:
			month_string = "Jan";
			return month_string;
		case 2:
			month_string = "Feb";
			return month_string;
		case 3:
			month_string = "Mar";
			return month_string;
		case 4:
			month_string = "Apr";
			return month_string;
		case 5:
			month_string = "May";
			return month_string;
		case 6:
			month_string = "June";
			return month_string;
		case 7:
			month_string = "July";
			return month_string;
		case 8:
			month_string = "Aug";
			return month_string;
		case 9:
			month_string = "Sep";
			return month_string;
		case 10:
			month_string = "Oct";
			return month_string;
		case 11:
			month_string = "Nov";
			return month_string;
		case 12:
			month_string = "Dec";
			return month_string;
		}
		return month_string;
	}

	/**
	 * showDialog builds each id's dialog once and reuses it afterwards, so these initial dates
	 * apply only on the first opening; later openings show the picker as it was last left.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		case DATE_DIALOG_ID_1:
			return new DatePickerDialog(this, mDateSetListener_end, mYearinst, mMonthinst,
					mDayinst);
		}
		return null;
	}

	/**
	 * Stores the picked start date and moves tripStart to it at 00:00:00; updateDisplay then
	 * replaces the " - " text set just before with the dash-joined form.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			mnth = getMonth(mMonth + 1);
			date1.setText(mDay + " - " + mnth + " - " + mYear);
			tripStart.set(mYear, mMonth, mDay,0,0,0);
			updateDisplay();
		}
	};
	
	/**
	 * Same for the end date; updateDisplay_endDate replaces the space-separated text with the
	 * dash-joined form.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener_end = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYearinst = year;
			mMonthinst = monthOfYear;
			mDayinst = dayOfMonth;
			mnth = getMonth(mMonthinst + 1);
			date2.setText(mDayinst + " " + mnth + " " + mYearinst);
			tripEnd.set(mYearinst, mMonthinst, mDayinst,0,0,0);
			updateDisplay_endDate();
		}
	};


	// Opens the Facebook session and checks the friendship with every matched user
	private void login() {
		// With allowLoginUI false this opens only a session the SDK already has cached, with no
		// login screen; the callback runs on session state changes, and the checks start only once
		// it is open.
		Session.openActiveSession(this, false, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					mCurrentSession = session;
					Session.OpenRequest request = new Session.OpenRequest(ViewTripActivity.this);
					request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
					request.setPermissions(Arrays.asList("user_birthday","email","user_location","friends_birthday","read_friendlists"));
					request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				
					// The user's own Facebook id becomes the first part of every friendship
					// request path in facebookCheck.
					Cursor userFbid = dbOperations.getUser(Long
							.parseLong(myUserIdString));

					if ((userFbid.getCount() > 0) && userFbid.moveToFirst()) {
						fbId_user = userFbid.getString(userFbid
								.getColumnIndexOrThrow("fb_user_id"));
					}

					// Every listed user is checked by facebookCheck; count is set to the total
					// first so CheckStatus can count completions down, and j passes each row's
					// position along.
					Cursor cursor_all_user = dbOperations
							.getAllUsersByTripIDForBolockedUser(
									Long.parseLong(trip_id), currentFilter,
									whattodoArray, "0");

					if (cursor_all_user.getCount() > 0) {
						count=cursor_all_user.getCount();
						for (int j = 0; j < cursor_all_user.getCount(); j++) {
							cursor_all_user.moveToPosition(j);
							if (mCurrentSession != null) {
								facebookCheck(
										cursor_all_user.getString(cursor_all_user.getColumnIndexOrThrow("user_id")),
										cursor_all_user.getString(cursor_all_user.getColumnIndexOrThrow("trip_id")),
										cursor_all_user.getString(cursor_all_user.getColumnIndexOrThrow("fb_user_id")),
										j);

							}
						}
					}
				}
			}
		});// end callback

	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Fetches all trips in the same city and date range from the server and mirrors them in the
	 * local tables, then reconciles hide and status flags in onPostExecute.
	 */
	@SuppressLint("SimpleDateFormat")
	class GetMatches extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ViewTripActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The search key is the city plus the stored start and end strings.
			params.add(new BasicNameValuePair("trip_city", cityName));
			params.add(new BasicNameValuePair("startdate", start));
			params.add(new BasicNameValuePair("enddate", end));
			json = jParser.makeHttpRequest(url_all_trips, "GET", params);
			if (json != null) {
				try {
					// success 1 comes with a users array in which each entry carries both trip and
					// user fields.
					success = json.getInt(TAG_SUCCESS);

					if (success == 1) {
						users = json.getJSONArray(TAG_USERS);
						for (int i = 0; i < users.length(); i++) {
							JSONObject obj = users.getJSONObject(i);
							userid_url = obj.getString(KEY_USER_ID);
    							ContentValues con=new ContentValues();
    							JSONObject temp=users.getJSONObject(i);
    							// trip_work_group becomes with_whom, which bindView uses to choose
    							// the companion icon, and blocked_by becomes hide_by, the list of
    							// hidden user ids.
    							con.put("city", temp.getString(KEY_CITY));
    							con.put("iata_code",temp.getString(KEY_IATA));
    							con.put("kids_age", temp.getString(KEY_KIDS_AGE));
    							con.put("purpose", temp.getString(KEY_PURPOSE));
    							con.put("spouse_age", temp.getString(KEY_SPOUSE_AGE));
    							con.put("with_whom",temp.getString("trip_work_group"));
    							con.put("user_id", temp.getString(KEY_USER_ID));
    							con.put("trip_id", temp.getString(KEY_TRIP_ID));
    							con.put("start_date", temp.getString(KEY_TRIP_STARTDATE));
    							con.put("end_date", temp.getString(KEY_TRIP_ENDDATE));	
    							hide_by = temp.getString("blocked_by");
    							con.put("hide_by", hide_by);
    							DBOperations db = new DBOperations(getApplicationContext());
    							// addTripToDB receives the remote trip id as key along with the
    							// columns.
    							db.addTripToDB(Long.parseLong(temp.getString(KEY_TRIP_ID)),con);
    							// user_chat_id is used later as the chat address, and
    							// user_gcm_token is read in CheckStatusOnClick.
    							ContentValues con_user = new ContentValues();
    							con_user.put("name", temp.getString(KEY_NAME));
    							con_user.put("age", temp.getString(KEY_AGE));
    							con_user.put("user_id", temp.getString(KEY_USER_ID));
    							con_user.put("fb_user_id", temp.getString(KEY_FB_USER_ID));
    							con_user.put("hometown", temp.getString(KEY_HOMETOWN));
    							con_user.put("gender", temp.getString(KEY_GENDER));
    							con_user.put("user_country", temp.getString(KEY_COUNTRY));
    							con_user.put("user_country_code", temp.getString(KEY_USER_CC));
    							con_user.put("user_gcm_token", temp.getString("user_gcm_token"));
    							con_user.put("user_chat_id", temp.getString("chatuserid"));
    							DBOperations db_user = new DBOperations(
    									getApplicationContext());
    							db_user.addUserToDB(Long.parseLong(temp.getString(KEY_USER_ID)),con_user);
    					}

					}
				} catch (JSONException e) {
					// A malformed entry ends the loop; the entries stored before it stay in the
					// database.
					e.printStackTrace();
				}
			}

			return null;
		}

		@SuppressLint("SimpleDateFormat") @Override
		protected void onPostExecute(String file_url) {
			// Order matters: MysteryAsync prunes local trips the response no longer lists, login
			// starts the friendship checks, and updateDates reloads hideBy before the status pass
			// below reads it. cursor here is the list cursor from the last updateListView.
			new MysteryAsync(json,cursor).execute();
			login();
			updateDates();
			
			// Queried with "-" instead of "0" as the last argument. Each returned trip gets status
			// 0 when its user id appears in this trip's hideBy, else 1; with hideBy "7,9", user 9
			// gets 0 and user 12 gets 1, and "70" does not match "7". A null or empty hideBy gives
			// every trip 1.
			Cursor cursor_all_user=dbOperations.getAllUsersByTripID(Long.parseLong(trip_id), currentFilter, whattodoArray, "-");
			if(cursor_all_user!=null){
				if(cursor_all_user.getCount()>0){
					for(int i=0;i<cursor_all_user.getCount();i++){
						cursor_all_user.moveToPosition(i);
						String userId_othr=cursor_all_user.getString(cursor_all_user.getColumnIndexOrThrow("user_id"));
						String tripId_othr=cursor_all_user.getString(cursor_all_user.getColumnIndexOrThrow("trip_id"));
						if(hideBy!=null && !hideBy.matches("")){
						if(Arrays.asList(hideBy.split(",")).contains(userId_othr)){
							ContentValues con=new ContentValues();
							con.put("status", "0");
							dbOperations.UpdateTrips(tripId_othr, con);
						
						}
						
						else{
							ContentValues con=new ContentValues();
							con.put("status", "1");
							dbOperations.UpdateTrips(tripId_othr, con);
							
						}
						}
						else{
							ContentValues con=new ContentValues();
							con.put("status", "1");
							dbOperations.UpdateTrips(tripId_othr, con);
							
						}
					}
				}
			}
			updateListView();
		}
	}


	/**
	 * Deletes local trips that the latest search response no longer contains. For each row of the
	 * given cursor it scans the users array for the same tripid, ignoring case, and reaching the
	 * last entry without a match deletes that trip.
	 */
	class MysteryAsync extends AsyncTask<String, String ,String>{
		
		JSONObject jsonObject;
		Cursor cursor;
		 public MysteryAsync(JSONObject json, Cursor cursor) {
			 jsonObject = json;
			 this.cursor = cursor;
		}
		@Override
		protected String doInBackground(String... arg0) {
			try {
				if(jsonObject != null && jsonObject.getInt(TAG_SUCCESS) == 1) {
					JSONArray json =jsonObject.getJSONArray(TAG_USERS);
					// Local trips 3 and 8 against response ids 3 and 5: trip 3 matches at j 0 and
					// breaks; trip 8 misses at j 0 and j 1 and is deleted at j 1. An empty users
					// array skips the inner loop, so nothing is deleted.
					for(int i=0; i< cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						String db_tripId = cursor.getString(cursor.getColumnIndexOrThrow("trip_id"));
						for(int j =0; j< json.length() ; j++) {
							String tripId = json.getJSONObject(j).getString(TAG_RETURNID);
							if(db_tripId.equalsIgnoreCase(tripId)) {
								break;
							}
							if(j == json.length() -1){
								//If j = length - 1 then loop is at last position and match is not yet found so delete trip_id.
								dbOperations.delete_byID(db_tripId);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		
	}

	/**
	 * Asks the server to send a push to receiverId; CheckStatusOnClick passes both chat ids, empty
	 * trip ids and the type "request". The result stays in this task's own success field and is
	 * not read afterwards.
	 */
	class SendPushOnRequest extends AsyncTask<String, String, String> {

		JSONObject json;
		int success;
		String senderId, receiverId, myTripId, toTripId, messageType;

		public SendPushOnRequest(String senderId, String receiverId,
				String myTripId, String toTripId, String messageType) {
			this.senderId = senderId;
			this.receiverId = receiverId;
			this.myTripId = myTripId;
			this.toTripId = toTripId;
			this.messageType = messageType;
		}

		@Override
		protected String doInBackground(String... params1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reciverid", receiverId));
			params.add(new BasicNameValuePair("senderid", senderId));
			params.add(new BasicNameValuePair("trip_id", toTripId));
			params.add(new BasicNameValuePair("sender_trip_id", myTripId));
			params.add(new BasicNameValuePair("message_type", messageType));
			json = jParser.makeHttpRequest(url_send_apns, "GET", params);

			if (json != null) {
				try {
					success = 0;
					success = json.getInt(TAG_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	/**
	 * Deletes trip_id on the server and, on success, the local row too; a null response leaves
	 * success 0 with the message "No Internet Connection".
	 */
	class DeleteTrips extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tripid", trip_id));
			json = jParser.makeHttpRequest(url_delete_trips, "GET", params);

			try {
				success = 0;
				if (json == null) {
					message = "No Internet Connection";
					return null;
				}
				success = json.getInt(TAG_SUCCESS);
				message = json.getString(TAG_MESSAGE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// success 0 covers both a server refusal and a null response, and both show message as
			// a toast; any other value shows nothing.
			if (success == 1) {
				dbOperations.delete_byID(trip_id);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else if (success == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
						.show();
					}
				});
			}
		}
	}

	/**
	 * Asks the server whether the edited dates clash with another trip of this user, sending this
	 * trip's id with them. success 1 with possible 0 means a clash; possible 1 lets GetEditDates
	 * save the dates.
	 */
	class GetOverlapdate extends AsyncTask<String, String, String> {
	
		JSONObject jsonObject;
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ViewTripActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params1) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", myUserIdString));
			// The dates come from tripStart and tripEnd, which the pickers have already moved.
			params.add(new BasicNameValuePair("startdate", datetime
					.calendarToString(tripStart)));
			params.add(new BasicNameValuePair("enddate", datetime.calendarToString(tripEnd)));
			params.add(new BasicNameValuePair(KEY_TRIP_ID, trip_id));
			json = jParser.makeHttpRequest(url_all_trips_overlap, "GET",
					params);

				try {
					success = 0;
					// A null response leaves success 0, so onPostExecute only dismisses the
					// progress dialog.
					if (json == null) {
						return null;
					}
					success = json.getInt(TAG_SUCCESS);
					possible = json.getInt(TAG_POSSIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

		protected void onPostExecute(String file_url) {
			try {
				// Errors while dismissing are ignored, for example when the dialog's window is
				// already gone.
				pDialog.dismiss();
				pDialog = null;
			} catch (Exception e) {
			}

			if (success == 1 && possible ==0) {
				runOnUiThread(new Runnable() {
					public void run() {
						
						Toast.makeText(getApplicationContext(),
								"You already have a trip with same dates.",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			// isInternetPresent still holds the value read in onCreate.
			if (!isInternetPresent) {
				Toast.makeText(getApplicationContext(), "No Internet Connection",
						Toast.LENGTH_SHORT).show();
			} else if (success == 1 && possible == 1) {
				new GetEditDates().execute();
				// Reloads the stored dates right after starting GetEditDates, before that task has
				// saved anything; GetEditDates calls updateDates again after its own write.
				updateDates();
			}
		}
	}

	/**
	 * Saves the new dates on the server; the response's users array returns the updated trip rows,
	 * and their dates are written locally by trip id. temp ends up holding the last entry, which
	 * onPostExecute uses for the header.
	 */
	class GetEditDates extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params1) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tripid", trip_id));
			params.add(new BasicNameValuePair("startdate",
					datetime.calendarToString(tripStart)));
			params.add(new BasicNameValuePair("enddate", datetime.calendarToString(tripEnd)));
			json = jParser.makeHttpRequest(url_all_trips_edit, "GET", params);

			try {
				success = 0;
				if (json == null) {
					return null;
				}
				success = json.getInt(TAG_SUCCESS);
				message = json.getString(TAG_MESSAGE);

				if (success == 1) {
					users = json.getJSONArray(TAG_USERS);
					for (int i = 0; i < users.length(); i++) {
						temp = users.getJSONObject(i);
						ContentValues con = new ContentValues();
						con.put("start_date", temp.getString(KEY_TRIP_STARTDATE));
						con.put("end_date",temp.getString(KEY_TRIP_ENDDATE));
						DBOperations db = new DBOperations(
								getApplicationContext());
						db.addTripToDB(Long.parseLong(temp.getString(KEY_TRIP_ID)),con);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			if (success == 1) {

				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
								.show();
						try {
							// The header uses the last returned entry; dates of 3 and 10 Mar 2015
							// show "3 Mar 2015   -  10 Mar 2015".
							Calendar edit_startDate =datetime.stringToCalendar(temp.getString(KEY_TRIP_STARTDATE));
							Calendar edit_endDtae =datetime.stringToCalendar(temp.getString(KEY_TRIP_ENDDATE));
							start_date_view.setText(edit_startDate.get(Calendar.DATE) + " "  +
									edit_startDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
									+ " " + edit_startDate.get(Calendar.YEAR)  + "   -  " + edit_endDtae.get(Calendar.DATE)  +
									" " + edit_endDtae.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
									+ " " + edit_endDtae.get(Calendar.YEAR));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// async_call runs on the UserSettingActivity instance created in onCreate,
				// followed by a short toast.
				if (hometown_share) {

					checked.async_call(myUserIdString,ViewTripActivity.this);
					Toast.makeText(getApplicationContext(), "CB: true", Toast.LENGTH_SHORT).show();
				}
				// Reloads the stored trip and redraws the list so rows are compared with the new
				// dates.
				updateDates();
				updateListView();
			}
		}
	}

	/**
	 * Asks the Graph API for <my Facebook id>/friends/<their Facebook id>; a non-empty data array
	 * means the two are friends and stores friend_status 6 for that user. CheckStatus then fetches
	 * the server relation with that answer. An exception in the callback is only printed, and
	 * CheckStatus does not start.
	 */
	public void facebookCheck(final String user_id, final String trip_id,
			String fb_user_id, final int cursor_position) {

				Request rq = new Request(mCurrentSession,
						fbId_user + "/friends/" + fb_user_id,
						null, HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Log.d("FB", response.toString());
						try {
							boolean isFbFriend;
							GraphObject go = response.getGraphObject();

							if (go != null) {
								JSONObject jso = go.getInnerJSONObject();
								JSONArray friends = jso.getJSONArray("data");

								if (friends.length() > 0) {
									friends_status = friends.getJSONObject(0);
									isFbFriend = true;
																
									ContentValues con_trip = new ContentValues();
									con_trip.put(
											"friend_status",
											"6");
									dbOperations
											.addUserToDB(
													Long.parseLong(user_id),
													con_trip);
									
									// count is not lowered here; the list refreshes only when the
									// pending count is a multiple of five, 0 included.
									if(count%5==0 || count==0){
										updateListView();
									}
								} else {
									isFbFriend = false;
								}
							} else {
								isFbFriend = false;
							}
							new CheckStatus(user_id, cursor_position, trip_id,
									isFbFriend).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				rq.executeAsync();

	}

	/**
	 * Fetches the server relation between the user and one listed user, then writes a
	 * friend_status code for that user, which bindView shows as the chat icon.
	 */
	class CheckStatus extends AsyncTask<String, String, String> {

		ImageView chat;
		JSONObject jsonObject;
		String status, from, to, blocked_by, blocked_by_id;
		String from_id = "from";
		String to_id = "to";
		boolean isFbFriend = false;
		View vi;
		int relation, success, position;
		int chat_ids, sta=0;
		int pos;
		String id, to_trip_id;
		ContentValues con_trip;
		
		public CheckStatus(String user_ids, int cursor_position,
				String trip_id, boolean isFbFriend) {
			pos = cursor_position;
			id = user_ids;
			to_trip_id = trip_id;
			con_trip = new ContentValues();
			this.isFbFriend = isFbFriend;
		}

		@Override
		protected String doInBackground(String... params1) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id_1", myUserIdString));
			params.add(new BasicNameValuePair("user_id_2", id));
			jsonObject = jParser.makeHttpRequest(url_all_status_check, "GET",params);

				try {
					success = 0;
					if (jsonObject == null) {
						return null;
					}
					success = jsonObject.getInt(TAG_SUCCESS);
					relation = jsonObject.getInt(TAG_RELATION);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return null;
		}

		protected void onPostExecute(String file_url) {

			try {
				// Codes: 2 no relation and not Facebook friends, 3 request sent by me, 4 request
				// sent by them, 5 accepted, 1 blocked with blocked_by saved. The isFbFriend checks
				// keep a friend's 6 except for 4 and 1. Relation 1, "requested", from equal to the
				// other id gives 4.
				if (success == 1 && relation == 0 && isFbFriend == false) {

					con_trip.put("friend_status", "2");

				} else if (success == 1 && relation == 1) {
					status = jsonObject.getString(TAG_STATUS);
					from = jsonObject.getString(from_id);
					to = jsonObject.getString(to_id);
					if (status.equalsIgnoreCase("requested")
							&& from.equalsIgnoreCase(myUserIdString) && isFbFriend == false) {
						con_trip.put("friend_status", "3");
					} else if (status.equalsIgnoreCase("requested")
							&& from.equalsIgnoreCase(id)) {
						con_trip.put("friend_status", "4");
					} else if (status.equalsIgnoreCase("accepted")&& isFbFriend == false) {
						con_trip.put("friend_status", "5");
					} else if (status.equalsIgnoreCase("blocked")) {
						blocked_by_id = jsonObject.getString("blocked_by");
						con_trip.put("friend_status", "1");
						con_trip.put("blocked_by", blocked_by_id);
					}
				}
				// Nothing is written when no case matched, for example relation 0 with a Facebook
				// friend, so the 6 stored earlier stays.
				if (con_trip.size() > 0) {
					dbOperations.addUserToDB(Long.parseLong(id), con_trip);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// One fewer pending check; with 12 users the list refreshes after the completions that
			// leave 10, 5 and 0.
			count--;
			if(count%5==0 || count==0){
				updateListView();
			}
		}
	}

	// Checks the relation with a user when the chat icon is clicked
	class CheckStatusOnClick extends AsyncTask<String, String, String> {

		String from;
		JSONObject jsonObject;
		String id;
		String from_id = "from";
		View vi;
		ImageView chat;
		int success, relation, position;
		String toUserToken = "", toUserID = "",time;
		Cursor toUserCuser;
		String to_name = "";
		org.jivesoftware.smack.packet.Message message;
		String to_trip_id,to_chat_id,my_chat_id;
		JSONObject jsonMessage;
		ContentValues con_trip;
		
		/**
		 * The progress dialog is shown as soon as the task is built, which happens in the chat
		 * click handler on the UI thread.
		 */
		public CheckStatusOnClick(View vi, String id,String my_chat_id, String to_trip_id,String to_chat_id) {
			this.vi = vi;
			this.id = id;
			chat = (ImageView) vi.findViewById(R.id.green_dot);
			this.to_trip_id = to_trip_id;
			this.to_chat_id = to_chat_id;
			this.my_chat_id = my_chat_id;
			jsonMessage = new JSONObject();
			con_trip = new ContentValues();
			pDialog = new ProgressDialog(ViewTripActivity.this);
			pDialog.setMessage("Loading. please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params1) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id_1", myUserIdString));
			params.add(new BasicNameValuePair("user_id_2", id));
			json_status = jParser.makeHttpRequest(url_all_status_check, "GET",
					params);

			try {
				success = 0;
				if (json_status == null) {
					return null;
				}
				success = json_status.getInt(TAG_SUCCESS);
				relation = json_status.getInt(TAG_RELATION);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			try {
				pDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			toUserCuser = dbOperations.getUser(Long.parseLong(id));
			toUserCuser.moveToFirst();
			toUserToken = toUserCuser.getString(toUserCuser.getColumnIndexOrThrow("user_gcm_token"));
			toUserID = toUserCuser.getString(toUserCuser.getColumnIndexOrThrow("_id"));
			to_name = toUserCuser.getString(toUserCuser.getColumnIndexOrThrow("name"));
			Calendar c= Calendar.getInstance(TimeZone.getDefault());
			time = datetime.calendarToString(c);

			// Relation 0 records a request through SetStatus, asks the server for a push, and
			// sends a chat message over SPSTService.connection to the other user's chat id. Its
			// JSON body has type "request", subject "<my trip id>,<their trip id>" and a short
			// text.
			if (success == 1 && relation == 0) {
				new SetStatus("requested", id, to_trip_id).execute();
				new SendPushOnRequest(my_chat_id, to_chat_id, "", "", "request").execute();
				try {
					jsonMessage.put("type", "request");
					jsonMessage.put("subject", trip_id + "," + to_trip_id);
					jsonMessage.put("message", "One request received.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				message = new org.jivesoftware.smack.packet.Message(
						(to_chat_id + "@chat-server.example"),
						Message.Type.chat);
				message.setBody(jsonMessage.toString());
				SPSTService.connection.sendPacket(message);
			} else if (success == 1 && relation == 1) {

				// Relation 1: a pending request from them is accepted, one from me only stores 3
				// and refreshes, and an accepted relation opens ChatScreenActivity with both trip
				// ids. A blocked relation does nothing here.
				try {
					status = json_status.getString(TAG_STATUS);
					from = json_status.getString(from_id);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (status.equalsIgnoreCase("requested")&& from.equalsIgnoreCase(id)) {
					new SetStatus("accepted", id, to_trip_id).execute();
					
				} else if (status.equalsIgnoreCase("requested")&& from.equalsIgnoreCase(myUserIdString)) {
					con_trip.put("friend_status", "3");
					dbOperations.addUserToDB(Long.parseLong(id),con_trip);
					updateListView();
				} else if (status.equalsIgnoreCase("accepted")) {
					Intent i = new Intent(ViewTripActivity.this,ChatScreenActivity.class).putExtra("userid", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("my_trip_id", trip_id);
					i.putExtra("to_trip_id", to_trip_id);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Posts a new relation status for the other user, then stores the matching friend_status: 3
	 * when the server names me as sender of a request, 4 when it names them, 5 after acceptance.
	 * success here is the activity's shared field.
	 */
	class SetStatus extends AsyncTask<String, String, String> {
		ImageView chat;
		String id, status;
		String from_id = "from";
		String from;
		JSONObject jsonObject;
		ContentValues con_trip;
		String to_trip_id;
		SetStatus(String status, String id, String to_trip_id) {
			this.id = id;
			this.status = status;
			con_trip = new ContentValues();
			this.to_trip_id=to_trip_id;
		}

		@Override
		protected String doInBackground(String... params1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id_1", myUserIdString));
			params.add(new BasicNameValuePair("user_id_2", id));
			params.add(new BasicNameValuePair(TAG_STATUS, status));
			json_set = jParser.makeHttpRequest(url_all_status_set, "GET",params);

				try {
					success = 0;
					success = json_set.getInt(TAG_SUCCESS);
					message_set = json_set.getString(TAG_MESSAGE);
					from = json_set.getString(from_id);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			return null;
		}

		protected void onPostExecute(String file_url) {
			if (success == 1 && status.equalsIgnoreCase("requested")&& from.equalsIgnoreCase(myUserIdString)) {
				con_trip.put("friend_status", "3");
				Toast.makeText(ViewTripActivity.this,"Your request has been submitted. ",Toast.LENGTH_SHORT).show();
			} else if (success == 1 && status.equalsIgnoreCase("requested")&& from.equalsIgnoreCase(id)) {
				con_trip.put("friend_status", "4");
			} else if (success == 1 && status.equalsIgnoreCase("accepted")) {
				con_trip.put("friend_status", "5");
				Toast.makeText(ViewTripActivity.this,"You have accepted the request. ",Toast.LENGTH_SHORT).show();
			}
			// The list is refreshed after the write so the new icon appears at once.
			dbOperations.addUserToDB(Long.parseLong(id), con_trip);
			updateListView();
		}
	}

	/**
	 * Hides one listed trip on the server with type "hide". On success the returned blocked_by
	 * list replaces that trip's hide_by and its status becomes 0, the same status GetMatches gives
	 * hidden users. Its own pDialog field hides the activity's.
	 */
	class HideUser extends AsyncTask<String, String, String> {

		String to_user_id, to_trip_id;
		String from_id = "from";
		JSONObject jsonObject;
		ProgressDialog pDialog;
		ContentValues con_trip;
		public HideUser(String id, String to_trip_id) {
			to_user_id = id;
			this.to_trip_id = to_trip_id;
			con_trip = new ContentValues();
		}

		protected void onPreExecute() {
			pDialog = new ProgressDialog(ViewTripActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", myUserIdString));
			params.add(new BasicNameValuePair(KEY_TRIP_ID, to_trip_id));
			params.add(new BasicNameValuePair("type", "hide"));
			json_status = jParser.makeHttpRequest(url_hide_user, "GET", params);

				try {
					success = 0;
					if (json_status == null) {
						return null;
					}
					success = json_status.getInt(TAG_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			
			
		}

		protected void onPostExecute(String file_url) {
			// The dialog is dismissed first, so it closes on failure as well; the list refreshes
			// in every case.
			pDialog.dismiss();
			if (success == 1) {
				try {
					String blocked_by = json_status.getString("blocked_by");
					ContentValues values = new ContentValues();
					values.put("hide_by", blocked_by);
					values.put("status", "0");
					dbOperations.UpdateTrips(to_trip_id, values);
					Toast.makeText(ViewTripActivity.this,"one user hide..", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			updateListView();
		}
	}

	/**
	 * CursorAdapter over the user rows from updateListView; it is built with autoRequery false, so
	 * new data arrives only through updateCursor.
	 */
	@SuppressWarnings("deprecation")
	public class LazyAdapter extends CursorAdapter {
		private ViewTripActivity activity;
		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater inflater = null;
		Boolean count=true;
		public LazyAdapter(ViewTripActivity viewTripActivity,
				ArrayList<HashMap<String, String>> detailsList, Cursor cursor) {
			super(viewTripActivity, cursor, false);

			data = detailsList;
			activity = viewTripActivity;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("static-access")
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates list_item_view without attaching it; bindView fills it.
			return inflater.inflate(R.layout.list_item_view, parent, false);

		}

		/**
		 * Binds one row. Row views go into activity fields that the next bound row overwrites, so
		 * each click handler finds its row again with list.getPositionForView and moveToPosition
		 * instead of using those fields.
		 */
		@SuppressLint("SimpleDateFormat") public void bindView(View view, Context context, Cursor cursor) {

			vi = view;
			pos = cursor.getPosition();
			
			flag = (ImageView) vi.findViewById(R.id.country_flag);
			chat = (ImageView) vi.findViewById(R.id.green_dot);
			hide = (ImageView) vi.findViewById(R.id.imageView2);
			profilePic = (ProfilePictureView) vi.findViewById(R.id.buddyImage);
			whom_image = (ImageView) vi.findViewById(R.id.whom);
			my_name = (TextView) vi.findViewById(R.id.firstName);
			family_ages = (TextView) vi.findViewById(R.id.family_ages);
			overlapping = (TextView) vi.findViewById(R.id.overlapping);
			LinearLayout lin = (LinearLayout) vi.findViewById(R.id.clickablespace);
			lin.setTag(pos);

			// check 1 is chat-only: tapping a row opens the chat with that user and the hide and
			// companion icons are hidden. check 0 shows them and tapping opens Profile_user with
			// both trip ids.
			if (MTCRichGraphicsActivity.check == 1) {
				chat.setVisibility(View.VISIBLE);
				hide.setVisibility(View.INVISIBLE);
				whom_image.setVisibility(View.INVISIBLE);
				lin.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos =  list.getPositionForView(v);
						Cursor ct=getCursor();
						if(ct.moveToPosition(pos)){
							Intent intent=new Intent(ViewTripActivity.this,ChatScreenActivity.class).putExtra("userid", ct.getString(ct.getColumnIndexOrThrow("user_id")));
							intent.putExtra("to_trip_id", ct.getString(ct.getColumnIndexOrThrow("trip_id")));
							intent.putExtra("my_trip_id", trip_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				});

			} else if (MTCRichGraphicsActivity.check == 0) {
				chat.setVisibility(View.VISIBLE);
				hide.setVisibility(View.VISIBLE);
				whom_image.setVisibility(View.VISIBLE);
				lin.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							int pos =  list.getPositionForView(v);
							Cursor ct=getCursor();
							 if(ct.moveToPosition(pos)){
								 String otherUserId=ct.getString(ct.getColumnIndexOrThrow("user_id"));
								 Intent intent=new Intent(ViewTripActivity.this,Profile_user.class).putExtra("my_tripId", trip_id);
								 intent.putExtra("trip_id",ct.getString(ct.getColumnIndexOrThrow("trip_id")));
								 intent.putExtra("id", otherUserId);
								 startActivity(intent);
							 }
					}
				});
			}
			final String your_id = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
			final String to_trip_id = cursor.getString(cursor.getColumnIndexOrThrow("trip_id"));
			// Overlap label, in days of the month only. If my trip starts or ends before theirs it
			// shows the later start to the earlier end: mine 10 to 20, theirs 12 to 25 gives "12 -
			// 20". Otherwise it shows my start to their end: mine 15 to 30, theirs 12 to 25 gives
			// "15 - 25".
			Calendar  intent_startdate = datetime.stringToCalendar(start);
			Calendar  intent_enddate = datetime.stringToCalendar(end);
			Calendar db_startdate = datetime.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("start_date"))) ;
			Calendar db_enddate = datetime.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("end_date"))) ;
			if(intent_startdate.compareTo(db_startdate)== -1 || intent_enddate.compareTo(db_enddate)== -1){
				overlapping.setText((intent_startdate.compareTo(db_startdate) == -1 ? db_startdate : intent_startdate).get(Calendar.DATE)
						+ " - " + (intent_enddate.compareTo(db_enddate) == -1 ? intent_enddate : db_enddate).get(Calendar.DATE));
			}else{
				overlapping.setText(intent_startdate.get(Calendar.DATE) + " - "
						+ db_enddate.get(Calendar.DATE));
			}
			userCursor=dbOperations.getUser(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("user_id"))));
			if((userCursor.getCount() > 0) && userCursor.moveToFirst()) {
				my_name.setText(userCursor.getString(userCursor.getColumnIndexOrThrow("name"))+","+ 
						userCursor.getString(userCursor.getColumnIndexOrThrow("age")));
			}
			userCursor.close();
			// with_whom picks the icon: "With Family" also shows spouse and kids ages as
			// "spouse,kids", "Travelling alone" shows male for "male" or "Male" and female
			// otherwise, and "With Crew" shows the group icon. Other values change neither icon
			// nor age text.
			if(cursor.getString(cursor.getColumnIndexOrThrow("with_whom")).equals("With Family")){
				family_ages.setVisibility(View.VISIBLE);

				family_ages.setText(cursor.getString(cursor.getColumnIndexOrThrow("spouse_age"))
						+","+ cursor.getString(cursor.getColumnIndexOrThrow("kids_age")));

				whom_image.setImageDrawable(getResources().getDrawable(
						R.drawable.family));
			}
			else if(cursor.getString(cursor.getColumnIndexOrThrow("with_whom")).equals("Travelling alone")){

				family_ages.setVisibility(View.GONE);
				if(cursor.getString(cursor.getColumnIndexOrThrow("gender")).equals("male") ||
						cursor.getString(cursor.getColumnIndexOrThrow("gender")).equals("Male")){
					whom_image.setImageDrawable(getResources().getDrawable(
							R.drawable.male));
				}
				else{
					whom_image.setImageDrawable(getResources().getDrawable(
							R.drawable.female));
				}

			}
			else if(cursor.getString(cursor.getColumnIndexOrThrow("with_whom")).equals("With Crew")){

				family_ages.setVisibility(View.GONE);
				whom_image.setImageDrawable(getResources().getDrawable(
						R.drawable.group));
			}
			
			 // An exception while setting the Facebook profile id is ignored, leaving the picture
			 // view as it was.
			 try{
				 profilePic.setProfileId(cursor.getString(cursor.getColumnIndexOrThrow("fb_user_id")));
			}catch (Exception e) {}
			   
			// A flag is set only for a non-empty country code, which names the asset file read by
			// getBitmap.
			String cc = cursor.getString(cursor.getColumnIndexOrThrow("user_country_code"));
			if ((cc != null)&& !cc.matches("")) {
					flag.setImageBitmap(getBitmap(cc));
			}
			
				// friend_status to icon: 6 chat_blue_35, 5 chat_green_35, 4 or_view blinking, 3
				// or_view still, 2 red_view, -1 gray_view; 1 matches none and keeps the current
				// image. For 6 and 5 the icon blinks while getAllChatesByUserIDViewTrip, given
				// "0", returns a row for this pair of users and trips.
				String friend_status = cursor.getString(cursor.getColumnIndexOrThrow("friend_status"));
				
				if (friend_status.equalsIgnoreCase("6")) {

					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.chat_blue_35));

					Cursor isRead = dbOperations.getAllChatesByUserIDViewTrip(Long.parseLong(your_id),Long.parseLong(myUserIdString), Long.parseLong(trip_id), Long.parseLong(to_trip_id),"0");
					if(isRead.getCount() > 0 && isRead.moveToFirst()) {
						String readStatus = isRead.getString(isRead.getColumnIndexOrThrow("is_read")); 
							animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
							chat.startAnimation(animBlink);
					} else {
						chat.clearAnimation();
					}
					isRead.close();
					
					chat.setTag("blue");
				} else if (friend_status.equalsIgnoreCase("5")) {

					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.chat_green_35));
					
					Cursor isRead = dbOperations.getAllChatesByUserIDViewTrip(Long.parseLong(your_id),Long.parseLong(myUserIdString), Long.parseLong(trip_id), Long.parseLong(to_trip_id),"0");
					if(isRead.getCount() > 0 && isRead.moveToFirst()) {
						String readStatus = isRead.getString(isRead.getColumnIndexOrThrow("is_read")); 
							animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
							chat.startAnimation(animBlink);
					} else {
						chat.clearAnimation();
					}
					isRead.close();
					
				} else if (friend_status.equalsIgnoreCase("4")) {

					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.or_view));
					animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
					chat.startAnimation(animBlink);

				} else if (friend_status.equalsIgnoreCase("3")) {

					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.or_view));
					chat.clearAnimation();
				} else if (friend_status.equalsIgnoreCase("2")) {

					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.red_view));
					chat.clearAnimation();
				} else if (friend_status.equalsIgnoreCase("-1")) {
					chat.setImageDrawable(getResources().getDrawable(
							R.drawable.gray_view));
					chat.clearAnimation();
				}
			// The click re-reads the tapped row: status 6 opens the chat directly; otherwise, when
			// online, CheckStatusOnClick runs with my chat id from my_cursor and theirs from the
			// row. Any tap on a valid row also cancels the notification whose id is the user id
			// with "+" removed, cast to int.
			chat.setOnClickListener(new View.OnClickListener() {
				   @Override
					public void onClick(View view) {
					   int position = list.getPositionForView(view);
						Cursor ct=getCursor();
						 if(ct.moveToPosition(position)){
					   if(ct.getString(ct.getColumnIndexOrThrow("friend_status")).equalsIgnoreCase("6")){
						   Intent i=new Intent(ViewTripActivity.this,ChatScreenActivity.class).putExtra("userid",ct.getString(ct.getColumnIndexOrThrow("user_id"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						   i.putExtra("my_trip_id", trip_id);
						   i.putExtra("to_trip_id", ct.getString(ct.getColumnIndexOrThrow("trip_id")));
						   startActivity(i);
					   }else if(!isInternetPresent){
		    				Toast.makeText(getApplicationContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
		    			}else{
						   new CheckStatusOnClick(vi, ct.getString(ct.getColumnIndexOrThrow("user_id")),my_cursor.getString(my_cursor.getColumnIndexOrThrow("user_chat_id")),
								   ct.getString(ct.getColumnIndexOrThrow("trip_id")),ct.getString(ct.getColumnIndexOrThrow("user_chat_id"))).execute();
					   }
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							   mNotificationManager.cancel((int) Long.parseLong(ct.getString(ct.getColumnIndexOrThrow("user_id")).replace("+", "")));
						 }
				   }
			   });
				
				// Hides the trip of the tapped row, found by its list position rather than the
				// fields of the last bound row.
				hide.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int pos = list.getPositionForView(v);
						  Cursor ct=getCursor();
						  if(ct.moveToPosition(pos)){
						 new HideUser(ct.getString(ct.getColumnIndexOrThrow("user_id")), ct.getString(ct.getColumnIndexOrThrow("trip_id"))).execute();
						  }
					}
				});

			chat.setTag("red");
		}
		
		/**
		 * swapCursor installs the new cursor and returns the old one without closing it;
		 * notifyDataSetChanged then redraws the rows.
		 */
		public void updateCursor(Cursor cursor){
		    swapCursor(cursor);
		    notifyDataSetChanged();
		}

	}

}

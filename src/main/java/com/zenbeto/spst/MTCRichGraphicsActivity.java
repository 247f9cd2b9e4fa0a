/*
 * Shows the logged-in user's trips from the local database in a ListView whose rows are bound by
 * the inner cursor adapter, which formats the dates, picks a flag image and shows indicator icons
 * from request and unread-chat queries. On creation, when there is a connection and a non-zero
 * user id, GetAllTrips fetches the user's trips from the server and writes them into the database.
 * It then refreshes the list, scrolls to the start of the past trips and deletes local trips the
 * server did not return. CheckBlockUsers separately asks the server whether the user is blocked
 * and, if so, clears the login flag and opens MainActivity. The field cursor is shared state:
 * updateListView replaces it, and focus, the click listener and syncMyTrips read it by position.
 * While resumed, the activity publishes itself in static fields and refreshes on a local
 * "data_changed" broadcast.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.SPSTService;

import util.DBOperations;

/**
 * Time Line Home Screen
 */
@SuppressLint("NewApi")
public class MTCRichGraphicsActivity extends Activity {
	
	static final int ELEMENT_COUNT = 400;
	/**
	 * Set to this activity in onResume and back to null in onPause, so it is non-null only while
	 * the screen is in the foreground; isActive follows the same two calls.
	 */
	public static MTCRichGraphicsActivity timeLine;
	public static boolean isActive = false;
	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser(this);
	ConnectionDetector cd;
	ViewTripActivity.LazyAdapter adapter;
	String userid;
	SharedPreferences sharedPrefs;
	Boolean isInternetPresent = false;
	JSONObject json;
	int success;
	String checkingStatus;
	/**
	 * cursor is replaced on every updateListView call, and the click listener reads rows from
	 * whichever cursor was assigned last; my_cursor is read once for the hometown.
	 */
	Cursor cursor, my_cursor;
	AssetManager asset;
	Bitmap bmp;
	HomeScreenCursorAdapter adap;
	ActionBar act;
	DBOperations db;
	/**
	 * Stays null when the user row is missing; bindView compares it case-insensitively with each
	 * row's city, and equalsIgnoreCase returns false for null.
	 */
	String home_town;
	SimpleCursorAdapter sm;
	/**
	 * Midnight of the day the activity was created, set in onCreate; focus and the click listener
	 * compare end dates with it.
	 */
	Calendar now;
	String[] image;
	DateTime dateTime;
	JSONArray jsonArray;

	// url to get all trips of the user to show at time line
	private static String url_get_all_trips = "http://203.0.113.10/~appuser/spst/get_user_trip.php";
	/**
	 * Asked with the userid parameter by CheckBlockUsers; a success value other than 1 in the
	 * reply logs the user out.
	 */
	private static String url_check_block_user = "http://203.0.113.10/~appuser/spst/check_block_user.php";
	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	/**
	 * Key of the trip array in the GetAllTrips reply.
	 */
	static final String TAG_USERS = "trip";
	 

	String[] from = { "city", "start_date", "end_date" };
	int[] to = { R.id.name, R.id.start_date_timeline, R.id.end_date_timeline };
	/**
	 * Set to 1 before opening a trip whose end date is before today and to 0 otherwise; being
	 * public static, it can be read without an instance of this activity.
	 */
	public static int check = 0;

	/**
	 * Starts at -1; focus sets it to one row before the first past trip, and onPause stores the
	 * first visible row.
	 */
	int currentListScrollPosition = -1;
	ArrayList<String> eventList2, eventList3, eventList4;
	/**
	 * ListView that will be used to display all list of trips.
	 */
	ListView list;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Inflate the layout.
		 */
		setContentView(R.layout.main);

		/**
		 * Hold content.
		 */
		String[] elements = new String[ELEMENT_COUNT];
		for (int i = 0; i < ELEMENT_COUNT; i++) {
			elements[i] = String.valueOf(i);
		}

		act = getActionBar();

		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();

		dateTime = new DateTime();
		act.setTitle("Future Timeline");
		// With readAgain false, the defaults from R.xml.setting are applied only if they have not
		// been applied before, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.setting, false);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// "0" is the fallback when no id is stored; the check before GetAllTrips treats "0" and
		// the empty string as no logged-in user.
		userid = sharedPrefs.getString("user_id", "0");
		db = new DBOperations(getApplicationContext());
		list = (ListView) findViewById(R.id.list3d);

		list.setDivider(null);
		list.setDividerHeight(1);

		my_cursor = db.getUser(Long.parseLong(userid));
		// The hometown is read only when the user row exists and the cursor can move to it.
		if (my_cursor.getCount() > 0 && my_cursor.moveToFirst()) {
			home_town = my_cursor.getString(my_cursor
					.getColumnIndexOrThrow("hometown"));
		}

		// Start of today, used to tell past trips from upcoming ones
		now = Calendar.getInstance(TimeZone.getDefault());

		// Both HOUR and HOUR_OF_DAY are zeroed together with the minutes, seconds and
		// milliseconds, so the value is local midnight; end dates are compared with it to tell
		// finished trips from current ones.
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MILLISECOND, 0);

		// Without a connection only a toast appears, and the list is still filled from the local
		// database by the updateListView call after the listener is set.
		if (!isInternetPresent) {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		} else if (userid != null && !userid.equals("0") && !userid.equals("")) {
			// GetAllTrips runs asynchronously, so the refresh right after it shows what is already
			// stored, and the task refreshes again once the server data is written. Called on the
			// UI thread, runOnUiThread runs at once, so cursor is assigned before focus reads it.
			new GetAllTrips().execute();
			updateListView();
			focus();
			new CheckBlockUsers().execute();
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				cursor.moveToPosition(position);

				// A start_date equal to "2220-01-01 00:00:00" opens AddNewTrip, one equal to
				// "1990-01-01 00:00:00" does nothing, and any other row opens ViewTripActivity
				// with its trip_id.
				if (cursor
						.getString(
								cursor.getColumnIndexOrThrow("start_date"))
						.equalsIgnoreCase("2220-01-01 00:00:00")) {
					Intent i = new Intent(MTCRichGraphicsActivity.this,
							AddNewTrip.class);
					startActivity(i);
				} else if (!cursor
						.getString(
								cursor.getColumnIndexOrThrow("start_date"))
						.equalsIgnoreCase("1990-01-01 00:00:00")) {
					// Despite its name, this holds the row's end date.
					Calendar strtDate = dateTime.stringToCalendar(cursor
							.getString(cursor
									.getColumnIndexOrThrow("end_date")));

					// Calendar.compareTo returns -1 when the end date is earlier than the stored
					// midnight, so a trip that ended yesterday sets check to 1 and one ending
					// today sets it to 0.
					if (strtDate.compareTo(now) == -1) {
						check = 1;
						Intent i = new Intent(MTCRichGraphicsActivity.this,
								ViewTripActivity.class)
								.putExtra(
										"trip_id",
										cursor.getString(cursor
												.getColumnIndexOrThrow("trip_id")));
						startActivity(i);
					} else {
						check = 0;
						Intent i = new Intent(MTCRichGraphicsActivity.this,
								ViewTripActivity.class)
								.putExtra(
										"trip_id",
										cursor.getString(cursor
												.getColumnIndexOrThrow("trip_id")));
						startActivity(i);
					}
				}
			}
		});

		// After the first call has created the adapter, this call swaps in a freshly queried
		// cursor through updateCursor.
		updateListView();
		focus();

		/****************************************************
		 * Start Background service to update the data on local device from server
		 * ***************************************************/
		startService(new Intent(this, SPSTService.class));
	}

	// Launching the add new trip screen
	public void addTrip(View v) {
		Intent intent = new Intent(getApplicationContext(), AddNewTrip.class);
		startActivity(intent);
	}

	/**
	 * Loads the flag for a country code from the assets folder, for example "flags/fr.png" for
	 * "fr"; an open or decode failure is printed and null is returned.
	 */
	public Bitmap getBitmap(String str) {
		asset = getAssets();
		InputStream stream;
		try {
			stream = asset.open("flags/" + str + ".png");
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			return bmp;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		timeLine = this;
		isActive = true;
		// The receiver is registered here and unregistered in onPause, so "data_changed"
		// broadcasts only refresh the list while the screen is in the foreground.
		IntentFilter inF = new IntentFilter("data_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				dataChangeReceiver, inF);
		// Requeries on every return to the screen, so trips added or changed on other screens
		// appear.
		updateListView();
	}

	private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateListView();
		}
	};

	/**
	 * Wrapped in runOnUiThread so the broadcast receiver and background code can call it. The
	 * first call creates the adapter and scrolls with focus; later calls only swap the cursor,
	 * which keeps the adapter in place.
	 */
	public void updateListView() {
		runOnUiThread(new Runnable() {
			public void run() {

				// matches("") is true only for the empty string.
				if (userid != null && !userid.matches("")) {
					/**
					 * Load all trips of the user from the local database.
					 */

					cursor = db.getAllTrips(Long.parseLong(userid), "All");
					if (cursor != null) {
						if (list.getAdapter() == null) {
							adap = new HomeScreenCursorAdapter(
									MTCRichGraphicsActivity.this,
									cursor);
							list.setAdapter(adap);

							focus();
						} else {
							((HomeScreenCursorAdapter) list
									.getAdapter())
									.updateCursor(cursor);
						}
					}

				}
			}
		});
	}

	/**
	 * Walks the cursor from the first row until it finds one whose end date is before today and
	 * stores that row's index minus one. For example, with rows 0 to 2 upcoming and row 3 past,
	 * position 2 is placed dh/2.5 pixels from the top, which is 512 on a 1280-pixel-high display.
	 * If no row has ended, the stored position is kept; if row 0 has ended, it becomes -1. The
	 * walk leaves the cursor moved away from its first row.
	 */
	public void focus() {
		if (currentListScrollPosition >= -1) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Calendar calendar = dateTime.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("end_date")));
				if (calendar.compareTo(now) < 0){
					currentListScrollPosition = cursor.getPosition() - 1;
					break;
				}
				cursor.moveToNext();
			}
		}
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		float f = currentDisplay.getWidth();
		float dh = currentDisplay.getHeight();
		list.setSelectionFromTop(currentListScrollPosition,(int) (dh/2.5));
	}

	/**
	 * Deletes local trips missing from the server array. It iterates the field cursor, and uses
	 * myTrips only for the null and count check. For local ids 5 and 7 and a server array holding
	 * only 5, the inner loop breaks for 5, but for 7 it reaches the last index without a match and
	 * deletes 7. An empty server array, or a row with an empty trip_id, deletes that row.
	 */
	public void syncMyTrips(JSONArray array, Cursor myTrips) {

		Boolean isUpdateRqrd = false;

		// array is null when the request failed or success was not 1, so no deletion happens then.
		if (myTrips != null && myTrips.getCount() > 0 && array != null) {
			try {
				for (int i = 0; i < this.cursor.getCount(); i++) {

					this.cursor.moveToPosition(i);
					String dbTripId = this.cursor
							.getString(this.cursor
									.getColumnIndexOrThrow("trip_id"));
					if (dbTripId != null && !dbTripId.matches("")) {
						if (array.length() > 0) {
							System.out.println(dbTripId
									+ "================TripId=================");
							for (int j = 0; j < array.length(); j++) {

								String serverTripId = array.getJSONObject(j)
										.getString("tripid");
								System.out
										.println(serverTripId
												+ "========================ServerId==================");
								// A row is deleted only when the last server element also fails to
								// match; any earlier match ends the inner loop.
								if (dbTripId.equalsIgnoreCase(serverTripId)) {
									break;
								} else if (j == array.length() - 1) {
									// Need to delete this tripId
									db.delete_byID(dbTripId);
									// Need to update UI
									isUpdateRqrd = true;
								}
							}
						} else {
							// Need to delete this tripId
							db.delete_byID(dbTripId);
							// Need to update UI
							isUpdateRqrd = true;

						}
					} else {
						// Need to delete this tripId
						db.delete_byID(dbTripId);
						// Need to update UI
						isUpdateRqrd = true;

					}
				}

			} catch (Exception e) {

			}
		}

		// The refresh and scroll run only when at least one row was deleted.
		if (isUpdateRqrd) {
			updateListView();
			focus();
		}
	}

	/**
	 * Deletes local trips which are no longer present in the server response.
	 */
	class DeleteDBTrips extends AsyncTask<String, String, String> {
		JSONObject jsonObj;
		Cursor myTrips;

		public DeleteDBTrips(JSONObject json, Cursor cursor) {
			jsonObj = json;
			myTrips = cursor;
		}

		/**
		 * Runs the same matching as syncMyTrips on the outer cursor, and only when the reply's
		 * success is 1. Unlike syncMyTrips, it keeps rows with an empty trip_id and deletes
		 * nothing for an empty server array, because the inner loop never runs.
		 */
		@Override
		protected String doInBackground(String... args) {
			try {
				if (jsonObj.getInt("success") == 1) {
					JSONArray array = jsonObj.getJSONArray("trip");
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						String dbTripId = cursor.getString(cursor
								.getColumnIndexOrThrow("trip_id"));
						if (dbTripId != null && !dbTripId.matches("")) {
							System.out.println(dbTripId
									+ "================TripId=================");
							for (int j = 0; j < array.length(); j++) {
								String serverTripId = array.getJSONObject(j)
										.getString("tripid");
								System.out
										.println(serverTripId
												+ "========================ServerId==================");
								if (dbTripId.equalsIgnoreCase(serverTripId)) {
									break;
								}
								if (j == array.length() - 1) {
									// Need to delete this tripId
									db.delete_byID(dbTripId);
								}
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
	 * Class to query through{JSONParser} all list of trips which is associated
	 * to logged user from server and update local database.
	 */
	class GetAllTrips extends AsyncTask<String, String, String> {
		/**
		 * This field shadows the activity's jsonArray; onPostExecute passes this one to
		 * syncMyTrips.
		 */
		JSONArray jsonArray;

		/**
		 * Prepare the progress dialog{ProgressDialog} before starting background task
		 * for execution.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/**
			 * Initialize ProgressDialog.
			 */
			pDialog = new ProgressDialog(MTCRichGraphicsActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}

		/**
		 * getting all trips of the user from url
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));

			// getting JSON string from URL
			json = jParser.makeHttpRequest(url_get_all_trips, "GET", params);
			// Holds the result only when the server answers with success, so that a failed
			// request syncs nothing.
			jsonArray = null;
			try {

				// Reset so that a null reply leaves success at 0 and returns before any parsing.
				success = 0;
				if (json == null) {
					return null;
				}
				// If a JSONException is thrown partway through the insert loop, jsonArray is
				// already set, so syncMyTrips still compares against the full server array.
				success = json.getInt(TAG_SUCCESS);
				// successful query means content found on server against the
				// parameter which is sent along with request URL
				if (success == 1) {
					// trips found, get the trip array
					jsonArray = json.getJSONArray(TAG_USERS); // JSON Array

					// Placing received these information on database
					for (int i = 0; i < jsonArray.length(); i++) {

						// Maps the server's keys to local column names; each trip is stored under
						// its tripid parsed as a long.
						ContentValues con = new ContentValues();

						// Storing each json item in variable
						JSONObject temp = jsonArray.getJSONObject(i);

						con.put("city",
								temp.getString("trip_city"));
						con.put("iata_code",
								temp.getString("trip_iata"));
						con.put("kids_age",
								temp.getString("trip_kids_age"));
						con.put("purpose",
								temp.getString("trip_purpose"));
						con.put("spouse_age",
								temp.getString("trip_spouse_age"));
						con.put("with_whom",
								temp.getString("trip_work_group"));
						con.put("user_id",
								temp.getString("userid"));
						con.put("trip_id",
								temp.getString("tripid"));
						con.put("start_date",
								temp.getString("trip_startdate"));
						con.put("end_date",
								temp.getString("trip_enddate"));
						con.put("trip_country_code",
								temp.getString("trip_cc"));
						// The server's blocked_by value is stored in the hide_by column.
						con.put("hide_by",
								temp.getString("blocked_by"));
						// Adding trip into database
						db.addTripToDB(
								Long.parseLong(temp.getString("tripid")), con);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task refresh the list and remove
		 * trips deleted on the server
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Runs on the UI thread. The list is refreshed first so the cursor holds the trips
			// just inserted; syncMyTrips then deletes those the server omitted and refreshes again
			// if any were removed.
			try {
				updateListView();
				focus();
				syncMyTrips(jsonArray, cursor);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class CheckBlockUsers extends AsyncTask<String, String, String> {
		JSONObject jsonObject;
		// This check's own answer: the user counts as blocked only when the server's reply says so.
		int success = 1;

		
		
		/**
		 * checking on the server whether the user is blocked
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));

			jsonObject = jParser.makeHttpRequest(url_check_block_user,"GET", params);

			try {

				if (jsonObject == null) {
					return null;
				}
				success = jsonObject.getInt(TAG_SUCCESS);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task log out a blocked user
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Any value other than 1, such as 0, clears isLoggedIn; commit writes the change
			// synchronously before MainActivity is started.
			if (success != 1) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("isLoggedIn", false);
				editor.commit();
				
				Toast.makeText(MTCRichGraphicsActivity.this,
						"Your account has been blocked by admin.",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(MTCRichGraphicsActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		timeLine = null;
		
		// Saved here for the next focus call, which overwrites it whenever a past trip is found.
		currentListScrollPosition = list.getFirstVisiblePosition();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				dataChangeReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.time_line, menu);
		return true;
	}

	// handling event (on click of button)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {
		// Each handled item opens its screen and falls through to return true as consumed; other
		// items go to the superclass.
		case R.id.action_settings:
			// Launching the settings screen
			Intent intent = new Intent(MTCRichGraphicsActivity.this,
					UserSettingActivity.class);
			startActivity(intent);
			break;

		case R.id.action_create_trip:
			// Launching the add new trip screen
			Intent i = new Intent(MTCRichGraphicsActivity.this, AddNewTrip.class);
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public class HomeScreenCursorAdapter extends CursorAdapter {

		LayoutInflater inflater;
		Activity context;

		public HomeScreenCursorAdapter(Activity context, Cursor c) {
			super(context, c);
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * Fills one recycled row from the cursor's current row, so every visibility and image is
		 * set again on each bind rather than left from an earlier row.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			/**
			 * Get the widgets of the list using the cursor
			 */
			TextView city = (TextView) view.findViewById(R.id.name);
			TextView startDate = (TextView) view
					.findViewById(R.id.start_date_timeline);
			TextView endDate = (TextView) view
					.findViewById(R.id.end_date_timeline);
			ImageView flag = (ImageView) view
					.findViewById(R.id.flag_titmeline);
			ImageView red_lyt = (ImageView) view.findViewById(R.id.redlyt);
			ImageView yellow_lyt = (ImageView) view.findViewById(R.id.or_lyt);
			ImageView green_lyt = (ImageView) view.findViewById(R.id.gr_lyt);

			// Add the data from the cursor to the views
			city.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("city")));

			Calendar cal_start = dateTime.stringToCalendar(cursor
					.getString(cursor
							.getColumnIndexOrThrow("start_date")));
			Calendar cal_end = dateTime.stringToCalendar(cursor.getString(cursor
					.getColumnIndexOrThrow("end_date")));
			// The start date is shown as day, short month name in the default locale and year,
			// followed by three spaces and a dash; the end date is shown the same way without the
			// dash.
			startDate.setText(cal_start.get(Calendar.DAY_OF_MONTH) + " "
					+ cal_start.getDisplayName(Calendar.MONTH, Calendar.SHORT,
							Locale.getDefault()) + " " + cal_start
					.get(Calendar.YEAR) + "   -");

			endDate.setText(cal_end.get(Calendar.DAY_OF_MONTH) + " "
					+ cal_end.getDisplayName(Calendar.MONTH, Calendar.SHORT,
							Locale.getDefault()) + " "
					+ cal_end.get(Calendar.YEAR));
			// Rows whose start_date equals one of the two fixed strings hide both dates and show
			// the logo flag instead of a country flag.
			if (cursor
					.getString(cursor.getColumnIndexOrThrow("start_date"))
					.equals("2220-01-01 00:00:00")
					|| cursor
							.getString(
									cursor.getColumnIndexOrThrow("start_date"))
							.equals("1990-01-01 00:00:00")) {

				if (cursor
						.getString(
								cursor.getColumnIndexOrThrow("start_date"))
						.equals("1990-01-01 00:00:00")) {
					red_lyt.setVisibility(View.GONE);
					yellow_lyt.setVisibility(View.GONE);
					green_lyt.setVisibility(View.VISIBLE);
				} else {
					red_lyt.setVisibility(View.VISIBLE);
					yellow_lyt.setVisibility(View.VISIBLE);
					green_lyt.setVisibility(View.VISIBLE);
				}
				startDate.setVisibility(View.GONE);
				endDate.setVisibility(View.GONE);
				Drawable img = getResources().getDrawable(
						R.drawable.spst_logo_flag);
				flag.setImageDrawable(img);
			} else {
				startDate.setVisibility(View.VISIBLE);
				endDate.setVisibility(View.VISIBLE);
				String cc = cursor
						.getString(cursor
								.getColumnIndexOrThrow("trip_country_code"));
				// A city equal to the hometown, ignoring case, takes precedence over the country
				// flag.
				if (cursor
						.getString(
								cursor.getColumnIndexOrThrow("city"))
						.equalsIgnoreCase(home_town)) {
					Drawable img = getResources().getDrawable(
							R.drawable.home);
					flag.setImageDrawable(img);
				} else if(cc != null && ! cc.matches("")){
					flag.setImageBitmap(getBitmap(cc));
				} else {
					// Both background and image are cleared so that a recycled row does not keep
					// an earlier row's flag.
					flag.setBackground(null);
					flag.setImageDrawable(null);
				}

			}
			// Recomputed on every bind, so rows are classified against the current midnight even
			// after the date changes while the activity stays open.
			Calendar now = Calendar.getInstance(TimeZone.getDefault());
			now.set(Calendar.HOUR, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MILLISECOND, 0);

			// Trips that ended before today get the dark grey background. The red icon appears if
			// the request query with "All" and "4" returns any row, and the yellow icon appears if
			// any chat for the trip has status "0".
			if (cal_end.compareTo(now) == -1) {
				view.setBackgroundColor(Color.parseColor("#4B4B4B"));

				red_lyt.setVisibility(View.GONE);
				yellow_lyt.setVisibility(View.GONE);
				green_lyt.setVisibility(View.GONE);

				// checkingStatus is an activity field and is overwritten on every bind.
				checkingStatus = cursor
						.getString(cursor
								.getColumnIndexOrThrow("trip_id"));
				if (checkingStatus != null && !checkingStatus.matches("")) {
					// Any exception from the request query, such as a non-numeric trip id, is
					// ignored and the red icon stays hidden.
					try {
						Cursor requestCursor = db
								.getAllUsersByTripID_IsRequested(
										Long.parseLong(checkingStatus), "All", "4");

						if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
							red_lyt.setVisibility(View.VISIBLE);
						}
						requestCursor.close();
					} catch (Exception e) {

					}

					Cursor unreadChatCursor = db.getAllChatesByStatus(checkingStatus,
							"0");

					if (unreadChatCursor.getCount() > 0 && unreadChatCursor.moveToFirst()) {
						yellow_lyt.setVisibility(View.VISIBLE);
					}
					unreadChatCursor.close();

				}

			} else if (cal_end.compareTo(now) >= 0) {
				view.setBackgroundColor(Color.parseColor("#969696"));
				red_lyt.setVisibility(View.GONE);
				yellow_lyt.setVisibility(View.GONE);
				green_lyt.setVisibility(View.GONE);

				checkingStatus = cursor
						.getString(cursor
								.getColumnIndexOrThrow("trip_id"));
				if (checkingStatus != null && !checkingStatus.matches("")) {
					Cursor requestCursor = db.getAllUsersByTripID_IsRequested(Long.parseLong(checkingStatus), "All", "4");

					if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
						String getFrndStrng = requestCursor
								.getString(requestCursor
										.getColumnIndexOrThrow("friend_status"));
						requestCursor.getString(requestCursor
								.getColumnIndexOrThrow("status"));
						if (getFrndStrng.equalsIgnoreCase("4")) {
							red_lyt.setVisibility(View.VISIBLE);
						} else {

							// INVISIBLE keeps the icon's space in the layout, while GONE removes
							// it.
							red_lyt.setVisibility(View.INVISIBLE);
						}
					}
					// Both query cursors are closed within each bind so none stays open per row.
					requestCursor.close();
					Cursor unreadChatCursor = db.getAllChatesByStatus(checkingStatus,"0");

					if (unreadChatCursor.getCount() > 0 && unreadChatCursor.moveToFirst()) {
						yellow_lyt.setVisibility(View.VISIBLE);
					}
					unreadChatCursor.close();

				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// attachToRoot is false because the ListView adds the row itself; the parent still
			// supplies the layout parameters.
			return inflater.inflate(R.layout.list_row, parent, false);
		}

		/**
		 * @param c
		 *            for update the Contents.
		 */
		public void updateCursor(Cursor c) {
			swapCursor(c);
			notifyDataSetChanged();
		}
	}
}

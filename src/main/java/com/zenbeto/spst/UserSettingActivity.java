/*
 * The settings screen loads its preferences from XML and links the edit-profile entry to
 * ProfileActivity in edit mode. async_call does the hometown work on an AsyncTask. It deletes the
 * user's existing hometown trips on the server and locally, then gathers upcoming trips elsewhere.
 * For each long gap between them it creates a hometown trip on the server and stores the returned
 * id locally. Finally it sends a local "data_changed" broadcast so that listening screens reload.
 */
package com.zenbeto.spst;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import util.DBOperations;

/**
 * Settings: hometown sharing, the ringtone, and the way to edit the profile, the blocked users,
 * About Us and Contact Us.
 */
public class UserSettingActivity extends PreferenceActivity {

	private static final String url_create_trip = "http://203.0.113.10/~appuser/spst/create_trip.php";
	private static final String url_delete_trip = "http://203.0.113.10/~appuser/app/delete_trip.php";
	private static final String ALL_PURPOSES = "All,Dine and Drink,Sightseeing and Travel,Arts and Music,Family get together,Socializing";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Gaps shorter than this get no
	 * hometown trip.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		findPreference("edit_profile").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The id comes from the "user_id" preference and is empty if none is
						// saved. isEditMode tells the profile screen it is editing an existing
						// user rather than creating one.
						startActivity(new Intent(UserSettingActivity.this, ProfileActivity.class)
								.putExtra("id", PreferenceManager.getDefaultSharedPreferences(
										UserSettingActivity.this).getString("user_id", ""))
								.putExtra("isEditMode", true));
						return true;
					}
				});
	}

	/**
	 * Shares the hometown while the user is at home: replaces the user's trips in the hometown by
	 * one for every gap of a day or more between two upcoming trips.
	 */
	public void async_call(final String userid, Context context) {
		// The task keeps the application context rather than the caller's, so it holds no
		// reference to an activity that may be destroyed before the task ends.
		final Context app = context.getApplicationContext();
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... args) {
				DBOperations db = new DBOperations(app);
				JSONParser jParser = new JSONParser(app);
				DateTime dateTime = new DateTime();
				Cursor me = db.getUser(Long.parseLong(userid));
				// With no local row for the user there is no hometown, so nothing is changed.
				// onPostExecute still broadcasts in this case.
				if (!me.moveToFirst()) {
					return null;
				}
				String hometown = me.getString(me.getColumnIndexOrThrow("hometown"));
				String countryCode = me.getString(me.getColumnIndexOrThrow("user_country_code"));

				// Every earlier hometown trip is removed first, on the server by trip id and then
				// locally, so running this again replaces the old gap trips instead of adding
				// more. The server's reply is not checked before the local delete.
				Cursor homeTrips = db.getAllHomeTownTrips(hometown, Long.parseLong(userid));
				while (homeTrips.moveToNext()) {
					String tripId = homeTrips.getString(homeTrips.getColumnIndexOrThrow("trip_id"));
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("tripid", tripId));
					jParser.makeHttpRequest(url_delete_trip, "GET", params);
					db.delete_byID(tripId);
				}

				// Upcoming trips, latest first
				List<String[]> upcoming = new ArrayList<String[]>();
				// The first ten characters of the "yyyy-MM-dd HH:mm:ss" form are the day. String
				// comparison orders this form the same as dates, and a full end stamp on today
				// compares greater than the bare day, so it still counts as upcoming.
				String today = dateTime.calendarToString(Calendar.getInstance()).substring(0, 10);
				Cursor trips = db.getAllHomeTrips(Long.parseLong(userid), "All");
				while (trips.moveToNext()) {
					String tripId = trips.getString(trips.getColumnIndexOrThrow("trip_id"));
					String start = trips.getString(trips.getColumnIndexOrThrow("start_date"));
					String end = trips.getString(trips.getColumnIndexOrThrow("end_date"));
					// Skips trips with no server id, trips already ended, and trips whose city is
					// the hometown itself.
					if (tripId != null && !tripId.isEmpty() && end.compareTo(today) >= 0
							&& !hometown.equals(trips.getString(trips.getColumnIndexOrThrow("city")))) {
						upcoming.add(new String[] { start, end });
					}
				}
				// Walking from the last index down moves forward in time through a latest-first
				// list. Each gap runs from the end of trip i to the start of the later trip i - 1.
				// With fewer than two trips the loop body never runs.
				for (int i = upcoming.size() - 1; i > 0; i--) {
					String gapStart = upcoming.get(i)[1];
					String gapEnd = upcoming.get(i - 1)[0];
					// For example, a trip ending at noon with the next starting two days later at
					// noon leaves 48 hours, so a hometown trip fills the gap. If the next trip
					// started the following morning at 08:00, the gap would be 20 hours and be
					// skipped.
					if (dateTime.stringToCalendar(gapEnd).getTimeInMillis()
							- dateTime.stringToCalendar(gapStart).getTimeInMillis() < ONE_DAY) {
						continue;
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", userid));
					params.add(new BasicNameValuePair("startdate", gapStart));
					params.add(new BasicNameValuePair("enddate", gapEnd));
					params.add(new BasicNameValuePair("city", hometown));
					params.add(new BasicNameValuePair("purpose", ALL_PURPOSES));
					params.add(new BasicNameValuePair("work_group", "Travelling alone"));
					params.add(new BasicNameValuePair("trip_cc", countryCode));
					params.add(new BasicNameValuePair("kids_age", ""));
					// A trip is stored locally only when the server answers success 1, under the
					// id it returns as "returnid". A null reply from a failed request or parse, or
					// any other code, leaves no local row.
					JSONObject json = jParser.makeHttpRequest(url_create_trip, "GET", params);
					if (json != null && json.optInt("success") == 1) {
						ContentValues con = new ContentValues();
						con.put("user_id", userid);
						con.put("trip_id", json.optString("returnid"));
						con.put("city", hometown);
						con.put("start_date", gapStart);
						con.put("end_date", gapEnd);
						con.put("purpose", ALL_PURPOSES);
						con.put("with_whom", "Travelling alone");
						con.put("trip_country_code", countryCode);
						con.put("kids_age", "");
						db.addTripToDB(Long.parseLong(json.optString("returnid")), con);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread after doInBackground, including after the early return,
				// so listeners refresh even when nothing changed.
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("data_changed"));
			}
		}.execute();
	}
}

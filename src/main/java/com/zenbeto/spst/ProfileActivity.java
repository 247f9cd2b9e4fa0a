/*
 * Shows and saves the user's profile. onCreate fills the form from MainActivity.me for a new user,
 * or from the local user row for an existing id, and sets up a hometown field whose suggestions
 * come from the local iata table. Picking a suggestion fills the country and country code and sets
 * my_var, which the save action needs before validateAllFields and the RegisterMe task run.
 * RegisterMe posts the form and GCM token to the server and, on success, stores the returned id in
 * preferences and the user row in the local database before opening MTCRichGraphicsActivity.
 * DownloadTask asks the server whether a backup exists for a user and, if one does, writes it over
 * the local database file.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;
import util.MySQLiteHelper;

@SuppressLint("NewApi")
public class ProfileActivity extends Activity {

	ActionBar actionBar;
	ProfilePictureView profilePic;
	EditText age, name, gender, edit_country;
	AutoCompleteTextView hometown;
	Button save;
	SharedPreferences sharedPrefs;
	private ProgressDialog pDialog;
	JSONParser jParser;
	ConnectionDetector cd;
	/**
	 * Endpoint that RegisterMe posts the profile form to; its JSON reply carries success, returnid
	 * and the chat credentials.
	 */
	private static final String url_create_user = "http://203.0.113.10/~appuser/spst/create_user.php";
	/**
	 * Endpoint DownloadTask asks whether a backup named "<userId>.db" exists; the reply carries
	 * success and file_found.
	 */
	private static final String url_check_backup = "http://203.0.113.10/~appuser/spst/check_backup.php";
	/**
	 * Base folder for backups; DownloadTask appends "<userId>.db" to build the download URL.
	 */
	private static String url_download_db = "http://203.0.113.10/~appuser/spst/uploads/";

	private static final String TAG_SUCCESS = "success";
	int count = 5;
	/**
	 * Read from the "isEditMode" extra; RegisterMe's onPostExecute checks it after a successful
	 * save.
	 */
	private boolean isEditMode = false;
	/**
	 * user_id comes from the "id" extra; "New User" or empty means a new profile, and anything
	 * else must parse as a long row id. RegisterMe overwrites it with the server's returnid.
	 */
	String user_id = "", fb_user_id = "";
	ArrayAdapter<String> adapter_autocomplete;
	Cursor cursor_iata;
	DBOperations dbOperations;
	JSONArray iata_city;
	Button spam, report;

	/**
	 * country is replaced by the iata_country of the picked suggestion; search_qry holds the
	 * hometown text last used for a lookup.
	 */
	String country = "India", my_name, search_qry = "";
	String[] Cities = null, Iatas_Code = null, Iatas_Country = null,
			Airports = null, Iatas_ID = null, Country_Code = null;
	Boolean flag = false;
	int counter = 0;

	// For GCM
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String start;
	ConnectionDetector connectionDetector;

	GoogleCloudMessaging gcm;
	/**
	 * my_var holds the confirmed hometown city and is null while the user is typing; save refuses
	 * to run while it is null. userCountrycode is sent and stored as the user's country code.
	 */
	String my_var, string_cc, userCountrycode;

	static final String TAG_CITIES = "iata";

	Boolean isInternetPresent = false;

	/**
	 * Order matters here: the GCM token is looked up first, the views are bound next, then the
	 * form is filled from one of two sources, and only then are the hometown listeners attached,
	 * so filling the form does not trigger suggestions or clear my_var.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_profile_page);

		actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setTitle("Profile Detail");

		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();
		jParser = new JSONParser(ProfileActivity.this);

		spam = (Button) findViewById(R.id.spam_btn);
		report = (Button) findViewById(R.id.report_btn);

		connectionDetector = new ConnectionDetector(this);
		dbOperations = new DBOperations(ProfileActivity.this);

		gcm = GoogleCloudMessaging.getInstance(this);
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// Yields "" when no id is stored or the stored app version differs, and the token is
			// then fetched in the background.
			token = getRegistrationId(ProfileActivity.this);
			Log.d("token: ", token.isEmpty() ? "not registered" : "registered");
			if (token.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("Login Activity", "No valid Google Play Services APK found.");
		}

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		name = (EditText) findViewById(R.id.first_name);
		age = (EditText) findViewById(R.id.age);
		profilePic = (ProfilePictureView) findViewById(R.id.profile_pic);
		gender = (EditText) findViewById(R.id.gender);
		gender.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		hometown = (AutoCompleteTextView) findViewById(R.id.hometown);

		edit_country = (EditText) findViewById(R.id.country);

		if (getIntent().hasExtra("id")) {
			user_id = getIntent().getStringExtra("id");
		}

		if (getIntent().hasExtra("isEditMode")) {
			isEditMode = getIntent().getBooleanExtra("isEditMode", false);
		}

		// A new profile is prefilled from MainActivity.me. If that is null, the form stays empty
		// and fb_user_id stays "".
		if (user_id.equalsIgnoreCase("New User") || user_id.equalsIgnoreCase("")) {
			if (MainActivity.me != null) {
				name.setText(MainActivity.me.getFirstName());
				fb_user_id = MainActivity.me.getId();

				String genderString = (String) MainActivity.me.asMap().get(
						"gender");

				if (genderString != null) {
					// Normalises case, for example "MALE" or "male" becomes "Male". This assumes a
					// non-empty gender string.
					genderString = genderString.substring(0, 1).toUpperCase()
							+ genderString.substring(1).toLowerCase();
					gender.setText(genderString);
				}

				try {
					profilePic.setProfileId(MainActivity.me.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Gender is locked for a new profile because it is taken from MainActivity.me; the
				// other fields stay editable.
				name.setEnabled(true);
				age.setEnabled(true);
				gender.setEnabled(false);
				hometown.setEnabled(true);
				edit_country.setEnabled(true);

			}
		} else {
			search_qry = hometown.getText().toString();

			cursor_iata = dbOperations.getiatainfo_profile(search_qry);

			// Existing profile: the id must be numeric for parseLong, and the form is filled from
			// the stored row.
			Cursor cursor = dbOperations.getUser(Long.parseLong(user_id));
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					fb_user_id = cursor.getString(cursor
							.getColumnIndexOrThrow("fb_user_id"));
					name.setText(cursor.getString(cursor
							.getColumnIndexOrThrow("name")));
					age.setText(cursor.getString(cursor
							.getColumnIndexOrThrow("age")));

					String genderString = cursor
							.getString(cursor
									.getColumnIndexOrThrow("gender"));

					// Same capitalisation as for a new user; the stored gender is assumed
					// non-empty, because RegisterMe stores it lower-cased.
					genderString = genderString.substring(0, 1).toUpperCase()
							+ genderString.substring(1).toLowerCase();
					gender.setText(genderString);
					hometown.setText(cursor.getString(cursor
							.getColumnIndexOrThrow("hometown")));

					// Seeds my_var with the stored hometown, so an existing user can save without
					// picking the hometown again from the list.
					my_var = hometown.getText().toString().trim();
					edit_country
							.setText(cursor.getString(cursor
									.getColumnIndexOrThrow("user_country")));

					// Keeps the stored country code so that a save without a new pick still sends
					// it.
					userCountrycode = cursor
							.getString(cursor
									.getColumnIndexOrThrow("user_country_code"));
					try {
						profilePic.setProfileId(fb_user_id);
					} catch (Exception e) {
						// ignored
					}

					// In edit mode the name cannot change either, and the spam and report buttons
					// are hidden.
					name.setEnabled(false);
					age.setEnabled(true);
					gender.setEnabled(false);
					hometown.setEnabled(true);
					edit_country.setEnabled(true);

					spam.setVisibility(View.GONE);
					report.setVisibility(View.GONE);
				}
			}
			cursor.close();
		}

		hometown.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit drops the confirmed hometown until a suggestion is picked again. The
				// count parameter shadows the field and is the number of characters just inserted:
				// typing one key gives 1 and refreshes the suggestions, while a paste of 2 or more
				// characters does not.
				my_var = null;
				search_qry = hometown.getText().toString();
				if (count < 2)
					showDropdown(search_qry);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		hometown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Suggestions look like "City, CODE Airport" (see showDropdown(String)), so
				// splitting on the first comma keeps only the city name, for example "City, ABC
				// Airport" gives "City".
				my_var = adapter_autocomplete.getItem(position).toString();
				String tempCity = my_var.split(",")[0].trim();

				// Looks the city up again to get its country code and country, which fill
				// edit_country and userCountrycode. If nothing matches, my_var keeps the full
				// suggestion text and the country fields are left unchanged.
				Cursor cursor = dbOperations.getCityByCityName(tempCity);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						cursor.getString(cursor
								.getColumnIndexOrThrow("iata_city"));
						userCountrycode = cursor
								.getString(cursor
										.getColumnIndexOrThrow("iata_cc"));
						country = cursor
								.getString(cursor
										.getColumnIndexOrThrow("iata_country"));
						edit_country.setText(country);
						// setText fires onTextChanged, which sets my_var back to null, so the
						// assignment on the next line must come after it or save would always be
						// refused.
						hometown.setText(tempCity);
						my_var = tempCity;
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		System.gc();
		super.onPause();
	}

	/**
	 * City-only variant: it fills the list with iata_city values from getiatainfo_profile, without
	 * codes or airports.
	 */
	public void showDropdown() {
		// Any cursor from an earlier lookup is closed before a new one replaces it, so only one
		// query cursor is open at a time.
		search_qry = hometown.getText().toString();
		if (cursor_iata != null) {
			cursor_iata.close();
		}
		cursor_iata = dbOperations.getiatainfo_profile(search_qry);

		Cities = new String[cursor_iata.getCount()];

		if (cursor_iata.getCount() >= 0) {
			// An empty result returns before a new adapter is built, so the previous suggestions
			// stay attached.
			if (!cursor_iata.moveToFirst())
				return;

			for (int i = 0; i < cursor_iata.getCount(); i++) {
				Cities[i] = cursor_iata.getString(cursor_iata
						.getColumnIndexOrThrow("iata_city"));

				cursor_iata.moveToNext();
			}

			adapter_autocomplete = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, Cities);
			// A threshold of 1 lets suggestions appear from the first character. The list is
			// forced open only when the field holds exactly one character.
			hometown.setThreshold(1);
			hometown.setAdapter(adapter_autocomplete);
			adapter_autocomplete.setNotifyOnChange(false);
			if (hometown.length() == 1)
				hometown.showDropDown();
		}
	}

	/**
	 * The suggestion list used while typing. Each row joins city, code and airport as "city, code
	 * airport", and the item click handler splits that format on its comma.
	 */
	public void showDropdown(String query) {
		if (cursor_iata != null) {
			cursor_iata.close();
		}
		cursor_iata = dbOperations.getiatainfo(query);
		Cities = new String[cursor_iata.getCount()];
		if (cursor_iata.getCount() >= 0) {
			if (!cursor_iata.moveToFirst())
				return;

			for (int i = 0; i < cursor_iata.getCount(); i++) {
				Cities[i] = cursor_iata.getString(cursor_iata
						.getColumnIndexOrThrow("iata_city"))
						+ ", "
						+ cursor_iata
								.getString(cursor_iata
										.getColumnIndexOrThrow("iata_code"))
						+ " "
						+ cursor_iata
								.getString(cursor_iata
										.getColumnIndexOrThrow("iata_airport"));

				cursor_iata.moveToNext();
			}

			adapter_autocomplete = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, Cities);
			hometown.setThreshold(1);
			hometown.setAdapter(adapter_autocomplete);
			adapter_autocomplete.setNotifyOnChange(false);
			if (hometown.length() == 1)
				hometown.showDropDown();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile, menu);

		return true;
	}

	String token;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;

		switch (item.getItemId()) {

		case R.id.action_save:

			// A null my_var means the hometown was typed or edited but not picked from the
			// suggestions, so the form is not validated or sent.
			if (my_var == null) {
				Toast.makeText(ProfileActivity.this,
						"Please select the hometown from suggested list only.",
						Toast.LENGTH_SHORT).show();
			} else {

				if (validateAllFields()) {
					// Runs asynchronously; the activity's next step is taken in
					// RegisterMe.onPostExecute.
					new RegisterMe().execute();
				}

			}
			// The save item is always reported as handled, whether or not the form passed
			// validation.
			flag = true;
			break;

		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	private boolean validateAllFields() {
		boolean validationFlag = false;

		// matches("") is true only for an empty string, so text made only of spaces counts as
		// filled in.
		if (name.getText().toString().matches("")
				|| age.getText().toString().matches("")
				|| gender.getText().toString().matches("")
				|| hometown.getText().toString().matches("")) {
			// if any field is blank
			Toast.makeText(ProfileActivity.this,
					"Please fill all the details..", Toast.LENGTH_SHORT).show();
		}
		else if (!name.getText().toString().matches("[a-zA-Z]+")) {
			// name may contain letters only
			Toast.makeText(
					ProfileActivity.this,
					"Name can contains alphabets only.", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Reached only when all four fields are non-empty and the name is one run of ASCII
			// letters: "Anna" passes, while "Anna Maria" and "Zoë" fail.
			validationFlag = true;
		}
		return validationFlag;
	}

	/**
	 * Returns false for null or empty input; otherwise the whole sequence must match the platform
	 * e-mail pattern.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	/*****************************************************************
	 * SYNC WITH SERVER - START
	 ******************************************************************/
	class RegisterMe extends AsyncTask<String, String, String> {

		/**
		 * -1 means no JSON reply, 0 means a reply without a readable success value, and any other
		 * value comes from the server. onPostExecute continues only on 1.
		 */
		int success = -1;
		JSONParser jsonParser = new JSONParser(ProfileActivity.this);
		JSONObject json;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog = new ProgressDialog(ProfileActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("country", edit_country.getText()
					.toString()));
			params.add(new BasicNameValuePair("fb_user_id", fb_user_id));
			params.add(new BasicNameValuePair("name", name.getText()
					.toString()));
			params.add(new BasicNameValuePair("age",age.getText().toString()));
			// Gender is sent lower-cased, matching what is stored locally, and is capitalised
			// again when shown.
			params.add(new BasicNameValuePair("gender", gender.getText()
					.toString().toLowerCase(Locale.getDefault())));
			params.add(new BasicNameValuePair("hometown", hometown.getText()
					.toString()));
			params.add(new BasicNameValuePair("user_gcm_token", token));
			params.add(new BasicNameValuePair("user_cc", userCountrycode));

			// getting JSON Object
			// Note that create user url accepts POST method
			json = jsonParser.makeHttpRequest(url_create_user, "POST", params);

			if (json != null) {
				try {
					success = 0;
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						// The server-issued id replaces user_id before onPostExecute parses it as
						// the local row key. Login state, id and name then go to the default
						// preferences.
						user_id = json.getString("returnid");
						sharedPrefs.edit().putBoolean("isLoggedIn", true)
								.commit();
						sharedPrefs.edit().putString("user_id", user_id)
								.commit();
						sharedPrefs
								.edit()
								.putString("name", name.getText().toString())
								.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;

		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(final String file_url) {
			// dismiss the dialog once the request has finished
			super.onPostExecute(file_url);
			pDialog.dismiss();
			// The local row is written only after the server accepted the profile, so the local
			// copy never holds an id the server did not return.
			if (success == 1) {
				ContentValues contentValue = new ContentValues();
				contentValue.put("user_id", user_id);
				contentValue.put("fb_user_id", fb_user_id);
				contentValue.put("name", name.getText()
						.toString());
				contentValue.put("age", age
						.getText().toString());
				contentValue.put("gender", gender.getText()
						.toString().toLowerCase(Locale.getDefault()));
				contentValue.put("user_country", edit_country
						.getText().toString());
				contentValue.put("hometown", hometown.getText()
						.toString());
				contentValue.put("user_country_code", userCountrycode);
				contentValue.put("user_gcm_token", token);
				// Each chat field has its own try, so a missing key leaves out only that column
				// and the row is still saved.
				try {
					contentValue.put("user_chat_id",
							json.getString("chatuserid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					contentValue.put("user_chat_pass",
							json.getString("chatuserpassword"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// updateDBOnStartUp runs only when addUserToDB returns a positive result.
				if (dbOperations.addUserToDB(Long.parseLong(user_id),
						contentValue) > 0) {
					dbOperations.updateDBOnStartUp();
				}
				// Either way the next screen is MTCRichGraphicsActivity with CLEAR_TOP, and this
				// activity finishes.
				if (!isEditMode) {
					Intent i = new Intent(ProfileActivity.this,
							MTCRichGraphicsActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else {
					Intent intent = new Intent(ProfileActivity.this,
							MTCRichGraphicsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			} else {
				// Shown for a missing reply, an unreadable reply or any success value other than
				// 1; the form stays as it was so the user can save again.
				Toast.makeText(ProfileActivity.this,
						"Unable to sync with server, please try again.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Restores a server backup over the local database: first the check endpoint, then a streamed
	 * download into MySQLiteHelper.DB_PATH + DB_NAME.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock mWakeLock;
		String tempPath = "";

		private String userId;
		JSONParser jsonParser;
		boolean isFileAvailable = false;

		public DownloadTask(Context context, String userId) {
			this.context = context;
			this.userId = userId;
			jsonParser = new JSONParser(ProfileActivity.this);
		}

		@Override
		protected String doInBackground(String... sUrl) {

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The check endpoint takes the file name ("<userId>.db") in the userid parameter,
				// not the bare id.
				params.add(new BasicNameValuePair("userid", userId + ".db"));
				JSONObject json = jsonParser.makeHttpRequest(
						url_check_backup, "POST", params);
				// A null reply throws here and is caught below, where the exception text becomes
				// the task result.
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					int isFileAvailable = json.getInt("file_found");
					if (isFileAvailable == 1) {
						this.isFileAvailable = true;
					} else {
						// No backup, or a failed check, returns null before any file is opened, so
						// the local database is left as it was.
						return null;
					}
				} else {
					return null;
				}

				System.out
						.println("=====================================Restore Started");

				URL url = new URL(url_download_db + userId + ".db");
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// The database file is opened only after a 200 reply, so an error page is
					// never written over it.
					return "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(MySQLiteHelper.DB_PATH
						+ MySQLiteHelper.DB_NAME);

				// Copies in 4 KB chunks and checks for cancellation on each chunk; a cancel leaves
				// a partly written file.
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// stop if the task was cancelled
					if (isCancelled()) {
						input.close();
						return null;
					}
					// Progress is a whole percent of the declared length, for example 4096 of
					// 16384 bytes gives 4096*100/16384 = 25. With no declared length (-1), no
					// progress is published.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				System.out
						.println("=====================================Restore Completed");
			} catch (Exception e) {
				// Any failure (network, JSON or file) becomes the result string; the finally block
				// still closes the streams and disconnects.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
					if (isFileAvailable) {

					}
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs whatever the result, so it opens MTCRichGraphicsActivity and finishes after a
			// restore, a failure or no backup alike.
			Intent i = new Intent(ProfileActivity.this,
					MTCRichGraphicsActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			super.onPostExecute(result);
		}
	}

	/*****************************************************************
	 * SYNC WITH SERVER - END
	 ******************************************************************/

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false. A recoverable problem shows the platform
		// dialog, and an unsupported device finishes the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("tag", "This device is not supported.");
				finish();
			}
			return false;
		}

		return true;
	}

	// ////////////Register device on GCM ///////////////////////////
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Fetches a GCM token off the main thread while a non-cancelable dialog blocks the screen. The
	 * token lands in the token field that RegisterMe sends.
	 */
	private void registerInBackground() {

		// Some heavy tasks to be executed in background thread
		new AsyncTask<Object, Object, Object>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(ProfileActivity.this);
				pDialog.setMessage("Loading. Please wait...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(ProfileActivity.this);
					}
					// On IOException, token keeps its previous value, "" from getRegistrationId,
					// and the error text is only returned as the unused result.
					token = gcm.register(SENDER_ID);

					Log.i("regis_id: ", "received");
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				try {
					// The dialog may already be gone if the activity was closed, so the check and
					// the try keep dismissal from throwing.
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute(null, null, null);
	}

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Returns the stored id only when it is non-empty and was saved under the current versionCode.
	 * Otherwise it returns "", which tells onCreate to register again.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Reads versionCode for this app's own package; the lookup failing is turned into an unchecked
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The GCM id and version are kept in a private preferences file named after the class,
	 * separate from the default preferences used for login state.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// registration data lives in a preferences file named after this class
		return getSharedPreferences(getClass().getSimpleName(),
				Context.MODE_PRIVATE);
	}

}

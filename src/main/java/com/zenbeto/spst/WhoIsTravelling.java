/*
 * Collects the details of a new trip and registers it with a server, then saves a copy on the
 * device. Start and end dates, place and country code come from the launching Intent, while the
 * user id and hometown flag come from default shared preferences. The user picks who is
 * travelling, spouse and kids ages and purpose checkboxes. On submit, the click handler copies
 * these choices into fields, and the SetTrip task then reads those fields to send the request. If
 * the server reports success with a return id, the trip is stored through DBOperations and a
 * dialog leads back to MTCRichGraphicsActivity.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WhoIsTravelling extends Activity {

	/**
	 * start, end, place and countryCode are null if the launching Intent lacks those extras, and
	 * userid is null if the "user_id" preference is missing.
	 */
	String userid, place, countryCode, end, start;
	CheckBox chkAam, chkDnd, chkSat, chkAll, chkFgt, chkSocial;
	JSONObject json;
	View.OnClickListener checkBoxListener;
	static final String KEY_RETURN_ID = "returnid";
	static final String TAG_TRIP = "trip";
	private static final String TAG_SUCCESS = "success";
	private static String url_all_trips = "http://203.0.113.10/~appuser/spst/create_trip.php";
	Spinner whoIsTravelling, whatToDo, spouseAge, kidsAge1, kidsAge2, kidsAge3,
			kidsAge4;
	Button submit;
	LinearLayout linear;
	SharedPreferences sharedPrefs;
	JSONParser jParser = new JSONParser(this);
	ArrayList<HashMap<String, String>> tripList;
	ConnectionDetector cd;
	Boolean isInternetPresent;
	String kids1, kids2, kids3, kids4, kids = "", snt, soc, dnd, fgt, anm, all;
	ActionBar act;
	UserSettingActivity checked;
	private PopupWindow pw;
	Button ok;
	// number of checked purpose boxes (excluding "All")
	int count = 5;
	Dialog dialog;
	
	@SuppressWarnings("unused")
	JSONArray trip = null;
	private ProgressDialog pDialog;
	boolean[] checkSelected;
	ArrayList<String> items;
	String[] spinnerValues = { "All", "Dine and Drink",
			"Sightseeing and Travel", "Arts and Music", "Socializing",
			"Family get together" };
	String[] spinnerSubs = { "Travelling alone", "With Family", "With Crew" };

	String pupose = "", work_group, return_id, spouse = "";
	Boolean hometown;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_who_is_travelling);
		act = getActionBar();
		act.setTitle("Add New Trip");
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);

		cd = new ConnectionDetector(getApplicationContext());
		checked = new UserSettingActivity();

		isInternetPresent = cd.isConnectingToInternet();
		Intent i = getIntent();
		start = i.getStringExtra("start");
		end = i.getStringExtra("end");
		place = i.getStringExtra("place");
		countryCode = i.getStringExtra("country_code");
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		userid = sharedPrefs.getString("user_id", null);
		hometown = sharedPrefs.getBoolean("hometown", false);
		whoIsTravelling = (Spinner) findViewById(R.id.spinner2);
		spouseAge = (Spinner) findViewById(R.id.et_spouse_age);
		kidsAge1 = (Spinner) findViewById(R.id.et_kids_age1);
		kidsAge2 = (Spinner) findViewById(R.id.et_kids_age2);
		kidsAge3 = (Spinner) findViewById(R.id.et_kids_age3);
		kidsAge4 = (Spinner) findViewById(R.id.et_kids_age4);
		submit = (Button) findViewById(R.id.btn_submit);
		linear = (LinearLayout) findViewById(R.id.llay3);
		linear.setVisibility(View.GONE);

		chkAll = (CheckBox) findViewById(R.id.chk_all);
		chkDnd = (CheckBox) findViewById(R.id.chk_dnd);
		chkSat = (CheckBox) findViewById(R.id.chk_travllng);
		chkAam = (CheckBox) findViewById(R.id.chk_artsmsc);
		chkSocial = (CheckBox) findViewById(R.id.chk_sclzng);
		chkFgt = (CheckBox) findViewById(R.id.chk_fmlytogthr);

		// Unchecking any purpose box clears All and lowers count, and checking one raises it and
		// re-checks All once it reaches 5. For example, from 5, unchecking this box gives 4 with
		// All cleared, and checking it again gives 5 and All is set. Re-checking All calls
		// setChecked(true) on boxes already on, which fires no further callbacks.
		chkAam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					chkAll.setChecked(false);
					count--;
				} else {
					count++;
					if (count == 5) {
						chkAll.setChecked(true);
					}
				}
			}
		});

		// Same counting rule as the arts box, so all five purpose listeners share one count.
		chkDnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					chkAll.setChecked(false);
					count--;
				} else {
					count++;
					if (count == 5) {
						chkAll.setChecked(true);
					}
				}
			}
		});

		chkSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					chkAll.setChecked(false);
					count--;
				} else {
					count++;
					if (count == 5) {
						chkAll.setChecked(true);
					}
				}
			}
		});

		chkSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					chkAll.setChecked(false);
					count--;
				} else {
					count++;
					if (count == 5) {
						chkAll.setChecked(true);
					}
				}
			}
		});

		chkFgt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					chkAll.setChecked(false);
					count--;
				} else {
					count++;
					if (count == 5) {
						chkAll.setChecked(true);
					}
				}
			}
		});

		// Checking All turns on the five boxes, and each one that was off fires its own listener
		// and adds to count. Unchecking All leaves the five unchanged, so All can be off while all
		// five stay on.
		chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chkAam.setChecked(true);
					chkDnd.setChecked(true);
					chkFgt.setChecked(true);
					chkSat.setChecked(true);
					chkSocial.setChecked(true);
				}
			}
		});

		// Fills items and checkSelected with the six purpose labels and matching false flags.
		initialize();

		whoIsTravelling
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only the second spinner entry shows the llay3 row, which starts hidden
						// in onCreate. Any other choice hides it again.
						if (position == 1)
							linear.setVisibility(View.VISIBLE);
						else
							linear.setVisibility(View.GONE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All form values are read here on the UI thread before execute, so the background
				// task only reads finished fields. Connectivity is checked again at click time
				// rather than reusing the value from onCreate.
				checkboxresult();
				work_group = whoIsTravelling.getSelectedItem().toString();
				spouse = spouseAge.getSelectedItem().toString();
				kids1 = kidsAge1.getSelectedItem().toString();
				kids2 = kidsAge2.getSelectedItem().toString();
				kids3 = kidsAge3.getSelectedItem().toString();
				kids4 = kidsAge4.getSelectedItem().toString();
				isInternetPresent = cd.isConnectingToInternet();
				if (isInternetPresent) {
					new SetTrip().execute();
				} else
					Toast.makeText(getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds pupose as the checked labels joined by commas, in the fixed order All, Dnd, Sat, Aam,
	 * Fgt, Social. For example, with Dnd and Fgt checked it gives ",Dine...,Family..." and then
	 * "Dine...,Family...". With All checked, its label comes first, followed by the five labels it
	 * forced on.
	 */
	void checkboxresult() {
		pupose = "";
		if (chkAll.isChecked()) {
			pupose = pupose.concat("," + chkAll.getText().toString());
		}
		if (chkDnd.isChecked()) {
			pupose = pupose.concat("," + chkDnd.getText().toString());
		}
		if (chkSat.isChecked()) {
			pupose = pupose.concat("," + chkSat.getText().toString());
		}
		if (chkAam.isChecked()) {
			pupose = pupose.concat("," + chkAam.getText().toString());
		}
		if (chkFgt.isChecked()) {
			pupose = pupose.concat("," + chkFgt.getText().toString());
		}
		if (chkSocial.isChecked()) {
			pupose = pupose.concat("," + chkSocial.getText().toString());
		}
		// Removes the leading comma that every label added. When no box is checked, pupose stays
		// empty.
		pupose=pupose.replaceFirst(",", "");
	}

	private void initialize() {
		items = new ArrayList<String>();
		items.add("All");
		items.add("Dine and Drink");
		items.add("Sightseeing and Travel");
		items.add("Arts and Music");
		items.add("Socializing");
		items.add("Family get together");
		// Java already creates the array all false, so the loop only restates that.
		checkSelected = new boolean[items.size()];
		for (int i = 0; i < checkSelected.length; i++)
			checkSelected[i] = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Going up restarts the main screen with CLEAR_TOP and finishes this one, so this screen
		// does not stay on the back stack.
		case android.R.id.home:
			Intent ins = new Intent(WhoIsTravelling.this,
					MTCRichGraphicsActivity.class);
			ins.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ins);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which performs
	 * the request. success starts at 0, so any path that does not set it counts as failure.
	 */
	class SetTrip extends AsyncTask<String, String, String> {
		int success;
		JSONObject jsonObject;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(WhoIsTravelling.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			params.add(new BasicNameValuePair("startdate", start));
			params.add(new BasicNameValuePair("enddate", end));
			params.add(new BasicNameValuePair("city", place));
			params.add(new BasicNameValuePair("purpose", pupose));
			params.add(new BasicNameValuePair("work_group", work_group));
			params.add(new BasicNameValuePair("trip_cc", countryCode));
			// The text "age" means no age was chosen. In that case spouse_age is left out of the
			// request, while kids_age below is always sent, even when empty.
			if (!spouse.equals("age")) {
				params.add(new BasicNameValuePair("spouse_age", spouse));
			}
			// Joins the chosen kids ages, skipping "age" entries, and adds a comma only after the
			// first value. For example, "age", "5", "age", "9" gives "5,9".
			kids = "";
			if (!kids1.equals("age")) {
				kids = kids.concat("" + kids1);
			}
			if (!kids2.equals("age")) {
				kids = kids.concat((kids.isEmpty() ? "" : ",") + kids2);
			}
			if (!kids3.equals("age")) {
				kids = kids.concat((kids.isEmpty() ? "" : ",") + kids3);
			}
			if (!kids4.equals("age")) {
				kids = kids.concat((kids.isEmpty() ? "" : ",") + kids4);
			}
			params.add(new BasicNameValuePair("kids_age", kids));

			// A null reply returns straight away, leaving success at 0 so onPostExecute saves
			// nothing.
			json = jParser.makeHttpRequest(url_all_trips, "GET", params);
			try {
				if (json == null) {
					return null;
				}
				// success counts as 1 only when the server sends 1 together with a returnid.
				// Otherwise it is forced to 0, and a JSONException leaves it unchanged.
				success = json.getInt(TAG_SUCCESS);
				if (success == 1 && json.has(KEY_RETURN_ID))
					return_id = json.getString("returnid");
				else
					success = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result string goes unused because onPostExecute reads the success field instead.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// Any exception from dismissing is swallowed so the result handling below still runs.
			try {
				pDialog.dismiss();
				pDialog = null;
			} catch (Exception e) {
			}
			// On failure, the progress dialog is gone and the form stays as filled.
			if (success == 1) {
				ContentValues con = new ContentValues();
				con.put("user_id", userid);
				con.put("start_date", start);
				con.put("end_date", end);
				con.put("city", place);
				con.put("purpose", pupose);
				con.put("with_whom", work_group);
				con.put("trip_id", return_id);
				con.put("trip_country_code", countryCode);
				// As in the request, spouse_age is stored only when an age was chosen, while
				// kids_age is always stored.
				if(!spouse.equals("age"))
					con.put("spouse_age", spouse);
				con.put("kids_age", kids);
				DBOperations db = new DBOperations(getApplicationContext());
				// return_id must be numeric text, because Long.parseLong throws
				// NumberFormatException otherwise.
				db.addTripToDB(Long.parseLong(return_id), con);
				dialog = new Dialog(WhoIsTravelling.this);
				dialog.setContentView(R.layout.dialog_layout);
				dialog.setTitle("New Trip");
				ok = (Button) dialog.findViewById(R.id.button_ok);
				ok.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When the hometown preference is set, async_call runs on the
						// UserSettingActivity instance with this activity as context before
						// leaving.
						if (hometown)
							checked.async_call(userid,WhoIsTravelling.this);
						// CLEAR_TOP followed by finish returns to the main screen without keeping
						// this form on the back stack.
						Intent intent = new Intent(WhoIsTravelling.this,
								MTCRichGraphicsActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
			}
		}
	}
}

/*
 * Lets the user pick a destination city and a date range for a new trip, check online that the
 * dates don't clash with an existing trip, and then open WhoIsTravelling with the chosen values.
 * The city comes from an AutoCompleteTextView whose suggestions are rebuilt from the local IATA
 * table, or from a grid of stored favourite cities whose slots can be filled, edited or reset
 * through dialogs. The two text watchers, the item-click handlers and the grid share the fields
 * my_var, search and country_code, where my_var being non-null means a valid city is selected. The
 * Continue button validates the dates, city, selection and connectivity in that order before
 * GetOverlapdate sends the check and, on a positive answer, starts the next screen.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;

@SuppressLint("NewApi")
public class AddNewTrip extends Activity {
	// creating connection detector class instance
	ConnectionDetector cd;
	// To store searched city.search for the nearest cities
	String search;
	
	// to store user_id from shared preferences
	SharedPreferences sharedPrefs; 
	
	Spinner sp,date;
	Spinner month1, month2, year1, year2;

	//user id
	String overlap_userid;
	//start date and end date of new trip
	String overlap_startdate, overlap_enddate;

	// date format
	static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// DB Helper
	DBOperations dbOperations;
	DateTime dateTime;
	// cursor for favourite cities
	Cursor cursor;
	GridView favourites;
	SimpleCursorAdapter adapter;
	// autocompletetxtview for changingfavourite cities
	AutoCompleteTextView favouriteCity;
	ArrayAdapter<String> adapter_autocomplete;
	
	// class members for getting the country code and airport code
	Cursor cursor_iata;
	/**
	 * Text of the destination field at the last watcher call, used as the query for showDropdown.
	 */
	String search_qry;
	String entered_city;
	String entered_iata;
	String iata_code;
	String iata_airport;
	String city_iata;
	EditText iata;
	JSONArray iata_city;
	/**
	 * Cities, Iatas, Airports, Iatas_Cities and CountryCodes are parallel arrays rebuilt together
	 * by each dropdown query, so index i in every array describes the same airport row.
	 */
	String[] Cities = null;
	String[] Iatas = null;
	String[] Iatas_Cities = null;
	String[] Airports = null;
	String[] place = null;
	String[] CountryCodes = null;
	Button edit, delete, continu, surprise;
	AutoCompleteTextView city;
	EditText destination;
	
	// for gridview onlongitenclick dialog
	TextView addDialog,editDialog,delDialog;
	Dialog dialog;
	
	// for action bar
	ActionBar act;

	ImageView cal,cal1;
	ImageView addCity;
	ImageView templetes;
	Button datepicker,unhide;

	// progress dialog
	private ProgressDialog pDialog;

	Calendar startCalendar; 
	Calendar endCalendar; 
	Calendar now;

	EditText startDate;
	EditText endDate;
	
	/**
	 * my_var holds the currently accepted city; the watchers set it to null on every edit, and the
	 * Continue and Add handlers refuse to proceed while it is null.
	 */
	String date1, date2, mnth, message,  my_var;


	String fav_city;

	String value,  value_edit;
	/**
	 * Set from the "possible" field of the overlap response; 1 means the dates are free and 0
	 * means they clash.
	 */
	int possible;
	Boolean isInternetPresent = false;
	/**
	 * Country code of the selected city; it is written by the suggestion and grid handlers and
	 * passed on as the "country_code" extra.
	 */
	static String country_code;
	int pos;

	// variables for parsing JSON
	JSONParser jParser = new JSONParser(this);
	JSONArray users;
	ArrayList<HashMap<String, String>> productsList;
	
	/**
	 * Endpoint queried with GET by GetOverlapdate, passing userid, startdate and enddate.
	 */
	private static String url_all_trips_overlap = "http://203.0.113.10/~example/trips/get_trip_check.php";
	static final String TAG_USERS = "users";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_POSSIBLE = "possible";
	private static final String TAG_MESSAGE = "message";

	static final String TAG_CITIES = "iata";
	JSONObject json;
	String start, trip_id, end;
	int success;
	// for datepicker dialog
	static final int DATE_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID_1 = 1;
	// date and time
	int mYear;
	int mMonth;
	int mDay;

	String[] arr = { "Show me all", "Men", "Women", "Crew", "Family" };
	EditText wtd;

	/** Called when the activity is first created. */
	@Override
	@SuppressLint({ "NewApi", "DefaultLocale" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_trip);
		act = getActionBar();
		continu = (Button) findViewById(R.id.btn_continue);
		act.setTitle("Add your new trip");
		dbOperations = new DBOperations(this);
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);
		favourites = (GridView) findViewById(R.id.gridview_favourites);
		city = (AutoCompleteTextView) findViewById(R.id.destination_city);
		city.setThreshold(1);
		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no user id has been stored, in which case the overlap request carries a null
		// userid.
		overlap_userid = sharedPrefs.getString("user_id", null);
		dateTime = new DateTime();
		// autocompletettv while typing
		city.addTextChangedListener(cityTextWatcher);
		// Items read "City, CODE Airport"; the code is taken as the first word after the comma and
		// matched against Iatas to recover the bare city name and country code. For example "Lyon,
		// LYS Saint Exupery" gives "LYS", and the matching index supplies "Lyon" and its country.
		city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override 
		    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
		    { 
		         my_var = adapter_autocomplete.getItem(arg2).toString();
		         String temp = my_var.split(",")[1].trim();
		         String tempIata = temp.split(" ")[0].trim();
		         for (int i = 0; i < Iatas.length; i++) {
		 			if (tempIata.equals(Iatas[i])) {
		 				search = my_var = Cities[i];
		 				country_code = CountryCodes[i];
		 				// Setting the bare name replaces the whole text, so the watcher sees a
		 				// multi-character change and keeps my_var equal to the name instead of
		 				// clearing it.
		 				city.setText(my_var);
		 				break;
		 			}
		 		}
		    } 
		});
		// Must run before the grid listeners fire, since they read rows from cursor.
		updateFavouriteCities();
		favourites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Column 1 of a favourite row is the city text and column 2 its country code; rows
				// whose text is "Add city" are empty slots, so a long press on them opens the add
				// dialog instead of the edit/delete menu.
				pos = arg2;
				cursor.moveToPosition(pos);
				if (!cursor.getString(1).equalsIgnoreCase("Add city")) {
					dialogs();
				} else {

					AlertDialog.Builder alert = new AlertDialog.Builder(
							AddNewTrip.this);
					favouriteCity = new AutoCompleteTextView(AddNewTrip.this);
					favouriteCity.setSingleLine();
					alert.setView(favouriteCity);
					autocompletetxtview();
					alert.setPositiveButton("Add",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The Add button only saves when a suggestion was picked
									// (my_var set) and the field is not blank.
									if (my_var == null || favouriteCity.getText().toString().trim().length() == 0) {
										Toast.makeText(
												AddNewTrip.this,
												"Please select the hometown from suggested list only.",
												Toast.LENGTH_SHORT).show();
									} else {
										value = favouriteCity.getText().toString()
												.trim();
										// The selected slot is rewritten through its _id, so the
										// grid keeps the same number of slots and the new city
										// replaces the placeholder.
										if (cursor.moveToPosition(pos)) {
											dbOperations.addToFavouriteCities(
													cursor.getLong(cursor
															.getColumnIndexOrThrow("_id")),
													value, country_code);
										}
										updateFavouriteCities();
										dialog.cancel();
									}
								}
							});

					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
									dialog.cancel();
								}
							});

					alert.show();
				}
				return true;
			}
		});
		favourites.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				pos = position;
				cursor.moveToPosition(pos);
				// The watcher is detached while the favourite's name is put into the field so the
				// change neither triggers a new IATA query nor clears my_var; my_var is then set
				// directly to mark the city as chosen.
				if (!cursor.getString(1).equalsIgnoreCase("Add city")) {
					city.removeTextChangedListener(cityTextWatcher);
					city.setText(cursor.getString(1));
					city.addTextChangedListener(cityTextWatcher);
					search = cursor.getString(1);
					country_code = cursor.getString(2);
					my_var = search;
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							AddNewTrip.this);

					favouriteCity = new AutoCompleteTextView(AddNewTrip.this);
					alert.setView(favouriteCity);
					autocompletetxtview();
					alert.setPositiveButton("Add",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (my_var == null || favouriteCity.getText().toString().trim().length() == 0) {
										Toast.makeText(
												AddNewTrip.this,
												"Please select the hometown from suggested list only.",
												Toast.LENGTH_SHORT).show();
									} else {
										value = favouriteCity.getText().toString()
												.trim();
										if (cursor.moveToPosition(pos)) {
											dbOperations.addToFavouriteCities(
													cursor.getLong(cursor
															.getColumnIndexOrThrow("_id")),
													value, country_code);
										}
										updateFavouriteCities();
									}
								}
							});

					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
									dialog.cancel();
								}
							});
					alert.show();
				}

			}

		});
		

		continu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Connectivity is checked again on each press because it may have changed since
				// onCreate.
				isInternetPresent = cd.isConnectingToInternet();
				// Checks run in a fixed order and only the first failing one shows a message; the
				// request is sent only when the start is not before today, the end is not before
				// the start, the city is non-empty, a suggestion or favourite was chosen and the
				// device is online.
				if (startCalendar.compareTo(now) == -1) {

					Toast.makeText(getApplicationContext(),
							"Trips can not start from past dates",
							Toast.LENGTH_LONG).show();

				}

				else if (endCalendar.compareTo(startCalendar) == -1) {
					Toast.makeText(getApplicationContext(),
							"EndDate not comes before StartDate",
							Toast.LENGTH_LONG).show();
				} else if (city.getText().toString().length() == 0) {

					Toast.makeText(getApplicationContext(),
							"Please enter the city", Toast.LENGTH_LONG)
							.show();
				} else if (my_var == null) {
					Toast.makeText(AddNewTrip.this, "Please select the hometown from suggested list only.", Toast.LENGTH_SHORT).show();					
				} else if (!isInternetPresent) {
					// Internet Connection is not present
					Toast.makeText(getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT)
							.show();
				} else {
					new GetOverlapdate().execute();
				}
			}

		});

		startDate = (EditText) findViewById(R.id.date1);
		endDate = (EditText) findViewById(R.id.date2);
			
		//when default date is selected 
		startDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the Activity's managed dialogs, which onCreateDialog builds for this id.
				showDialog(DATE_DIALOG_ID);				
			}
		});

		// Today at midnight; every time field is cleared, so a start date chosen as today does not
		// compare as earlier than now.
		now = Calendar.getInstance(TimeZone.getDefault());
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MILLISECOND, 0);

		//get time and date
		startCalendar = Calendar.getInstance(TimeZone.getDefault());
		startCalendar.set(Calendar.HOUR, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);

		endCalendar = Calendar.getInstance(TimeZone.getDefault());
		endCalendar.set(Calendar.HOUR, 0);
		endCalendar.set(Calendar.MINUTE, 0);
		endCalendar.set(Calendar.SECOND, 0);

		// The shared mYear, mMonth and mDay start at today, so both fields first show today's
		// date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		endDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID_1);			
			}
		});
		// Writes the same shared day, month and year into the end field as updateDisplay wrote
		// into the start field.
		updateDisplay_endDate();
	}

	// getting country code and airport code
	public void showDropdown(String query) {
		// The previous query cursor is closed before it is replaced, since only one is kept.
		if (cursor_iata != null) {
			cursor_iata.close();
		}
		cursor_iata = dbOperations.getiatainfo(query);
		
		// Arrays are sized to the row count and filled in cursor order; an empty result leaves
		// them empty and moveToFirst fails, so the adapter is not replaced.
		Cities = new String[cursor_iata.getCount()];
		Iatas = new String[cursor_iata.getCount()];
		Airports = new String[cursor_iata.getCount()];
		Iatas_Cities = new String[cursor_iata.getCount()];
		CountryCodes = new String[cursor_iata.getCount()];
		if (cursor_iata.getCount() >= 0) {
			if (cursor_iata.moveToFirst()) {
				for (int i = 0; i < cursor_iata.getCount(); i++) {
					Cities[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_city"));
					Iatas[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_code"));
					Airports[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_airport"));
					CountryCodes[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_cc"));
					// The dropdown label joins city, code and airport; the item-click handlers
					// split this same format back apart.
					Iatas_Cities[i] = Cities[i] + ", " + Iatas[i] + " "
							+ Airports[i];
					cursor_iata.moveToNext();
				}
				adapter_autocomplete = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, Iatas_Cities);

				city.setAdapter(adapter_autocomplete);
				System.out.print("city length = " + city.length());
				if (city.length() == 1)
				{
				}
			}
		}
	}

	// getting country code and airport code
	public void showDropdown_gridview() {
		// Same query and array building as showDropdown, but driven by the text of the
		// favourite-city field in the dialog and bound to that field.
		value = favouriteCity.getText().toString();
		if (cursor_iata != null) {
			cursor_iata.close();
		}
		cursor_iata = dbOperations.getiatainfo(value);

		Cities = new String[cursor_iata.getCount()];
		Iatas = new String[cursor_iata.getCount()];
		Airports = new String[cursor_iata.getCount()];
		Iatas_Cities = new String[cursor_iata.getCount()];
		CountryCodes = new String[cursor_iata.getCount()];
		if (cursor_iata.getCount() >= 0) {
			if (cursor_iata.moveToFirst()) {
				for (int i = 0; i < cursor_iata.getCount(); i++) {
					Cities[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_city"));
					Iatas[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_code"));
					Airports[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_airport"));
					CountryCodes[i] = cursor_iata
							.getString(cursor_iata
									.getColumnIndexOrThrow("iata_cc"));
					Iatas_Cities[i] = Cities[i] + ", " + Iatas[i] + " "
							+ Airports[i];
					cursor_iata.moveToNext();
				}
				adapter_autocomplete = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, Iatas_Cities);
				// A threshold of 1 and the explicit showDropDown make suggestions appear after the
				// first typed character.
				favouriteCity.setThreshold(1);
				favouriteCity.setAdapter(adapter_autocomplete);
				adapter_autocomplete.setNotifyOnChange(false);
				if (favouriteCity.length() == 1)
					favouriteCity.showDropDown();
			}
		}
	}

	/**
	 * The new cursor is bound to the grid before the old one is closed, so the adapter never reads
	 * a closed cursor.
	 */
	private void updateFavouriteCities() {
		Cursor old = cursor;
		cursor = dbOperations.getFavouriteCities();
		adapter = new SimpleCursorAdapter(this, R.layout.favourite_city_item,
				cursor, new String[] { "city" },
				new int[] { R.id.city_name });
		favourites.setAdapter(adapter);
		if (old != null) {
			old.close();
		}
	}

	// updating the date
	private void updateDisplay() {
		// getMonth is 1-based while Calendar months are 0-based, hence the +1; for example March
		// has mMonth 2 and shows as "Mar".
		mnth = getMonth((mMonth + 1));

		startDate.setText(mDay + "-" + mnth + "-" + mYear + " ");
	}

	private void updateDisplay_endDate() {
		mnth = getMonth((mMonth + 1));

		endDate.setText(mDay + "-" + mnth + "-" + mYear + " ");
	}

	public void dialogs() {
		// Menu for a filled favourite slot; the Add option and its divider are hidden, leaving
		// only edit and delete.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_gridview);
		addDialog = (TextView) dialog.findViewById(R.id.add_textview);
		editDialog = (TextView) dialog.findViewById(R.id.edit_textview);
		delDialog = (TextView) dialog.findViewById(R.id.delete_textview);
		View view = dialog.findViewById(R.id.add_view);
		
		addDialog.setVisibility(View.GONE);
		view.setVisibility(View.GONE);

		editDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(AddNewTrip.this);
				favouriteCity = new AutoCompleteTextView(AddNewTrip.this);	
				// The current name is prefilled with the watcher detached, so the prefill does not
				// query the IATA table or clear my_var.
				if (cursor.moveToPosition(pos)) {
					favouriteCity.removeTextChangedListener(favouriteCityTextWatcher);
					favouriteCity.setText(cursor.getString(cursor.getColumnIndexOrThrow("city")));
					favouriteCity.addTextChangedListener(favouriteCityTextWatcher);
				}
				alert.setView(favouriteCity);
				autocompletetxtview();
				alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Saves only when the text was accepted; a fresh suggestion pick
								// or any multi-character change to the field sets my_var.
								if (my_var == null) {
									Toast.makeText(AddNewTrip.this, "Please select the hometown from suggested list only.", Toast.LENGTH_SHORT).show();
								} else {
									value = favouriteCity.getText().toString().trim();
									if (cursor.moveToPosition(pos)) {
										dbOperations.addToFavouriteCities(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),value, country_code);
									}
									updateFavouriteCities();
								}
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
								dialog.cancel();
							}
						});
				alert.show();
			}
		});
		
		delDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
				if (cursor.moveToPosition(pos)) {
					// Deleting writes the placeholder text and an empty country code back into the
					// slot, turning it into an "Add city" slot again.
					dbOperations.addToFavouriteCities(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),"Add city","");
					updateFavouriteCities();
				}
			}
		});
		dialog.show();
	}

	// autocompletetextview in alert dialog box and on longclick in gridview
	public void autocompletetxtview() {
		// Attaches the favourite watcher and the suggestion parser to the favouriteCity view that
		// the caller just created, so it must be called after that view is assigned.
		favouriteCity.addTextChangedListener(favouriteCityTextWatcher);
		favouriteCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same "City, CODE Airport" parsing as the destination field, filling my_var,
				// search and country_code and writing the bare city name back into the dialog
				// field.
				my_var = adapter_autocomplete.getItem(arg2).toString();
				String temp = my_var.split(",")[1].trim();
				String tempIata = temp.split(" ")[0].trim();
				for (int i = 0; i < Iatas.length; i++) {
					if (tempIata.equals(Iatas[i])) {
						search = my_var = Cities[i];
						country_code = CountryCodes[i];
						favouriteCity.setText(my_var);
						break;
					}
				}
			}

		});
	}

	
	TextWatcher favouriteCityTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// count is the number of characters just inserted: a single typed or deleted character
			// reruns the IATA query and leaves my_var null, while a change of two or more
			// characters, such as a pasted or programmatic setText, is accepted as the selected
			// city.
			my_var = null;
			value = favouriteCity.getText().toString();
			if (count < 2)

			{
				showDropdown_gridview();
			} else {
				my_var = value;
			}
			// The editor action listener returns false in every case, so the default handling of
			// Enter and Done still applies.
			favouriteCity.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
					if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {}
					return false;
				}
			});

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher cityTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Same rule as the favourite watcher: a change of fewer than two characters refreshes
			// the suggestions and leaves my_var null, while a larger change accepts the typed text
			// as the city.
			my_var = null;
			search_qry = city.getText().toString();
			if (count < 2)

			{
				showDropdown(search_qry);
			} else {
				my_var = search_qry;

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable et) {

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {		
			Log.d("Result",""+data.getExtras().getString("templete"));		
			wtd.setText(data.getExtras().getString("templete"));
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes this screen; other items fall back to the default handling.
		boolean returnVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}
		
	//get month from int
	String getMonth(int month) {
		// Maps 1 to 12 to a month label; any other value leaves month_string unchanged and returns
		// its previous value.
		switch (month) {
		case 1:
			month_string = "Jan";
			break;

		case 2:
			month_string = "Feb";
			break;
		case 3:
			month_string = "Mar";
			break;
		case 4:
			month_string = "Apr";
			break;
		case 5:
			month_string = "May";
			break;
		case 6:
			month_string = "June";
			break;
		case 7:
			month_string = "July";
			break;

		case 8:
			month_string = "Aug";
			break;

		case 9:
			month_string = "Sep";
			break;
		case 10:
			month_string = "Oct";
			break;
		case 11:
			month_string = "Nov";
			break;
		case 12:
			month_string = "Dec";
			break;

		}
		return month_string;
	}

	/**
	 * Holds the most recent result of getMonth.
	 */
	String month_string;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity calls this only the first time each id is shown and then reuses the dialog,
		// so the picker's initial date is whatever mYear, mMonth and mDay held at that first call.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);

		case DATE_DIALOG_ID_1:
			return new DatePickerDialog(this, mDateSetListener_end, mYear,
					mMonth, mDay);

		}
		return null;
	}

	/**
	 * Picking a start date sets both the start and the end to that day, so the end has to be
	 * chosen after the start.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			
			
			mnth = getMonth((mMonth + 1));
			startDate.setText(mDay + "-" + mnth + "-" + mYear);
			endDate.setText(mDay + "-" + mnth + "-" + mYear);
			// Hour, minute and second are cleared so comparisons with now and with each other work
			// on whole days.
			startCalendar.set(mYear, mMonth, mDay, 0, 0, 0);
			endCalendar.set(mYear, mMonth, mDay, 0, 0, 0);
			updateDisplay();
		}
	};
	/**
	 * Picking an end date moves only the end field and endCalendar, but it also overwrites the
	 * shared mYear, mMonth and mDay.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener_end = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			mnth = getMonth((mMonth + 1));
			endDate.setText(mDay + "-" + mnth + "-" + mYear);
			endCalendar.set(mYear, mMonth, mDay, 0, 0, 0);
			updateDisplay_endDate();
		}
	};


	/**
	 * Runs the overlap check off the UI thread; the results come back through the activity fields
	 * success and possible, which onPostExecute reads.
	 */
	class GetOverlapdate extends AsyncTask<String, String, String> {
		JSONObject jsonObject;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AddNewTrip.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// The request uses the calendars' current values; the same calendars are formatted
			// again for the intent extras.
			overlap_startdate = dateTime.calendarToString(startCalendar);
			overlap_enddate = dateTime.calendarToString(endCalendar);
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", overlap_userid));
			params.add(new BasicNameValuePair("startdate", overlap_startdate));
			params.add(new BasicNameValuePair("enddate", overlap_enddate));
			// getting JSON string from URL
			json = jParser.makeHttpRequest(url_all_trips_overlap, "GET", params);
			try {
				// Checking for SUCCESS TAG
				success = 0;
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
		/**
		 * Runs after doInBackground; the progress dialog is dismissed first whatever the outcome.
		 */
		protected void onPostExecute(String file_url) {

			pDialog.dismiss();
			// success 1 with possible 0 means a trip already covers these dates; success 1 with
			// possible 1 means the dates are free; any other combination only closes the dialog.
			if (success == 1 && possible == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),"You already have a trip with same dates.",Toast.LENGTH_SHORT).show();
					}
				});
			} else if (success == 1 && possible == 1) {
				// The selected dates, the city name in search and its country code are handed to
				// the next screen.
				Intent i = new Intent(AddNewTrip.this, WhoIsTravelling.class);
				// (start,place,end, country_code)
				i.putExtra("start", dateTime.calendarToString(startCalendar));
				i.putExtra("place", search);
				i.putExtra("end", dateTime.calendarToString(endCalendar));
				i.putExtra("country_code", country_code);
				startActivity(i);
			}
		}

	}
}

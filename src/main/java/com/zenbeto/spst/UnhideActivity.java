/*
 * Lists the users hidden on one trip and lets the user pick rows in a multi-select action mode to
 * unhide them; the trip id comes from the launching intent's "trip_id" extra. updateListView reads
 * the hidden users for that trip from the local database, sizes selectedPositions to the cursor
 * and attaches a fresh MyCustomAdapter, and the check listener, bindView and deleteSelectedItems
 * all share that array. Each selected row starts an UnHideUser task that sends a GET with type
 * "unhide". When the success flag is 1, the task writes the server's blocked_by value and status 1
 * into the local trip row, and every task reloads the list when it finishes.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;

@SuppressLint("NewApi")
public class UnhideActivity extends Activity {

	ListView list;

	private int[] selectedPositions;

	ActionBar act;

	String myUserIdString;
	Cursor cursor;
	DBOperations dbOperations;
	MyCustomAdapter adapter;

	AssetManager asset;
	Bitmap bmp;
	ProfilePictureView profilePic;
	/**
	 * Overwritten by every bindView with the bound row's trip_id, so it holds the last row drawn,
	 * not a selected one.
	 */
	String tripId;
	/**
	 * Empty unless the intent carries trip_id; while it is empty, the list is never loaded.
	 */
	String trip_id = "";
	View group;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unhide);

		act = getActionBar();

		act.setTitle("Hide List");

		// Enable the Up button
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);

		dbOperations = new DBOperations(UnhideActivity.this);

		// Defaults to the empty string when nothing is stored; it is sent as the userid parameter.
		myUserIdString = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("user_id", "");

		// The value must parse as a long, because updateListView calls Long.parseLong on any
		// non-empty trip_id, which throws NumberFormatException otherwise.
		if (getIntent().hasExtra("trip_id")) {
			trip_id = getIntent().getStringExtra("trip_id");
		}

		list = (ListView) findViewById(R.id.list_unhide);
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT }));
		list.setDividerHeight(1);

		boolean1 = true;

		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// Remember the selection and highlight the row
				if (checked) {
					// The position is the cursor row, which deleteSelectedItems later reads back
					// with moveToPosition.
					selectedPositions[position] = 1;
				} else {
					selectedPositions[position] = 0;
				}
				MyCustomAdapter selectedAdapter = (MyCustomAdapter) list
						.getAdapter();
				selectedAdapter.setBackground(position, checked);

			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Respond to clicks on the actions in the CAB
				switch (item.getItemId()) {
				case R.id.action_remove:
					// Must come before mode.finish(), because finishing triggers
					// onDestroyActionMode, whose reload replaces selectedPositions with a zeroed
					// array.
					deleteSelectedItems();
					mode.finish(); // Action picked, so close the CAB
					return true;
				default:
					return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate the menu for the CAB
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.unhide, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Reload the list once the CAB is removed
				updateListView();
			}

		});

		updateListView();

	}

	private void updateListView() {
		// Queries by trip id; a null cursor keeps the previous adapter and flags.
		if (!trip_id.matches("")) {
			cursor = dbOperations.getAllHiddenUsersByTripID(Long
					.parseLong(trip_id));
			if (cursor != null) {
				// One zero flag per hidden user; for example, 4 rows give {0,0,0,0}.
				selectedPositions = new int[cursor.getCount()];
				adapter = new MyCustomAdapter(this, cursor);
				list.setAdapter(adapter);
			}
		}
	}

	private void deleteSelectedItems() {
		// Each checked row sends its own request with that row's trip_id, so checking 2 rows
		// starts 2 tasks, 2 dialogs and 2 reloads.
		for (int i = 0; i < selectedPositions.length; i++) {
			if (null != cursor && cursor.getCount() > 0
					&& selectedPositions[i] == 1 && cursor.moveToPosition(i)) {
				String tripId = cursor
						.getString(cursor
								.getColumnIndexOrThrow("trip_id"));
				// The first argument is stored in to_user_id, while the request itself reads
				// myUserIdString directly and keys on the row's trip_id.
				new UnHideUser(myUserIdString, tripId).execute();

			}
		}
	}

	/**
	 * Binds hidden-user rows: name and age from a per-row user lookup, a family line shown only
	 * for "With Family", a profile picture by fb_user_id and a flag from assets.
	 */
	class MyCustomAdapter extends CursorAdapter {

		LayoutInflater li = getLayoutInflater();
		ArrayList<View> rows = new ArrayList<View>();

		public MyCustomAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The highlight is recomputed from the shared flags on each bind because rows are
			// recycled.
			view.setBackgroundColor(selectedPositions[cursor.getPosition()] == 1 ? Color.CYAN
					: Color.TRANSPARENT);

			profilePic = (ProfilePictureView) view
					.findViewById(R.id.buddyImage2);
			ImageView flag = (ImageView) view.findViewById(R.id.country_flag2);
			TextView name = (TextView) view.findViewById(R.id.firstName2);
			TextView family = (TextView) view.findViewById(R.id.family_ages2);
			Cursor userCursor = dbOperations.getUser(cursor.getLong(cursor
					.getColumnIndexOrThrow("user_id")));
			// The text is the name and age joined by a comma with no space; for example, the name
			// "Sam" with age 30 shows "Sam,30".
			if (userCursor.getCount() > 0) {
				if (userCursor.moveToFirst()) {
					name.setText(userCursor.getString(userCursor
							.getColumnIndexOrThrow("name"))
							+ ","
							+ userCursor.getString(userCursor
									.getColumnIndexOrThrow("age")));
				}
			}
			userCursor.close();
			// equals is called on with_whom, so that column must be non-null; "With Family" shows
			// spouse_age and kids_age joined by a comma, so 35 and 8 give "35,8".
			if (cursor
					.getString(
							cursor.getColumnIndexOrThrow("with_whom"))
					.equals("With Family")) {
				family.setVisibility(View.VISIBLE);
				family.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("spouse_age"))
						+ ","
						+ cursor.getString(cursor
								.getColumnIndexOrThrow("kids_age")));
			} else {
				// "Travelling alone" and "With Crew" both hide the family line; any other value
				// leaves its visibility as the recycled view had it.
				if (cursor
						.getString(
								cursor.getColumnIndexOrThrow("with_whom"))
						.equals("Travelling alone")) {
					family.setVisibility(View.GONE);
					if (!cursor
							.getString(
									cursor.getColumnIndexOrThrow("gender"))
							.equals("male")) {
						if (cursor
								.getString(
										cursor.getColumnIndexOrThrow("gender"))
								.equals("Male")) {
						}
					}

				} else if (cursor
						.getString(
								cursor.getColumnIndexOrThrow("with_whom"))
						.equals("With Crew")) {
					family.setVisibility(View.GONE);

				}
			}

			tripId = cursor
					.getString(cursor
							.getColumnIndexOrThrow("trip_id"));
			profilePic.setProfileId(cursor.getString(cursor
					.getColumnIndexOrThrow("fb_user_id")));

			String cc = cursor
					.getString(cursor
							.getColumnIndexOrThrow("user_country_code"));
			// Null or empty codes skip the asset lookup, leaving the flag view as it was.
			if (cc != null && !cc.matches("")) {
				flag.setImageBitmap(getBitmap(cc));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = li.inflate(R.layout.list_unhide, parent, false);
			rows.add(view);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);

		}

		public void setBackground(int position, boolean selection) {
			// The row now showing that position; views are reused, so rows holds them in the
			// order they were made, not by position.
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			// Off-screen positions are skipped, and bindView repaints them from selectedPositions
			// when they scroll back in.
			if (row == null) {
				return;
			}
			if (selection) {
				row.setBackgroundColor(Color.CYAN);
			} else {
				row.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Reads flags/<code>.png from assets and decodes it; for example, "de" opens flags/de.png. The
	 * bitmap is also stored in the bmp field.
	 */
	public Bitmap getBitmap(String countryCode) {

		asset = getAssets();

		InputStream buffer = null;
		try {
			buffer = asset.open("flags/" + countryCode + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		bmp = BitmapFactory.decodeStream(buffer);
		try {
			buffer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	// MENU CODE STARTS HERE

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.unhide, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {

		// The Up button closes the activity.
		case android.R.id.home:
			finish();
			break;
		case R.id.action_settings:

			Intent intent = new Intent(this, UserSettingActivity.class);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	Boolean boolean1;

	String tag;
	/**
	 * Asks the server to unhide one trip for the current user, blocks input with a non-cancelable
	 * dialog meanwhile, then writes the returned blocked_by into the local trip row.
	 */
	class UnHideUser extends AsyncTask<String, String, String> {
		ProgressDialog pDialog;
		int success;
		String to_user_id;
		String to_trip_id;
		String from_id = "from";
		String TAG_SUCCESS = "success";
		JSONObject json_status;
		JSONObject jsonObject;
		ContentValues con_trip;

		public UnHideUser(String id, String to_trip_id) {
			this.to_user_id = id;
			this.to_trip_id = to_trip_id;
			con_trip = new ContentValues();
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(UnhideActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			System.out.println();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// userid, tripid and type=unhide are sent with GET to the block_trip endpoint.
			params.add(new BasicNameValuePair("userid", myUserIdString));
			params.add(new BasicNameValuePair("tripid", to_trip_id));
			params.add(new BasicNameValuePair("type", "unhide"));

			json_status = jParser.makeHttpRequest(url_hide_user, "GET", params);
			try {
				// Zeroed first, so a null or unparseable reply means no local update.
				success = 0;
				if (json_status == null) {
					return null;
				}
				success = json_status.getInt(TAG_SUCCESS);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (success == 1) {
				try {
					// blocked_by is read from the same reply object as success; if it is missing,
					// the JSONException is caught and the local trip row stays as it was.
					String blocked_by = json_status.getString("blocked_by");
					ContentValues values = new ContentValues();
					// Stored under the hide_by column, with status "1", for the trip keyed by
					// to_trip_id.
					values.put("hide_by", blocked_by);
					values.put("status", "1");
					dbOperations.UpdateTrips(to_trip_id, values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The reload happens on every outcome, failure included.
			updateListView();
		}
	}

	private static String url_hide_user = "http://203.0.113.10/~appuser/"+"spst/block_trip.php";
	/**
	 * Built during construction with the activity as its context, and shared by every UnHideUser
	 * task.
	 */
	JSONParser jParser = new JSONParser(this);
}

/*
 * Shows the current user's blocked users, read from the local database, in a list where a
 * long-press opens a multi-select action mode; picking the block action sends one request per
 * checked row to reset that relation on the server. The user id comes from default shared
 * preferences under "user_id". updateListView queries blocked users by that id, sizes
 * selectedPositions to the cursor's row count and attaches a fresh MyCustomAdapter.
 * selectedPositions is shared by the check listener, bindView and deleteSelectedItems, so it is
 * reallocated whenever the cursor is replaced. Each UnBlockUser task updates local rows only when
 * the success flag is 1, and it reloads the list afterwards.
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
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;

@SuppressLint("NewApi")
public class UnblockUser extends Activity {

	ListView list;

	ArrayList<String> eventList2;

	/**
	 * Per-row check flags, 1 for checked and 0 otherwise, indexed by cursor position; its length
	 * matches the cursor from the last updateListView, so each reload clears every selection.
	 */
	private int[] selectedPositions;

	ActionBar act;

	/**
	 * Current user's id from preferences; while it is null or empty, the list is never filled.
	 */
	String userid;
	SharedPreferences sharedPrefs;
	Cursor cursor;
	DBOperations dbOperations;
	MyCustomAdapter adapter;

	AssetManager asset;
	Bitmap bmp;
	ProfilePictureView profilePic;
	String otherUser;
	View group;
	String trip_id = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blockscreen_layout);

		act = getActionBar();

		act.setTitle("Block Users");

		// Enable the Up button
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);

		dbOperations = new DBOperations(UnblockUser.this);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		userid = sharedPrefs.getString("user_id", null);

		list = (ListView) findViewById(R.id.list_unblock);
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT }));
		list.setDividerHeight(1);

		boolean1 = true;

		// Multiple-modal mode starts the contextual action bar on long-press and routes check
		// changes to the listener below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// Remember the selection and highlight the row
				if (checked) {
					// Adapter position equals the cursor row here, so this flag lines up with what
					// deleteSelectedItems later reads back with moveToPosition.
					selectedPositions[position] = 1;
				} else {
					selectedPositions[position] = 0;
				}
				MyCustomAdapter selectedAdapter = (MyCustomAdapter) list
						.getAdapter();
				// bindView also reads selectedPositions, so the highlight survives scrolling;
				// setBackground only repaints a row that is on screen now.
				selectedAdapter.setBackground(position, checked);

			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Respond to clicks on the actions in the CAB
				switch (item.getItemId()) {
				case R.id.action_block:
					// Must run before mode.finish(), because finishing calls onDestroyActionMode,
					// whose reload replaces selectedPositions with a zeroed array; in the other
					// order the selections would be gone before they were read.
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
				inflater.inflate(R.menu.unblock, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returns false because the menu does not change after it is created.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Reload the list once the CAB is removed
				updateListView();
			}

		});

		// First load; until this runs, the list has no adapter and selectedPositions is null.
		updateListView();

	}

	private void updateListView() {
		// matches("") is true only for the empty string, so a missing id and an empty id both skip
		// the query and leave any earlier adapter in place.
		if (userid != null && !userid.matches("")) {
			cursor = dbOperations.getAllBlockedUsersByUserID(userid);
			if (cursor != null) {
				// A new zeroed array with one slot per blocked user; for example, 3 rows give
				// {0,0,0}, which clears any earlier selection.
				selectedPositions = new int[cursor.getCount()];
				adapter = new MyCustomAdapter(this, cursor);
				list.setAdapter(adapter);
			}
		}
	}

	private void deleteSelectedItems() {
		// Walks every slot; for flags {0,1,1}, rows 1 and 2 are read and two separate tasks start,
		// each with its own progress dialog and its own list reload when done.
		for (int i = 0; i < selectedPositions.length; i++) {
			if (null != cursor && cursor.getCount() > 0
					&& selectedPositions[i] == 1 && cursor.moveToPosition(i)) {
				// Kept on the activity field and also passed to the task, which holds its own
				// copy, so later iterations overwrite only the field.
				otherUser = cursor.getString(cursor
						.getColumnIndexOrThrow("user_id"));
				new UnBlockUser(otherUser).execute();

			}
		}
	}

	/**
	 * Binds blocked-user rows from the cursor, looking up each display name with a second query
	 * per row and drawing a flag image from assets by country code.
	 */
	class MyCustomAdapter extends CursorAdapter {

		LayoutInflater li = getLayoutInflater();
		ArrayList<View> rows = new ArrayList<View>();

		public MyCustomAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Repainted from the shared flags on every bind, since a recycled view may still carry
			// another row's color.
			view.setBackgroundColor(selectedPositions[cursor.getPosition()] == 1 ? Color.CYAN
					: Color.TRANSPARENT);

			profilePic = (ProfilePictureView) view
					.findViewById(R.id.buddyImage3);
			ImageView flag = (ImageView) view
					.findViewById(R.id.country_flag_block);
			TextView name = (TextView) view.findViewById(R.id.fullname);
			// The name comes from the user table by this row's user_id; when no user row matches,
			// the name view is left as it was.
			Cursor userCursor = dbOperations.getUser(cursor.getLong(cursor
					.getColumnIndexOrThrow("user_id")));
			if (userCursor.getCount() > 0) {
				if (userCursor.moveToFirst()) {
					name.setText(userCursor.getString(userCursor
							.getColumnIndexOrThrow("name")));
				}
			}
			// Closed here because a new lookup cursor is opened on every bind and the adapter does
			// not own it.
			userCursor.close();
			profilePic.setProfileId(cursor.getString(cursor
					.getColumnIndexOrThrow("fb_user_id")));

			String cc = cursor
					.getString(cursor
							.getColumnIndexOrThrow("user_country_code"));
			// Null or empty codes skip the asset lookup and leave the flag view unchanged.
			if (cc != null && !cc.matches("")) {
				flag.setImageBitmap(getBitmap(cc));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = li.inflate(R.layout.list_unblockuser, parent, false);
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
			// Null when the position has scrolled off screen; bindView paints it from
			// selectedPositions once it comes back.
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
	 * Opens flags/<code>.png from the app assets and decodes it; for example, the code "fr" reads
	 * flags/fr.png. The result is also kept in the bmp field.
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

	/**
	 * Adapter over a list of strings that shows a fixed person image and the string at each
	 * position in list_unblockuser rows; getCount fixes the count at 5, so eventList must hold at
	 * least five items.
	 */
	public class LazyAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater inflater = null;
		private UnblockUser activity;

		ArrayList<String> eventList2;

		public LazyAdapter(UnblockUser unblockUser,
				ArrayList<String> eventList) {

			activity = unblockUser;

			eventList2 = eventList;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {

			return 5;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			// Inflates only when no recycled view is given, then sets both fields every time.
			if (convertView == null)
				vi = inflater.inflate(R.layout.list_unblockuser, null);

			ImageView name = (ImageView) vi.findViewById(R.id.buddyImage3);
			TextView venue = (TextView) vi.findViewById(R.id.venue2);

			name.setImageResource(R.drawable.person_icon);
			venue.setText(eventList2.get(position));

			return vi;
		}
	}

	/**
	 * Field initializers run during construction, before onCreate; every UnBlockUser task shares
	 * this one parser.
	 */
	JSONParser jParser = new JSONParser(this);

	/**
	 * Relation endpoint that UnBlockUser calls with the POST method.
	 */
	private static String url_block = "http://203.0.113.10/~appuser/"
			+ "spst/set_relation.php?";

	private static final String TAG_SUCCESS = "success";

	Boolean boolean1;

	String tag;
	JSONObject json;
	int success;

	/**
	 * Background request that resets the relation between the current user and one other user,
	 * shows a non-cancelable progress dialog while it runs, and on success rewrites the local rows
	 * for that user.
	 */
	class UnBlockUser extends AsyncTask<String, String, String> {

		private static final String TAG_STATUS = "status";

		String status;

		String from;
		String otherUser;

		String TAG_FROM_ID = "from";

		JSONObject jsonObject;
		/**
		 * Shadows the activity's field of the same name; it stays 0 unless the reply parses with
		 * an integer success key.
		 */
		int success;

		public UnBlockUser(String otherUser) {
			this.otherUser = otherUser;
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pDialog = new ProgressDialog(UnblockUser.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The pair is user_id_1 for the current user and user_id_2 for the other user, with
			// status "reset".
			params.add(new BasicNameValuePair("user_id_1", userid));
			params.add(new BasicNameValuePair("user_id_2",
					otherUser));
			params.add(new BasicNameValuePair("status",
					"reset"));

			jsonObject = jParser.makeHttpRequest(url_block, "POST", params);

			try {
				// Reset first, so a null reply or a missing or non-integer success key leaves 0
				// and onPostExecute skips the local update.
				success = 0;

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
		 * After completing background task Dismiss the progress dialog **
		 * */
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done

			pDialog.dismiss();
			// Only an exact 1 counts as success; any other value leaves the local tables
			// untouched, though the list still reloads.
			if (success == 1) {
				dbOperations.unBlockUser(otherUser);
				ContentValues con = new ContentValues();
				// friend_status "2" and an empty blocked_by go both to the user row and to
				// UpdateBlockUsers; Long.parseLong throws NumberFormatException if otherUser is
				// not numeric.
				con.put("friend_status", "2");
				con.put("blocked_by", "");
				dbOperations.addUserToDB(Long.parseLong(otherUser), con);
				dbOperations.UpdateBlockUsers(con);
			}
			// Runs on every outcome, with a fresh adapter and cleared selections.
			updateListView();
		}
	}

	// MENU CODE STARTS HERE

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.unblock, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {

		// The Up button in the action bar just closes this activity.
		case android.R.id.home:
			finish();
			break;

		case R.id.action_block:
			list.getSelectedItem();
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

}

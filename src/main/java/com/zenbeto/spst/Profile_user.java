/*
 * Shows a read-only profile of another user, loaded from the local database by the "id" intent
 * extra, and lets the viewer flag, block or report that user from an action-bar quick-action menu.
 * Each menu action opens a dialog. Confirming the dialog starts an AsyncTask that POSTs the
 * viewer's id (the "user_id" preference) and the shown user's id to a server endpoint through the
 * shared JSONParser. The tasks share the activity's json and success fields: doInBackground sets
 * success off the UI thread, and onPostExecute reads it on the UI thread. A successful block also
 * records the block in the local database.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBOperations;
import util.QuickAction;
import util.QuickAction.OnActionItemClickListener;

public class Profile_user extends Activity {
/**
 * One parser serves all three tasks, and each task stores its parsed reply in the shared json
 * field.
 */
JSONParser jParser = new JSONParser(this); 
JSONArray iata_city;
JSONArray users;
JSONObject json;
private ProgressDialog pDialog;
EditText name;EditText age;EditText gender;TextView nagging,abusive,harrasing,offending,foulLanguage,spam;
AutoCompleteTextView homAutoCompleteTextView; DBOperations dbOperations;String userid; Button confirmBlock,cancelDialog;
/**
 * success is written by whichever task last ran doInBackground and is then tested in that task's
 * onPostExecute; user_id is the profile being shown, while userid is the viewer.
 */
EditText edit_country;String user_id;int success;Cursor cursor;
ProfilePictureView profilePic;
ConnectionDetector cd;
/**
 * fb_user_id is read from the user's database row and only used to set the profile picture.
 */
SharedPreferences sharedPrefs;ActionBar act;Dialog second_dialog;String fb_user_id;
/**
 * isInternetPresent is set once in onCreate, and only the block action checks it.
 */
Boolean isInternetPresent = false;Dialog  dialog;
private static final String TAG_SUCCESS = "success";
/**
 * Each endpoint receives the POST parameters built in its matching task: block, report or flag.
 */
private static String url_block = "http://203.0.113.10/~demo/api/set_relation.php?";
private static String url_insert_report = "http://203.0.113.10/~demo/api/insert_report.php?";
private static String url_insert_flag = "http://203.0.113.10/~demo/api/insert_flag.php?";
Dialog reportDialog;QuickAction quickAction;
/**
 * These ids are given to the ActionItems and compared in onItemClick; the menu shows items in the
 * order they are added (flag, block, report), not in id order.
 */
private static final int ID_FLAG = 1;
private static final int ID_REPORT = 2;
private static final int ID_BLOCK = 3;
String my_tripId,trip_id;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_user);
		cd = new ConnectionDetector(getApplicationContext());
		 // Connectivity is sampled only here, so a later block uses the state from when the screen
		 // opened.
		 isInternetPresent = cd.isConnectingToInternet();
name=(EditText)findViewById(R.id.user_first_name);
		
		age=(EditText)findViewById(R.id.user_age);
		profilePic = (ProfilePictureView) findViewById(R.id.user_profile_pic);
		gender=(EditText)findViewById(R.id.user_gender);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored preference the viewer id is "0"; a non-numeric stored value would make
		// Long.parseLong below throw.
		userid=sharedPrefs.getString("user_id", "0");
		gender.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		edit_country= (EditText)findViewById(R.id.user_country);
		homAutoCompleteTextView=(AutoCompleteTextView)findViewById(R.id.user_hometown);
		// All profile fields are disabled because this screen only displays another user.
		name.setEnabled(false);
		age.setEnabled(false);
		gender.setEnabled(false);
		homAutoCompleteTextView.setEnabled(false);
		edit_country.setEnabled(false);
		act=getActionBar();
		act.setDisplayHomeAsUpEnabled(true);
		act.setHomeButtonEnabled(true);
		act.setTitle("Profile Detail");
		dbOperations = new DBOperations(this);
		cursor = dbOperations.getAllTrips(Long.parseLong(userid), "All");
		// Without an "id" extra, user_id stays null and every field stays empty.
		if(getIntent().hasExtra("id")){
	    user_id=getIntent().getStringExtra("id");
		// This local cursor shadows the field of the same name and is the one closed below.
		Cursor cursor =dbOperations.getUser(Long.parseLong(user_id));
		   Log.d("ProfileActivity", "cursor size " + cursor.getCount());
			if (cursor.getCount() > 0) {
				// Only the first matching row fills the fields.
				if (cursor.moveToFirst()) {
					fb_user_id=cursor.getString(cursor.getColumnIndexOrThrow("fb_user_id"));
					name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
					age.setText(cursor.getString(cursor.getColumnIndexOrThrow("age")));
					gender.setText(cursor.getString(cursor.getColumnIndexOrThrow("gender")));
					homAutoCompleteTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("hometown")));
					edit_country.setText(cursor.getString(cursor.getColumnIndexOrThrow("user_country")));
					// A failure while setting the picture is swallowed so the rest of onCreate
					// still runs.
					try{
						profilePic.setProfileId(fb_user_id);
					}catch (Exception e) {
						// the profile picture is optional
					}
	   }
			}
			cursor.close();
		}
		final ActionItem flagItem 	= new ActionItem(ID_FLAG, "Flag");
		final ActionItem reportItem 	= new ActionItem(ID_REPORT, "Report");
		final ActionItem blockItem 	= new ActionItem(ID_BLOCK, "Block");
		// The QuickAction popup is anchored later in onOptionsItemSelected; its item listener
		// dispatches on actionId, not on list position.
		quickAction 	= new QuickAction(this ,1);
		
		
		quickAction.addActionItem(flagItem);
		quickAction.addActionItem(blockItem);
		quickAction.addActionItem(reportItem);
		

		//setup the action item click listener
		
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				quickAction.getActionItem(pos);
				
				
				// Flag: each reason label dismisses the dialog and starts FlagUser, with a fixed
				// reason string sent as the comment.
				if (actionId == ID_FLAG) {
					dialog = new Dialog(Profile_user.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 dialog.setContentView(R.layout.flag_dialog);
					 dialog.setTitle("Report");
					 nagging =(TextView)dialog.findViewById(R.id.nagging);
					 abusive =(TextView)dialog.findViewById(R.id.abusive);
					 harrasing =(TextView)dialog.findViewById(R.id.harassing);
					 offending =(TextView)dialog.findViewById(R.id.offending);
					 foulLanguage =(TextView)dialog.findViewById(R.id.foul_lang);
					 spam =(TextView)dialog.findViewById(R.id.spam);
					 nagging.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// For example, tapping "nagging" POSTs report_from=viewer id,
							// report_for=shown id, report_comment="nagging" to the flag endpoint.
							new FlagUser(userid,user_id,"nagging").execute();
						}
					});
					 abusive.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								new FlagUser(userid,user_id,"abusive").execute();
							}
						});
					 harrasing.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								new FlagUser(userid,user_id,"harrasing").execute();	
							}
						});
					 offending.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								new FlagUser(userid,user_id,"offending").execute();
							}
						});
					 foulLanguage.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								new FlagUser(userid,user_id,"foulLanguage").execute();
							}
						});
					 spam.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								new FlagUser(userid,user_id,"spam").execute();
							}
						});
					 
					 dialog.show();
				}else if(actionId== ID_BLOCK){
					
					 // Blocking takes two confirmations: confirm in block_dialog, then yes in
					 // block_confirmation.
					 dialog = new Dialog(Profile_user.this);
					 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 dialog.setContentView(R.layout.block_dialog);
					 confirmBlock =(Button)dialog.findViewById(R.id.confirm);
					 cancelDialog =(Button)dialog.findViewById(R.id.cancel_dialog);

					 confirmBlock.setOnClickListener(new View.OnClickListener() { 
						 
						 @Override 
						 public void onClick(View arg0) { 
						 
						 dialog.dismiss();
						 second_dialog = new Dialog(Profile_user.this);
						 second_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						 second_dialog.setContentView(R.layout.block_confirmation);
						 Button yes =(Button)second_dialog.findViewById(R.id.yes_btn);
						 Button no =(Button)second_dialog.findViewById(R.id.no_btn);
						 yes.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								second_dialog.dismiss();
								
								// When offline only a toast is shown and no request is made.
								if(!isInternetPresent)
								{
									Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
									
								}else {
								new BlockUser().execute();
								}
								// finish() runs whether or not the request was started, so the
								// screen closes before BlockUser completes; its onPostExecute
								// still uses this activity's fields.
								finish();
								
							}
						});
						 no.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									second_dialog.dismiss();
									
								}
							});
						 
						 second_dialog.show();
						 
						 } 
						 }); 
					 cancelDialog.setOnClickListener(new View.OnClickListener() { 
						 @Override public void onClick(View arg0) {
						 
						 dialog.dismiss(); } 
						 }); 
					 
					 
					 dialog.show();
				}else if(actionId == ID_REPORT){
					 // Report: sends whatever free text the viewer typed.
					 reportDialog = new Dialog(Profile_user.this);
					 reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					 reportDialog.setContentView(R.layout.report_dialog);
					 final EditText freeMsg =(EditText)reportDialog.findViewById(R.id.free_texting);
					 Button yes =(Button)reportDialog.findViewById(R.id.send_btn);
					 Button no =(Button)reportDialog.findViewById(R.id.cancel_btn);
					 yes.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							reportDialog.dismiss();
							// The text is read before the field is cleared, so an empty message is
							// still sent.
							new ReportUser(userid,user_id,freeMsg.getText().toString()).execute();
							freeMsg.setText("");
						}
					});
					 no.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								reportDialog.dismiss();
								
							}
						});
					 reportDialog.show();
				}
			}
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_user, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// This view is the anchor the quick-action popup is shown against.
		View view = findViewById(R.id.action_filter);
		switch (item.getItemId()) {
		// The home/up icon just closes this screen.
		case android.R.id.home:
			// handle head icon
			finish();
			break;

		case R.id.action_filter:
			quickAction.show(view);
			break;

		default:
			// Items not handled here fall back to the default handling, whose result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	 /**
	  * Sends user_id_1 = viewer, user_id_2 = shown user and status "blocked" to the relation
	  * endpoint, and updates local data only when the server confirms.
	  */
	 class BlockUser extends AsyncTask<String, String, String> {

			String status;
			private static final String TAG_STATUS = "status";
			JSONObject jsonObject;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... args) {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id_1", userid));
				params.add(new BasicNameValuePair("user_id_2", user_id));
				params.add(new BasicNameValuePair("status", "blocked"));
				

				json = jParser.makeHttpRequest(url_block, "POST", params);

				try {
					// Resetting to 0 first means a null reply or a JSONException on the "success"
					// key leaves 0, not a value left by an earlier task.
					success=0;
					if (json == null) {
						return null;
					}
					success = json.getInt(TAG_SUCCESS);
					// The server must echo the status; onPostExecute requires success 1 together
					// with a status equal to "blocked", ignoring case.
					status = json.getString(TAG_STATUS);
					
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
        		
				// The && means status is only compared when success is 1.
				if (success==1&&status.equalsIgnoreCase("blocked")) {
					// Locally the user is marked blocked, and a ContentValues holding
					// friend_status "1" and blocked_by = viewer id is written to the user's row
					// and to the blocked-users data.
					dbOperations.blockUser(user_id);
					ContentValues con = new ContentValues();
					con.put("friend_status", "1");
					con.put("blocked_by", userid);
					dbOperations.addUserToDB(Long.parseLong(user_id), con);
					dbOperations.UpdateBlockUsers(con);
				}  
			}
		}
	 /**
	  * Posts the viewer's free-text report about the shown user; the only feedback is a toast on
	  * success, and nothing is shown on failure.
	  */
	 class ReportUser extends AsyncTask<String, String, String> {

			String status,my_user,to_user, msg;
			private static final String TAG_STATUS = "status";
			JSONObject jsonObject;
			 /**
			  * Ids and message are copied into the task when it is built, so later changes to the
			  * activity fields do not affect a running task.
			  */
			 public ReportUser(String userid,String user_id,String text) {
				my_user=userid;
				to_user=user_id;
				msg=text;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... args) {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("report_from", my_user));
				params.add(new BasicNameValuePair("report_for", to_user));
				params.add(new BasicNameValuePair("report_comment", msg));
				

				json = jParser.makeHttpRequest(url_insert_report, "POST", params);

				try {
					// As in BlockUser, success starts at 0 so a missing reply counts as failure.
					success=0;
					if (json == null) {
						return null;
					}
					success = json.getInt(TAG_SUCCESS);
					
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
        		
				// Only a success value of exactly 1 produces the confirmation toast.
				if (success==1) {
					
					Toast.makeText(getApplicationContext(), "Your message is sent to admin.", Toast.LENGTH_LONG).show();
				}  
			}
		}
	 /**
	  * Uses the same three parameters as ReportUser but posts to the flag endpoint, with the fixed
	  * reason label as the comment.
	  */
	 class FlagUser extends AsyncTask<String, String, String> {
			
		String my_user,to_user, msg;

			String status;
			private static final String TAG_STATUS = "status";
			JSONObject jsonObject;
			 public FlagUser(String userid,String user_id,String text) {
				my_user=userid;
				to_user=user_id;
				msg=text;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... args) {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("report_from", my_user));
				params.add(new BasicNameValuePair("report_for", to_user));
				params.add(new BasicNameValuePair("report_comment", msg));
				

				json = jParser.makeHttpRequest(url_insert_flag, "POST", params);
				// The raw reply, or "null" if the request gave nothing, is printed to standard
				// output.
				System.out.println(json+"=======================Json=================");

				try {
					// A null reply returns early with success 0, so onPostExecute shows nothing.
					success=0;
					if (json == null) {
						return null;
					}
					success = json.getInt(TAG_SUCCESS);
					
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
        		
				// The toast appears only when the server returns success 1.
				if (success==1) {
					Toast.makeText(getApplicationContext(), "Your report is sent to admin.", Toast.LENGTH_LONG).show();
				}  
			}
		}
}

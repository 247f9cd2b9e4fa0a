/*
 * Runs a one-to-one chat screen between the signed-in user and a partner for a pair of trips. It
 * loads both users from the local database, sends typed messages over the XMPP connection held
 * statically by SPSTService, stores them in the local chat table and asks a server endpoint to
 * send a push notification. onResume rebuilds the visible conversation with updateChats.
 * updateRecentText then extends it one row at a time, triggered by the "data_changed" local
 * broadcast and by the send button; both methods share the getChat cursor and the ago calendar
 * that decides where date separators go. AsyncTasks fetch the partner's picture, post block
 * requests and send push requests, writing results back into activity fields. An emoticon picker
 * of 54 asset bitmaps, a popup sized to the measured soft keyboard, and a flag/block/report
 * quick-action menu complete the screen.
 */
package com.zenbeto.spst;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import aws.push.SNSMobilePush;

import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.SPSTService;

import util.DBOperations;
import util.QuickAction;

/**
 * Activity that also takes clicks from two emoji pickers: the asset-based emoticon grid through
 * keyClickedIndex, and the emojicon library fragments through onEmojiconClicked and
 * onEmojiconBackspaceClicked.
 */
@SuppressLint("NewApi")
public class ChatScreenActivity extends FragmentActivity implements
EmoticonsGridAdapter.KeyClickListener,
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Reason entries of the flag dialog, looked up again each time that dialog is built.
	 */
	TextView nagging, abusive, harrasing, offending, foulLanguage;
	/**
	 * Shared by the flag and block dialogs, so opening one replaces the reference to the other.
	 */
	Dialog dialog;

	JSONParser jParser = new JSONParser(this);
	SNSMobilePush snsobMobilePush;
	/**
	 * Static reference to the most recently resumed instance, assigned in onResume.
	 */
	public static ChatScreenActivity chat;
	ConnectionDetector cd;
	/**
	 * Sampled once in onCreate; the block confirmation reads this stored value rather than
	 * checking the connection again.
	 */
	Boolean isInternetPresent = false;
	/**
	 * getChat holds the open conversation cursor; updateChats and updateRecentText each close the
	 * previous one before querying again.
	 */
	Cursor myUserCuser, toUserCuser, getChat;
	// url to get all the chats of user
	private static String url_chat_history = "http://203.0.113.10/~chatapp/api/history.php";
	/**
	 * Push-notification endpoint, called with GET by SendPushOnRequest.
	 */
	private static String url_send_apns = "http://203.0.113.10/~chatapp/api/communicationPush.php";
	/**
	 * Relation endpoint, called with POST by BlockUser.
	 */
	private static String url_block = "http://203.0.113.10/~chatapp/api/set_relation.php?";
	JSONObject json;
	DBOperations dbOperations;
	String myUserChatId;
	private static final String TAG_SUCCESS = "success";
	/**
	 * Same key as TAG_RELATION; inside BlockUser a separate TAG_STATUS of "status" shadows this
	 * one.
	 */
	private static final String TAG_STATUS = "relation_found";

	private static final String TAG_RELATION = "relation_found";

	/**
	 * message holds the text being sent and is reset to empty after each send; time holds the
	 * latest UTC timestamp string from DateTime.
	 */
	String myUserIdString = "", toUserIdString = "", message = "", time = "", my_message,
			to_chat_id, myName;

	/**
	 * Filled from the partner's row in the local users table during onCreate; toUserToken is only
	 * logged in this class.
	 */
	String toUserID, toUserName, toUserAge, toUserToken = "", user_fb_id;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isActive = false;
	ScrollView screen;
	DBOperations db;
	LinearLayout linearLayout;
	View right, left, dateTime;
	DateTime date_time;
	Spanned sp, msg_from;
	CharSequence cs;
	/**
	 * success is written by SendPushOnRequest and BlockUser and read by BlockUser.onPostExecute.
	 */
	int previous_date, previous_month, previous_year, success;
	/**
	 * Timestamp of the last rendered message; a row gets a date separator above it only when it is
	 * later than this and falls on another day or year.
	 */
	Calendar ago;
	EmojiconTextView to_message, from_message;
	TextView to_time, from_time, format;
	String index_img, to_trip_id = "", my_trip_id = "";
	String[] index;
	ArrayList<Spanned> span;
	ArrayList<Spanned> span_to;
	StringTokenizer st;
	QuickAction quickAction;
	AmazonSNS sns;
	ActionBar act;
	Button confirmBlock, cancelDialog;
	Dialog second_dialog, reportDialog;
	Spanned emoticon;
	int position, cursorPosition;

	Html.ImageGetter imageGetter, imageGetter_to;
	/**
	 * Action ids given to the quick-action items and matched in its click listener.
	 */
	private static final int ID_FLAG = 1;
	private static final int ID_REPORT = 2;
	private static final int ID_BLOCK = 3;
	Bitmap bitmap;
	Drawable drawable;
	private PopupWindow popupWindow;
	/**
	 * Assets emoticons/1.png through emoticons/54.png are loaded, and the file n.png is stored at
	 * index n-1.
	 */
	private final static int NO_OF_EMOTICONS = 54;
	private View popUpView;
	private Bitmap[] emoticons;
	private boolean isKeyBoardVisible;
	/**
	 * Height in pixels for the emoticon popup and footer; changeKeyboardHeight accepts only values
	 * above 100.
	 */
	private int keyboardHeight;
	private LinearLayout emoticonsCover;

	LinearLayout parentLayout;
	/**
	 * Last measured gap between the root view height and the visible frame bottom, used to detect
	 * the keyboard closing.
	 */
	int previousHeightDiffrence = 0;

	/**
	 * Appends the newest stored message when a "data_changed" local broadcast arrives; it is
	 * registered in onResume and removed in onPause.
	 */
	private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				updateRecentText();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Input box; both emoji pickers insert into it, and the send button reads and clears it.
	 */
	EmojiconEditText text;
	ImageView send;

	BroadcastReceiver _broadcastReceiver;

	/**
	 * Reads both users from the local database, starts the profile-picture download, builds the
	 * quick-action menu and installs the send and emoticon listeners. The chat list itself is
	 * filled later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_screen);

		act = getActionBar();
		date_time = new DateTime();
		linearLayout = (LinearLayout) findViewById(R.id.linear_chat);
		send = (ImageView) findViewById(R.id.arrow);
		text = (EmojiconEditText) findViewById(R.id.editbox);

		screen = (ScrollView) findViewById(R.id.scroll_chat);
		
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		parentLayout = (LinearLayout) findViewById(R.id.list_parent);
		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();

		db = new DBOperations(this);

		try {
			// The SNS client is built from credentials read as a classpath resource next to this
			// class; on IOException the trace is printed and sns stays null.
			sns = new AmazonSNSClient(new PropertiesCredentials(
					ChatScreenActivity.class
							.getResourceAsStream("AwsCredentials.properties")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		dbOperations = new DBOperations(this);
		// Requires a numeric user_id preference, because Long.parseLong throws on the empty
		// default.
		myUserIdString = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("user_id", "");
		myUserCuser = dbOperations.getUser(Long.parseLong(myUserIdString));
		if (myUserCuser.getCount() > 0 && myUserCuser.moveToFirst()) {
			myName = myUserCuser.getString(myUserCuser
					.getColumnIndexOrThrow("name"));
			myUserChatId = myUserCuser.getString(myUserCuser
					.getColumnIndexOrThrow("user_chat_id"));
		}
		myUserCuser.close();
		// The launching intent must carry userid, to_trip_id and my_trip_id; these ids key every
		// later chat query and request.
		if (getIntent().hasExtra("userid")) {
			toUserIdString = getIntent().getStringExtra("userid");
			to_trip_id = getIntent().getStringExtra("to_trip_id");
			my_trip_id = getIntent().getStringExtra("my_trip_id");
		}

		toUserCuser = dbOperations.getUser(Long.parseLong(toUserIdString));
		// When no partner row is found, the activity is finished and a toast is shown.
		if (toUserCuser != null && toUserCuser.moveToFirst()) {
			toUserID = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("user_id"));
			toUserToken = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("user_gcm_token"));
			toUserName = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("name"));
			toUserAge = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("age"));
			user_fb_id = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("fb_user_id"));
			to_chat_id = toUserCuser.getString(toUserCuser
					.getColumnIndexOrThrow("user_chat_id"));
			toUserCuser.close();
		} else {
			finish();
			Toast.makeText(this, "Invalid user..", Toast.LENGTH_SHORT).show();
		}

		ProfilePic profilePic = new ProfilePic();
		// Runs in the background; its onPostExecute sets the action bar logo.
		profilePic.execute();

		// The title is the partner's name and age joined by a comma; for a partner aged 27 it ends
		// in ",27".
		act.setTitle(toUserName + "," + toUserAge);
		act.setDisplayHomeAsUpEnabled(true);

		// save current time
		Calendar.getInstance(TimeZone.getDefault());
		// Starting value of time; the send listener refreshes it before each message.
		time = date_time.GetUTCdatetimeAsString();

		ActionItem flagItem = new ActionItem(ID_FLAG, "Flag");
		ActionItem reportItem = new ActionItem(ID_REPORT, "Report");
		ActionItem blockItem = new ActionItem(ID_BLOCK, "Block");

		// Items are added in the order flag, block, report, so pos in the callback differs from
		// the action id; the listener branches on actionId instead.
		quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(flagItem);
		quickAction.addActionItem(blockItem);
		quickAction.addActionItem(reportItem);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);

				if (actionId == ID_FLAG) {

					dialog = new Dialog(ChatScreenActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.flag_dialog);
					dialog.setTitle("Report");

					nagging = (TextView) dialog.findViewById(R.id.nagging);
					abusive = (TextView) dialog.findViewById(R.id.abusive);
					harrasing = (TextView) dialog.findViewById(R.id.harassing);
					offending = (TextView) dialog.findViewById(R.id.offending);
					foulLanguage = (TextView) dialog
							.findViewById(R.id.foul_lang);

					// Every reason in the flag dialog closes it and shows the same toast.
					nagging.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(),
									"Your Report is sent to the admin.",
									Toast.LENGTH_LONG).show();

						}
					});
					abusive.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "Your Report is sent to the admin.",
									Toast.LENGTH_LONG).show();
						}
					});
					harrasing.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "Your Report is sent to the admin.",
									Toast.LENGTH_LONG).show();
						}
					});
					offending.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "Your Report is sent to the admin.",
									Toast.LENGTH_LONG).show();
						}
					});
					foulLanguage.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "Your Report is sent to the admin.",
									Toast.LENGTH_LONG).show();
						}
					});
					dialog.show();

				} else if (actionId == ID_BLOCK) {

					dialog = new Dialog(ChatScreenActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.block_dialog);

					confirmBlock = (Button) dialog.findViewById(R.id.confirm);
					cancelDialog = (Button) dialog
							.findViewById(R.id.cancel_dialog);

					// Blocking takes two confirmations: confirm here opens a second yes/no dialog.
					confirmBlock.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();

							second_dialog = new Dialog(ChatScreenActivity.this);
							second_dialog
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							second_dialog
									.setContentView(R.layout.block_confirmation);

							Button yes = (Button) second_dialog
									.findViewById(R.id.yes_btn);
							Button no = (Button) second_dialog
									.findViewById(R.id.no_btn);

							yes.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									second_dialog.dismiss();

									// On yes, the block request runs only if isInternetPresent was
									// true at onCreate; either way the screen then opens
									// ViewTripActivity for my_trip_id.
									if (!isInternetPresent) {
										Toast.makeText(
												getApplicationContext(),
												"No Internet Connection",
												Toast.LENGTH_SHORT).show();
									} else {
										BlockUser blockUser = new BlockUser();
										blockUser.execute();
									}
									Intent i = new Intent(
											ChatScreenActivity.this,
											ViewTripActivity.class)
											.putExtra(
													"trip_id", my_trip_id);
									startActivity(i);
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

					cancelDialog.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if (actionId == ID_REPORT) {

					reportDialog = new Dialog(ChatScreenActivity.this);
					reportDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					reportDialog.setContentView(R.layout.report_dialog);

					final EditText freeMsg = (EditText) reportDialog
							.findViewById(R.id.free_texting);

					Button yes = (Button) reportDialog
							.findViewById(R.id.send_btn);
					Button no = (Button) reportDialog
							.findViewById(R.id.cancel_btn);

					yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Sending clears the free text, closes the dialog and shows a toast.
							freeMsg.setText("");
							reportDialog.dismiss();
							Toast.makeText(getApplicationContext(),
									"Your message is sent to admin.",
									Toast.LENGTH_LONG).show();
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

			public void onDismiss() {
			}
		});

		Log.d("ChatScreen", "toUserToken = " + toUserToken);
		
		text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emoticonsCover.setVisibility(View.GONE);
			}
		});
		
		// Send path: build a JSON body, send it as an XMPP chat message when SPSTService has a
		// live connection, start the push request, store the message locally with isSent "0", then
		// append it through updateRecentText.
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				JSONObject json = new JSONObject();
				SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyhhmmss");
				String sendMsgID = s.format(new Date());
				// Whitespace-only input is ignored, since matches("") is true only for an empty
				// string.
				if (!text.getText().toString().trim().matches("")) {

					sp = text.getText();
					message = sp.toString();
					// Line breaks are removed before sending, so an entry typed as "hi" and
					// "there" on two lines goes out as "hithere".
					message = message.replace("\n", "");

					try {
						// Body shape is type "message", the text, and subject "myTrip,toTrip"; the
						// history loader reads these same keys back.
						json.put("type", "message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						json.put("message", message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						json.put("subject", my_trip_id + "," + to_trip_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					time = date_time.GetUTCdatetimeAsString();
					// Sending needs the static connection in SPSTService; without it the service
					// is started, and the text box is still cleared below.
					if (SPSTService.connection != null
							&& SPSTService.connection.isConnected()) {
						Log.i("XMPPChatDemoActivity ", "Sending text "
								+ text.getText() + " to " + to_chat_id);
						// The recipient JID is the partner's chat id at the chat server domain;
						// the subject repeats the trip pair.
						Message msg = new Message(
								to_chat_id + "@chat-server.example", Message.Type.chat);
						msg.setBody(json.toString());
						msg.setSubject(my_trip_id + "," + to_trip_id);
						SPSTService.connection.sendPacket(msg);

						SendPushOnRequest send = new SendPushOnRequest(
								myUserChatId, to_chat_id, my_trip_id,
								to_trip_id, message, "message");
						send.execute();

						// Store message to database...
						ContentValues con = new ContentValues();
						con.put("time", time);
						con.put("user_id", myUserIdString);
						con.put("trip_id", my_trip_id + ","
								+ to_trip_id);
						con.put("message", message);
						con.put("origin", "me");
						// The sent packet's id is stored as msg_id so the row can be matched to
						// that packet.
						con.put("msg_id", msg.getPacketID());
						con.put("isSent", "0");
						db.addChatToDB(con);
						try {
							// Appends the row just stored, which is the last row returned by the
							// conversation query.
							updateRecentText();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(
								ChatScreenActivity.this,
								"Server not available, please check your internet connection.",
								Toast.LENGTH_SHORT).show();
						startService(new Intent(ChatScreenActivity.this,
								SPSTService.class));
					}
					text.setText("");
					message = "";
				}
			}
		});
		// Uses the default popup height from resources until the layout listener measures the real
		// keyboard.
		float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
	    changeKeyboardHeight((int)popUpheight);
	    
		ImageView emoticonsButton = (ImageView) findViewById(R.id.smiley);
		emoticonsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the emoticon footer; when opening it, the soft keyboard is hidden first.
				if(emoticonsCover.getVisibility() == View.VISIBLE){
					emoticonsCover.setVisibility(View.GONE);
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					emoticonsCover.setVisibility(View.VISIBLE);
				}
			}
		});
		// Bitmaps must be loaded before the pager adapter and the image getters index into
		// emoticons; the popup must exist before the layout listener can dismiss it.
		readEmoticons();
		enablePopUpView();
		checkKeyboardHeight(linearLayout);
		enableFooterView();
	}

	/**
	 * While the emoticon popup is showing, any key press just closes it and returns false instead
	 * of going through the default handling, so back does not also close the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Fills emoticons so that index i holds the asset (i+1).png, for example index 0 holds 1.png.
	 */
	private void readEmoticons() {
		emoticons = new Bitmap[NO_OF_EMOTICONS];
		for (short i = 0; i < NO_OF_EMOTICONS; i++) {
			emoticons[i] = getImage((i + 1) + ".png");
		}
	}

	/**
	 * Fills a ViewPager with the 54 asset names, keeping up to three pages on each side alive, and
	 * wraps the popup view in a non-focusable PopupWindow of keyboardHeight. Dismissing the popup
	 * also hides the footer.
	 */
	private void enablePopUpView() {
		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);
		ArrayList<String> paths = new ArrayList<String>();
		for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
			paths.add(i + ".png");
		}
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, paths,this);
		pager.setAdapter(adapter);
		popupWindow = new PopupWindow(popUpView,android.view.ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
		TextView backSpace = (TextView) popUpView.findViewById(R.id.back);
		
		backSpace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// simulate a soft-keyboard delete key press
				KeyEvent event = new KeyEvent(0, 0, 0,KeyEvent.KEYCODE_DEL,0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				// Action 0 is ACTION_DOWN with KEYCODE_DEL, so the editor removes the character or
				// image span before the cursor.
				text.dispatchKeyEvent(event);
			}
		});
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				emoticonsCover.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * On every global layout pass, measures how much of the root view the visible window frame
	 * leaves uncovered at the bottom and treats that gap as the soft keyboard.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView().getHeight();
						// Example: root height 1920 and visible bottom 1100 give a gap of 820,
						// which marks the keyboard as visible and resizes the footer to 820.
						int heightDifference = screenHeight - (r.bottom);
						
						// A drop of more than 50 pixels since the last pass means the keyboard
						// closed, so the emoticon popup is dismissed.
						if(previousHeightDiffrence - heightDifference > 50 ){
							popupWindow.dismiss();
						}
						
						previousHeightDiffrence = heightDifference;
						// A gap of 100 pixels or less counts as no keyboard.
						if (heightDifference > 100) {
							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);
						} else {
							isKeyBoardVisible = false;
						}

					}
				});
	}
	
	private void enableFooterView() {
	     
	}

	/**
	 * Gives the footer full width and the new height; values of 100 or less are ignored, so
	 * keyboardHeight keeps its last accepted value.
	 */
	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			
			emoticonsCover.setLayoutParams(params);
		} 
	}
	
	/**
	 * Opens emoticons/path from the app assets and decodes it; failures while opening or closing
	 * are printed, and whatever decodeStream produced is returned.
	 */
	private Bitmap getImage(String path) {

		AssetManager mngr = getAssets();

		InputStream in = null;
		try {

			in = mngr.open("emoticons/" + path);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Bitmap temp = BitmapFactory.decodeStream(in, null, null);
		try {
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;

	}

	/**
	 * Clears the list and redraws the whole conversation from the local chat table in cursor
	 * order, inserting date separators, a left bubble for partner rows and a right bubble for own
	 * rows. It must run on the UI thread because it edits views directly.
	 */
	public void updateChats() throws ParseException {

		linearLayout.removeAllViews();

		if (getChat != null) {
			getChat.close();
		}
		// Query keyed by partner, me and both trips; Long.parseLong requires both trip extras to
		// be numeric.
		getChat = db.getAllChatesByUserID(Long.parseLong(toUserIdString),
				Long.parseLong(myUserIdString), Long.parseLong(my_trip_id),
				Long.parseLong(to_trip_id));
		if (getChat != null && getChat.getCount() > 0 && getChat.moveToFirst()) {

			for (int i = 0; i < getChat.getCount(); i++) {

				right = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.my_message, null);
				left = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.your_message, null);

				from_message = (EmojiconTextView)right
						.findViewById(R.id.message_text_send);
				from_time = (TextView) right.findViewById(R.id.my_time);
				to_message = (EmojiconTextView)left
						.findViewById(R.id.message_text);
				to_time = (TextView) left.findViewById(R.id.your_time);

				String current = getChat.getString(getChat
						.getColumnIndexOrThrow("time"));
				Calendar current_cal = date_time.getLocalCalendar(date_time
						.stringToCalendar(current));

				int recent_date = current_cal.get(Calendar.DATE);
				String recent_month = current_cal.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.getDefault());
				int recent_year = current_cal.get(Calendar.YEAR);

				int id = getChat.getInt( getChat
						.getColumnIndexOrThrow("_id")
					);
				String is_sent = getChat.getString(
						getChat.getColumnIndexOrThrow("isSent"));
				
				// The _id of each displayed row is passed to Update_Chat.
				long l = db.Update_Chat(id);
				int isread = getChat.getInt(
						getChat.getColumnIndexOrThrow("is_read"));

				// compareTo returns 1 when this row is later than ago; for example, after a
				// message on May 10 at 23:50, a message on May 11 at 00:05 gets a separator
				// reading "May 11,2015" when the year is 2015.
				if (current_cal.compareTo(ago) == 1
						&& (current_cal.get(Calendar.DAY_OF_YEAR) != ago.get(Calendar.DAY_OF_YEAR)
						|| recent_year != ago.get(Calendar.YEAR))) {
					dateTime = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.date_row, null);
					format = (TextView) dateTime.findViewById(R.id.date_time);
					linearLayout.addView(dateTime);
					format.setText("" + recent_month + " " + (recent_date)
							+ "," + recent_year);
				}
				// Carries this row's time into the next iteration and into later updateRecentText
				// calls.
				ago = current_cal;
				// ------- message from the other user -----
				if (getChat.getString(
						getChat.getColumnIndexOrThrow("origin"))
						.equalsIgnoreCase(
								"other")) {

					// Partner rows use the your_message layout; rows whose origin is neither
					// "other" nor "me" add only a possible separator.
					linearLayout.addView(left);
					String to = getChat.getString(getChat
							.getColumnIndexOrThrow("message"));
					// Underline tags and newlines are stripped from stored text before it is
					// shown.
					to = to.replaceAll("<u>", "");
					to = to.replaceAll("</u>", "");
					to = to.replaceAll("\\n", "");

					if (to != null) {
						String tempHour, tempMinute;
						// Zero-pads the hour and minute in 24-hour time, so 9:05 is shown as
						// "09:05".
						if (current_cal.get(Calendar.HOUR_OF_DAY) < 10) {
							tempHour = "0" + current_cal.get(Calendar.HOUR_OF_DAY);
						} else {
							tempHour = "" + current_cal.get(Calendar.HOUR_OF_DAY);
						}

						if (current_cal.get(Calendar.MINUTE) < 10) {
							tempMinute = "0" + current_cal.get(Calendar.MINUTE);
						} else {
							tempMinute = "" + current_cal.get(Calendar.MINUTE);
						}

						to_time.setText(tempHour + ":" + tempMinute);
						to_message.setText(to);
					}
					

				}

				else if (getChat.getString(
						getChat.getColumnIndexOrThrow("origin"))
						.equalsIgnoreCase(
								"me")) {

					// Own rows use the my_message layout.
					linearLayout.addView(right);
					String from = getChat.getString(getChat
							.getColumnIndexOrThrow("message"));
					from = from.replaceAll("<u>", "");
					from = from.replaceAll("</u>", "");
					from = from.replaceAll("\\n", "");
					if (from != null) {
						from_message.setText(from);
						String tempHour, tempMinute;
						if (current_cal.get(Calendar.HOUR_OF_DAY) < 10) {
							tempHour = "0" + current_cal.get(Calendar.HOUR_OF_DAY);
						} else {
							tempHour = "" + current_cal.get(Calendar.HOUR_OF_DAY);
						}

						if (current_cal.get(Calendar.MINUTE) < 10) {
							tempMinute = "0" + current_cal.get(Calendar.MINUTE);
						} else {
							tempMinute = "" + current_cal.get(Calendar.MINUTE);
						}
						from_time.setText(tempHour + ":" + tempMinute);
					}
					
				}

				getChat.moveToNext();
			}
		}
		// Posted so the scroll happens after the new rows are laid out.
		screen.post(new Runnable() {
			@Override
			public void run() {
				screen.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Re-runs the conversation query and appends only its last row, with a separator if needed.
	 * The work is wrapped in runOnUiThread so the receiver and the send button can both call it.
	 */
	public void updateRecentText() throws ParseException {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (db == null) {
					db = new DBOperations(ChatScreenActivity.this);
				}
				if (getChat != null) {
					getChat.close();
				}
				getChat = db.getAllChatesByUserID(
						Long.parseLong(toUserIdString),
						Long.parseLong(myUserIdString),
						Long.parseLong(my_trip_id), Long.parseLong(to_trip_id));
				// Nothing is appended when the conversation is empty.
				if (getChat != null && getChat.getCount() > 0
						&& getChat.moveToLast()) {
					Log.d(getClass().getSimpleName(), "last message = "
							+ getChat.getString(getChat
									.getColumnIndexOrThrow("message")));
					right = LayoutInflater
							.from(getApplicationContext()).inflate(
									R.layout.my_message, null);
					left = LayoutInflater.from(
							getApplicationContext()).inflate(
							R.layout.your_message, null);

					from_message = (EmojiconTextView)right
							.findViewById(R.id.message_text_send);
					from_time = (TextView) right
							.findViewById(R.id.my_time);
					to_message = (EmojiconTextView)left
							.findViewById(R.id.message_text);
					to_time = (TextView) left
							.findViewById(R.id.your_time);

					String current = getChat.getString(getChat
							.getColumnIndexOrThrow("time"));
					Calendar current_cal = date_time
							.getLocalCalendar(date_time
									.stringToCalendar(current));

					int recent_date = current_cal.get(Calendar.DATE);
					String recent_month = current_cal.getDisplayName(Calendar.MONTH,
							Calendar.SHORT, Locale.getDefault());
					int recent_year = current_cal.get(Calendar.YEAR);

					int id = getChat.getInt(getChat
							.getColumnIndexOrThrow("_id"));
					long i = db.Update_Chat(id);

					// Uses the same ago calendar as updateChats, so a separator appears only when
					// this message starts a new day after the last one shown.
					if (current_cal.compareTo(ago) == 1
							&& (current_cal.get(Calendar.DAY_OF_YEAR) != ago.get(Calendar.DAY_OF_YEAR)
							|| recent_year != ago.get(Calendar.YEAR))) {
						dateTime = LayoutInflater.from(getApplicationContext())
								.inflate(R.layout.date_row, null);
						format = (TextView) dateTime
								.findViewById(R.id.date_time);
						linearLayout.addView(dateTime);
						format.setText("" + recent_month + " "
								+ (recent_date) + "," + recent_year);
					}
					ago = current_cal;
					// ------- message from the other user -----
					if (getChat.getString(
							getChat.getColumnIndexOrThrow("origin"))
							.equalsIgnoreCase("other")) {

						// The row is added through post, after this runnable has finished filling
						// in its text and time.
						final View row = left;
						linearLayout.post(new Runnable() {
							public void run() {
								linearLayout.addView(row);
							}
						});
						String to = getChat.getString(getChat.getColumnIndexOrThrow("message"));
						to = to.replaceAll("<u>", "");
						to = to.replaceAll("</u>", "");
						to = to.replaceAll("\\n", "");

						if (to != null) {
							to_message.setText(to);
							String tempHour, tempMinute;
							if (current_cal.get(Calendar.HOUR_OF_DAY) < 10) {
								tempHour = "0" + current_cal.get(Calendar.HOUR_OF_DAY);
							} else {
								tempHour = "" + current_cal.get(Calendar.HOUR_OF_DAY);
							}

							if (current_cal.get(Calendar.MINUTE) < 10) {
								tempMinute = "0" + current_cal.get(Calendar.MINUTE);
							} else {
								tempMinute = "" + current_cal.get(Calendar.MINUTE);
							}

							to_time.setText(tempHour + ":" + tempMinute);
						}
					} else if (getChat.getString(
							getChat.getColumnIndexOrThrow("origin"))
							.equalsIgnoreCase("me")) {

						final View row = right;
						linearLayout.post(new Runnable() {
							public void run() {
								linearLayout.addView(row);
							}
						});
						String from = getChat.getString(getChat.getColumnIndexOrThrow("message"));
						from = from.replaceAll("<u>", "");
						from = from.replaceAll("</u>", "");
						from = from.replaceAll("\\n", "");
						if (from != null) {
							from_message.setText(from);
							String tempHour, tempMinute;
							if (current_cal.get(Calendar.HOUR_OF_DAY) < 10) {
								tempHour = "0" + current_cal.get(Calendar.HOUR_OF_DAY);
							} else {
								tempHour = "" + current_cal.get(Calendar.HOUR_OF_DAY);
							}

							if (current_cal.get(Calendar.MINUTE) < 10) {
								tempMinute = "0" + current_cal.get(Calendar.MINUTE);
							} else {
								tempMinute = "" + current_cal.get(Calendar.MINUTE);
							}
							from_time.setText(tempHour + ":" + tempMinute);
						}
					} else {
						Log.e("origin", "not defined.");
					}
				}
				// Scrolls now and again 100 ms later, once the posted addView has taken effect.
				screen.postDelayed(new Runnable() {
					public void run() {
						screen.invalidate();
						screen.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100L);

				screen.fullScroll(ScrollView.FOCUS_DOWN);

			}
		});
	}

	void convert(String txt) {

		if (txt.contains("<img")) {

			try {
				index_img = txt.substring(txt.indexOf("src=\"") + 5,
						txt.indexOf("png\">") + 3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int d;
			if (txt.indexOf("png\">") == txt.lastIndexOf("png\">")) {
				d = 6;
			} else {
				d = 2;
			}

			imageGetter = new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					st = new StringTokenizer(index_img, ".");
					Drawable d = new BitmapDrawable(getResources(),
							emoticons[Integer.parseInt(st.nextToken()) - 1]);

					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
					return d;
				}
			};

			Spanned msg = Html.fromHtml(txt.substring(0,
					txt.indexOf(index_img) + index_img.length() + d),
					imageGetter, null);

			msg = noTrailingwhiteLines(msg);

			Log.e("spanned msg", msg.toString());

			String rest = txt
					.substring(txt.indexOf(index_img) + index_img.length() + d,
							txt.length()).replaceAll("\\n", "");
			span.add(msg);
			span.remove("\\n");
			convert(rest);

		} else if (txt != null && !txt.matches("")) {
			Spanned value = Html.fromHtml(txt);
			value = noTrailingwhiteLines(value);
			span.add(value);
			span.remove("\\n");

			return;
		}
	}

	private Spanned noTrailingwhiteLines(CharSequence text) {

		if (text != null && text.length() > 0) {

			while ((text.charAt(text.length() - 1) == '\n')) {

				text = text.subSequence(0, text.length() - 1);

			}

		}

		return (Spanned) text;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_screen, menu);
		return true;

	}

	/**
	 * Publishes this instance and the active flag, resets ago, rebuilds the list and then starts
	 * listening for "data_changed" broadcasts.
	 */
	@SuppressLint("NewApi")
	protected void onResume() {
		Log.d("ChatScreenActivity", "onResume Called");
		chat = this;
		isActive = true;
		

		ago = Calendar.getInstance(TimeZone.getDefault());
		// Sets ago to 1 April 2014 (months are zero-based) at the current time of day, so any
		// later message on a different day gets the first separator.
		ago.set(2014, 3, 1);

		try {
			// The list is rebuilt before the receiver is registered, so broadcasts only append to
			// a complete list.
			updateChats();
		} catch (ParseException e1) {
			
			e1.printStackTrace();
		}

		super.onResume();

		IntentFilter inF = new IntentFilter("data_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				dataChangeReceiver, inF);
	}

	/**
	 * The filter icon opens the flag/block/report menu anchored to itself; home closes the screen;
	 * settings opens UserSettingActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean return_value = true;
		switch (item.getItemId()) {
		case R.id.action_filter:
			View anchor = findViewById(R.id.action_filter);
			quickAction.show(anchor);
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.action_settings:
			Intent intent = new Intent(this, UserSettingActivity.class);
			startActivity(intent);
			break;
		default:
			return_value = super.onOptionsItemSelected(item);
			break;
		}
		return return_value;
	}

	/**
	 * Mirrors onResume: clears the active flag and unregisters the receiver.
	 */
	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				dataChangeReceiver);
	}

	/**
	 * Sends one GET to the push endpoint describing a sent message and stores the reply's success
	 * value in the activity's success field.
	 */
	class SendPushOnRequest extends AsyncTask<String, String, String> {
		String senderId, receiverId, myTripId, toTripId, messageType, message;
		JSONObject json;

		public SendPushOnRequest(String senderId, String receiverId,
				String myTripId, String toTripId, String message,
				String messageType) {
			this.senderId = senderId;
			this.receiverId = receiverId;
			this.myTripId = myTripId;
			this.toTripId = toTripId;
			this.messageType = messageType;
			this.message = message;
		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// trip_id carries the receiver's trip and sender_trip_id carries the sender's trip.
			params.add(new BasicNameValuePair("reciverid", receiverId));
			params.add(new BasicNameValuePair("senderid", senderId));
			params.add(new BasicNameValuePair("trip_id", toTripId));
			params.add(new BasicNameValuePair("sender_trip_id", myTripId));
			params.add(new BasicNameValuePair("message_type", messageType));
			params.add(new BasicNameValuePair("message", message));
			json = jParser.makeHttpRequest(url_send_apns, "GET",
					params);

			if (json != null) {
				try {
					success = 0;
					// If the key is missing, success stays 0 from the line above.
					success = json.getInt(TAG_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	/**
	 * Downloads the stored message history for the two chat ids, inserts each "message" entry into
	 * the local chat table, then redraws the conversation.
	 */
	class GetChatHistory extends AsyncTask<String, String, String> {
		JSONArray jsonArray;
		int success;

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid1", myUserChatId));
			params.add(new BasicNameValuePair("userid2", to_chat_id));

			json = jParser.makeHttpRequest(url_chat_history, "GET", params);

			if (json != null) {
				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1 && json.has("message")) {

						jsonArray = json.getJSONArray("message");
						JSONObject jsonObject = new JSONObject();
						ContentValues con = new ContentValues();

						for (int i = 0; i < jsonArray.length(); i++) {
							try {
								jsonObject = jsonArray.getJSONObject(i);
								String messageString, tripId, time, userId, origin;
								con.clear();

								// A message counts as "me" when the text before "@" in fromJID is
								// a suffix of myUserChatId; otherwise it belongs to the partner.
								if (myUserChatId
										.endsWith(fetchUserName(jsonObject
												.getString("fromJID")))) {
									userId = myUserIdString;
									origin = "me";
								} else {
									userId = toUserID;
									origin = "other";
								}

								// body holds the same JSON the send path builds; entries of any
								// other type are skipped.
								JSONObject messageJson = new JSONObject(
										jsonObject.getString("body"));
								String type = messageJson.getString("type");
								if (type.equals("message")) {
									messageString = messageJson
											.getString("message");
									tripId = messageJson.getString("subject");
									Calendar cal = Calendar
											.getInstance(TimeZone
													.getTimeZone("UTC"));
									// time is in epoch milliseconds and is turned into DateTime's
									// string format through a UTC calendar.
									cal.setTimeInMillis(Long
											.parseLong(jsonObject
													.getString("time")));
									time = date_time.calendarToString(cal);

									con.put("time", time);
									con.put("user_id", userId);
									con.put("trip_id", tripId);
									con.put("message", messageString);
									// History rows are stored as already read.
									con.put("is_read", "1");
									con.put("origin", origin);
									long count = dbOperations.addChatToDB(con);
									Log.e("insert chat", "" + count);
								}
							} catch (Exception e) {
								// A malformed entry is skipped without stopping the loop.
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Redraws the whole conversation on the UI thread after the inserts.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				updateChats();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the text before the first "@", so "abc@host/res" gives "abc"; an id without "@"
	 * throws StringIndexOutOfBoundsException.
	 */
	private String fetchUserName(String openfireId) {
		return openfireId.substring(0, openfireId.indexOf("@"));
	}

	/**
	 * Posts a "blocked" relation for the two local user ids behind a progress dialog, then records
	 * the block in the local database once the server confirms it.
	 */
	class BlockUser extends AsyncTask<String, String, String> {
		JSONObject jsonObject;
		String status;
		ProgressDialog pDialog;
		private static final String TAG_STATUS = "status";

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This non-cancelable progress dialog stays up until onPostExecute.
			pDialog = new ProgressDialog(ChatScreenActivity.this);
			pDialog.setMessage("Loading. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id_1", myUserIdString));
			params.add(new BasicNameValuePair("user_id_2", toUserIdString));
			params.add(new BasicNameValuePair("status", "blocked"));

			System.out.println(myUserIdString + "\n" + toUserIdString);

			json = jParser.makeHttpRequest(url_block, "POST", params);

			success = 0;
			if (json != null) {
				try {
					success = 0;
					success = json.getInt(TAG_SUCCESS);
					status = json.getString(TAG_STATUS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// checking for success tag
			pDialog.dismiss();
			// Local state changes only when the server answered success 1 together with status
			// "blocked".
			if (success == 1 && status.equalsIgnoreCase("blocked")) {
				dbOperations.blockUser(toUserIdString);
				ContentValues con = new ContentValues();
				con.put("friend_status", "1");
				con.put("blocked_by", myUserIdString);
				// The partner's row is updated with friend_status "1" and blocked_by set to the
				// current user.
				dbOperations.addUserToDB(Long.parseLong(toUserIdString), con);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"User will be blocked now..", Toast.LENGTH_LONG)
								.show();

					}
				});
			}
		}
	}

	/**
	 * Downloads the partner's square profile picture by user_fb_id off the UI thread and shows it
	 * as the action bar logo.
	 */
	class ProfilePic extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			try {
				HttpGet httpRequest = null;

				httpRequest = new HttpGet(
						URI.create("http://graph.facebook.com/" + user_fb_id
								+ "/picture?type=square"));
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

				InputStream input = bufHttpEntity.getContent();

				Bitmap bitmap = BitmapFactory.decodeStream(input);
				// The bitmap is decoded from the buffered copy, so the request can be aborted
				// afterwards.
				httpRequest.abort();
				
				ChatScreenActivity.this.bitmap = bitmap;

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Built from the activity's bitmap field; after an IOException that field keeps its
			// earlier value.
			drawable = new BitmapDrawable(getResources(), bitmap);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			act.setLogo(drawable);

		}

	}
	/**
	 * Inserts the chosen asset emoticon at the cursor as an image span. index is an asset name
	 * such as "12.png", and its number before the dot selects emoticons[11]; position records pos
	 * when the image is resolved.
	 */
	@Override
	public void keyClickedIndex(final String index, final int pos) {
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {

				position = pos;
				st = new StringTokenizer(index, ".");
				Drawable d = new BitmapDrawable(getResources(), 
						emoticons[Integer.parseInt(st.nextToken()) - 1]);

				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		};

		// The img tag is resolved through the getter above, so the inserted span shows that bitmap
		// instead of the text.
		emoticon = Html.fromHtml("<img src ='" + index + "'/>", imageGetter, null);
		cursorPosition = text.getSelectionStart();
		text.getText().insert(cursorPosition, emoticon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Delegates to the library, which deletes before the cursor in text.
		EmojiconsFragment.backspace(text);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Delegates to the library, which inserts the emojicon into text at the cursor.
		EmojiconsFragment.input(text, emojicon);
	}

}

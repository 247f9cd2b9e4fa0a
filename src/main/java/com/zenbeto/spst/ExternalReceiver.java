/*
 * Handles an incoming push broadcast, saves chat messages and posts system notifications. It reads
 * the sender, trip and message fields from the extras and stores a "message" row in the local chat
 * database through DBOperations. It then refreshes whichever chat, timeline or trip screen has its
 * static isActive flag set, using the static instance each activity exposes. Last, it posts a
 * notification chosen by the type, possibly rewritten to "ack" along the way. The two static
 * notification methods read the static ringTone, so onReceive must set it before calling them.
 */
package com.zenbeto.spst;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import aws.push.SNSMobilePush;

import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import util.DBOperations;

public class ExternalReceiver extends BroadcastReceiver
{
	ChatScreenActivity chatScreen;

	MTCRichGraphicsActivity timeLine;
	ViewTripActivity viewTripActivity;
	DateTime dateTime;
	SNSMobilePush snsobMobilePush;
	String gcmToken;

	String time, timeStamp;
	/**
	 * Length of the emoBitmap array that is allocated each time extras arrive.
	 */
	private static final int NO_OF_EMOTICONS = 54;
	String type, to_name, from_id, myTripId, toTripID, toUserId;
	Context context;
	static SharedPreferences sharedPrefs;
	static String userid;

	AmazonSNS sns;
	Bitmap[] emoBitmap;
	DBOperations db;
	static Uri defaultstr;
	static String ringTone;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// These static activity references are only dereferenced below when the matching isActive
		// flag is true.
		chatScreen = ChatScreenActivity.chat;
		db = new DBOperations(context);
		timeLine = MTCRichGraphicsActivity.timeLine;
		viewTripActivity = ViewTripActivity.viewTrip;
		try{
			// The SNS client's credentials come from a properties file on the class path beside
			// ChatScreenActivity; if reading it throws IOException, the trace is printed and sns
			// keeps its previous value.
			sns = new AmazonSNSClient(new PropertiesCredentials(
					ChatScreenActivity.class
							.getResourceAsStream("AwsCredentials.properties")));
		} catch(IOException e1)
		{
			e1.printStackTrace();
		}
		dateTime = new DateTime();
		Calendar.getInstance(TimeZone.getDefault());
		// UTC timestamp string passed as the time of any ack built below.
		time = DateTime.GetUTCdatetimeAsString();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "0" when no user id has been saved.
		userid = sharedPrefs.getString("user_id", "0");
		// Ring tone URI read by both notification methods; they parse it as the
		// notification sound. Without a picked tone it is the default notification sound.
		ringTone = sharedPrefs.getString("ring_tone_pref",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				emoBitmap = new Bitmap[NO_OF_EMOTICONS];
				type = extras.getString("type");
				to_name = extras.getString("to_user_name");
				from_id = extras.getString("from_userID");
				myTripId = extras.getString("my_trip_id");
				toTripID = extras.getString("to_trip_id");
				toUserId = extras.getString("to_user_id");
				timeStamp = extras.getString("msgId");
				// Only the "message" type touches the database here; "request" and "ack" are
				// handled after the screen refresh.
				if (type != null)
				{
					if (type.equalsIgnoreCase("message"))
					{
						// The row is marked unread and as coming from the other user; time,
						// sender, trip and text are copied from the extras.
						ContentValues con = new ContentValues();
						con.put("time",
								extras.getString("time"));
						con.put("user_id",
								extras.getString("from_userID"));
						con.put("trip_id",
								extras.getString("trip_id"));
						con.put("message",
								extras.getString("message"));
						con.put("is_read", "0");
						con.put("origin", "other");

						// A count of zero or more takes the first branch; a negative count takes
						// the else branch, which turns the broadcast into an ack.
						long count = db.addChatToDB(con);
						Log.e("insert chat", count + "");
						Log.e("data:", con + "");

						if (count >= 0)
						{

							Cursor chatCursor = db.getAllChatesByTripID(myTripId);
							if (chatCursor.getCount() > 0 && chatCursor.moveToFirst())
							{
								chatCursor.getString(chatCursor.getColumnIndexOrThrow("isSent"));

							}
							chatCursor.close();

						}
						else
						{
							// Changing type here means the dispatch below takes the "ack" branch
							// instead of "message", so the chat notification is posted even if the
							// chat screen is active.
							type = "ack";
							// toUserId must be a decimal long, or parseLong throws; the sender's
							// GCM token is read from the first matching user row.
							Cursor cursor = db.getUser(Long.parseLong(toUserId));
							if (cursor.getCount() > 0 && cursor.moveToFirst())
							{
								gcmToken = cursor.getString(cursor.getColumnIndexOrThrow("user_gcm_token"));
							}
							cursor.close();
							// The SNSMobilePush is built with the sns client, the token just read,
							// both trip ids joined by a comma, the UTC time and the msgId extra.
							snsobMobilePush = new SNSMobilePush(sns, "",
									gcmToken, from_id,
									myTripId + "," + toTripID, time, type,
									toUserId, to_name, timeStamp);
						}
					}

				}
			}

			// The open screens are refreshed for any broadcast with an intent, whatever its type.
			if (ChatScreenActivity.isActive)
			{
				try
				{
					chatScreen.updateRecentText();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

			}
			if (MTCRichGraphicsActivity.isActive)
			{

				timeLine.updateListView();
				timeLine.focus();

			}
			if (ViewTripActivity.isActive)
			{
				viewTripActivity.updateListView();
			}

		}
		// Type dispatch: "message" only notifies when the chat screen is not in front, "request"
		// opens the trip view, and "ack" always notifies.
		if (type != null)
		{
			if (type.equalsIgnoreCase("message"))
			{
				if (!ChatScreenActivity.isActive)
				{

					Intent intentAction = new Intent(context,
							ChatScreenActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("userid", from_id)
							.putExtra("to_trip_id", toTripID)
							.putExtra("my_trip_id", myTripId);

					postNotificationMessage(intentAction, from_id, to_name,
							context);

				}
			}
			if (type.equalsIgnoreCase("request"))
			{
				// MTCRichGraphicsActivity.check is reset to 0 before the request notification is
				// posted.
				MTCRichGraphicsActivity.check = 0;
				Intent intentAction = new Intent(context,
						ViewTripActivity.class)
						.putExtra("trip_id", myTripId);
				postNotification(intentAction, from_id, to_name, context);
			}
			if (type.equalsIgnoreCase("ack"))
			{
				Intent intentAction = new Intent(context,
						ChatScreenActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("userid", from_id)
						.putExtra("to_trip_id", toTripID)
						.putExtra("my_trip_id", myTripId);
				postNotificationMessage(intentAction, from_id, to_name,
						context);
			}
		}
	}

	/**
	 * Posts a "request received" notification that opens intentAction; from_id must parse as an
	 * int, or Integer.parseInt throws before anything is posted.
	 */
	protected static void postNotification(Intent intentAction,
			String from_id, String to_name, Context context)
	{
		String contentTitle = "One Request received";
		String contentText = "From " + to_name;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.spst_logo;
		// The request code is the sender id, as the notification id is, so each sender's
		// notification keeps its own intent and a newer one from that sender updates it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				Integer.parseInt(from_id), intentAction,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(
				context).setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pendingIntent)
				.setSound(Uri.parse(ringTone)).setAutoCancel(true)
				.getNotification();

		Log.e("from_id", from_id);
		// Using the sender id as the notification id means a second request from the same sender
		// replaces the first instead of stacking.
		mNotificationManager
				.notify(Integer.parseInt(from_id), notification);
	}

	/**
	 * Same as postNotification but titled as a message, and with the same sender-keyed id, so a
	 * message and a request from one sender replace each other.
	 */
	protected static void postNotificationMessage(Intent intentAction,
			String from_id, String to_name, Context context)
	{
		String contentTitle = "One Message received";
		String contentText = "From " + to_name;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.spst_logo;
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				Integer.parseInt(from_id), intentAction,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(
				context).setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pendingIntent)
				.setSound(Uri.parse(ringTone)).setAutoCancel(true)
				.getNotification();

		Log.e("from_id", from_id);
		mNotificationManager
				.notify(Integer.parseInt(from_id), notification);
	}

}

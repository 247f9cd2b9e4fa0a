/*
 * Handles incoming push broadcasts: onReceive reads message, title, trip_id and from_id from the
 * intent extras and records the sender in the users table. It then tells in-process listeners to
 * refresh and, when a message and trip id are present, posts a notification that opens
 * ViewTripActivity for that trip. from_id is static so the static postNotificationMessage can read
 * the value onReceive stored.
 */
package util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zenbeto.spst.R;
import com.zenbeto.spst.ViewTripActivity;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    static String sound;

    String message;

    String title;
    static String tripId;
    static String from_id;
    DBOperations dbOperations;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("GCM Receiver", "onReceive");

        sound="DEFAULT_SOUND";
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                message = bundle.getString("message");
                title = bundle.getString("title");
                tripId = bundle.getString("trip_id");
                from_id = bundle.getString("from_id");
                // A numeric from_id is required, since Long.parseLong throws on other text. A
                // known sender gets friend_status 4; an unknown one is inserted with -1 by
                // addUserToDB.
                if (from_id != null && !from_id.isEmpty()) {
                    ContentValues cv = new ContentValues();
                    cv.put("friend_status", "4");
                    dbOperations = new DBOperations(context);
                    dbOperations.addUserToDB(Long.parseLong(from_id), cv);
                }
                Log.d("Notification recieved", (message == null ? "" : message + "tripId: " + tripId + "fromId: " + from_id));
                // Sent for every intent with extras, whether or not a notification follows, so
                // receivers registered for data_changed can react.
                Intent refreshUI = new Intent("data_changed");
                LocalBroadcastManager.getInstance(context).sendBroadcast(refreshUI);

            }
        }
        // A trip id is needed because the notification opens that trip; without a message nothing
        // is posted.
        if (message != null && tripId != null && !tripId.isEmpty()) {
            postNotificationMessage(new Intent(context, ViewTripActivity.class)
                            .putExtra("trip_id", tripId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    message.trim(), title, context);

        }
    }

    protected static void postNotificationMessage(Intent intentAction, String message, String title,
                                                  Context context) {
        int totalNotifications=1;
        // Every path leaves id as the current time in milliseconds cast to int, and the parse only
        // logs non-numeric ids. Distinct ids keep earlier notifications from being replaced.
        int id=(int) java.lang.System.currentTimeMillis();
        if(from_id!=null && !from_id.isEmpty()) {
            try{
                Integer.parseInt(from_id);
                id=(int) java.lang.System.currentTimeMillis();
            }catch (NumberFormatException e){
                e.printStackTrace();
            }finally {
                id=(int) java.lang.System.currentTimeMillis();
            }
        }
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The request code is the notification id, so each notification keeps its own
        // PendingIntent and opens the trip_id it was posted with.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped, and the system default
        // notification sound plays.
        Notification mNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_spst)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setAutoCancel(true)
                .getNotification();
        mNotificationManager.notify(id, mNotification);
        totalNotifications++;
    }
}

/*
 * onStartCommand starts at most one connect attempt at a time on a background thread, guarded by
 * the static connecting flag under the class lock. It returns START_STICKY so the system restarts
 * the service after killing it. connect reads the signed-in user's chat id and password from the
 * local database and connects to the chat host, from preferences or the default. It then registers
 * a chat-message listener, logs in, and only then publishes the connection. handOver turns each
 * chat message into a broadcast to ExternalReceiver.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenbeto.spst.DateTime;
import com.zenbeto.spst.ExternalReceiver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import util.DBConstants;
import util.DBOperations;

/**
 * Keeps the signed-in user connected to the chat server and hands every incoming chat message or
 * request to ExternalReceiver, which stores it, refreshes the screens and notifies.
 */
public class SPSTService extends Service {

    public static final String SERVICE_NAME = "chat-server.example";
    /**
     * Set only after a successful login, and null until one succeeds. It is public and static, so
     * the whole process sees the same connection.
     */
    public static XMPPConnection connection;
    /**
     * True while a connect thread runs. It is read and written only under the class lock, so two
     * start commands arriving together still start only one thread.
     */
    private static boolean connecting = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (SPSTService.class) {
            // Further starts do nothing while a live connection exists or an attempt is in
            // progress.
            if (!connecting && (connection == null || !connection.isConnected())) {
                connecting = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }).start();
            }
        }
        return START_STICKY;
    }

    private void connect() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Cursor me = new DBOperations(this).getUser(Long.parseLong(
                    prefs.getString(DBConstants.KEY_MY_USER_ID, "0")));
            if (!me.moveToFirst()) {
                Log.i("SPSTService", "no user signed in");
                return;
            }
            // The stored value must be "host:port". For example, "localhost:5222" gives host
            // "localhost" and port 5222. The XMPP service name passed below stays fixed whatever
            // host is used.
            String[] host = prefs.getString(DBConstants.KEY_CHAT_HOST, SERVICE_NAME + ":5222").split(":");
            ConnectionConfiguration config = new ConnectionConfiguration(host[0],
                    Integer.parseInt(host[1]), SERVICE_NAME);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            XMPPConnection xmpp = new XMPPConnection(config);
            xmpp.connect();
            // The listener is registered before login so that messages delivered as soon as the
            // session starts are not missed.
            xmpp.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    handOver((Message) packet);
                }
            }, new MessageTypeFilter(Message.Type.chat));
            xmpp.login(me.getString(me.getColumnIndexOrThrow("user_chat_id")),
                    me.getString(me.getColumnIndexOrThrow("user_chat_pass")));
            // Only a connection that has logged in is stored. A failed connect or login leaves the
            // previous value in place.
            connection = xmpp;
        } catch (XMPPException e) {
            Log.e("SPSTService", "chat server not reached: " + e);
        } finally {
            // Runs after success and failure alike, so a later start command can try again.
            synchronized (SPSTService.class) {
                connecting = false;
            }
        }
    }

    private void handOver(Message message) {
        // Chat packets without a body are ignored.
        if (message.getBody() == null) {
            return;
        }
        // The sender is looked up by the user part of the from-address, before the "@". Messages
        // from chat ids with no local user row are dropped.
        Cursor sender = new DBOperations(this).getUserByChatId(StringUtils.parseName(message.getFrom()));
        if (!sender.moveToFirst()) {
            Log.w("SPSTService", "message from unknown chat id " + message.getFrom() + " dropped");
            return;
        }
        try {
            JSONObject body = new JSONObject(message.getBody());
            String subject = body.getString("subject");
            // The subject holds two comma-separated trip ids. Element 0 goes out as to_trip_id and
            // element 1 as my_trip_id, so "12,34" gives to_trip_id 12 and my_trip_id 34.
            String[] tripIds = subject.split(",");
            // The sender's user id fills both from_userID and to_user_id.
            String userId = sender.getString(sender.getColumnIndexOrThrow("user_id"));
            sendBroadcast(new Intent(this, ExternalReceiver.class)
                    .putExtra("type", body.getString("type"))
                    .putExtra("message", body.getString("message"))
                    .putExtra("trip_id", subject)
                    .putExtra("time", DateTime.GetUTCdatetimeAsString())
                    .putExtra("msgId", message.getPacketID())
                    .putExtra("from_userID", userId)
                    .putExtra("to_user_id", userId)
                    .putExtra("to_user_name", sender.getString(sender.getColumnIndexOrThrow("name")))
                    .putExtra("my_trip_id", tripIds[1])
                    .putExtra("to_trip_id", tripIds[0]));
        } catch (JSONException e) {
            Log.e("SPSTService", "message not understood: " + message.getBody());
        }
    }
}

/*
 * Posts the raw database file as the request body to upload_db.php, with the file name in the
 * query string. The URL passes through onThisMachine, so a host saved in preferences replaces the
 * default server. The upload runs on the calling thread, network failures surface as IOException,
 * and the server's reply is only logged.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenbeto.spst.JSONParser;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Backs the database file up to the app server as "<user_id>.db".
 */
public class UploadDb {

    private static final String URL_UPLOAD = DBConstants.HOST + "upload_db.php?file=";

    private Context context;

    public UploadDb(Context context) {
        this.context = context;
    }

    public void doFileUpload() throws IOException {
        // Called only for its side effect: the helper's constructor sets DB_PATH, which is null
        // before the first call.
        MySQLiteHelper.getInstance(context);
        String userId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DBConstants.KEY_MY_USER_ID, "");
        // For example, user id "42" gives "...?file=42.db", and a missing id gives "...?file=.db".
        HttpPost post = new HttpPost(JSONParser.onThisMachine(context, URL_UPLOAD + userId + ".db"));
        // The file is sent exactly as it is on disk.
        post.setEntity(new FileEntity(new File(MySQLiteHelper.DB_PATH + MySQLiteHelper.DB_NAME)));
        HttpResponse response = new DefaultHttpClient().execute(post);
        Log.d("UploadDb", EntityUtils.toString(response.getEntity()));
    }
}

/*
 * A single instance per process, built on the application context, wraps SQLiteOpenHelper.
 * openDataBase must run before getDatabaseInstance, which otherwise answers null, and it reopens
 * the handle if it was closed. On first creation onCreate runs the asset script one line at a
 * time, so every SQL statement in spst.sql must fit on one line. The constructor also records the
 * databases directory for code that reads the file directly.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's one database, creating it on first use from the schema and seed in
 * assets/spst.sql.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Holds the databases directory with a trailing slash. It is set by the constructor and stays
     * null until getInstance first runs.
     */
    public static String DB_PATH;
    public static String DB_NAME = "spst.db";
    private static final int DB_VERSION = 1;
    private static MySQLiteHelper instance;

    private final Context context;
    private SQLiteDatabase database;

    private MySQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    public static synchronized MySQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton never holds an activity.
            instance = new MySQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void openDataBase() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    public SQLiteDatabase getDatabaseInstance() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("spst.sql"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Skips blank lines and lines starting with "--" at column zero. An indented
                // comment line would still be passed to execSQL.
                if (!line.trim().isEmpty() && !line.startsWith("--")) {
                    db.execSQL(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            // A script that cannot be read leaves the database created but empty. Because onCreate
            // has then run, later opens do not run it again.
            Log.e("MySQLiteHelper", "schema not readable", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

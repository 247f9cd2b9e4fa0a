/*
 * Wraps one open SQLite database and gives callers typed reads and writes over its users, trips,
 * chats, iata_info, fb_friends and favourite_cities tables. Upserts such as addUserToDB,
 * addChatToDB and addTripToDB first query for an existing row, then update it or insert a new one,
 * so callers pass the same ContentValues either way. The trip-matching queries first load the
 * reference trip by trip_id to get its dates and city. They then join trips with users to find
 * other travellers whose trips overlap it. The status values written by hideUser, blockUser and
 * unBlockUser are the same values those queries filter on, so writers and filters must change
 * together. Every Cursor returned is left open for the caller to close.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class DBOperations {

    /**
     * Kept so the trip-matching queries can re-read the default SharedPreferences for the current
     * user_id each time they run.
     */
    Context context;
    /**
     * Default preferences fetched once in the constructor; only updateDBOnStartUp reads from this
     * field.
     */
    SharedPreferences sharedPrefs;
    MySQLiteHelper mySQLiteHelper;
    /**
     * Handle taken from the helper after openDataBase; every query and write in this class goes
     * through it.
     */
    SQLiteDatabase database;


    /**
     * openDataBase runs before getDatabaseInstance, so the handle is fetched only after the open
     * step. Each new instance repeats both calls, including the one GcmBroadcastReceiver creates
     * for each message with a sender.
     */
    public DBOperations(Context context) {
        this.context = context;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mySQLiteHelper = MySQLiteHelper.getInstance(context);
        mySQLiteHelper.openDataBase();
        this.database = mySQLiteHelper.getDatabaseInstance();
    }


    /**
     * Upserts one users row keyed by user_id, using a query on user_id to choose between update
     * and insert. The result means different things on each path: on update it is the number of
     * rows changed, on insert it is the new row id, or -1 if SQLite reports a failure. user_id is
     * used only for the lookup, so an inserted row has a user_id column only if the caller put one
     * in user.
     */
    public long addUserToDB(long user_id, ContentValues user)

    {
        long userUpdateStatus = -1;
        Cursor cursor = database.query("users",
                new String[]{"user_id"}, "user_id =? ", new String[]{user_id + ""}
                , null, null, null);
        // An existing row is updated with exactly the supplied columns; columns absent from user
        // keep their stored values.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            userUpdateStatus = database.update("users"
                    , user, "user_id =? ", new String[]{user_id + ""});
        } else {
            // New users start with friend_status -1. This put writes into the caller's
            // ContentValues and replaces any friend_status already there, so
            // GcmBroadcastReceiver's value 4 is kept only for a user already stored.
            user.put("friend_status", "-1");
            userUpdateStatus = database.insert("users", null, user);
        }
        cursor.close();
        return userUpdateStatus;
    }

    /**
     * Prefix search over three columns at once. Input "Lon" binds "Lon%" three times and matches a
     * row whose city, code or airport starts with Lon. SQLite's LIKE ignores ASCII letter case by
     * default.
     */
    public Cursor getiatainfo(String id) {
        return (database.query("iata_info"
                , null, "iata_city LIKE ? OR iata_code LIKE ? OR iata_airport LIKE ?", new String[]{id + "%", id + "%", id + "%"}
                , null, null, null));
    }

    /**
     * Exact match on iata_code, unlike the LIKE searches around it, so letter case must match what
     * is stored.
     */
    public Cursor getCityByIataCode(String iata) {
        return (database.query("iata_info"
                , null, "iata_code  =?", new String[]{iata}
                , null, null, null));
    }

    /**
     * Despite the parameter name, the argument is a city fragment matched anywhere in iata_city:
     * "ond" binds "%ond%".
     */
    public Cursor getCityByCityName(String iata) {
        return (database.query("iata_info"
                , null, "iata_city  LIKE ?", new String[]{"%" + iata + "%"}
                , null, null, null));
    }

    /**
     * Returns distinct city, country and iata_cc triples for cities starting with the input,
     * capped at 15 rows by the limit argument. The distinct flag collapses airports that share a
     * city into one row.
     */
    public Cursor getiatainfo_profile(String id) {
        return (database.query(true, "iata_info"
                , new String[]{"iata_city", "iata_country", "iata_cc"}, "iata_city LIKE ?", new String[]{id + "%"}
                , null, null, null, "15"));
    }

    /**
     * Inserts one iata_info row; the insert result is discarded and the returned string does not
     * depend on the outcome.
     */
    public String addiatainfo(ContentValues user) {

        database.insert("iata_info", null, user);
        return "";

    }

    /**
     * Upserts a chat message keyed by its time column. A stored row with the same time string is
     * overwritten with these values; any other message is inserted. Returns -1 for null or empty
     * input, the updated row count on update, or the new row id on insert.
     */
    public long addChatToDB(ContentValues chat_message) {

        long msgUpdateStatus = -1;
        Cursor cursor = null;

        // Null or empty input skips the query entirely and leaves msgUpdateStatus at -1.
        if (chat_message != null && chat_message.size() > 0) {

            String msg_time = chat_message.getAsString("time");
            cursor = database.query("chats"
                    , null, "time =?", new String[]{msg_time}
                    , null, null, null);
            // A matching time means the message is already stored, so the update replaces its
            // columns instead of adding a second row.
            if (cursor != null && cursor.moveToFirst()) {

                msgUpdateStatus = database.update("chats"
                        , chat_message, "time =?", new String[]{msg_time});
            } else {

                msgUpdateStatus = database.insert("chats", null, chat_message);
            }
            // The lookup cursor is closed on both paths before the status is returned.
            cursor.close();
        }

        return msgUpdateStatus;
    }

    /**
     * Marks one chat row read by its _id and returns how many rows changed, which is 0 when no row
     * has that id.
     */
    public int Update_Chat(int id) {
// updating row
        ContentValues user = new ContentValues();
        user.put("is_read", "1");
        return database.update("chats", user, "_id = ?",
                new String[]{String.valueOf(id)});

    }

    /**
     * Marks the chat rows with this msg_id as sent; every row sharing the msg_id is updated and
     * counted in the result.
     */
    public int Update_ChatviaMsgId(String id) {
// updating row
        ContentValues user = new ContentValues();
        user.put("isSent", "1");
        return database.update("chats", user, "msg_id = ?",
                new String[]{id});

    }

    /**
     * Upserts one trips row keyed by trip_id, using getTripByTripID for the lookup. As with
     * addUserToDB, the result is a changed-row count on update and a row id or -1 on insert.
     */
    public long addTripToDB(long trip_id, ContentValues trip) {

        long updateStatus = -1;
        Cursor cursor = getTripByTripID(trip_id);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {

            updateStatus = database.update("trips"
                    , trip, "trip_id =? ", new String[]{trip_id + ""});
        } else {

            // New trips start with status 1. hideUser sets 0, and the trip-matching queries
            // compare status to pick visible or hidden trips. The put mutates the caller's
            // ContentValues.
            trip.put("status", 1);
            updateStatus = database.insert("trips", null, trip);
        }
        cursor.close();
        return updateStatus;
    }


    /**
     * Used by addTripToDB and by each trip-matching query to load the reference trip. trip_id is
     * bound as text, so 42 becomes "42".
     */
    public Cursor getTripByTripID(long trip_id) {

        return (database.query("trips"
                , null, "trip_id =? ", new String[]{trip_id + ""}
                , null, null, null));

    }

    /**
     * Both city and owner must match exactly; no ordering is applied, so row order is unspecified.
     */
    public Cursor getAllHomeTownTrips(String city_home, long user_id) {

        return (database.query("trips"
                , null, "city =? "
                        + " AND " + "user_id =? "
                , new String[]{city_home, user_id + ""}
                , null, null, null));
    }

    /**
     * Rows of fb_friends whose fb_user_id equals the argument exactly.
     */
    public Cursor getfbfriends(String id) {

        return database.query("fb_friends"
                , null, "fb_user_id =? ", new String[]{id}
                , null, null, null);


    }

    /**
     * Only the value All, in any letter case, is handled, returning the user's trips with the
     * latest end_date first. Any other value returns null, so callers must check for null before
     * using the cursor.
     */
    public Cursor getAllTrips(long user_id, String pastFutureAll) {
        if (pastFutureAll.equalsIgnoreCase("All")) {
            return (database.query("trips"
                    , null, "user_id =?"
                    , new String[]{user_id + ""}
                    , null, null, "end_date DESC"));
        }
        return null;
    }

    /**
     * Same filter as getAllTrips but ordered by start_date descending; it also returns null for
     * any value other than All.
     */
    public Cursor getAllHomeTrips(long user_id, String pastFutureAll) {
        if (pastFutureAll.equalsIgnoreCase("All")) {
            return (database.query("trips"
                    , null, "user_id =?"
                    , new String[]{user_id + ""}
                    , null, null, "start_date DESC"));
        }
        return null;
    }

    public Cursor getAllChatesByUserID(long to_user_id, long from_user_id, long from_trip_id, long to_trip_id) {

        // Chat rows store trip_id as a comma-joined pair, so both orders are bound: from_trip 5
        // and to_trip 9 give "5,9" and "9,5". user_id may be either participant, which picks up
        // messages in both directions. No ordering is set, so row order is unspecified.
        return (database.query("chats"
                , null
                , "(user_id =? OR user_id =?)"
                        + " AND "
                        + "(trip_id =? OR trip_id =?)"
                , new String[]{to_user_id + "", from_user_id + "", from_trip_id + "," + to_trip_id, to_trip_id + "," + from_trip_id}
                , null, null, null));

    }

    /**
     * Uses the same pair matching as getAllChatesByUserID, further limited to rows whose is_read
     * equals isRead. For example, "0" finds messages that Update_Chat has not yet marked "1".
     */
    public Cursor getAllChatesByUserIDViewTrip(long to_user_id, long from_user_id, long from_trip_id, long to_trip_id, String isRead) {

        return (database.query("chats"
                , null
                , "(user_id =? OR user_id =?)"
                        + " AND "
                        + "(trip_id =? OR trip_id =?)"
                        + " AND is_read =?"
                , new String[]{to_user_id + "", from_user_id + "", from_trip_id + "," + to_trip_id, to_trip_id + "," + from_trip_id, isRead}
                , null, null, null));

    }

    /**
     * Exact match on the stored trip_id text, so a pair such as "5,9" must be passed whole.
     * Results come back oldest time first.
     */
    public Cursor getAllChatesByTripID(String trip_id) {

        return (database.query("chats"
                , null, "trip_id =?"
                , new String[]{trip_id + ""}
                , null, null, "time ASC"));


    }

    /**
     * Substring match on trip_id, so "5" finds rows stored as "5,9" or "9,5"; type is compared
     * with is_read.
     */
    public Cursor getAllChatesByStatus(String trip_id, String type){

        return (database.query("chats"
                , null, "trip_id LIKE? AND is_read =?"
                , new String[]{"%" + trip_id + "%", type}
                , null, null, null));

    }


    /**
     * Exact match on users.user_id, with the id bound as text.
     */
    public Cursor getUser(long user_id) {

        return (database.query("users"
                , null, "user_id =?", new String[]{user_id + ""}
                , null, null, null));

    }

    /**
     * Exact match on the fb_user_id column of users.
     */
    public Cursor getUserByFbId(String fb_user_id) {

        return (database.query("users"
                , null, "fb_user_id =?", new String[]{fb_user_id + ""}
                , null, null, null));

    }

    /**
     * Exact match on user_chat_id.
     */
    public Cursor getUserByChatId(String user_chat_id) {

        return (database.query("users"
                , null, "user_chat_id =?", new String[]{user_chat_id}
                , null, null, null));

    }

    /**
     * Looks up the users row whose user_id is -1; it does not read the user_id preference that the
     * other methods use for the current user.
     */
    public Cursor getMe() {

        long user_id = -1;
        return (database.query("users"
                , null, "user_id =?", new String[]{user_id + ""}
                , null, null, null));

    }

    /**
     * Finds other users whose trips to the same city overlap the reference trip.
     * other_trip_keyword picks one of five filters: All; Only Men or Only Women; Only Crews; Only
     * Families; or, for any other text, a name prefix. Despite its name, orderBy is bound as a
     * trip status to exclude, not used as a sort. Returns null when trip_id has no row.
     */
    public Cursor getAllUsersByTripID(long trip_id, String other_trip_keyword
                                      , String[] purpose, String orderBy) {

        // The current user's id comes from the user_id preference; their own trips are excluded,
        // and trips whose hide_by contains it are skipped.
        String my_user_id = PreferenceManager.getDefaultSharedPreferences(context).
                getString("user_id", "");

        Cursor mycursor = getTripByTripID(trip_id);
        Cursor yourcursor = null;
        // Only the first row of the reference trip is read; its start_date, end_date and city feed
        // every branch below.
        if (mycursor != null && mycursor.getCount() != 0) {
            mycursor.moveToFirst();
            String my_start_date = mycursor.getString(mycursor.getColumnIndexOrThrow("start_date"));
            String my_end_date = mycursor.getString(mycursor.getColumnIndexOrThrow("end_date"));
            String my_city = mycursor.getString(mycursor.getColumnIndexOrThrow("city"));
            mycursor.close();

            // A null purpose array counts as zero purposes, so the list is padded to six "-"
            // entries.
            int p_length = 0;
            if (purpose != null) {
                p_length = purpose.length;
            }
            ArrayList<String> list = new ArrayList<>();
            list.clear();
            for (int i = 0; i < p_length; i++) {
                list.add(purpose[i]);
            }
            // pad to the six purpose slots used in the query
            int no_of_purpose_to_fill = 6 - p_length;
            // With two purposes, say Business and Leisure, four "-" are added, giving the patterns
            // "%Business%", "%Leisure%" and four "%-%". A padded slot matches only purposes that
            // contain a hyphen. With more than six purposes this count is negative, no padding
            // happens, and only the first six reach the query.
            for (int i = 0; i < no_of_purpose_to_fill; i++) {
                list.add("-");
            }
            // All is matched case-sensitively here while the other keywords ignore case, so "all"
            // falls through to the name-prefix branch and searches for names starting with it.
            if (other_trip_keyword.equals("All")) {
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                // 1 is the friend_status blockUser writes, so blocked users are left out of every
                // branch.
                String friend_status = "1";//dont change
                String hiden_by = orderBy;

                // Together, the three date clauses match any overlap. With my trip from 10 to 20,
                // a trip from 5 to 12 covers my start, 18 to 25 covers my end, and 12 to 15 lies
                // inside mine; 21 to 25 matches none. Dates are compared as the values are stored.
                // The 17 arguments bind to the ? marks in order, so any new condition needs its
                // argument inserted at the matching position.
                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND trips.status !=?"
                                + " AND users.friend_status !=?"
                                + " AND trips.hide_by NOT LIKE?"
                                + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                                + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city, hiden_by, friend_status, "%" + other_user_id + "%",
                                "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                                "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                        , null, null, "users.friend_status DESC"));

            } else if (other_trip_keyword.equalsIgnoreCase("Only Men")
                    || other_trip_keyword.equalsIgnoreCase("Only Women")) {
                // The gender is picked in any letter case, as the test above accepts it.
                String gender = other_trip_keyword.equalsIgnoreCase("Only Men") ? "male" : "female";
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String friend_status = "1";//dont change
                String hiden_by = orderBy;

                // Adds users.gender equal to male or female, with its argument bound right after
                // city, giving 18 arguments; otherwise this is identical to the All query.
                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND users.gender =?"
                                + " AND trips.status !=?"
                                + " AND users.friend_status !=?"
                                + " AND trips.hide_by NOT LIKE?"
                                + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                                + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city
                                , gender, hiden_by, friend_status, "%" + other_user_id + "%",
                                "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                                "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                        , null, null, "users.friend_status DESC"));
            } else if (other_trip_keyword.equalsIgnoreCase("Only Crews")) {
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String friend_status = "1";//dont change
                String hiden_by = orderBy;
                // The Crews and Families branches differ only in this with_whom value, which must
                // equal the stored text exactly.
                String traveling_with= "With Crew";

                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND trips.with_whom =?"
                                + " AND trips.status !=?"
                                + " AND users.friend_status !=?"
                                + " AND trips.hide_by NOT LIKE?"
                                + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                                + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city
                                , traveling_with
                                , hiden_by, friend_status, "%" + other_user_id + "%",
                                "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                                "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                        , null, null, "users.friend_status DESC"));
            } else if (other_trip_keyword.equalsIgnoreCase("Only Families")) {
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String friend_status = "1";//dont change
                String hiden_by = orderBy;
                String traveling_with= "With Family";

                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND trips.with_whom =?"
                                + " AND trips.status !=?"
                                + " AND users.friend_status !=?"
                                + " AND trips.hide_by NOT LIKE?"
                                + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                                + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city
                                , traveling_with
                                , hiden_by, friend_status, "%" + other_user_id + "%",
                                "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                                "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                        , null, null, "users.friend_status DESC"));
            }else{

                // Any other keyword is taken as the start of a user's name: "Ann" binds "Ann%",
                // which ignores ASCII case under SQLite's LIKE.
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String friend_status = "1";//dont change
                String hiden_by = orderBy;

                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND users.name LIKE ?"
                                + " AND trips.status !=?"
                                + " AND users.friend_status !=?"
                                + " AND trips.hide_by NOT LIKE?"
                                + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                                + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city, other_trip_keyword + "%"
                                , hiden_by, friend_status, "%" + other_user_id + "%",
                                "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                                "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                        , null, null, "users.friend_status DESC"));

            }
        }
        // Null when the reference trip is missing; otherwise an open cursor the caller must close.
        return yourcursor;

    }

    /**
     * Applies the same overlap, city and purpose filters as getAllUsersByTripID, without the
     * keyword branches or the hide_by check. The reference trip is read without a row check and
     * purpose.length is read directly, so this method expects an existing trip_id and a non-null
     * purpose array.
     */
    public Cursor getAllUsersByTripIDForBolockedUser(long trip_id, String other_trip_keyword
            , String[] purpose, String orderBy) {

        String my_user_id = PreferenceManager.getDefaultSharedPreferences(context).
                getString("user_id", "");

        Cursor mycursor = getTripByTripID(trip_id);
        Cursor yourcursor = null;

        mycursor.moveToFirst();
        String my_start_date = mycursor.getString(mycursor.getColumnIndexOrThrow("start_date"));
        String my_end_date = mycursor.getString(mycursor.getColumnIndexOrThrow("end_date"));
        String my_city = mycursor.getString(mycursor.getColumnIndexOrThrow("city"));
        mycursor.close();

        int p_length = purpose.length;
        ArrayList<String> list = new ArrayList<>();
        list.clear();
        for (int i = 0; i < p_length; i++) {
            list.add(purpose[i]);
        }
        int no_of_purpose_to_fill = 6 - p_length;
        for (int i = 0; i < no_of_purpose_to_fill; i++) {
            list.add("-");
        }

        String other_user_id = my_user_id;//dont change
        String city = my_city;//dont change
        String start_date = my_start_date;//dont change
        String end_date = my_end_date;//dont change
        String hiden_by = orderBy;

        // orderBy is again bound as the status to exclude, and the friend_status argument follows
        // it; 16 arguments fill 16 placeholders in order. Results are sorted by friend_status
        // descending.
        yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                , null
                , "((trips.start_date <=? AND trips.end_date >=?)"
                        + " OR (trips.start_date <=? AND trips.end_date >=?)"
                        + " OR (trips.start_date >=? AND trips.end_date <=?))"
                        + " AND users.user_id !=?"
                        + " AND trips.city =?"
                        + " AND trips.status !=?"
                        + " AND users.friend_status !=?"
                        + " AND (trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE? OR "
                        + "trips.purpose LIKE? OR trips.purpose LIKE? OR trips.purpose LIKE?)"
                , new String[]{start_date, start_date//current trip details
                        , end_date, end_date
                        , start_date, end_date
                        //applied filter
                        , other_user_id, city
                        , hiden_by, "",
                        "%" + list.get(0) + "%", "%" + list.get(1) + "%", "%" + list.get(2) + "%",
                        "%" + list.get(3) + "%", "%" + list.get(4) + "%", "%" + list.get(5) + "%"}//getting purpose serial wise
                , null, null, "users.friend_status DESC"));

        return yourcursor;

    }

    /**
     * Finds other users with visible trips (status 1) to the same city that overlap the reference
     * trip. With filter All it keeps only users whose friend_status equals is_requested. Any other
     * filter is a name prefix that drops users whose friend_status is 1 and ignores is_requested.
     * Returns null if trip_id has no row.
     */
    public Cursor getAllUsersByTripID_IsRequested(long trip_id, String filter
            , String is_requested) {

        String my_user_id = PreferenceManager.getDefaultSharedPreferences(context).
                getString("user_id", "");

        Cursor mycursor = getTripByTripID(trip_id);
        Cursor yourcursor = null;
        // getCount and moveToFirst both guard the read, so an unknown trip_id leaves yourcursor
        // null instead of throwing.
        if (mycursor != null && mycursor.getCount() > 0 && mycursor.moveToFirst()) {
            String my_start_date = mycursor.getString(mycursor.getColumnIndexOrThrow("start_date"));
            String my_end_date = mycursor.getString(mycursor.getColumnIndexOrThrow("end_date"));
            String my_city = mycursor.getString(mycursor.getColumnIndexOrThrow("city"));
            mycursor.close();

            // Case-sensitive, like the All test in getAllUsersByTripID.
            if (filter.equals("All")) {
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String trip_status = "1";//dont change
                String other_friend_status = is_requested;


                // No sort order is given in this branch, unlike the name branch, which sorts by
                // friend_status descending.
                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND trips.status =?"
                                + " AND users.friend_status =?"

                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city
                                , trip_status, other_friend_status}
                        , null, null, null));
            } else {
                String other_user_id = my_user_id;//dont change
                String city = my_city;//dont change
                String start_date = my_start_date;//dont change
                String end_date = my_end_date;//dont change
                String trip_status = "1";//dont change
                String trip_not_requested_status = "1";//dont change

                // trip_not_requested_status 1 is the blocked value blockUser writes, so blocked
                // users are excluded here.
                yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                        , null
                        , "((trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date <=? AND trips.end_date >=?)"
                                + " OR (trips.start_date >=? AND trips.end_date <=?))"
                                + " AND users.user_id !=?"
                                + " AND trips.city =?"
                                + " AND users.name LIKE ?"
                                + " AND trips.status =?"
                                + " AND users.friend_status !=?"

                        , new String[]{start_date, start_date//current trip details
                                , end_date, end_date
                                , start_date, end_date
                                //applied filter
                                , other_user_id, city, filter + "%"
                                , trip_status, trip_not_requested_status}
                        , null, null, "users.friend_status DESC"));
            }
        }
        return yourcursor;

    }

    /**
     * Lists other users' trips that the current user hid and that overlap the reference trip in
     * the same city: status 0, as written by hideUser, with hide_by containing the current
     * user_id. The first row is read without a check, so this method expects trip_id to exist.
     */
    public Cursor getAllHiddenUsersByTripID(long trip_id) {
        String my_user_id = PreferenceManager.getDefaultSharedPreferences(context).
                getString("user_id", "");

        Cursor mycursor = getTripByTripID(trip_id);
        Cursor yourcursor = null;

        mycursor.moveToFirst();
        String my_start_date = mycursor.getString(mycursor.getColumnIndexOrThrow("start_date"));
        String my_end_date = mycursor.getString(mycursor.getColumnIndexOrThrow("end_date"));
        String my_city = mycursor.getString(mycursor.getColumnIndexOrThrow("city"));
        mycursor.close();


        String other_user_id = my_user_id;//dont change
        String city = my_city;//dont change
        String start_date = my_start_date;//dont change
        String end_date = my_end_date;//dont change
        String trip_status = "0";//dont change
        // Wrapped in % so LIKE finds the id anywhere in hide_by; the single id that hideUser
        // stores matches this pattern.
        String hidden_by = "%" + my_user_id + "%";//dont change
        String[] selectionArgs = new String[]{start_date, start_date//current trip details
                , end_date, end_date
                , start_date, end_date
                //applied filter
                , other_user_id, city, trip_status, hidden_by};
        // Ten arguments bind in order to ten placeholders: six dates, then user id, city, status
        // and hide_by pattern.
        yourcursor = (database.query("trips JOIN users ON trips.user_id=users.user_id"
                , null
                , "((trips.start_date <=? AND trips.end_date >=?)"
                        + " OR (trips.start_date <=? AND trips.end_date >=?)"
                        + " OR (trips.start_date >=? AND trips.end_date <=?))"
                        + " AND users.user_id !=?"
                        + " AND trips.city =?"
                        + " AND trips.status =?"
                        + " AND hide_by LIKE ? "
                , selectionArgs
                , null, null, null));
        return yourcursor;
    }

    /**
     * Hides one trip for the current user by setting status 0 and writing hide_by. hide_by holds
     * one id, so hiding replaces any id stored by an earlier hide. Returns the number of trips
     * rows changed.
     */
    public long hideUser(String my_user_id, String trip_id) {

        ContentValues cv = new ContentValues();
        cv.put("status", 0);
        cv.put("hide_by", my_user_id);

        long op = database.update("trips", cv,
                "trips.trip_id =?",
                new String[]{trip_id});
        return op;
    }

    /**
     * Applies the caller's columns to every trip owned by user_id and returns how many rows
     * changed.
     */
    public long hidenUsers(String user_id, ContentValues cv) {

        long op = database.update("trips", cv,
                "trips.user_id =?",
                new String[]{user_id});
        return op;
    }

    /**
     * friend_status 1 marks a blocked user; getAllUsersByTripID and the name branch of
     * getAllUsersByTripID_IsRequested filter it out. Returns the rows changed, which is 0 when the
     * user is not stored.
     */
    public long blockUser(String user_id) {

        ContentValues cv = new ContentValues();
        cv.put("friend_status", "1");
        long op = database.update("users", cv,
                "users.user_id =?",
                new String[]{user_id});
        return op;
    }

    /**
     * Sets friend_status to 2, which the != 1 filters let through again.
     */
    public long unBlockUser(String user_id) {

        ContentValues cv = new ContentValues();
        cv.put("friend_status", "2");
        long op = database.update("users", cv,
                "user_id =? ", new String[]{user_id});
        return op;
    }

    /**
     * Returns blocked users, with friend_status 1, whose blocked_by equals my_user_id; only the
     * five listed columns are selected.
     */
    public Cursor getAllBlockedUsersByUserID(String my_user_id) {
        return database.query("users", new String[]{"users._id", "users.user_id",
                "users.user_country_code", "users.name",
                "users.fb_user_id"}
                , "friend_status =?" + " AND " + "blocked_by =?"
                , new String[]{"1", my_user_id}, null, null, null);
    }

    /**
     * Restores status 1 only when hide_by equals my_user_id exactly, so a trip hidden by someone
     * else stays hidden and 0 is returned. hide_by itself is not changed.
     */
    public long unHideUser(String my_user_id, String trip_id) {

        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        long op = database.update("trips", cv,
                "hide_by =? AND trip_id =?",
                new String[]{my_user_id, trip_id});
        return op;
    }

    /**
     * Inserts one fb_friends row; the insert result is discarded and the returned string does not
     * depend on the outcome.
     */
    public String addfbfriends(ContentValues user) {

        database.insert("fb_friends", null, user);
        return "";

    }

    /**
     * Rewrites city and iata_cc on the favourite_cities row with this _id. It never inserts, so an
     * unknown fav_id changes nothing and returns 0.
     */
    public long addToFavouriteCities(long fav_id, String city, String country) {
        ContentValues cv = new ContentValues();
        cv.put("city", city);
        cv.put("iata_cc", country);
        long op = database.update("favourite_cities", cv,
                "_id =?",
                new String[]{fav_id + ""});
        return op;
    }

    /**
     * Deletes by _id and returns the number of rows removed, which is 0 for an unknown id.
     */
    public long deleteFromFavouriteCies(long cd) {
        long op = database.delete("favourite_cities",
                "_id =?",
                new String[]{cd + ""});
        return op;

    }

    /**
     * Runs a with_whom query and closes the cursor without reading it; the returned string does
     * not depend on the filter.
     */
    public String getfilter(String filter) {
        database.query("trips",
                null, "with_whom =?", new String[]{filter}
                , null, null, null).close();
        return "";
    }

    /**
     * All favourite_cities rows, unfiltered and unsorted.
     */
    public Cursor getFavouriteCities() {
        return database.query("favourite_cities", null, null, null, null, null, null);
    }

    /**
     * Copies the current user_id preference onto trips whose city holds one of two fixed labels,
     * logging the value first.
     */
    public void updateDBOnStartUp() {
        ContentValues town = new ContentValues();
        town.put("user_id", sharedPrefs.getString("user_id", ""));
        Log.d("dbOperations", "user_id = " + sharedPrefs.getString("user_id", ""));

        // Both labels must match the stored city exactly; the count of changed rows is not
        // returned.
        database.update("trips", town, "city =? OR " +
                "city =?", new String[]{"Future Trip", "Past Trip"});

    }

    /**
     * Deletes the trips row with this trip_id; the count of removed rows is not returned.
     */
    public void delete_byID(String DeleteID) {

        database.delete("trips", "trip_id =?", new String[]{DeleteID});

    }

    /**
     * Blanks fb_user_id on every fb_friends row matching the fb_user_id in user; any other keys in
     * user are ignored. Returns the rows changed.
     */
    public int Update_Contact(ContentValues user) {
// updating row
        ContentValues cv = new ContentValues();
        cv.put("fb_user_id","");
        return database.update("fb_friends", cv,"fb_user_id = ?",
                new String[]{user.getAsString("fb_user_id")});

    }

    /**
     * Blanks user_id on every trip owned by the user_id in user, so those trips stop matching that
     * user in the trips JOIN users queries.
     */
    public int UpdateBlockUsers(ContentValues user) {
// updating row
        ContentValues cv = new ContentValues();
        cv.put("user_id","");
        return database.update("trips", cv,"user_id = ?",
                new String[]{user.getAsString("user_id")});

    }



    /**
     * Updates the given columns of the trips row with this trip_id and returns the rows changed.
     */
    public long UpdateTrips(String trip_id, ContentValues cv) {
        return database.update("trips", cv, "trip_id = ?",
                new String[]{trip_id});
    }


}

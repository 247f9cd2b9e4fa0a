/*
 * Supplies the fixed names the app shares: the base address for remote API calls, the keys for
 * stored login and server settings, and database table and column names. Every member is a public
 * static final String read directly by other classes, so nothing here holds changing state or
 * needs calls in any order.
 */
package util;

public class DBConstants {

    /**
     * The value ends with a slash, so an endpoint path joined on by plain concatenation needs no
     * leading slash of its own.
     */
    public static final String HOST = "http://203.0.113.10/~appuser/api/";

    /**
     * Its text matches COLUMN_USER_ID, and KEY_MY_NAME matches COLUMN_NAME, but they are separate
     * constants, so editing one leaves the other unchanged.
     */
    public static final String KEY_MY_USER_ID = "user_id";
    public static final String KEY_MY_NAME = "name";


    public static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    /**
     * host:port of the app server on this machine; when set, it replaces HOST's authority in
     * every request.
     */
    public static final String KEY_SERVER_HOST = "server_host";
    /**
     * host:port of the chat server on this machine; the service name stays "chat-server.example".
     */
    public static final String KEY_CHAT_HOST = "chat_host";

    public static final String TABLE_CHAT = "chats";
    public static final String TABLE_HIDE = "hidden_users";
    public static final String TABLE_TRIP = "trips";
    public static final String TABLE_IATA_INFO = "iata_info";
    public static final String TABLE_USER = "users";
    public static final String TABLE_FAV = "favourite_cities";

    public static final String TABLE_FB_FRIENDS = "fb_friends";

    public static final String COLUMN_FB_USER_ID = "fb_user_id";
    public static final String COLUMN_FRIEND_STATUS = "friend_status";

    /**
     * COLUMN_CHAT_ID further down holds the same "_id" text, so both constants name the same
     * column in any table that uses either.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IATA = "iata_code";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_USER_ID = "user_id";
    /**
     * COLUMN_TIME further down also resolves to "time", so either constant picks out this column.
     */
    public static final String COLUMN_CREATED_AT = "time";

    public static final String COLUMN_IATA_ID = "iata_id";
    /**
     * Same text as COLUMN_IATA above, so the two constants are interchangeable wherever a column
     * name is expected.
     */
    public static final String COLUMN_IATA_CODE = "iata_code";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_IATA_COUNTRY = "iata_country";
    public static final String COLUMN_IATA_COUNTRY_CODE = "iata_cc";
    public static final String COLUMN_IATA_CITY = "iata_city";
    public static final String COLUMN_IATA_AIRPORT = "iata_airport";
    public static final String COLUMN_USER_COUNTRY = "user_country";
    public static final String COLUMN_USER_COUNTRY_CODE = "user_country_code";
    public static final String COLUMN_USER_CHAT_PASS = "user_chat_pass";
    public static final String COLUMN_REGIS_ID = "user_gcm_token";
    public static final String COLUMN_CHAT_ID = "_id";
    public static final String COLUMN_MSG_ID = "msg_id";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_MESSAGE = "message";

    public static final String COLUMN_BLOCKED_BY = "blocked_by";
    public static final String COLUMN_TRIP_COUNTRY = "trip_country";
    public static final String COLUMN_TRIP_COUNTRY_CODE = "trip_country_code";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PURPOSE = "purpose";
    public static final String COLUMN_ORIGIN = "origin";
    public static final String COLUMN_KIDS_AGE = "kids_age";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_END_DATE = "end_date";
    /**
     * The stored column name is "with_whom", not anything derived from the constant's own name, so
     * queries must use this value as written.
     */
    public static final String COLUMN_WORK_GROUP = "with_whom";
    public static final String COLUMN_USER_CHAT = "user_chat_id";
    public static final String COLUMN_IMAGE = "image_url";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_SPOUSE_AGE = "spouse_age";
    public static final String COLUMN_IS_READ = "is_read";
    /**
     * Unlike the other column names here, this value is written in camel case rather than with
     * underscores, so it has to be matched in exactly that form.
     */
    public static final String COLUMN_SENT = "isSent";
    public static final String COLUMN_HIDE_BY = "hide_by";
    public static final String COLUMN_HOMETOWN = "hometown";

}

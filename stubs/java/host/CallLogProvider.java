// Stand-in for the device's call log (the system's CallLog provider, authority "call_log"), which
// Robolectric lacks: a ContentProvider over an in-memory SQLite "calls" table, so the app's query
// with its real selection, arguments and sort order is evaluated by SQLite. Tests register it with
// Robolectric.buildContentProvider(CallLogProvider.class).create("call_log") and add rows through
// insert (or the add helper).
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calls (" + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER, " + CallLog.Calls.TYPE + " INTEGER)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return database.query("calls", projection, selection, arguments, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, String.valueOf(database.insert("calls", null, values)));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return database.update("calls", values, selection, arguments);
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return database.delete("calls", selection, arguments);
    }

    @Override public void shutdown() { database.close(); }

    @Override public String getType(Uri uri) { return CallLog.Calls.CONTENT_TYPE; }

    /** Adds one call as the phone's dialler would log it. */
    public static void add(ContentResolver resolver, String number, long date, long seconds, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, seconds);
        values.put(CallLog.Calls.TYPE, type);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
}

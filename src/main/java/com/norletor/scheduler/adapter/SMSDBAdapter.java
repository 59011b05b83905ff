/*
 * Keeps scheduled text messages in one SQLite table, with the message text, the recipients'
 * numbers and the contact names stored as plain strings, plus date, time, status and repeat
 * interval. Callers open() first to obtain the writable database, then use the create, update,
 * fetch and mark methods, and call close() when done. New and edited rows start as Idle; markSent
 * and markStatus move them out of that state, and the fetch methods filter on it.
 */
package com.norletor.scheduler.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SMSDBAdapter {

	public static final String KEY_SMS_TEXT = "smstext";
	public static final String KEY_PHONE_NUMBERS = "phone_numbers";
	public static final String KEY_CONTACTS = "contacts";
	public static final String KEY_DATE_TO_SEND = "datetosend";
	public static final String KEY_TIME_TO_SEND = "timetosend";
	public static final String KEY_STATUS = "status";
	public static final String KEY_REPEAT_INTERVAL = "repeat";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "smsinfo";
	/**
	 * Any increase triggers onUpgrade, which here recreates the table from scratch.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_CREATE =
			"create table smsinfo (_id integer primary key autoincrement, "
					+ "smstext text not null,"
					+ "phone_numbers text not null,"
					+ "contacts text not null,"
					+ "timetosend text not null,"
					+ "datetosend text not null,"
					+ "status text not null,"
					+ "repeat text not null);";


	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private static final String DATABASE_NAME = "smsdata";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Info", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Every upgrade drops the table, so all stored messages are lost before onCreate
			// rebuilds the empty schema.
			db.execSQL("DROP TABLE IF EXISTS smsinfo");
			onCreate(db);

		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public SMSDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the SMS database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public SMSDBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates or upgrades the database as needed, and throws if it cannot be opened for
		// writing.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Requires a prior open(); afterwards mDb is closed and must not be used until open() runs
		// again.
		mDbHelper.close();
	}

	public boolean deleteSMS(long rowId) {

		// Returns true only if a row with that _id was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllSMS() {

		// Phone numbers come before text in this projection but after it in fetchSMS, so callers
		// should read columns by name.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PHONE_NUMBERS,
				KEY_SMS_TEXT, KEY_CONTACTS, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, null, null, null, null, null);
	}

	public Cursor fetchSMS(long rowId) {

		// The distinct query returns at most the one row whose _id matches, positioned before it;
		// the caller moves and closes the cursor.
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_SMS_TEXT, KEY_PHONE_NUMBERS, KEY_CONTACTS, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		return mCursor;
	}

	public boolean markStatus(long rowId, String status) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllUnSent() {
		// Only rows whose status is exactly 'Idle' match.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SMS_TEXT,
				KEY_PHONE_NUMBERS, KEY_CONTACTS, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "='Idle'", null, null, null, null);
	}

	public Cursor fetchAllUnsentSMS() {

		// Any status other than 'Sent' matches, so this also returns rows that markStatus set to
		// other text.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SMS_TEXT,
				KEY_PHONE_NUMBERS, KEY_CONTACTS, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "!='Sent'", null, null, null, null);
	}

	public Cursor fetchAllSentSMS() {

		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SMS_TEXT,
				KEY_PHONE_NUMBERS, KEY_CONTACTS, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "='Sent'", null, null, null, null);
	}

	public boolean markSent(long rowId) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, "Sent");

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateSMS(long rowId, String theSms,
			String contacts, String numbers, String date, String time, String repeat) {
		ContentValues args = new ContentValues();
		args.put(KEY_SMS_TEXT, theSms);
		// The parameter order (text, contacts, numbers) differs from the column order in the
		// projections, but each value is put under its own key.
		args.put(KEY_PHONE_NUMBERS, numbers);
		args.put(KEY_CONTACTS, contacts);
		args.put(KEY_DATE_TO_SEND, date);
		args.put(KEY_TIME_TO_SEND, time);
		// Saving an edit makes the message pending again.
		args.put(KEY_STATUS, "Idle");
		args.put(KEY_REPEAT_INTERVAL, repeat);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public long createSMS(String theSms, String contacts,String numbers, 
			String date, String time, String repeat) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SMS_TEXT, theSms);
		initialValues.put(KEY_PHONE_NUMBERS, numbers);
		initialValues.put(KEY_CONTACTS, contacts);
		initialValues.put(KEY_DATE_TO_SEND, date);
		initialValues.put(KEY_TIME_TO_SEND, time);
		initialValues.put(KEY_STATUS, "Idle");
		initialValues.put(KEY_REPEAT_INTERVAL, repeat);

		// Returns the new row id, or -1 when the insert fails.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean modifyDate(long rowId, String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_DATE_TO_SEND, date);
		// Rescheduling keeps the text, recipients, time and repeat, and sets Idle so that
		// fetchAllUnSent returns the row again.
		args.put(KEY_STATUS, "Idle");

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Assigned by open(); null before that.
	 */
	private SQLiteDatabase mDb;
}

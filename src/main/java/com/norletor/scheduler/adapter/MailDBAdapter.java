/*
 * Stores scheduled e-mails in one SQLite table and offers create, read, update and delete calls
 * over it. The nested helper creates the table on first use and adds the repeat column to older
 * schemas. open() must run before any other call because it sets mDb, and close() releases it.
 * createMail and updateMail write status Idle, markSent writes Sent and markStatus stores any
 * text, and the fetch methods use that column to separate pending from sent mail.
 */
package com.norletor.scheduler.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MailDBAdapter {

	public static final String KEY_EMAIL = "email";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_BODY = "body";
	public static final String KEY_DATE_TO_SEND = "datetosend";
	public static final String KEY_TIME_TO_SEND = "timetosend";
	public static final String KEY_STATUS = "status";
	public static final String KEY_REPEAT_INTERVAL = "repeat";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "mailinfo";
	private static final int DATABASE_VERSION = 3;

	/**
	 * Only fresh installs use this; upgraded databases gain the repeat column through onUpgrade,
	 * where it is not declared not null.
	 */
	private static final String DATABASE_CREATE =
			"create table mailinfo (_id integer primary key autoincrement, "
					+ "email text not null,"
					+ "subject text not null,"
					+ "body text not null,"
					+ "timetosend text not null,"
					+ "datetosend text not null,"
					+ "status text not null,"
					+ "repeat text not null);";


	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private static final String DATABASE_NAME = "maildata";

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
					+ newVersion + ", which will NOT destroy all old data");
			// Databases older than version 3 lack the repeat column, and adding it gives every
			// existing row the default text. Upgrades starting from version 3 or later do nothing.
			if(oldVersion < 3) {
				try{
					Log.w("DB Adapter", "database oldVersion < 3, adding repeat column w/ default value: One-Time only");
					db.execSQL("ALTER TABLE " + DATABASE_TABLE
							+ " ADD COLUMN " + KEY_REPEAT_INTERVAL + " text DEFAULT 'One-Time only'");
				}catch(SQLException e) {
					Log.d("DB Adapter", "column repeat exists");
				}
			}

		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public MailDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the mail database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public MailDBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Requires a prior open(); closing the helper closes mDb too, so open() must run again
		// before further calls.
		mDbHelper.close();
	}

	public boolean deleteMail(long rowId) {

		// Returns true only when a row with that _id existed and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllMail() {

		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EMAIL, 
				KEY_SUBJECT, KEY_BODY, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, null, null, null, null, null);
	}

	public Cursor fetchMail(long rowId) {

		// The cursor starts before its first row and is empty when no row matches; the caller
		// moves and closes it.
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_EMAIL, KEY_SUBJECT, KEY_BODY, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		return mCursor;
	}

	public boolean markStatus(long rowId, String status) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);

		// Changes only the status column; false means no row has that id.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllUnSent() {
		// Matches status exactly 'Idle', so rows holding other text from markStatus are left out,
		// unlike fetchAllUnsentMail.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EMAIL, 
				KEY_SUBJECT, KEY_BODY, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "='Idle'", null, null, null, null);
	}

	public Cursor fetchAllUnsentMail() {

		// Matches every status except 'Sent', Idle included.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EMAIL, 
				KEY_SUBJECT, KEY_BODY, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "!='Sent'", null, null, null, null);
	}

	public Cursor fetchAllSentMail() {

		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_EMAIL, 
				KEY_SUBJECT, KEY_BODY, KEY_DATE_TO_SEND, KEY_TIME_TO_SEND, KEY_STATUS, KEY_REPEAT_INTERVAL}, KEY_STATUS + "='Sent'", null, null, null, null);
	}

	public boolean markSent(long rowId) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, "Sent");

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateMail(long rowId, String theMail,
			String subject, String text, String date, String time, String repeat) {
		ContentValues args = new ContentValues();
		args.put(KEY_EMAIL, theMail);
		args.put(KEY_SUBJECT, subject);
		args.put(KEY_BODY, text);
		args.put(KEY_DATE_TO_SEND, date);
		args.put(KEY_TIME_TO_SEND, time);
		// An edited mail becomes pending again, whatever its earlier status.
		args.put(KEY_STATUS, "Idle");
		args.put(KEY_REPEAT_INTERVAL, repeat);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public long createMail(String theMail, String subject, String text, 
			String date, String time, String repeat) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_EMAIL, theMail);
		initialValues.put(KEY_SUBJECT, subject);
		initialValues.put(KEY_BODY, text);
		initialValues.put(KEY_DATE_TO_SEND, date);
		initialValues.put(KEY_TIME_TO_SEND, time);
		initialValues.put(KEY_STATUS, "Idle");
		initialValues.put(KEY_REPEAT_INTERVAL, repeat);

		// Returns the new _id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean modifyDate(long rowId, String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_DATE_TO_SEND, date);
		// Time and repeat keep their values while the status returns to Idle. For example, a Sent
		// row given a new date appears again in fetchAllUnSent.
		args.put(KEY_STATUS, "Idle");

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Null until open() runs, and every data method uses it.
	 */
	private SQLiteDatabase mDb;
}

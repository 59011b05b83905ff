/*
 * Handles the broadcast for a scheduled SMS. It reads the alert preferences and, if they were ever
 * saved, produces a toast, vibration and notification as enabled, before anything is sent. It then
 * loads the row named by the "RowID" extra, sends its text to each stored number and marks the row
 * as sent or failed.
 */
package com.norletor.scheduler.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.norletor.scheduler.EmailFragment;
import com.norletor.scheduler.R;
import com.norletor.scheduler.adapter.SMSDBAdapter;

import java.util.Calendar;

@SuppressLint("NewApi")
public class SmsBroadcastReceiver extends BroadcastReceiver {
	public static final int NOTIF_ID = 1;
	private boolean notif, vibrate, toast;

	private Notification notification;

	private static final String PREFS = "USER_PREFERENCES";
	private SharedPreferences shPrefs;

	private static final String TAG = "SmsBroadcastReceiver";

	private int savedPreferences = -1;

	private NotificationManager mNotificationManager;

	/**
	 * Obtained once when the receiver object is created, not on each broadcast.
	 */
	private SmsManager sms = SmsManager.getDefault();

	private SMSDBAdapter dbAdapter;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "onReceive()");

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		shPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		toast = shPrefs.getBoolean("toast", false);
		notif = shPrefs.getBoolean("notif", false);
		vibrate = shPrefs.getBoolean("vibrate", false);
		savedPreferences = shPrefs.getInt("saved", -1);

		int year = Calendar.getInstance().get(Calendar.YEAR);
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);

		// -1 means preferences were never saved, so no alert of any kind is shown.
		if (savedPreferences != -1) {
			if (toast) {
				Toast.makeText(context, "Sms Sent on " + (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute + "!", Toast.LENGTH_LONG).show();
			}
			if (vibrate) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

				// Vibrate for 500 milliseconds
				long milliseconds = 500;
				v.vibrate(milliseconds);
			}
			if (notif) {

				notification = new Notification(R.drawable.mail, "Sms Send", System.currentTimeMillis());

				// PendingIntent to launch activity if the user selects this
				Intent notificationIntent = new Intent(context, EmailFragment.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, "Scheduler", "Sms Sent on " + (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute + "!", contentIntent);
				mNotificationManager.notify(NOTIF_ID, notification);
			}
		}

		dbAdapter = new SMSDBAdapter(context);
		dbAdapter.open();
		if (intent.getStringExtra("RowID") != null) {
			// A non-numeric RowID makes parseLong throw. Unlike the mail receiver, no catch
			// surrounds this call, so the exception leaves onReceive.
			long rowId = Long.parseLong(intent.getStringExtra("RowID"));
			Cursor curs = dbAdapter.fetchSMS(rowId);
			if (curs.moveToFirst()) {
				Log.d(TAG, "SMS Service >> sms.moveToFirst");
				int phonecol = curs.getColumnIndex("phone_numbers");
				int textcol = curs.getColumnIndex("smstext");
				int datecol = curs.getColumnIndex("datetosend");
				int timecol = curs.getColumnIndex("timetosend");
				int repeatcol = curs.getColumnIndex("repeat");
				do {
					Log.d(TAG, "SMS Service >> do { ... } while() ");
					// Numbers are stored joined by "~": "111~222" gives {"111", "222"}.
					String[] numbers = curs.getString(phonecol).split("~");
					String text = curs.getString(textcol);
					String date = curs.getString(datecol);
					// date and time are read only for the log line below.
					String time = curs.getString(timecol);
					String repeat = curs.getString(repeatcol);

					Log.d(TAG, "Sms Service >> date= " + date + " time= " + time + " repeat= " + repeat);
					try {
						for (int i = 0; i < numbers.length; i++) {
							// divideMessage splits long text into SMS-sized parts, which are sent
							// as one multipart message. No sent or delivery intents are passed, so
							// success means only that no exception was thrown.
							sms.sendMultipartTextMessage(numbers[i], null, sms.divideMessage(text), null, null);
						}
						// Only one-time rows are marked sent; repeating rows stay pending so they
						// can fire again.
						if (repeat.equalsIgnoreCase("One-time event")) {
							dbAdapter.markSent(rowId);
						}
						Log.d(TAG, "SMS sent!");
					} catch (Exception e) {
						// Any exception lands here, even one raised for a later number after
						// earlier numbers were already sent. The row is then marked "Date
						// passed..." whatever the cause.
						Log.v(TAG, "Date passed!");
						dbAdapter.markStatus(rowId, "Date passed...");
						e.printStackTrace();
					}
				} while (curs.moveToNext());
			}
			curs.close();
			dbAdapter.close();
		}
	}
}

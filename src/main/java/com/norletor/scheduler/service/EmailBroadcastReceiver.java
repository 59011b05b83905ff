/*
 * Handles the broadcast for a scheduled mail. It first reads the alert preferences and, if they
 * were ever saved, shows a toast, vibrates and posts a notification, each only if enabled. It then
 * loads the row named by the "RowID" extra, sends it through the stored Gmail account and updates
 * the row's status. Alerts are shown before the send, so they appear even when sending later
 * fails.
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
import android.util.Log;
import android.widget.Toast;

import com.norletor.scheduler.EmailFragment;
import com.norletor.scheduler.GmailAccount;
import com.norletor.scheduler.R;
import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.http.GmailSender;

import java.util.Calendar;

import javax.mail.MessagingException;

@SuppressLint("NewApi")
public class EmailBroadcastReceiver extends BroadcastReceiver {

	public static final int NOTIF_ID = 1;
	private boolean notif, vibrate, toast;
	private Notification notification;
	private static final String PREFS = "USER_PREFERENCES";
	private SharedPreferences shPrefs;
	private static final String TAG = "EmailBroadcastReceiver";
	/**
	 * -1 means no preferences were saved, and all three alerts are then skipped.
	 */
	private int savedPreferences = -1;
	private NotificationManager mNotificationManager;
	private GmailAccount gmAcc;
	private GmailSender gmSend;
	private MailDBAdapter dbAdapter;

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
		// MONTH is zero-based, hence month + 1 in the messages: March reads as 2 and prints as 3.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		if (savedPreferences != -1) {
			if (toast) {
				Toast.makeText(context, "Mail Sent on " + (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute + "!", Toast.LENGTH_LONG).show();
			}
			if (vibrate) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 500 milliseconds
				long milliseconds = 500;
				v.vibrate(milliseconds);
			}

			if (notif) {
				notification = new Notification(R.drawable.mail, "Mail Send", System.currentTimeMillis());
				// PendingIntent to launch activity if the user selects this
				Intent notificationIntent = new Intent(context, EmailFragment.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, "Scheduler", "Mail Sent on " + (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute + "!", contentIntent);
				// NOTIF_ID is 1 here and in SmsBroadcastReceiver, so each new mail or SMS
				// notification replaces whichever one with that id is showing.
				mNotificationManager.notify(NOTIF_ID, notification);
			}
		}
		gmAcc = GmailAccount.get(context);
		try {
			// Without an account (after a logout) gmAcc is null, and the catch below absorbs it.
			Log.d(TAG, "username: " + gmAcc.getUsername());
			gmSend = new GmailSender(gmAcc.getUsername(), gmAcc.getPassword());
			// Without a RowID extra nothing is sent. A non-numeric value makes parseLong throw,
			// and the outer catch absorbs it.
			if (intent.getStringExtra("RowID") != null) {
				long rowId = Long.parseLong(intent.getStringExtra("RowID"));
				dbAdapter = new MailDBAdapter(context);
				dbAdapter.open();
				// Every row the cursor returns is sent, but all status updates target the single
				// rowId taken from the extra.
				Cursor curs = dbAdapter.fetchMail(rowId);
				if (curs.moveToFirst()) {
					int emailcol = curs.getColumnIndex("email");
					int subjcol = curs.getColumnIndex("subject");
					int bodycol = curs.getColumnIndex("body");
					int repeatcol = curs.getColumnIndex("repeat");
					do {
						String email = curs.getString(emailcol);
						String subject = curs.getString(subjcol);
						String body = curs.getString(bodycol);
						String repeat = curs.getString(repeatcol);
						String sender = gmAcc.getUsername();
						Log.d(TAG, "old sender: " + sender);
						if (!sender.contains("@gmail.com")) {
							sender += "@gmail.com";
						}
						Log.d(TAG, "fixed sender: " + sender);
						try {
							gmSend.sendMail(subject, body, sender, email);
							// Only one-time events are marked sent. Repeating rows stay pending so
							// they fire again. If sendMail throws, the row is marked failed.
							if (repeat.equalsIgnoreCase("One-time event")) {
								dbAdapter.markSent(rowId);
							}
						} catch (MessagingException e) {
							dbAdapter.markStatus(rowId, "Failed");
							e.printStackTrace();
						}
					} while (curs.moveToNext());
				}
				curs.close();
				dbAdapter.close();
			}
		} catch (Exception e) {
			// Every failure ends here, including a missing account, so nothing from the send path
			// escapes onReceive. Failures that bypass the inner MessagingException handler leave
			// the row's status as it was.
			e.printStackTrace();
		}
	}
}

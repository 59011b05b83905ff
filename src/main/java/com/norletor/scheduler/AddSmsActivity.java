/*
 * Screen for composing an SMS, choosing its recipients, send date, time and repeat interval, then
 * saving it through SMSDBAdapter and setting an AlarmManager broadcast to SmsBroadcastReceiver.
 * onCreate wires picker buttons that launch DatePickerDialog, TimePickerDialog and ContactsChooser
 * for results. onActivityResult folds those results back into the dmonth/dday/dyear and
 * mhour/mminute fields and the recipients field. When the activity is started with a RowID extra,
 * onCreate preloads that row. The Add menu item runs scheduleSMS, which parses the recipients
 * text, checks through checkInput that the chosen moment is not in the past, writes the row, sets
 * the alarm and finishes.
 */
package com.norletor.scheduler;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.adapter.SMSDBAdapter;
import com.norletor.scheduler.objects.ContactsChooser;
import com.norletor.scheduler.service.SmsBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddSmsActivity extends SherlockActivity {
	private static final String TAG = "AddSmsActivity";
	/**
	 * -1 means a new entry. In edit mode a non-negative id makes scheduleSMS update that row
	 * instead of inserting one.
	 */
	private long rowId = -1;
	private ActionBar actionBar;
	private SMSDBAdapter myDBAdapter;
	/**
	 * Pattern used by compareDate to read today's month, day and year; its order matches the
	 * month/day/year strings stored in the database.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	private ImageButton date_picker, time_picker, add_contacts;
	/**
	 * Date fields start at today. dmonth is 1-based (Calendar.MONTH plus one), the same convention
	 * DatePickerDialog returns and the stored date string uses, so scheduleSMS subtracts one
	 * before building the Calendar.
	 */
	private int dyear = Calendar.getInstance().get(Calendar.YEAR);
	private int dday = Calendar.getInstance().get(Calendar.DATE);
	private int dmonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

	/**
	 * Hour is on the 24-hour clock. Minutes are kept unpadded, so 9:05 is shown and stored as 9:5,
	 * which the split and parseInt in onCreate read back unchanged.
	 */
	private int mhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	private int mminute = Calendar.getInstance().get(Calendar.MINUTE);

	/**
	 * Holds one of the labels offered in the repeat dialog. scheduleSMS matches Daily, Weekly and
	 * Monthly case-insensitively and sets a single alarm for anything else.
	 */
	private String repeatInterval = "One-time Event";
	/**
	 * Set from the Edit extra. When true, the stored date and time are loaded, the existing row is
	 * updated rather than duplicated, and the row id is returned to the caller.
	 */
	private boolean edited = false;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int DIALOG_NO_CONTACTS = 1, DIALOG_DATE_IS_LESS = 2,
			DIALOG_TIME_IS_LESS = 3, DATE_DIALOG_ID = 4, TIME_DIALOG_ID = 5,
			REPEAT_PICK_ID = 6;

	/**
	 * Filled from the ContactsChooser result; index i of each list belongs to the same contact.
	 */
	private ArrayList<String> phone_numbers, contacts_names;

	/**
	 * Request codes for the date and time picker activities, told apart in onActivityResult.
	 */
	public static final int GET_DATE = 5511;
	public static final int GET_TIME = 5522;

	private EditText sms_to, sms_text;
	private Button send_sms;
	private TextView date, time, repeat;

	/**
	 * Configures the action bar each time the activity becomes visible; the up arrow arrives in
	 * onOptionsItemSelected as android.R.id.home.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Schedule sms");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_schedule_layout);
		myDBAdapter = new SMSDBAdapter(this);
		sms_to = (EditText) findViewById(R.id.to_edittext);
		sms_text = (EditText) findViewById(R.id.sms_text);

		time = (TextView) findViewById(R.id.time_textview);
		time_picker = (ImageButton) findViewById(R.id.time_picker);

		date = (TextView) findViewById(R.id.date_textview);
		date_picker = (ImageButton) findViewById(R.id.date_picker);

		add_contacts = (ImageButton) findViewById(R.id.add_contacts_but);
		repeat = (TextView) findViewById(R.id.repeat_textview_sms);

		time_picker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AddSmsActivity.this,
						TimePickerDialog.class);
				startActivityForResult(i, GET_TIME);
			}
		});

		date_picker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AddSmsActivity.this,
						DatePickerDialog.class);
				startActivityForResult(i, GET_DATE);
			}
		});

		ImageButton repeatPick = (ImageButton) findViewById(R.id.repeat_picker_sms);
		repeatPick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(REPEAT_PICK_ID);
			}
		});

		add_contacts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contactsIntent = new Intent(AddSmsActivity.this, ContactsChooser.class);
				// The request code identifies the ContactsChooser result in onActivityResult.
				startActivityForResult(contactsIntent, ContactsChooser.CONTACTS_CHOOSE);
			}
		});
		// catch entry data from intent if it is sent.
		Intent i = getIntent();
		edited = i.getBooleanExtra("Edit", false);
		// A RowID without the Edit flag copies the recipients, text and repeat setting from that
		// row but keeps today's date and the current time. Because edited stays false, scheduleSMS
		// then stores the result as a new row.
		if (i.getStringExtra("RowID") != null) {
			rowId = Long.parseLong(i.getStringExtra("RowID"));
			myDBAdapter.open();
			// send rowId to fetchSMS
			Cursor sms = myDBAdapter.fetchSMS(rowId);
			// read entry data from db.
			if (sms.moveToFirst()) {
				int contcol = sms.getColumnIndex("contacts");
				int phonecol = sms
				        .getColumnIndex("phone_numbers");
				int textcol = sms.getColumnIndex("smstext");
				int datecol = sms.getColumnIndex("datetosend");
				int timecol = sms.getColumnIndex("timetosend");
				int repeatcol = sms
						.getColumnIndex("repeat");
				do {
					// The -1 limit keeps trailing empty names, so a row whose last recipient had
					// no name still yields one name slot per number. For contacts Ann~ and numbers
					// 555~777 the loop builds Ann <555>, <777>, which is the same name <number>,
					// form that scheduleSMS parses.
					String contacts[] = sms.getString(contcol).split("~", -1);
					String numbers[] = sms.getString(phonecol).split("~");
					String aux = "";
					for (int j = 0; j < numbers.length; j++) {
						aux = aux + contacts[j] + " <" + numbers[j] + ">,";
					}
					sms_to.setText(aux);
					String text = sms.getString(textcol);
					sms_text.setText(text);
					repeatInterval = sms.getString(repeatcol);
					if (i.getBooleanExtra("Edit", false) == true) {
						// Dates are stored as month/day/year and times as hour:minute, the strings
						// that scheduleSMS writes.
						String date[] = sms.getString(datecol).split("/");
						dmonth = Integer.parseInt(date[0]);
						dday = Integer.parseInt(date[1]);
						dyear = Integer.parseInt(date[2]);
						String time[] = sms.getString(timecol).split(":");
						mhour = Integer.parseInt(time[0]);
						mminute = Integer.parseInt(time[1]);
					}
				} while (sms.moveToNext());
			}
			sms.close();
			myDBAdapter.close();
		}
		time.setText("Time : " + mhour + ":" + mminute);
		date.setText("Date : " + dmonth + "/" + dday + "/" + dyear);
		repeat.setText("Repeat: " + repeatInterval);
	}

	/**
	 * Returns true when the chosen moment is not in the past and shows an error dialog otherwise.
	 * The time is compared only when the date is today: if the current time is 14:30, a chosen
	 * 14:20 gives compareTime 1 and the time error, while 14:30 itself gives 0 and passes.
	 */
	public boolean checkInput() {
		boolean ret = false;
		if (compareDate() > 0)
			showDialog(DIALOG_DATE_IS_LESS);
		else if (compareDate() == 0) {
			if (compareTime() > 0) {
				showDialog(DIALOG_TIME_IS_LESS);
			} else
				ret = true;
		} else
			ret = true;
		return ret;
	}

	/**
	 * Each picker writes back only on RESULT_OK, so cancelling leaves the previous values in
	 * place. Chosen contacts are appended after whatever is already typed, in the name <number>,
	 * form that scheduleSMS splits on commas and angle brackets.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == ContactsChooser.CONTACTS_CHOOSE) {
			phone_numbers = data.getStringArrayListExtra("Phone Numbers");
			contacts_names = data.getStringArrayListExtra("Contacts Names");
			if (phone_numbers.size() > 0) {
				for (int i = 0; i < phone_numbers.size(); i++) {
					sms_to.append(contacts_names.get(i) + " <"
							+ phone_numbers.get(i) + ">,");
				}
			}
		}

		if (requestCode == GET_DATE) {
			if (resultCode == RESULT_OK) {
				// The defaults apply only if the picker omitted an extra; month arrives 1-based
				// from DatePickerDialog.
				dyear = data.getIntExtra("year", 2012);
				dmonth = data.getIntExtra("month", 12);
				dday = data.getIntExtra("day", 24);
				Log.d(TAG, "Result Date : " + dmonth + "/" + dday + "/" + dyear);
				date.setText("Date : " + dmonth + "/" + dday + "/" + dyear);
			}
		}
		if (requestCode == GET_TIME) {
			if (resultCode == RESULT_OK) {
				mhour = data.getIntExtra("hour", 12);
				mminute = data.getIntExtra("minute", 0);
				time.setText("Time : " + mhour + ":" + mminute);
			}
		}
	}

	/**
	 * Called by showDialog the first time an id is used. The activity keeps the returned dialog
	 * and reuses it for later calls with the same id.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_NO_CONTACTS:
			builder.setTitle("Error")
					.setMessage("Please type or choose minimum one phone number")
					.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		case DIALOG_DATE_IS_LESS:
			builder.setTitle("Error")
					.setMessage("Input date is less than current date !")
					.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		case DIALOG_TIME_IS_LESS:
			builder.setTitle("Error")
					.setMessage("Input time is less than current time !")
					.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		case REPEAT_PICK_ID:
			final String[] repeatList = { "One-time Event", "Daily", "Weekly",
					"Monthly" };
			builder.setTitle("Repeat: ");
			// The tapped label becomes repeatInterval and the on-screen text. The alarm is
			// affected only later, when scheduleSMS runs.
			builder.setItems(repeatList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "repeat: " + repeatList[which]);
					repeatInterval = repeatList[which];
					repeat.setText("Repeat: " + repeatInterval);
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		}
		return dialog;
	}

	/**
	 * Compares the current wall-clock hour and minute with mhour:mminute, ignoring the date.
	 * Returns 1 when now is later, -1 when it is earlier, and 0 when both match to the minute.
	 */
	public int compareTime() {
		Calendar cal = Calendar.getInstance();
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);
		int ret = 1;
		if (hh > mhour)
			ret = 1;
		else if (hh < mhour)
			ret = -1;
		else {
			if (mm > mminute)
				ret = 1;
			else if (mm < mminute)
				ret = -1;
			else
				ret = 0;
		}
		return ret;
	}

	/**
	 * Compares year, then month, then day, and returns 1 when today is after the chosen date, -1
	 * when it is before, and 0 on the same day. For example, with the same year, a current month
	 * of 5 and a dmonth of 6 gives -1.
	 */
	public int compareDate() {
		Calendar cal = Calendar.getInstance();
		// Formatting with MM/dd/yyyy and splitting on / yields the month, day and year as 1-based
		// numbers, matching dmonth, dday and dyear.
		String aux[] = sdf.format(cal.getTime()).split("/");
		int mm = Integer.parseInt(aux[0]);
		int dd = Integer.parseInt(aux[1]);
		int yy = Integer.parseInt(aux[2]);
		int ret = 1;
		if (yy > dyear)
			ret = 1;
		else if (yy < dyear)
			ret = -1;
		else {
			if (mm > dmonth)
				ret = 1;
			else if (mm < dmonth)
				ret = -1;
			else {
				if (dd > dday)
					ret = 1;
				else if (dd < dday)
					ret = -1;
				else
					ret = 0;
			}
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu.add with only a title gives the item the id 0, which onOptionsItemSelected matches
		// to run scheduleSMS.
		menu.add("Add").setIcon(android.R.drawable.ic_menu_send)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity.
			finish();
			return true;
		case 0:
			scheduleSMS();
			Log.d(TAG, "schedule sms clicked!!");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * With an empty recipients field it only shows an error. Otherwise it converts the field into
	 * two ~-joined strings, validates the date and time, stores the row, sets the alarm and
	 * finishes. If checkInput fails, the activity stays open for correction.
	 */
	public void scheduleSMS() {
		// put to contacts information to db.
		if (!sms_to.getText().toString().equalsIgnoreCase("")) {
			myDBAdapter.open();
			String aux[] = sms_to.getText().toString().split(",");
			String contacts = "";
			String phone_numbers = "";

			// Each comma-separated entry is either name <number> or a bare number. For Ann
			// <555>,777 the loop yields contacts Ann~~ and phone_numbers 555~777~. The substring
			// calls drop the space before < and the closing >, and a bare number gets an empty
			// name, so both strings keep the same count of slots.
			for (int i = 0; i < aux.length; i++) {
				String aux2[] = aux[i].split("<");
				if (aux2.length == 2) {
					contacts = contacts
					        + aux2[0].substring(0, aux2[0].length() - 1) + "~";
					phone_numbers = phone_numbers
					        + aux2[1].substring(0, aux2[1].length() - 1) + "~";
				} else {
					contacts = contacts + "~";
					phone_numbers = phone_numbers + aux[i] + "~";
				}
			}
			// Drops the trailing ~, so the example above is stored as Ann~ and 555~777.
			contacts = contacts.substring(0, contacts.length() - 1);
			phone_numbers = phone_numbers.substring(0,
			        phone_numbers.length() - 1);
			// The row is written only after validation, so a past date leaves the database
			// untouched.
			if (checkInput()) {
				// Only edit mode updates the row it was opened with; otherwise a new row is stored.
				if (rowId < 0 || !edited)
					rowId = myDBAdapter.createSMS(sms_text.getText()
					        .toString(), contacts, phone_numbers, dmonth + "/"
					        + dday + "/" + dyear, mhour + ":" + mminute,
					        repeatInterval);
				else
					myDBAdapter.updateSMS(rowId, sms_text.getText().toString(),
					        contacts, phone_numbers, dmonth + "/" + dday + "/"
					                + dyear, mhour + ":" + mminute,
					        repeatInterval);
				// set alarm.

				Intent alarmIntent = new Intent(this,
				        SmsBroadcastReceiver.class);
				alarmIntent.setData(Uri.parse("sms://" + String.valueOf(rowId)));
				alarmIntent.putExtra("RowID", String.valueOf(rowId));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				        0, alarmIntent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar cal = new GregorianCalendar();
				SimpleDateFormat sdf = new SimpleDateFormat();

				// Calendar months are 0-based, hence dmonth - 1; seconds are zeroed so the alarm
				// is aimed at the chosen minute.
				cal.set(dyear, dmonth - 1, dday);
				cal.set(Calendar.HOUR_OF_DAY, mhour);
				cal.set(Calendar.MINUTE, mminute);
				cal.set(Calendar.SECOND, 0);

				if (repeatInterval.equalsIgnoreCase("Daily")) {
					// INTERVAL_DAY is 24 h in milliseconds; the weekly interval is 7 times that.
					long dailyInterval = AlarmManager.INTERVAL_DAY;
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					        cal.getTimeInMillis(), dailyInterval, pendingIntent);
				} else if (repeatInterval.equalsIgnoreCase("Weekly")) {
					long weeklyInterval = AlarmManager.INTERVAL_DAY * 7;
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					        cal.getTimeInMillis(), weeklyInterval, pendingIntent);
				} else if (repeatInterval.equalsIgnoreCase("Monthly")) {
					Calendar c = Calendar.getInstance();
					c.set(dyear, dmonth - 1, dday);
					long dailyInterval = AlarmManager.INTERVAL_DAY;
					// The monthly period is the length of the starting month times one day, and it
					// stays fixed for every repeat. Starting in a 30-day month gives 30 ×
					// 86,400,000 ms between alarms.
					long daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

					long monthlyInterval = daysInMonth * dailyInterval;

					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					        cal.getTimeInMillis(), monthlyInterval,
					        pendingIntent);

				} else
					alarmManager.set(AlarmManager.RTC_WAKEUP,
					        cal.getTimeInMillis(), pendingIntent);
				Log.d(TAG, "set @ " + dday + "/" + dmonth + "/" + dyear + " - "
				        + mhour + ":" + mminute);
				Log.d(TAG, "calendar was set at: " + sdf.format(cal.getTime()));
				Log.d(TAG, "set AlarmManager in " + cal.getTimeInMillis());
				myDBAdapter.close();

				// Only in edit mode is the row id handed back to the launching activity, under the
				// key RowId, together with the Edit flag.
				if (edited == true) {
					Intent resultData = new Intent();
					resultData.putExtra("RowId", String.valueOf(rowId));
					resultData.putExtra("Edit", edited);
					setResult(RESULT_OK, resultData);
				}
				finish();
			}
			myDBAdapter.close();
		} else {
			showDialog(DIALOG_NO_CONTACTS);
		}
	}

}

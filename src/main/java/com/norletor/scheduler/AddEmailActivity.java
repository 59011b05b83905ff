/*
 * Lets the user write an email and schedule it for a chosen date, time and repeat interval.
 * onCreate builds the form and can preload a stored mail named by the "RowID" extra. The contact,
 * date and time pickers are separate activities whose results arrive in onActivityResult, while
 * the repeat choice comes from a dialog. The Add action runs scheduleMail, which validates the
 * address and moment, inserts or updates the row, and sets an alarm that broadcasts the row id to
 * EmailBroadcastReceiver.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.objects.ContactsChooserMail;
import com.norletor.scheduler.service.EmailBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddEmailActivity extends SherlockActivity {
	private static final String TAG = "AddMailActivity";
	private ActionBar actionBar;

	private MailDBAdapter myDBAdapter;
	/**
	 * -1 means no stored row yet. scheduleMail inserts while it is negative or not in edit mode,
	 * and updates otherwise.
	 */
	private long rowId = -1;

	private EditText addrBox, subjBox, bodyBox;
	private TextView time, date, repeat;
	/**
	 * Formats today as month/day/year so compareDate can split it on "/" in the same order as the
	 * stored dates.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * The date and time fields start at the current moment; dmonth is 1-based, unlike
	 * Calendar.MONTH, so every Calendar.set call below subtracts 1.
	 */
	private int dyear = Calendar.getInstance().get(Calendar.YEAR);
	private int dday  = Calendar.getInstance().get(Calendar.DATE);
	private int dmonth = Calendar.getInstance().get(Calendar.MONTH)+1;
	private int mhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	private int mminute = Calendar.getInstance().get(Calendar.MINUTE);
	/**
	 * scheduleMail picks a repeating alarm only for "Daily", "Weekly" or "Monthly"; any other
	 * text, including this default, gives a single alarm.
	 */
	private String repeatInterval = "One-time Event";

	private String address, subject, body;

	public static final int DIALOG_NO_CONTACTS = 1;
	public static final int DIALOG_DATE_IS_LESS = 2;
	public static final int DIALOG_TIME_IS_LESS = 3;
	public static final int DATE_DIALOG_ID = 4;
	public static final int TIME_DIALOG_ID = 5;
	public static final int EMAIL_EMPTY_ERROR = 6;
	public static final int BODY_EMPTY_ERROR = 7; 
	public static final int REPEAT_PICK_ID = 8; 

	private boolean edited = false; //edit mode = false if it's an insertion mail, = true if it's an update mail

	/**
	 * Request codes for the date and time picker activities; the contacts chooser uses 123.
	 */
	public static final int GET_DATE = 5511; 
	public static final int GET_TIME = 5522;

	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Schedule email");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDBAdapter = new MailDBAdapter(this);

		setContentView(R.layout.email_schedule_layout);

		addrBox = (EditText)findViewById(R.id.to_edittext);
		subjBox = (EditText)findViewById(R.id.subject_text);
		bodyBox = (EditText)findViewById(R.id.body_text);
		time = (TextView) findViewById(R.id.time_textview);
		date = (TextView) findViewById(R.id.date_textview);
		repeat = (TextView) findViewById(R.id.repeat_textview);


		//Intent that started this activity
		Intent i = getIntent();
		// This flag decides both whether the stored date and time are loaded and whether
		// scheduleMail updates instead of inserting.
		edited = i.getBooleanExtra("Edit", false); 
		Log.d(TAG, "edited bolean = " + edited);
		if (i.getStringExtra("RowID") != null)
		{
			// The row id arrives as a string; without this extra the form starts empty and rowId
			// stays -1.
			rowId = Long.parseLong(i.getStringExtra("RowID")); 
			myDBAdapter.open();
			Cursor mail = myDBAdapter.fetchMail(rowId);

			if (mail.moveToFirst()) {
				int emailcol = mail.getColumnIndex("email");
				int subjcol = mail.getColumnIndex("subject");
				int bodycol = mail.getColumnIndex("body");
				int datecol = mail.getColumnIndex("datetosend");
				int timecol = mail.getColumnIndex("timetosend");
				int repeatcol = mail.getColumnIndex("repeat");


				// Every returned row overwrites the form, so the last row read is the one shown.
				do {
					// Stored addresses are separated by "~" and shown joined with ", ", e.g.
					// "a~b~c" becomes "a, b, c".
					String[] emails = mail.getString(emailcol).split("~");
					String aux = "";

					Log.d(TAG, "emails.length"+emails.length);

					if (emails.length > 1)
					{
						for (int j = 0; j < emails.length; j++)
						{
							aux += (j > 0 ? ", " : "")+emails[j];
						}
					}
					else
					{
						aux += emails[0]; 
					}
					addrBox.setText(aux);
					repeatInterval = mail.getString(repeatcol);
					String subject = mail.getString(subjcol);
					subjBox.setText(subject);
					String text = mail.getString(bodycol);
					bodyBox.setText(text);
					// Date and time are copied only in edit mode; otherwise the copied mail keeps
					// the current date and time and is later saved as a new row.
					if (i.getBooleanExtra("Edit", false))
					{
						// Dates are stored as "month/day/year" and times as "hour:minute" without
						// zero padding, e.g. "9:5" parses back to hour 9 and minute 5.
						String date[] = mail.getString(datecol).split("/");
						dmonth = Integer.parseInt(date[0]);
						dday = Integer.parseInt(date[1]);
						dyear = Integer.parseInt(date[2]);
						String time[] = mail.getString(timecol).split(":");
						mhour = Integer.parseInt(time[0]);
						mminute = Integer.parseInt(time[1]);
					}

				} while (mail.moveToNext());
			}
			mail.close();
			myDBAdapter.close();

		}
		// Minutes are shown unpadded, so five past nine appears as "9:5".
		time.setText("Time : "+mhour+":"+mminute);
		date.setText("Date : "+dmonth + "/"+dday+"/"+dyear);
		repeat.setText("Repeat: "+repeatInterval);

		//Address chooser button
		ImageButton selContacts = (ImageButton)findViewById(R.id.add_contacts_but);
		selContacts.setOnClickListener(myClickListener);

		ImageButton pick = (ImageButton) findViewById(R.id.date_picker);
		pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When clicked, start the date picker for result
				Intent i = new Intent(AddEmailActivity.this, DatePickerDialog.class);
				startActivityForResult(i, GET_DATE);
			}
		});

		ImageButton pickTime = (ImageButton) findViewById(R.id.time_picker);
		pickTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When clicked, start the time picker for result
				Intent i = new Intent(AddEmailActivity.this, TimePickerDialog.class);
				startActivityForResult(i, GET_TIME);
			}
		});

		ImageButton repeatPick = (ImageButton)findViewById(R.id.repeat_picker);
		repeatPick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(REPEAT_PICK_ID);
			}
		});
	}

	//Handle return from caller activity
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 123)
		{
			//When the request to pick a contact returns
			if (resultCode==RESULT_OK) {
				// Chosen addresses are appended after any text already in the field, separated by
				// ", ", e.g. [a, b] appends "a, b"; an empty list changes nothing.
				ArrayList<String> emaillist = data.getStringArrayListExtra("emails");
				int n = emaillist.size();
				if (n > 0)
				{
					for (int i = 0; i < (n-1); i++)
					{
						addrBox.append(emaillist.get(i)+", ");
					}
					addrBox.append(emaillist.get(n-1));
				}
			}
		}

		// The date and time fields change only on RESULT_OK, so a cancelled picker keeps the
		// previous values.
		if (requestCode == GET_DATE)
		{
			if (resultCode == RESULT_OK)
			{
				dyear = data.getIntExtra("year", 2012);
				dmonth = data.getIntExtra("month", 12);
				dday = data.getIntExtra("day", 24);
				Log.d(TAG,"Result Date : "+dmonth + "/"+dday+"/"+dyear);
				date.setText("Date : "+dmonth + "/"+dday+"/"+dyear);
			}
		}

		if (requestCode == GET_TIME)
		{
			if (resultCode == RESULT_OK)
			{
				mhour = data.getIntExtra("hour", 12);
				mminute = data.getIntExtra("minute", 0);
				time.setText("Time : "+mhour+":"+mminute);
			}
		}


	}

	private View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch(v.getId())
			{
			case (R.id.add_contacts_but):
			{
				//When user chooses "Contacts" button
				Intent contactsIntent = new Intent(AddEmailActivity.this, ContactsChooserMail.class);
				//Start the Contacts chooser activity
				startActivityForResult(contactsIntent,123);	
			}
			default:
				break;
			}
		}
	};

	// Add the repeat event dialog
	// If anything is missing (account or inputs)
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Add the details for the selected dialog
		switch (id) {
		case REPEAT_PICK_ID:
		{
			// These labels double as stored values; scheduleMail compares against "Daily",
			// "Weekly" and "Monthly" ignoring case.
			final String[] repeatList = new String[] { "One-time Event",
					"Daily", "Weekly", "Monthly"};

			builder.setTitle("Repeat: ");
			builder.setItems(repeatList, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG,"repeat: "+repeatList[which]);
					// The chosen label is stored and shown at once and is used by the next
					// scheduleMail call.
					repeatInterval = repeatList[which];
					repeat.setText("Repeat: "+repeatInterval);
					dialog.dismiss();
				}
			});
			dialog = builder.create(); 
			dialog.show();
			break;
		}
		case EMAIL_EMPTY_ERROR:
		{
			builder.setTitle("Error")
			.setMessage("Email address is not valid !")
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}

		case BODY_EMPTY_ERROR:
		{
			builder.setTitle("Error")
			.setMessage("Body text is empty !")
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}
		case DIALOG_NO_CONTACTS:
		{
			builder.setTitle("Error")
			.setMessage("Please type or choose a valid email address !")
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}
		case DIALOG_DATE_IS_LESS:
		{
			builder.setTitle("Error")
			.setMessage("Input date is less than current date !")
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}
		case DIALOG_TIME_IS_LESS:
		{
			builder.setTitle("Error")
			.setMessage("Input time is less than current time !")
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}
	//Compare input date and current date
	//@return 0 if dates are equal
	//@return 1 if current date is greater than input date
	//@return -1 if current date is less than input date
	public int compareDate()
	{
		int compValue = 1;
		Calendar cal = Calendar.getInstance();
		// Today is read through sdf so its parts come back in month/day/year order, matching
		// dmonth, dday and dyear.
		String aux[] = sdf.format(cal.getTime()).split("/");
		int mm = Integer.parseInt(aux[0]);
		int dd = Integer.parseInt(aux[1]);
		int yy = Integer.parseInt(aux[2]);

		//compare year
		if (yy > dyear)
		{
			compValue = 1;
		}
		else
			if (yy < dyear)
			{
				compValue = -1;
			}
			else //two years are equal -> compare month
			{
				if (mm > dmonth)
				{
					// Example: in the same year, a current month of 5 and a chosen month of 7
					// gives -1, meaning the chosen date is still ahead.
					compValue = 1;
				}
				else
					if (mm < dmonth)
					{
						compValue = -1;
					}
					else //compare day
					{
						if (dd > dday)
						{
							compValue = 1;
						}
						else
							if (dd < dday)
							{
								compValue = -1;
							}
							else
							{
								compValue  = 0;
							}
					}
			}
		return compValue;
	}

	//Compare input time and current time
	//@return 0 if times are equal
	//@return 1 if current time is greater than input time
	//@return -1 if current time is less than input time
	public int compareTime()
	{
		int compValue = 1;
		Calendar cal = Calendar.getInstance();
		// Only hour and minute are compared; checkInput calls this only when the chosen date is
		// today.
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);

		//compare time
		if (hh > mhour)
		{
			compValue = 1;
		}
		else
			if (hh < mhour)
			{
				compValue = -1;
			}
			else //two hours are equal
			{
				// Example: now 14:30 with 14:20 chosen gives 1, so checkInput rejects it; 14:30
				// itself gives 0 and passes.
				if (mm > mminute)
				{
					compValue = 1;
				}
				else
					if (mm < mminute)
					{
						compValue = -1;
					}
					else
					{
						compValue  = 0;
					}
			}
		return compValue;
	}

	//When input date and time is valid -> the user can ADD the mail
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the send action.

		menu.add("Add")
		.setIcon(android.R.drawable.ic_menu_send)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true; 
		int itemId = item.getItemId(); 

		if ( itemId == android.R.id.home){
			// Check if user has tapped the logo/up and navigate back.
			finish();

		} else if (itemId == 0){
			// menu.add with only a title gives the Add item the id 0, which is how the Add action
			// is recognised here.
			scheduleMail(); 
			Log.d(TAG, "schedule mail clicked!!");

		} else {
			result = super.onOptionsItemSelected(item); 
		}

		return result;
	}

	private void scheduleMail() {
		address = addrBox.getText().toString();
		// The whole field must match: text, "@", more text, a dot and lowercase letters at the
		// end; several comma-separated addresses are checked as one string.
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(address);
		boolean emailOK = m.matches();
		if (emailOK)
		{
			// The adapter is opened before validation and closed on both outcomes below.
			myDBAdapter.open();

			subject = subjBox.getText().toString();
			body = bodyBox.getText().toString();
			Log.d(TAG, "email: "+address);

			if  (checkInput())
			{
				// Only edit mode updates the row it was opened with; otherwise a new row is stored.
				if (rowId < 0 || !edited)
					rowId = myDBAdapter.createMail(address, subject, body, dmonth+"/"+dday+"/"+dyear, mhour+":"+mminute, repeatInterval);
				else
					myDBAdapter.updateMail(rowId, address, subject, body, dmonth+"/"+dday+"/"+dyear, mhour+":"+mminute, repeatInterval);

				Intent alarmIntent = new Intent(this, EmailBroadcastReceiver.class);

				// The data URI makes each row's intent distinct under Intent.filterEquals, so each
				// row has its own PendingIntent and alarm, and scheduling the same row again
				// replaces that row's earlier alarm.
				alarmIntent.setData(Uri.parse("email://"+String.valueOf(rowId)));
				alarmIntent.putExtra("RowID", String.valueOf(rowId));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar cal = new GregorianCalendar();
				SimpleDateFormat sdf = new SimpleDateFormat();
				// Converts to Calendar's 0-based month; seconds are zeroed so the alarm fires at
				// the start of the chosen minute.
				cal.set(dyear, dmonth - 1,dday);
				cal.set(Calendar.HOUR_OF_DAY, mhour);
				cal.set(Calendar.MINUTE, mminute);
				cal.set(Calendar.SECOND, 0);

				if (repeatInterval.equalsIgnoreCase("Daily"))
				{
					// 86,400,000 ms; the weekly value of 604,800,000 ms also fits in an int.
					long	interval = 1000 * 60 * 60 * 24; //millisec*sec*min*24 hours = 1 day
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
				}
				else
					if (repeatInterval.equalsIgnoreCase("Weekly"))
					{
						long	interval = 1000 * 60 * 60 * 24 * 7; //millisec*sec*min*24 hours*7 = 1 week
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
					}
					else
						if(repeatInterval.equalsIgnoreCase("Monthly"))
						{
							Calendar c = Calendar.getInstance();
							c.set(dyear, dmonth - 1, dday);
							// Uses the length of the chosen month, e.g. 31 days gives
							// 2,678,400,000 ms, which exceeds int range, so the product starts
							// with 1000L; later repeats keep this fixed length.
							long interval = 1000L*60*60*24* c.getActualMaximum(Calendar.DAY_OF_MONTH); //millisec*sec*min*24 hours * nday
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
						}

						else
						{
							// A single alarm; RTC_WAKEUP wakes the device at that wall-clock time.
							alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
						}

				Log.d(TAG,"set @ "+dday +"/"+dmonth+"/"+dyear+" - "+mhour+":"+mminute);
				Log.d(TAG,"calendar was set at: "+sdf.format(cal.getTime()));
				Log.d(TAG,"set AlarmManager in "+cal.getTimeInMillis());

				myDBAdapter.close();

				// Let the parent know that the item has been edited.
				if (edited)
				{
					Intent resultData = new Intent();
					resultData.putExtra("RowId", String.valueOf(rowId));
					resultData.putExtra("Edit", edited);
					this.setResult(RESULT_OK, resultData);		
				}

				// There's no need to keep this activity anymore.
				this.finish();

			}
			else
				myDBAdapter.close();
		}
		else
			showDialog(EMAIL_EMPTY_ERROR);
	}

	public boolean checkInput()
	{
		// A past date fails at once with the date error; for today the time must not already have
		// passed; any future date passes whatever the time.
		boolean	result = true;
		//check Input date
		if (compareDate() > 0)
		{
			showDialog(DIALOG_DATE_IS_LESS);
			result = false;
		}
		else
			if (compareDate() == 0)
			{
				//Compare with input time
				if (compareTime() > 0)
				{
					showDialog(DIALOG_TIME_IS_LESS);
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		return result;
	}
}

package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.scheduler.adapter.SMSDBAdapter;
import com.norletor.scheduler.service.SmsBroadcastReceiver;
import com.norletor.scheduler.stubs.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	@Before
	public void setUp() {
		// Each AsyncTask body runs on the calling thread, so a send started by a click is finished
		// when the click returns; sendNowOutlivesCancelledDialogRotationAndHome swaps this for a
		// list it runs by hand.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		SmsService.register();
	}

	/** Clicks the date picker's buttons given, then moves the date by whole years with its year buttons. */
	static void pickYears(Activity add, int years, int... buttons) {
		add.findViewById(R.id.date_picker).performClick();
		DatePickerDialog picker = startNext(add, DatePickerDialog.class);
		for (int id : buttons)
			picker.findViewById(id).performClick();
		// The sign chooses the button and the size the number of presses: -1 presses yearM once,
		// while 0 presses nothing, so the date the buttons left is confirmed.
		for (int i = 0; i < Math.abs(years); i++)
			picker.findViewById(years > 0 ? R.id.yearP : R.id.yearM).performClick();
		picker.findViewById(R.id.confirm).performClick();
		// The picker was started for a result, so its chosen date only reaches AddSmsActivity once
		// the result is handed back.
		returnResult(add, picker);
	}

	/** Picks a day of January next year, the 28th at the latest, so that the month after is shorter. */
	static void pickNextJanuary(Activity add) {
		Calendar now = Calendar.getInstance();
		// Example: on March 30, days is 30 - 28 = 2 and MONTH is 2, so there are four presses, two
		// of dayM (to the 28th) and then two of monthM (to January), before the year goes up by
		// one; on the 15th, days is 0.
		int days = Math.max(0, now.get(Calendar.DATE) - 28);
		int[] buttons = new int[days + now.get(Calendar.MONTH)];
		Arrays.fill(buttons, 0, days, R.id.dayM);
		Arrays.fill(buttons, days, buttons.length, R.id.monthM);
		pickYears(add, 1, buttons);
	}

	static void pickRepeat(Activity add, int viewId, String repeat) {
		add.findViewById(viewId).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The position in this list is the item clicked, so repeat must match one of these four
		// texts exactly.
		shadowOf(dialog).clickOnItem(Arrays.asList("One-time Event", "Daily", "Weekly", "Monthly").indexOf(repeat));
	}

	/** Schedules an SMS for January next year through AddSmsActivity and returns its row id. */
	static long schedule(String to, String text, String repeat) {
		// A null intent opens an empty screen that creates a new row rather than editing one.
		AddSmsActivity add = start(AddSmsActivity.class, null);
		((EditText) add.findViewById(R.id.to_edittext)).setText(to);
		((EditText) add.findViewById(R.id.sms_text)).setText(text);
		pickNextJanuary(add);
		pickRepeat(add, R.id.repeat_picker_sms, repeat);
		clickAction(add, "Add");
		// The screen finishes only when the input passed its checks and was saved.
		assertTrue(add.isFinishing());
		// Takes the last row of fetchAllSMS as the one just added.
		return lastRowId(new SMSDBAdapter(context()).open().fetchAllSMS());
	}

	static String column(long id, String name) {
		return read(new SMSDBAdapter(context()).open().fetchSMS(id), name);
	}

	static String lastSmsTo() {
		// Only the latest multipart send is recorded, so for a message to several numbers this is
		// the last number.
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress();
	}

	private static AddSmsActivity edit(long id) {
		// The row id goes as a string extra; Edit true makes saving update that row in place.
		return start(AddSmsActivity.class, new Intent(context(), AddSmsActivity.class)
				.putExtra("RowID", String.valueOf(id)).putExtra("Edit", true));
	}

	@Test
	public void addSmsStoresRowAndSetsAlarm() {
		AddSmsActivity add = start(AddSmsActivity.class, null);
		((EditText) add.findViewById(R.id.to_edittext)).setText("Ann <111>,222");
		((EditText) add.findViewById(R.id.sms_text)).setText("hello");
		// The pickers start at the current date and time.
		Calendar when = Calendar.getInstance();
		// roll changes only one field and does not carry: at 23:00, rolling HOUR_OF_DAY by 1 gives
		// 00:00 of the same day.
		when.roll(Calendar.YEAR, 1);
		when.roll(Calendar.DAY_OF_YEAR, 1);
		when.roll(Calendar.HOUR_OF_DAY, 1);
		when.roll(Calendar.MINUTE, -1);
		when.set(Calendar.SECOND, 0);
		add.findViewById(R.id.date_picker).performClick();
		DatePickerDialog date = startNext(add, DatePickerDialog.class);
		// yearP once and dayP twice then dayM once: net one year and one day forward, matching the
		// rolls above.
		for (int id : new int[] { R.id.yearP, R.id.dayP, R.id.dayP, R.id.dayM })
			date.findViewById(id).performClick();
		date.findViewById(R.id.confirm).performClick();
		returnResult(add, date);
		add.findViewById(R.id.time_picker).performClick();
		TimePickerDialog time = startNext(add, TimePickerDialog.class);
		// The time picker uses these ids too; the expected time assumes dayP raises the hour by
		// one and monthM lowers the minute by one.
		time.findViewById(R.id.dayP).performClick();
		time.findViewById(R.id.monthM).performClick();
		time.findViewById(R.id.confirm).performClick();
		returnResult(add, time);

		// Month is zero-based in Calendar, hence + 1, and nothing is zero-padded: March 5, 2031
		// shows as "3/5/2031", and 9:05 shows as "9:5".
		String shown = (when.get(Calendar.MONTH) + 1) + "/" + when.get(Calendar.DATE) + "/" + when.get(Calendar.YEAR);
		assertEquals("Date : " + shown, text(add, R.id.date_textview));
		assertEquals("Time : " + when.get(Calendar.HOUR_OF_DAY) + ":" + when.get(Calendar.MINUTE), text(add, R.id.time_textview));

		// Cancel leaves the date as it was.
		add.findViewById(R.id.date_picker).performClick();
		DatePickerDialog cancelled = startNext(add, DatePickerDialog.class);
		cancelled.findViewById(R.id.dayP).performClick();
		// dayP is pressed before Cancel, so an unchanged date shows that the press was discarded.
		cancelled.findViewById(R.id.cancel).performClick();
		returnResult(add, cancelled);
		assertEquals("Date : " + shown, text(add, R.id.date_textview));

		clickAction(add, "Add");
		assertTrue(add.isFinishing());
		// "Ann <111>,222" is split into names and numbers joined by ~: the second entry has no
		// name, which leaves "Ann~" and "111~222".
		assertEquals("Ann~", column(1, "contacts"));
		assertEquals("111~222", column(1, "phone_numbers"));
		assertEquals("hello", column(1, "smstext"));
		assertEquals("Idle", column(1, "status"));
		assertEquals(shown, column(1, "datetosend"));
		ScheduledAlarm alarm = alarmFor("sms://1");
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Compared in whole seconds, because the milliseconds of when were never cleared.
		assertEquals(when.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
		// A one-time event gets a zero interval, meaning a single alarm.
		assertEquals(0, alarm.interval);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SmsBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
		// The row id travels as a string extra; the receiver finds the row by it.
		assertEquals("1", broadcast.getStringExtra("RowID"));
	}

	@Test
	public void repeatChoicesSetRepeatingAlarms() {
		long day = 86400000L;
		assertEquals(day, alarmFor("sms://" + schedule("111", "a", "Daily")).interval);
		assertEquals(7 * day, alarmFor("sms://" + schedule("111", "b", "Weekly")).interval);
		// Monthly is a fixed 31 days, not a calendar month.
		assertEquals(31 * day, alarmFor("sms://" + schedule("111", "c", "Monthly")).interval);
	}

	@Test
	public void badInputShowsErrorAndStoresNothing() throws InterruptedException {
		AddSmsActivity add = start(AddSmsActivity.class, null);
		clickAction(add, "Add");
		// With no recipient, this check comes before any date or time check.
		assertEquals("Please type or choose minimum one phone number", latestDialogMessage());

		((EditText) add.findViewById(R.id.to_edittext)).setText("111");
		// One year back from today gives a past date.
		pickYears(add, -1);
		clickAction(add, "Add");
		assertEquals("Input date is less than current date !", latestDialogMessage());

		pickYears(add, 0);
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0)
			Thread.sleep(61000); // no earlier minute today yet
		add.findViewById(R.id.time_picker).performClick();
		TimePickerDialog time = startNext(add, TimePickerDialog.class);
		// After minute 0 one minute is taken off; at minute 0 the hour is taken down instead,
		// which the sleep above guarantees is past 0.
		time.findViewById(Calendar.getInstance().get(Calendar.MINUTE) > 0 ? R.id.monthM : R.id.dayM).performClick();
		time.findViewById(R.id.confirm).performClick();
		returnResult(add, time);
		clickAction(add, "Add");
		assertEquals("Input time is less than current time !", latestDialogMessage());
		assertFalse(add.isFinishing());
		// None of the three rejected clicks stored a row.
		assertEquals(0, count(new SMSDBAdapter(context()).open().fetchAllSMS()));
	}

	@Test
	public void editLoadsRowAndSavingUpdatesIt() {
		SMSDBAdapter db = new SMSDBAdapter(context()).open();
		// Arguments are text, contact names, numbers, date, time and repeat; the list is rebuilt
		// as name <number> pairs, each followed by a comma.
		long two = db.createSMS("hi", "Ann~Bob", "111~222", "1/2/2030", "9:5", "Daily");
		long bare = db.createSMS("yo", "Ann~", "111~222", "1/2/2030", "9:5", "One-time Event");
		db.close();
		assertEquals("Ann <111>,Bob <222>,", text(edit(two), R.id.to_edittext));

		AddSmsActivity add = edit(bare);
		// "Ann~" leaves the second number without a name, so it shows as " <222>".
		assertEquals("Ann <111>, <222>,", text(add, R.id.to_edittext));
		assertEquals("Date : 1/2/2030", text(add, R.id.date_textview));
		((EditText) add.findViewById(R.id.sms_text)).setText("changed");
		clickAction(add, "Add");
		assertEquals("Ann~", column(bare, "contacts"));
		assertEquals("111~222", column(bare, "phone_numbers"));
		assertEquals("changed", column(bare, "smstext"));
		// Still two rows: the edit updated bare and created nothing.
		assertEquals(2, count(new SMSDBAdapter(context()).open().fetchAllSMS()));

		// Opened with a row but not to edit it, the screen stores a new SMS.
		AddSmsActivity copy = start(AddSmsActivity.class, new Intent(context(), AddSmsActivity.class)
				.putExtra("RowID", String.valueOf(two)));
		pickYears(copy, 1);
		clickAction(copy, "Add");
		// The new row leaves the row it was opened with untouched.
		assertEquals("1/2/2030", column(two, "datetosend"));
		assertEquals(3, count(new SMSDBAdapter(context()).open().fetchAllSMS()));
	}

	@Test
	public void smsListShowsRowsAndItsMenuActs() {
		MainActivity main = startMain();
		slideTo(main, "SMS");
		ListFragment fragment = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_sms_entry).getVisibility());
		assertEquals(View.GONE, fragment.getListView().getVisibility());

		long id = schedule("Ann <111>,222", "hello", "One-time Event");
		// The list is filled again only once MainActivity comes back to the front after
		// AddSmsActivity.
		backToMain();
		ListView list = fragment.getListView();
		View row = list.getChildAt(0);
		// The title joins each entry's name or, lacking one, its number, with no separator: "Ann"
		// then "222".
		assertEquals("Ann222", ((TextView) row.findViewById(R.id.list_item_entry_title)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.list_item_entry_summary1)).getText().toString());
		assertEquals(column(id, "datetosend") + " - " + column(id, "timetosend") + " > One-time Event",
				((TextView) row.findViewById(R.id.list_item_entry_summary2)).getText().toString());
		assertEquals(R.drawable.idle, icon(list, 0));

		contextItem(list, 0, "Send Now");
		// Send Now sends to both numbers at once; the last one, 222, is recorded.
		assertEquals("222", lastSmsTo());
		assertEquals("Sent", column(id, "status"));
		assertEquals(R.drawable.green, icon(list, 0));

		contextItem(list, 0, "Edit");
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(AddSmsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(String.valueOf(id), edit.getStringExtra("RowID"));
		assertTrue(edit.getBooleanExtra("Edit", false));

		contextItem(list, 0, "Delete Entry");
		assertEquals(0, count(new SMSDBAdapter(context()).open().fetchAllSMS()));
		// Deleting drops the row and cancels its alarm as well.
		assertNull(alarmFor("sms://" + id));

		clickAction(main, "Add");
		assertEquals(AddSmsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendNowOutlivesCancelledDialogRotationAndHome() {
		List<Runnable> sending = new ArrayList<>();
		// Background sends are only queued, so the test runs each one after the dialog closes, the
		// screen turns or Home is pressed.
		ShadowPausedAsyncTask.overrideExecutor(sending::add);
		MainActivity main = startMain();
		slideTo(main, "SMS");
		long first = schedule("111", "one", "One-time Event");
		long second = schedule("222", "two", "One-time Event");
		backToMain();
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();

		contextItem(list, 0, "Send Now");
		// Closing the progress dialog with Back must not stop the queued send.
		ShadowDialog.getLatestDialog().cancel(); // Back closes the progress dialog
		idle();
		sending.remove(0).run();
		idle();
		assertEquals("Sent", column(first, "status"));

		contextItem(list, 1, "Send Now");
		// The activity that started the send is destroyed before the send runs, yet the row is
		// still marked Sent.
		main = rotate();
		sending.remove(0).run();
		idle();
		assertEquals("Sent", column(second, "status"));

		// After the rotation the list must be taken again from the new MainActivity.
		list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		contextItem(list, 0, "Send Now");
		pressHome();
		sending.remove(0).run();
		idle();
		assertEquals("111", lastSmsTo());
	}

	@Test
	public void firedAlarmSendsAndMarksRows() throws Exception {
		long once = schedule("Ann <111>,222", "hello", "One-time Event");
		long daily = schedule("333", "daily", "Daily");
		long broken = schedule(",222", "x", "One-time Event");

		fire(alarmFor("sms://" + once));
		// A one-time row sends its text to every number, 222 being the last, and is then marked
		// Sent.
		assertEquals("222", lastSmsTo());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		assertEquals("Sent", column(once, "status"));

		fire(alarmFor("sms://" + daily));
		assertEquals("333", lastSmsTo());
		// A repeating row goes back to Idle after a send, ready for its next alarm.
		assertEquals("Idle", column(daily, "status"));

		fire(alarmFor("sms://" + broken));
		// ",222" begins with an empty entry, and that row ends up marked "Date passed..." when its
		// alarm fires.
		assertEquals("Date passed...", column(broken, "status"));
	}
}

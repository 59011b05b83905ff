/*
 * Exercises scheduled mail end to end, with real SMTP delivery to a local GreenMail server. It
 * covers AddEmailActivity storing and editing rows in MailDBAdapter, the alarms that screen
 * registers, the Email list and its context menu, and alarms firing EmailBroadcastReceiver. Each
 * test starts with the account ann/secret, and AsyncTasks run inline unless a test replaces the
 * executor.
 */
package com.norletor.scheduler;

import static com.norletor.scheduler.SmsTest.pickNextJanuary;
import static com.norletor.scheduler.SmsTest.pickRepeat;
import static com.norletor.scheduler.SmsTest.pickYears;
import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.service.EmailBroadcastReceiver;
import com.norletor.scheduler.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	private GreenMail server;

	@Before
	public void setUp() {
		// Inline execution makes a Send Now task finish inside the click, so toasts, status and
		// received mail can be checked right after.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		server = startMailServer();
		addAccount("ann", "secret");
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port for the next test's server.
		server.stop();
	}

	private static AddEmailActivity fill(Intent intent, String to, String subject, String body) {
		AddEmailActivity add = start(AddEmailActivity.class, intent);
		((EditText) add.findViewById(R.id.to_edittext)).setText(to);
		((EditText) add.findViewById(R.id.subject_text)).setText(subject);
		((EditText) add.findViewById(R.id.body_text)).setText(body);
		return add;
	}

	/** Schedules a mail for January next year through AddEmailActivity and returns its row id. */
	static long schedule(String to, String subject, String repeat) {
		// The body is derived from the subject, so tests can check "body of Hi" without passing it
		// in.
		AddEmailActivity add = fill(null, to, subject, "body of " + subject);
		pickNextJanuary(add);
		pickRepeat(add, R.id.repeat_picker, repeat);
		clickAction(add, "Add");
		assertTrue(add.isFinishing());
		// Relies on the new row being the last one in fetchAllMail.
		return lastRowId(new MailDBAdapter(context()).open().fetchAllMail());
	}

	static String column(long id, String name) {
		return read(new MailDBAdapter(context()).open().fetchMail(id), name);
	}

	@Test
	public void addEmailStoresRowAndSetsAlarm() {
		// Weekly gives an interval of 7 × 86,400,000 = 604,800,000 ms. Monthly, checked on the
		// last line, uses 31 days, 2,678,400,000 ms, not a calendar month.
		long id = schedule("a@x.com, b@y.com", "Hi", "Weekly");
		assertEquals("a@x.com, b@y.com", column(id, "email"));
		assertEquals("Hi", column(id, "subject"));
		assertEquals("body of Hi", column(id, "body"));
		assertEquals("Idle", column(id, "status"));
		ScheduledAlarm alarm = alarmFor("email://" + id);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(7 * 86400000L, alarm.interval);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EmailBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals(String.valueOf(id), broadcast.getStringExtra("RowID"));
		assertEquals(31 * 86400000L, alarmFor("email://" + schedule("c@z.com", "Later", "Monthly")).interval);
	}

	@Test
	public void badAddressOrPastDateShowsErrorAndStoresNothing() {
		AddEmailActivity add = fill(null, "not an address", "s", "b");
		clickAction(add, "Add");
		assertEquals("Email address is not valid !", latestDialogMessage());
		((EditText) add.findViewById(R.id.to_edittext)).setText("a@x.com");
		// Moves the date one year back so it lies before now.
		pickYears(add, -1);
		clickAction(add, "Add");
		assertEquals("Input date is less than current date !", latestDialogMessage());
		// Each failed check shows a dialog and leaves the screen open, and neither attempt stores
		// a row.
		assertFalse(add.isFinishing());
		assertEquals(0, count(new MailDBAdapter(context()).open().fetchAllMail()));
	}

	@Test
	public void editLoadsRowAndSavingUpdatesIt() {
		MailDBAdapter db = new MailDBAdapter(context()).open();
		// Stores the date as 1/2/2030 and the time as 9:5, without zero padding, and the screen
		// shows the date in that same form.
		long id = db.createMail("a@x.com, b@y.com", "Old", "text", "1/2/2030", "9:5", "Daily");
		db.close();
		AddEmailActivity add = start(AddEmailActivity.class, new Intent(context(), AddEmailActivity.class)
				.putExtra("RowID", String.valueOf(id)).putExtra("Edit", true));
		assertEquals("a@x.com, b@y.com", text(add, R.id.to_edittext));
		assertEquals("Old", text(add, R.id.subject_text));
		assertEquals("text", text(add, R.id.body_text));
		assertEquals("Date : 1/2/2030", text(add, R.id.date_textview));
		assertEquals("Repeat: Daily", text(add, R.id.repeat_textview));
		((EditText) add.findViewById(R.id.subject_text)).setText("New");
		clickAction(add, "Add");
		// With Edit true, saving overwrites the same row: the subject becomes New and the count
		// stays at one.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("New", column(id, "subject"));
		assertEquals(1, count(new MailDBAdapter(context()).open().fetchAllMail()));

		// Opened with a row but not to edit it, the screen stores a new mail.
		add = start(AddEmailActivity.class, new Intent(context(), AddEmailActivity.class).putExtra("RowID", String.valueOf(id)));
		pickYears(add, 1);
		clickAction(add, "Add");
		// Without Edit, the screen inserts a second row and leaves the first row's date untouched,
		// even though the date was moved a year.
		assertEquals("1/2/2030", column(id, "datetosend"));
		assertEquals(2, count(new MailDBAdapter(context()).open().fetchAllMail()));

		// Addresses stored as a "~" list are shown comma-separated, and the row saves again.
		db = new MailDBAdapter(context()).open();
		long list = db.createMail("a@x.com~b@y.com", "Two", "text", "1/2/2030", "9:5", "Daily");
		db.close();
		add = start(AddEmailActivity.class, new Intent(context(), AddEmailActivity.class)
				.putExtra("RowID", String.valueOf(list)).putExtra("Edit", true));
		assertEquals("a@x.com, b@y.com", text(add, R.id.to_edittext));
		clickAction(add, "Add");
		assertEquals("a@x.com, b@y.com", column(list, "email"));
	}

	@Test
	public void emailListShowsRowsAndItsMenuActs() throws Exception {
		MainActivity main = startMain();
		slideTo(main, "Email");
		ListFragment fragment = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// There are no rows yet, so the empty-state view is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_email_entry).getVisibility());

		long first = schedule("a@x.com, b@y.com", "Hi", "Weekly");
		long second = schedule("c@z.com", "Other", "One-time Event");
		backToMain();
		ListView list = fragment.getListView();
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getChildAt(0);
		assertEquals("a@x.com, b@y.com", ((TextView) row.findViewById(R.id.list_item_entry_title)).getText().toString());
		assertEquals("Hi", ((TextView) row.findViewById(R.id.list_item_entry_summary1)).getText().toString());
		// The third line is date - time > repeat, built from the stored columns.
		assertEquals(column(first, "datetosend") + " - " + column(first, "timetosend") + " > Weekly",
				((TextView) row.findViewById(R.id.list_item_entry_summary2)).getText().toString());
		assertEquals(R.drawable.idle, icon(list, 0));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, Send Now stops at the connectivity check: a toast appears and no
		// message reaches the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		contextItem(list, 0, "Send Now");
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getReceivedMessages().length);

		shadowOf(cm).setActiveNetworkInfo(network);
		// GmailSender reads mail.smtp.port from the System properties on each send, and the value
		// stays set for later sends until it is changed.
		System.setProperty("mail.smtp.port", "1"); // nothing listens there
		contextItem(list, 0, "Send Now");
		assertEquals("There was an error sending the email!", ShadowToast.getTextOfLatestToast());
		// A failed manual send leaves the row Idle and its alarm in place, so the alarm will still
		// fire.
		assertEquals("Idle", column(first, "status"));
		assertNotNull(alarmFor("email://" + first));

		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		contextItem(list, 0, "Send Now");
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(2, received.length); // one copy per recipient
		assertEquals("Hi", received[0].getSubject());
		assertEquals("body of Hi", received[0].getContent().toString().trim());
		assertEquals("ann@gmail.com", received[0].getFrom()[0].toString());
		assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
		assertEquals("Sent", column(first, "status"));
		// A successful send marks the row Sent, cancels its alarm and turns its icon green.
		assertNull(alarmFor("email://" + first));
		assertEquals(R.drawable.green, icon(list, 0));

		contextItem(list, 0, "Edit");
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(AddEmailActivity.class.getName(), edit.getComponent().getClassName());
		// Edit opens AddEmailActivity with the row id as a String extra.
		assertEquals(String.valueOf(first), edit.getStringExtra("RowID"));

		contextItem(list, 1, "Delete Entry");
		assertEquals(1, count(new MailDBAdapter(context()).open().fetchAllMail()));
		// Deleting removes both the row and its alarm.
		assertNull(alarmFor("email://" + second));

		clickAction(main, "Add");
		assertEquals(AddEmailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendNowOutlivesLeavingTheList() {
		List<Runnable> sending = new ArrayList<>();
		// Queues AsyncTask work in a list instead of running it, so the test controls when the
		// send runs and when its result is delivered.
		ShadowPausedAsyncTask.overrideExecutor(sending::add);
		MainActivity main = startMain();
		slideTo(main, "Email");
		long id = schedule("a@x.com", "Hi", "One-time Event");
		backToMain();
		contextItem(((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView(), 0, "Send Now");
		// Runs the first queued task, the send, while the list is still shown; its result is
		// delivered only at idle(), after Back has removed the list.
		sending.remove(0).run();
		main.getSupportFragmentManager().popBackStackImmediate(); // Back, before the task reports
		idle();
		assertEquals(1, server.getReceivedMessages().length);
		// The row is still marked Sent, although the list that started the send is gone.
		assertEquals("Sent", column(id, "status"));
	}

	@Test
	public void firedAlarmSendsMailAndMarksOneTimeRows() throws Exception {
		long once = schedule("a@x.com", "Once", "One-time Event");
		long daily = schedule("b@y.com", "Daily", "Daily");
		// A fired one-time alarm sends once and marks its row Sent, while the daily row stays Idle
		// for its next run.
		fire(alarmFor("email://" + once));
		assertEquals(1, server.getReceivedMessages().length);
		assertEquals("Once", server.getReceivedMessages()[0].getSubject());
		assertEquals("Sent", column(once, "status"));
		fire(alarmFor("email://" + daily));
		assertEquals(2, server.getReceivedMessages().length);
		assertEquals("Idle", column(daily, "status"));

		long failing = schedule("c@z.com", "Fails", "One-time Event");
		System.setProperty("mail.smtp.port", "1"); // nothing listens there
		fire(alarmFor("email://" + failing));
		// A failed alarm send marks a one-time row Failed, unlike Send Now, which left the row
		// Idle.
		assertEquals("Failed", column(failing, "status"));

		// After a logout the alarm sends nothing.
		AccountManager.get(context()).removeAccountExplicitly(new Account("ann", Constants.ACCOUNT_TYPE));
		// Restores a reachable port, so the unchanged count below can only come from the missing
		// account.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		fire(alarmFor("email://" + daily));
		assertEquals(2, server.getReceivedMessages().length);
	}
}

/*
 * Checks that the saved Preferences check boxes decide what feedback the app gives once a
 * scheduled SMS or e-mail has been sent: a toast, a notification titled Scheduler and a 500 ms
 * vibration. Each test schedules rows through the SmsTest and EmailTest helpers, fires the
 * matching alarm through TestSupport and then reads Robolectric's shadows of the toast,
 * notification and vibrator services. setUp registers the SMS binder service and starts a local
 * SMTP server with a matching account, so both send paths can run; tearDown stops that server so
 * the next test can bind the same port.
 */
package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.icegreen.greenmail.util.GreenMail;
import com.norletor.scheduler.stubs.SmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Local SMTP server that the e-mail send in savedChoicesAreShownAndGiveFeedback delivers to;
	 * it is made anew for each test.
	 */
	private GreenMail server;

	@Before
	public void setUp() {
		SmsService.register();
		server = startMailServer();
		// Uses the same user name and password that startMailServer gives the server, so the app's
		// mail login succeeds.
		addAccount("ann", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every notification posted so far, as recorded by Robolectric's NotificationManager shadow.
	 */
	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Vibrator vibrator() {
		return (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
	}

	private static CheckBox box(MainActivity main, int id) {
		return (CheckBox) main.findViewById(id);
	}

	@Test
	public void nothingSavedGivesNoFeedback() throws Exception {
		// Preferences are never opened here, so no choice is saved: the SMS still goes out, but no
		// toast, notification or vibration may appear.
		fire(alarmFor("sms://" + SmsTest.schedule("111", "hi", "One-time Event")));
		assertEquals("111", SmsTest.lastSmsTo());
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(notifications().isEmpty());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void savedChoicesAreShownAndGiveFeedback() throws Exception {
		long sms = SmsTest.schedule("111", "hi", "One-time Event");
		long mail = EmailTest.schedule("a@x.com", "Hi", "One-time Event");
		MainActivity main = startMain();
		slideTo(main, "Preferences");
		box(main, R.id.checkBox1).setChecked(true);
		box(main, R.id.checkBox2).setChecked(true);
		// Saving shows its own toast; later checks read only the latest toast, so each check sees
		// the text of the newest send.
		main.findViewById(R.id.buttonOk).performClick();
		assertEquals("Preferences saved!", ShadowToast.getTextOfLatestToast());
		// Leaving Preferences and coming back shows that the checked states outlive the screen
		// change.
		slideTo(main, "Home");
		slideTo(main, "Preferences");
		assertTrue(box(main, R.id.checkBox1).isChecked());
		assertTrue(box(main, R.id.checkBox2).isChecked());
		assertFalse(box(main, R.id.checkBox3).isChecked());

		fire(alarmFor("sms://" + sms));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sms Sent on "));
		// With boxes 1 and 2 saved, one send both posts a notification and shows a toast with the
		// same text.
		Notification posted = notifications().get(0);
		assertEquals("Scheduler", shadowOf(posted).getContentTitle());
		assertEquals(ShadowToast.getTextOfLatestToast(), shadowOf(posted).getContentText());
		assertFalse(shadowOf(vibrator()).isVibrating());

		// Box 3 is added and saved while the screen is still open; the next send, an e-mail, must
		// also vibrate for 500 ms and reach the server exactly once.
		box(main, R.id.checkBox3).setChecked(true);
		main.findViewById(R.id.buttonOk).performClick();
		fire(alarmFor("email://" + mail));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mail Sent on "));
		assertTrue(shadowOf(notifications().get(0)).getContentText().toString().startsWith("Mail Sent on "));
		assertEquals(500, shadowOf(vibrator()).getMilliseconds());
		assertEquals(1, server.getReceivedMessages().length);
	}
}

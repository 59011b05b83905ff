package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;

import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.adapter.SMSDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void homeScreenShowsCountsAndOpensSmsList() {
		MainActivity main = startMain();
		assertTrue(shown(main) instanceof FirstFragment);
		assertEquals("No SMS", text(main, R.id.textSmsCount));
		assertEquals("Nothing scheduled!", text(main, R.id.textSmsNext));
		assertEquals("No Mails", text(main, R.id.textEmailCount));

		SMSDBAdapter sms = new SMSDBAdapter(context()).open();
		sms.createSMS("hi", "Ann", "111", "1/1/2030", "9:0", "One-time Event");
		sms.createSMS("yo", "Bob", "222", "1/1/2030", "9:0", "Daily");
		sms.close();
		MailDBAdapter mail = new MailDBAdapter(context()).open();
		mail.createMail("a@x.com", "s", "b", "1/1/2030", "9:0", "One-time Event");
		mail.close();

		main = startMain();
		assertEquals("2 SMS", text(main, R.id.textSmsCount));
		assertEquals("Currently scheduled", text(main, R.id.textSmsNext));
		assertEquals("1 Mail", text(main, R.id.textEmailCount));
		main.findViewById(R.id.textSmsInfo).performClick();
		idle();
		assertTrue(shown(main) instanceof SmsFragment);
	}
}

/*
 * Checks MainActivity's navigation: the home screen's counts and links, the slide menu switching
 * fragments in the container, and Back walking them in reverse. It also covers the account check
 * before the Email list, Exit, and the scheduler choice dialog.
 */
package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.adapter.SMSDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Returns whichever fragment currently fills R.id.fragment_container.
	 */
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

		// A new MainActivity is started so that the counts are read again after the rows were
		// inserted.
		main = startMain();
		assertEquals("2 SMS", text(main, R.id.textSmsCount));
		assertEquals("Currently scheduled", text(main, R.id.textSmsNext));
		// A single mail reads 1 Mail, in the singular, while two SMS read 2 SMS.
		assertEquals("1 Mail", text(main, R.id.textEmailCount));
		main.findViewById(R.id.textSmsInfo).performClick();
		// Fragment transactions commit later, so the switch is checked after idle().
		idle();
		assertTrue(shown(main) instanceof SmsFragment);
	}

	@Test
	public void slideMenuSwitchesScreensAndBackReturns() {
		MainActivity main = startMain();
		View menu = main.findViewById(R.id.slideMenu);
		// The slide menu stays GONE until clickHome opens it.
		assertEquals(View.GONE, menu.getVisibility());
		clickHome(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.slideMenu).getVisibility());
		menu.performClick(); // beside the panel
		assertEquals(View.GONE, menu.getVisibility());

		slideTo(main, "SMS");
		assertTrue(shown(main) instanceof SmsFragment);
		// Back undoes the last switch, returning from SMS to the home fragment.
		main.onBackPressed();
		idle();
		assertTrue(shown(main) instanceof FirstFragment);
		slideTo(main, "Preferences");
		assertTrue(shown(main) instanceof PreferencesFragment);
		slideTo(main, "Account");
		assertTrue(shown(main) instanceof AccountFragment);
		slideTo(main, "About");
		assertTrue(shown(main) instanceof AboutFragment);
		// Choosing Home adds another step rather than clearing the earlier ones, so Back
		// afterwards returns to About.
		slideTo(main, "Home");
		assertTrue(shown(main) instanceof FirstFragment);
		main.onBackPressed();
		idle();
		assertTrue(shown(main) instanceof AboutFragment);
	}

	@Test
	public void emailNeedsAnAccount() {
		MainActivity main = startMain();
		slideTo(main, "Email");
		// Without an account, the Email entry is refused with a toast and the home fragment stays.
		assertEquals("Please login to use email scheduler!", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(main) instanceof FirstFragment);
	}

	@Test
	public void exitStartsTheHomeScreen() {
		MainActivity main = startMain();
		slideTo(main, "Exit");
		Intent home = shadowOf(main).getNextStartedActivity();
		// Exit starts the home screen with a MAIN intent of category HOME.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void schedulerChoiceStartsTheAddScreens() {
		MainActivity main = startMain();
		// Item 0 of the dialog's list starts AddEmailActivity and item 1 starts AddSmsActivity,
		// and each pick must also close the dialog.
		for (String choice : new String[] { "email", "sms" }) {
			main.findViewById(R.id.first_frag_button).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Select scheduler:", shadowOf(dialog).getTitle());
			// The dialog's ListView is found by walking its decor view.
			ListView list = (ListView) views(dialog.getWindow().getDecorView()).stream()
					.filter(v -> v instanceof ListView).findFirst().get();
			list.performItemClick(null, choice.equals("email") ? 0 : 1, 0);
			assertFalse(dialog.isShowing());
			assertEquals(choice.equals("email") ? AddEmailActivity.class.getName() : AddSmsActivity.class.getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The home screen's email text opens EmailFragment, even though no account is added in
		// this test.
		main.findViewById(R.id.textEmailInfo).performClick();
		idle();
		assertTrue(shown(main) instanceof EmailFragment);
	}
}

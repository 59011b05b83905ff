/*
 * Drives the login and logout buttons on the Account and Preferences screens and checks the stored
 * account through GmailAccount and AccountManager. It also checks that LoginActivity refuses blank
 * fields.
 */
package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;

import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;

import com.norletor.scheduler.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Fills in and submits LoginActivity as started from the given screen, and requires it to
	 * finish with RESULT_OK.
	 */
	private static void login(Activity from, String name, String password) {
		LoginActivity login = startNext(from, LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
	}

	@Test
	public void accountScreenLogsInAndOut() {
		MainActivity main = startMain();
		slideTo(main, "Account");
		assertEquals("Currently not logged in to gmail", text(main, R.id.textView1));
		assertEquals("Login", text(main, R.id.buttonAccountLog));
		main.findViewById(R.id.buttonAccountLog).performClick();
		login(main, "ann", "secret");
		backToMain();
		assertEquals("Logged in as:", text(main, R.id.textView1));
		// Stored under the name ann, the account is shown with the gmail.com domain added.
		assertEquals("ann@gmail.com", text(main, R.id.textView2));
		assertEquals("secret", GmailAccount.get(main).getPassword());

		// With an account present, the Email entry opens EmailFragment instead of being refused.
		slideTo(main, "Email");
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EmailFragment);
		slideTo(main, "Account");
		assertEquals("Logout", text(main, R.id.buttonAccountLog));
		main.findViewById(R.id.buttonAccountLog).performClick();
		idle();
		// Logout removes the account, so GmailAccount.get finds none and returns null.
		assertNull(GmailAccount.get(main));
		startNext(main, LoginActivity.class);
	}

	@Test
	public void preferencesButtonLogsInAndOut() {
		MainActivity main = startMain();
		slideTo(main, "Preferences");
		assertEquals("Login", text(main, R.id.buttonLogout));
		main.findViewById(R.id.buttonLogout).performClick();
		login(main, "bob", "pw");
		backToMain();
		assertEquals("Logout", text(main, R.id.buttonLogout));
		main.findViewById(R.id.buttonLogout).performClick();
		idle();
		// Checked directly in AccountManager: no accounts of the app type remain.
		assertEquals(0, AccountManager.get(main).getAccountsByType(Constants.ACCOUNT_TYPE).length);
		startNext(main, LoginActivity.class);
	}

	@Test
	public void loginRefusesEmptyFields() {
		LoginActivity login = start(LoginActivity.class, null);
		EditText name = login.findViewById(R.id.username);
		EditText password = login.findViewById(R.id.password);
		password.setText("pw");
		login.findViewById(R.id.login_button).performClick();
		// With the password filled but the name blank, the name field carries the error.
		assertNotNull(name.getError());
		name.setText("ann");
		password.setText("");
		login.findViewById(R.id.login_button).performClick();
		assertNotNull(password.getError());
		// Neither click got past validation, so the screen is still open and no account was added.
		assertFalse(login.isFinishing());
		assertNull(GmailAccount.get(login));
	}
}

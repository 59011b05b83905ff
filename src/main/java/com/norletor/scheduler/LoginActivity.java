/*
 * Collects a Gmail user name and password and, once both are non-empty, adds them to
 * AccountManager as an account of Constants.ACCOUNT_TYPE, where GmailAccount.get later finds it.
 * It then finishes with RESULT_OK. The activity stays open while either field is blank.
 */
package com.norletor.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norletor.scheduler.util.Constants;

/**
 * Asks for the Gmail user name and password and stores them as the app's account.
 */
public class LoginActivity extends Activity {

	private EditText username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = username.getText().toString().trim();
				String pass = password.getText().toString();
				// Only the first blank field gets an error per click. The name is trimmed before
				// the check, so spaces alone count as blank, while the password is checked
				// untrimmed.
				if (name.length() == 0) {
					username.setError("Please type your Gmail user name");
				} else if (pass.length() == 0) {
					password.setError("Please type your password");
				} else {
					AccountManager.get(LoginActivity.this).addAccountExplicitly(
							new Account(name, Constants.ACCOUNT_TYPE), pass, null);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
}

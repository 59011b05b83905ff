package com.norletor.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.norletor.scheduler.util.Constants;

/**
 * The Gmail account the user logged in with, stored in AccountManager under Constants.ACCOUNT_TYPE.
 */
public class GmailAccount {

	private final Account account;
	private final AccountManager accountManager;

	private GmailAccount(Account account, AccountManager accountManager) {
		this.account = account;
		this.accountManager = accountManager;
	}

	/**
	 * Returns the app's first account, or null when nobody is logged in.
	 */
	public static GmailAccount get(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(Constants.ACCOUNT_TYPE);
		if (accounts.length == 0)
			return null;
		return new GmailAccount(accounts[0], am);
	}

	public String getUsername() {
		return account.name;
	}

	public String getPassword() {
		return accountManager.getPassword(account);
	}
}

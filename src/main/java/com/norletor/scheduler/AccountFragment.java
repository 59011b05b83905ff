/*
 * Shows whether a Gmail account is stored and lets the user log in or out. onAttach keeps the host
 * activity as the slide menu listener. onStart reloads the account, sets up the action bar and
 * slide menu, and configures one button whose label and click action depend on whether an account
 * exists. Logout removes the account through AccountManager, and the asynchronous callback then
 * calls checkAccount, which opens LoginActivity once no account remains.
 */
package com.norletor.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;
import com.norletor.scheduler.util.Constants;

public class AccountFragment extends SherlockFragment implements SlideMenuInterface.OnSlideMenuItemClickListener{
	private static final String TAG = "Account Fragment"; 
	private ActionBar actionBar;
	private GmailAccount gmailAcc;
	private Button log;
	private TextView statusText,accountText;
	private SlideMenu slidemenu;
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback;


	static final String ARG_POSITION = "position";
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		setHasOptionsMenu(true); 
		return inflater.inflate(R.layout.account_fragment_layout, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Gmail account");
		gmailAcc = GmailAccount.get(getActivity());

		// Repeated on every onStart because the view is only available after onCreateView; the
		// labels below are rebuilt at the same time, so they reflect logins made in another
		// activity.
		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu); 
		slidemenu.init(getActivity(), R.menu.slide, this, 222); 
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.menu_logo));

		log = (Button) getView().findViewById(R.id.buttonAccountLog);
		statusText = (TextView) getView().findViewById(R.id.textView1);
		accountText = (TextView) getView().findViewById(R.id.textView2);

		// With no account the button launches LoginActivity; this screen's text updates only on
		// the next onStart after the user returns.
		if (gmailAcc == null) {
			statusText.setText("Currently not logged in to gmail");
			accountText.setText("...");
			log.setText("Login");
			log.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getSherlockActivity(), LoginActivity.class);
					startActivity(i);
				}
			});
		} else {
			statusText.setText("Logged in as:");
			// The stored username is shown with the Gmail domain appended.
			accountText.setText(gmailAcc.getUsername()+"@gmail.com");
			log.setText("Logout");
			log.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logout();

				}
			});
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
		Log.i(TAG, "onAttach");
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (SlideMenuInterface.OnSlideMenuItemClickListener) act;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString()
					+ " must implement OnSlideMenuItemClickListener");
		}
	}

	@Override
	public void onSlideMenuItemClick(SlideMenu.SlideMenuItem slideItem) {
		mCallback.onSlideMenuItemClick(slideItem); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true; 
		if (item.getItemId() == android.R.id.home) {

			Log.d(TAG,"R.id.home clicked!!!");
			slidemenu.show();
		} else {
			result = super.onOptionsItemSelected(item); 
		}
		return result;   
	}
	
	private void logout() {

		Log.d(TAG, "Removing account");
		AccountManager am = AccountManager.get(getSherlockActivity());
		// Expects at least one account of Constants.ACCOUNT_TYPE and removes only the first one
		// returned.
		Account acc = am.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
		AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {

			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				// Runs after the removal completes; getResult() is true when the account was
				// removed, and any exception it throws is logged rather than propagated.
				try {
					if (future.getResult()) {
						checkAccount();
					} else {
						Log.e(TAG, "Could not remove account");
					}
				} catch (Exception e) {
					Log.e(TAG, "Error fetching remove account result", e);
				}
			}
		};
		// A null handler makes AccountManager deliver the callback on the main thread.
		am.removeAccount(acc, callback, null);
	}


	protected void checkAccount() {
		// If an account still exists nothing happens here, and the screen text only changes on the
		// next onStart.
		gmailAcc = GmailAccount.get(getSherlockActivity());
		if (gmailAcc == null) {
			Log.d(TAG, "Account missing, asking user to add one");
			// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks LoginActivity to be cleared from the task
			// when that task is reset.
			Intent i = new Intent(getSherlockActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);
		}
	}

	/**
	 * Reports the account read in the last onStart or checkAccount; the account store is not
	 * queried again here.
	 */
	public boolean hasAccount() {
		return gmailAcc != null; 
	}
}

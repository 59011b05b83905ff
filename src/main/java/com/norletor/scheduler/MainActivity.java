/*
 * Hosts a single fragment container and swaps screens in it when the slide menu reports a click.
 * onCreate applies the Holo theme on API 11 and above before super.onCreate. It then loads the
 * layout, reads the current GmailAccount and the MailSupport extra, and adds FirstFragment only on
 * a fresh start. onSlideMenuItemClick maps each menu item id to a fragment, replaces the
 * container's content and pushes the change onto the back stack. The email entry re-checks the
 * account on each click and shows a toast instead when there is none; the last item sends the user
 * to the home screen.
 */
package com.norletor.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;
import com.norletor.scheduler.util.Constants;

/**
 * Main activity hosting the fragments opened from the slide menu.
 * Layout: activity_main.xml
 */
public class MainActivity extends SherlockFragmentActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {


	private ActionBar actionBar;
	private static final String TAG = "MainActivity";

	private static String TAG_FIRST_FRAG = "fragment_first";
	public static String TAG_SMS_FRAG= "fragment_sms";
	public static String TAG_EMAIL_FRAG= "fragment_email";
	private static String TAG_PREFS_FRAG = "fragment_prefs";
	private static String TAG_ACC_FRAG= "fragment_account";
	
	private GmailAccount gmAcc;
	private boolean emailSupport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate and setContentView so the inflated views and
		// action bar pick it up; on older devices the activity keeps its default theme.
		if ( Build.VERSION.SDK_INT >= 11 ) {
			Log.i(TAG, "Android 4.0 >> set to HOLO Theme!");
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		gmAcc= GmailAccount.get(this);
		// Defaults to true when the launching intent carries no MailSupport extra.
		emailSupport= getIntent().getBooleanExtra("MailSupport", true);

		actionBar = getSupportActionBar();
		// Shows the up affordance on the action bar; PreferencesFragment handles android.R.id.home
		// by opening its slide menu.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A fragment is only set up when the inflated layout contains the container view.
		if (findViewById(R.id.fragment_container) != null) {

			// On recreation the fragment manager restores the previous fragments itself, so adding
			// FirstFragment again would put a second copy in the container.
			if (savedInstanceState != null) {
				return;
			}
			
			// loads the first fragment
			FirstFragment firstFragment = new FirstFragment();  
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onSlideMenuItemClick(SlideMenu.SlideMenuItem slideItem) {
		// The clicked item's resource id selects the screen; an id matching no case leaves the
		// switch without doing anything.
		int pos= slideItem.id;
		FragmentTransaction transaction= null;
		switch(pos) {
		
		case(R.id.item_one) :
			Log.i(TAG, "onSlideClick >> open First fragment");
			// An instance found by tag means that screen is treated as already showing; otherwise
			// a new instance replaces the container content.
			FirstFragment frstFragment= (FirstFragment) getSupportFragmentManager().findFragmentByTag(TAG_FIRST_FRAG);  
			if (frstFragment != null) {
				Log.i(TAG, "currently on First fragment >> do nothing!");
				break;
			}
			else {
				frstFragment= new FirstFragment();
				transaction= getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, frstFragment);
				// addToBackStack(null) lets Back undo the replace and show the previous fragment.
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
			
		case(R.id.item_two) :
			Log.i(TAG, "onSlideClick >> open SMS fragment");
			SmsFragment smFragment= (SmsFragment) getSupportFragmentManager().findFragmentByTag(TAG_SMS_FRAG);  
			if (smFragment != null) {
				Log.i(TAG, "currently on SMS fragment >> do nothing!");
				break;
			}
			else {
				smFragment= new SmsFragment();
				transaction= getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, smFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
			
		case(R.id.item_three) :
			
			// The account is fetched again on every click, so a login or logout done since
			// onCreate is seen here.
			gmAcc= GmailAccount.get(this);
			if (gmAcc != null) {
				Log.i(TAG, "onSlideClick >> open Email fragment");
				EmailFragment emFragment= (EmailFragment) getSupportFragmentManager().findFragmentByTag(TAG_EMAIL_FRAG);  
				if (emFragment != null) {
					Log.i(TAG, "currently on Email fragment >> do nothing!");
					break;
				}
				else {
					emFragment= new EmailFragment();
					transaction= getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, emFragment);
					transaction.addToBackStack(null);
					transaction.commit();
					break;
				}
			} else {
				// Without an account the email screen is not opened; the user only gets this
				// message.
				Toast.makeText(getApplicationContext(), 
						"Please login to use email scheduler!", Toast.LENGTH_LONG).show();
				break;
			}
		case(R.id.item_four) :
			
			Log.i(TAG, "onSlideClick >> Preferences Fragment");
			PreferencesFragment prefsFragment= (PreferencesFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREFS_FRAG);  
			if (prefsFragment != null) {
				Log.i(TAG, "currently on Preferences fragment >> do nothing!");
				break;
			}
			else {
				prefsFragment= new PreferencesFragment();
				transaction= getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, prefsFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
			
		case(R.id.item_five) :
			
			Log.i(TAG, "onSlideClick >> Account Fragment");
			AccountFragment accountFragment= (AccountFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACC_FRAG);  
			if (accountFragment != null) {
				Log.i(TAG, "currently on Account fragment >> do nothing!");
				break;
			}
			else {
				accountFragment= new AccountFragment();
				transaction= getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, accountFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
			
		case(R.id.item_six) :
			
			Log.i(TAG, "onSlideClick >> About Fragment");
			AboutFragment aboutFragment= (AboutFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREFS_FRAG);  
			if (aboutFragment != null) {
				Log.i(TAG, "currently on About fragment >> do nothing!");
				break;
			}
			else {
				aboutFragment= new AboutFragment();
				transaction= getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, aboutFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			}
			
		case(R.id.item_seven) :
			
			Log.i(TAG, "Close appliaction!");
			// Starting the home intent in a new task brings the launcher to the front; this
			// activity is not finished, only moved to the background.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
		}		
	}
		
	  /**
	   * Expects at least one account of Constants.ACCOUNT_TYPE and removes the first one returned;
	   * removal runs asynchronously and the callback handles its outcome.
	   */
	  private void logout() {
	        Log.d(TAG, "Removing account");
	    	AccountManager accountManager = AccountManager.get(this);
	        Account account = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
	        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					try {
						// getResult throws if the removal failed or was cancelled; true means the
						// account is gone, so checkAccount then sends the user to login.
						if(future.getResult()){
							checkAccount();
						} else {
							Log.e(TAG, "Could not remove account");
						}
					} catch (Exception e) {
						Log.e(TAG, "Error fetching remove account result",e);
					}
				}
			};
	        // A null handler makes AccountManager run the callback on the main thread.
	        accountManager.removeAccount(account, callback, null);
		}
	    
	    /**
	     * Opens LoginActivity when GmailAccount.get finds no account;
	     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets a task reset drop that login screen.
	     */
	    protected void checkAccount() {
	        GmailAccount gmAcc= GmailAccount.get(this);
	        if (gmAcc == null) {
	            Log.d(TAG, "Account missing, asking user to add one");
	            Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            startActivity(intent);
	        }
	    }
		
}

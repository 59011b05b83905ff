/*
 * Shows three checkboxes whose states are stored in the USER_PREFERENCES SharedPreferences file,
 * plus a Login or Logout button chosen by whether GmailAccount.get returns an account. Nearly all
 * the wiring happens in onStart. It sets the action bar title, initialises the slide menu with
 * this fragment as listener, restores the stored checkbox states and attaches click handlers, so
 * each start re-reads the stored values. Slide menu clicks are passed to the host activity
 * captured in onAttach, and the action bar home button opens the slide menu. Logout removes the
 * account through AccountManager and then redirects to LoginActivity when no account remains.
 */
package com.norletor.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;
import com.norletor.scheduler.util.Constants;

public class PreferencesFragment extends SherlockFragment
		implements SlideMenuInterface.OnSlideMenuItemClickListener {
	
	static final String ARG_POSITION = "position";
	
	private static final String TAG = "Preference Fragment";
	private static final String PREFS= "USER_PREFERENCES";
	
	private SlideMenu slidemenu;
	private ActionBar actionBar;
	
	private SharedPreferences shPrefs;
	private CheckBox toast;
	private CheckBox notif;
	private CheckBox vibrate;
	private boolean toastChecked;
	private boolean notifChecked;
	private boolean vibrateChecked;
	/**
	 * -1 means nothing has been saved yet; pressing OK stores 1.
	 */
	private int savedPreferences= -1;
	
	private Button log;
	private GmailAccount gmAcc;
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		Log.i(TAG,"onCreateView");
		
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.prefs_fragment_layout, container, false);
		
	}
	
	@Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"onStart");
        
        // Read on each start so the button label follows logins and logouts done elsewhere.
        gmAcc= GmailAccount.get(getSherlockActivity());
        
        actionBar=getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Preferences");
		
		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu);
		// This fragment is the menu's listener; its onSlideMenuItemClick hands each click on to
		// the host activity.
		slidemenu.init(getActivity(), R.menu.slide, this, 222);
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.menu_logo));
		
		// get check boxes from the layout
		toast = (CheckBox) getView().findViewById(R.id.checkBox1);
		notif = (CheckBox) getView().findViewById(R.id.checkBox2);
		vibrate = (CheckBox) getView().findViewById(R.id.checkBox3);
		
		// open SharedPreferences
		shPrefs= getSherlockActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		
		// read stored preferences
		toastChecked= shPrefs.getBoolean("toast", false);
		// Missing keys default to false.
		notifChecked= shPrefs.getBoolean("notif", false);
		vibrateChecked= shPrefs.getBoolean("vibrate", false);
		savedPreferences= shPrefs.getInt("saved", -1);
		
		// Checkboxes are only set from storage once the user has saved at least once; before that
		// they keep the state given by the layout.
		if(savedPreferences != -1) {
			toast.setChecked(toastChecked);
			notif.setChecked(notifChecked);
			vibrate.setChecked(vibrateChecked);
		} 
		
		log= (Button) getView().findViewById(R.id.buttonLogout);
		// The button's label and action are fixed here from the account state read at the start of
		// onStart.
		if (gmAcc == null) {
			log.setText("Login");
			log.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// go to Login Activity
					Intent i= new Intent(getSherlockActivity(), LoginActivity.class);
					startActivity(i);
				}
			});
		} else {
			log.setText("Logout");
			log.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logout();
				}
			});
		}
		
		Button okButton= (Button) getView().findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// get new preferences if chosen by user 
				toastChecked= toast.isChecked();
				notifChecked= notif.isChecked();
				vibrateChecked= vibrate.isChecked();
				// Marks that preferences exist, so later starts restore the checkboxes from
				// storage.
				savedPreferences= 1;
				
				// save new preferences to shared preferences
				SharedPreferences.Editor edit= shPrefs.edit();
				edit.putBoolean("toast", toastChecked);
				edit.putBoolean("notif", notifChecked);
				edit.putBoolean("vibrate", vibrateChecked);
				edit.putInt("saved", savedPreferences);
				// commit writes synchronously, so the values are persisted before the toast
				// appears.
				edit.commit();
									
				Toast.makeText(getSherlockActivity(), 
						"Preferences saved!", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i(TAG, "onAttach");
		try {
            // Keeps the host as the target for forwarded slide menu clicks; a host that does not
            // implement the listener fails at once with a message naming it.
            mCallback = (SlideMenuInterface.OnSlideMenuItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSlideMenuItemClickListener");
        }
		
	}
	
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback;
	@Override
	public void onSlideMenuItemClick(SlideMenu.SlideMenuItem slideItem) {
		mCallback.onSlideMenuItemClick(slideItem);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
	    // The home/up button enabled in onStart opens the slide menu instead of navigating up; any
	    // other item gets the default handling.
	    if (item.getItemId() == android.R.id.home) {
	        Log.d(TAG, "R.id.home clicked!!!");
	        slidemenu.show();
	        ret = true;
	    } else {
	        ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
	
	/**
	 * Expects at least one account of Constants.ACCOUNT_TYPE, removes the first one returned and
	 * checks the outcome in a callback run on the main thread, since the handler is null.
	 */
	private void logout() {
        Log.d(TAG, "Removing account");
    	AccountManager accountManager = AccountManager.get(getSherlockActivity());
        Account account = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				try {
					// On success checkAccount re-reads the account; failures and exceptions from
					// getResult are only logged.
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
        accountManager.removeAccount(account, callback, null);
	}
    
    /**
     * Also refreshes gmAcc, whose value hasAccount and getAccount report.
     */
    protected void checkAccount() {
        gmAcc= GmailAccount.get(getSherlockActivity());
        if (gmAcc == null) {
            Log.d(TAG, "Account missing, asking user to add one");
            Intent intent = new Intent(getSherlockActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        } 
    }
    
    public boolean hasAccount() { return gmAcc != null; }

	public GmailAccount getAccount() { return gmAcc; }

}

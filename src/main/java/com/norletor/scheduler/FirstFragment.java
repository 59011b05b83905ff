/*
 * Home screen fragment: it opens the slide menu, offers a chooser for creating a new email or SMS
 * schedule, and shows how many SMS and emails are still unsent. onStart wires the views and counts
 * unsent rows through SMSDBAdapter and MailDBAdapter each time it runs, so the counts refresh
 * whenever the fragment starts again. Tapping either summary text replaces the container content
 * with the SMS or email list, unless a fragment with that tag is already present. Slide menu
 * clicks are forwarded to the host activity, which must implement the listener.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.adapter.SMSDBAdapter;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;

public class FirstFragment extends SherlockFragment implements
		SlideMenuInterface.OnSlideMenuItemClickListener {

	private static final String TAG = "First Fragment";

	static final String ARG_POSITION = "position";
	/**
	 * Reloaded in onStart and in onActivityResult, where its presence decides which login outcome
	 * is logged.
	 */
	private GmailAccount gmailAcc;
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback;
	private SlideMenu slidemenu;
	private ActionBar actionBar;
	private Button newScheduleButton;
	private TextView txtSmsCount;
	private TextView txtSmsNext;
	private TextView txtEmailCount;
	private TextView txtEmailNext;
	private TextView txtSmsInfo;
	private TextView txtEmailInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.first_fragment_layout, container,
				false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Smart Scheduler");
		gmailAcc = GmailAccount.get(getActivity());

		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu);
		// This fragment is the slide menu's click listener, so its choices reach
		// onSlideMenuItemClick and then the activity.
		slidemenu.init(this.getActivity(), R.menu.slide, this, 222);

		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.menu_logo));
		
		newScheduleButton = (Button) getView().findViewById(R.id.first_frag_button);
		newScheduleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSchedulerChooser();
			}
		});
		
		txtSmsInfo=(TextView) getView().findViewById(R.id.textSmsInfo);
		txtEmailInfo=(TextView) getView().findViewById(R.id.textEmailInfo);
		
		//act as a button
		txtSmsInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Looked up by the tag MainActivity uses; when none is found a new one replaces
				// the container content, and the back stack entry lets Back return to this screen.
				SmsFragment smFragment = (SmsFragment) getSherlockActivity()
						.getSupportFragmentManager().findFragmentByTag(
								MainActivity.TAG_SMS_FRAG);
				if (smFragment != null) {
					Log.i(TAG, "currently on SMS fragment >> do nothing!");
				} else {
					smFragment= new SmsFragment();
					FragmentTransaction transaction = getSherlockActivity()
							.getSupportFragmentManager().beginTransaction();
					// Replace whatever is in the fragment container view
					// with
					// this fragment,
					// and add the transaction to the back stack
					transaction.replace(R.id.fragment_container, smFragment);
					transaction.addToBackStack(null);

					// Commit the transaction
					transaction.commit();
				}
			}
		});
		txtEmailInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern as the SMS text above, for the email list.
				EmailFragment emFragment = (EmailFragment) getSherlockActivity()
						.getSupportFragmentManager().findFragmentByTag(
								MainActivity.TAG_EMAIL_FRAG);
				if (emFragment != null) {
					Log.i(TAG, "currently on Email fragment >> do nothing!");
				} else {
					emFragment= new EmailFragment();
					FragmentTransaction transaction = getSherlockActivity()
							.getSupportFragmentManager().beginTransaction();
					// Replace whatever is in the fragment container view
					// with
					// this fragment,
					// and add the transaction to the back stack
					transaction.replace(R.id.fragment_container, emFragment);
					transaction.addToBackStack(null);

					// Commit the transaction
					transaction.commit();
				}
			}
		});
		txtSmsCount=(TextView) getView().findViewById(R.id.textSmsCount);
		txtSmsNext=(TextView) getView().findViewById(R.id.textSmsNext);
		SMSDBAdapter smsDb= new SMSDBAdapter(getActivity());
		smsDb.open();
		Cursor unsentSms=smsDb.fetchAllUnsentSMS();
		// Only the row count is needed, so the cursor is closed straight after reading it.
		int count=unsentSms.getCount();
		unsentSms.close();
		// A count of 0 shows "No SMS"; a count of 3 shows "3 SMS" with the scheduled note.
		if(count<1){
			txtSmsCount.setText("No SMS");
			txtSmsNext.setText("Nothing scheduled!");
		}else{
		 txtSmsCount.setText(String.valueOf(count)+" SMS");
		 txtSmsNext.setText("Currently scheduled");
		 }
		smsDb.close();
		
		txtEmailCount=(TextView) getView().findViewById(R.id.textEmailCount);
		txtEmailNext=(TextView) getView().findViewById(R.id.textEmailNext);
		MailDBAdapter mailDb= new MailDBAdapter(getActivity());
		mailDb.open();
		Cursor unsentMail=mailDb.fetchAllUnsentMail();
		int countMail=unsentMail.getCount();
		unsentMail.close();
		if(countMail<1){
			txtEmailCount.setText("No Mails");
			txtEmailNext.setText("Nothing scheduled!");
		}else{
			// Singular and plural labels: 1 gives "1 Mail", 2 gives "2 Mails".
			if(countMail==1)
			 txtEmailCount.setText(String.valueOf(countMail)+" Mail");
			else
				txtEmailCount.setText(String.valueOf(countMail)+" Mails");
		 txtEmailNext.setText("Currently scheduled");
		 }
		mailDb.close();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For results with request code 1 the account is re-read; RESULT_OK logs success,
		// otherwise a stored account means a reset and no account means the login was aborted.
		if (requestCode == 1) {
			gmailAcc = GmailAccount.get(getActivity());

			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Login okay");
			} else if (gmailAcc != null) {

				Log.d(TAG, "Login reset");
			} else {

				Log.d(TAG, "Login aborted");
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
		try {
			mCallback = (SlideMenuInterface.OnSlideMenuItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSlideMenuItemClickListener & MenuPressedInterface");
		}
	}

	@Override
	public void onSlideMenuItemClick(SlideMenu.SlideMenuItem slideItem) {
		mCallback.onSlideMenuItemClick(slideItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;

		int id = item.getItemId();
		// Any other item goes to the superclass, whose return value is passed on.
		if (id == android.R.id.home) {
			Log.d(TAG, "R.id.home clicked!!!");
			slidemenu.show();
		} else
			status = super.onOptionsItemSelected(item);

		return status;
	}
	
	/**
	 * Builds a dialog around a plain ListView of two choices and starts AddEmailActivity or
	 * AddSmsActivity for the one tapped.
	 */
	public void showSchedulerChooser() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("Select scheduler:");
	    final ListView modeList = new ListView(getActivity());
	    String[] stringArray = new String[] { "email","sms" };
	    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
	    		getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
	            stringArray);
	    modeList.setAdapter(modeAdapter);
	    builder.setView(modeList);
	    // The dialog is created before the click listener is set so the listener can capture it
	    // and dismiss it.
	    final Dialog dialog = builder.create();
	    
	    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	 @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position,
	                 long id) {
	             String option = (String) modeList.getItemAtPosition(position);
	             // Choices are matched by their text, so renaming an entry in stringArray also
	             // needs a change to these checks.
	             if (option.equalsIgnoreCase("email")){
	            	 dialog.dismiss();
	            	 Intent i=new Intent(getSherlockActivity(),AddEmailActivity.class);
	            	 startActivity(i);
	            	 
	             }else if (option.equalsIgnoreCase("sms")){
	            	 dialog.dismiss();
	            	 Intent i=new Intent(getSherlockActivity(),AddSmsActivity.class);
	            	 startActivity(i);
	             }
	         }
		});
	    dialog.show();
	}
}

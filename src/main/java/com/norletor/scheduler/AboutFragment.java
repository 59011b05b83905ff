/*
 * Shows a static about screen in a fragment whose action bar home button opens a slide menu.
 * onAttach keeps the host activity as the menu listener, and onCreateView inflates the layout and
 * asks for options-menu callbacks. onStart runs once the view exists; it sets up the action bar
 * and slide menu and reloads the Gmail account. Slide menu clicks pass straight to the host
 * activity, so the host decides what each item does.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;

public class AboutFragment extends SherlockFragment implements SlideMenuInterface.OnSlideMenuItemClickListener{
	private static final String TAG = "About Fragment"; 
	private ActionBar actionBar;
    private SlideMenu slidemenu;
    private GmailAccount gmailAcc;
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback; 

	static final String ARG_POSITION = "position";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		// Without this, onOptionsItemSelected would never receive the home button press that opens
		// the slide menu.
		setHasOptionsMenu(true); 
		return inflater.inflate(R.layout.about_fragment_layout, container, false);
	}

	public void onStart()
	{
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("About");
		this.gmailAcc = GmailAccount.get(getActivity());


		// Looked up here, not in onCreateView, because getView() only returns the layout after
		// onCreateView has returned; this runs on every start, so the menu is set up again each
		// time the fragment becomes visible.
		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu); 
		slidemenu.init(getActivity(), R.menu.slide, this, 222); 
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.menu_logo));

	}

	public void onResume()
	{
		super.onResume();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; the account is read again so the logged outcome matches
		// the current account state.
		if (requestCode == 1)
		{

			gmailAcc = GmailAccount.get(getActivity());
			
			if (resultCode == Activity.RESULT_OK)
			{
				Log.d(TAG, "Login okay");
				
			}
			else if (gmailAcc != null)
			{
				Log.d(TAG, "Login reset");
				
			}
			else
			{
				Log.d(TAG, "Login aborted");
			}
		}
	}
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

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
		// mCallback is assigned in onAttach, so this relies on the fragment having been attached
		// to its activity.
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
	


}

/*
 * Shows the stored scheduled emails as a list and lets the user add, edit, delete or immediately
 * send each one. Each onResume reloads every row from MailDBAdapter into MailListAdapter, or shows
 * an empty-state layout when the table has no rows. A long press opens a context menu for that
 * row: delete removes the database row and cancels its alarm, edit passes the row id to
 * AddEmailActivity, and send runs sendMailTask, which mails through GmailSender, cancels the alarm
 * and marks the row Sent. The host activity must implement the slide-menu listener, because menu
 * clicks are forwarded to it.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.scheduler.adapter.MailDBAdapter;
import com.norletor.scheduler.adapter.MailListAdapter;
import com.norletor.scheduler.http.GmailSender;
import com.norletor.scheduler.objects.AdvancedMail;
import com.norletor.scheduler.service.EmailBroadcastReceiver;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;

public class EmailFragment extends SherlockListFragment implements
		SlideMenuInterface.OnSlideMenuItemClickListener {

	private static final String TAG = "Email Fragment";
	/**
	 * Request code given to startActivityForResult when AddEmailActivity is opened to edit an
	 * existing entry.
	 */
	private static final int EDIT_ENTRY = 127;
	static final String ARG_POSITION = "position";
	private MailListAdapter listAdapter;
	private MailDBAdapter dbAdapter;
	private GmailAccount gmAcc;
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback;
	private SlideMenu slidemenu;
	private ActionBar actionBar;
	/**
	 * Tag under which onPreExecute shows the progress dialog and under which onPostExecute finds
	 * it again to dismiss it; both must use the same value.
	 */
	private String DIALOG_TAG = "send_mail_dialog";
	private GmailSender gmSend;
	private RelativeLayout no_email_entry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.email_fragment_layout, container,
				false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Email Scheduler");

		// This fragment is the slide menu's click listener, so choices arrive at
		// onSlideMenuItemClick and are passed to the activity.
		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu);
		slidemenu.init(getActivity(), R.menu.slide, this, 222);
		slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.menu_logo));
		
		no_email_entry=(RelativeLayout) getView().findViewById(R.id.no_email_entry);
		// The adapters are built in onStart, which runs before onResume, so onResume can always
		// open the database and fill the list.
		dbAdapter = new MailDBAdapter(getSherlockActivity());
		listAdapter = new MailListAdapter(getSherlockActivity());
		getListView().setAdapter(listAdapter);
		// Enables the long-press menu that onCreateContextMenu builds and onContextItemSelected
		// handles.
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter stays open only while the cursor is read; the cursor is closed first and
		// then the adapter, at the end of this method.
		dbAdapter.open();
		Cursor curs = dbAdapter.fetchAllMail();
		// An empty table takes the else branch, which hides the list and shows the no_email_entry
		// layout.
		if(curs.moveToFirst()==true){
			// Clearing before the refill stops rows from being added again on every resume.
			listAdapter.clear();
			getListView().setVisibility(View.VISIBLE);
			no_email_entry.setVisibility(View.GONE);
			AdvancedMail aux;
			// need to get the corresponding column number because it might
			// have changed.
			int idcol = curs.getColumnIndex("_id");
			int emailcol = curs.getColumnIndex("email");
			int subjcol = curs.getColumnIndex("subject");
			int bodycol = curs.getColumnIndex("body");
			int datecol = curs.getColumnIndex("datetosend");
			int timecol = curs.getColumnIndex("timetosend");
			int statuscol=curs.getColumnIndex("status");
			int repeatcol=curs.getColumnIndex("repeat");
			do {

				aux = new AdvancedMail();
				aux.rowId = curs.getString(idcol);
				aux.email = curs.getString(emailcol).split("~");
				aux.subject = curs.getString(subjcol);
				aux.body = curs.getString(bodycol);
				aux.date = curs.getString(datecol);
				aux.time = curs.getString(timecol);
				aux.status=curs.getString(statuscol);
				aux.repeat=curs.getString(repeatcol);
				listAdapter.addEntry(aux);
			} while (curs.moveToNext() == true);
		}
		else{
			getListView().setVisibility(View.GONE);
			no_email_entry.setVisibility(View.VISIBLE);
		}
		
		curs.close();
		dbAdapter.close();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
		try {
			mCallback = (SlideMenuInterface.OnSlideMenuItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSlideMenuItemClickListener");
		}
	}

	@Override
	public void onSlideMenuItemClick(SlideMenu.SlideMenuItem slideItem) {
		mCallback.onSlideMenuItemClick(slideItem);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// An item added by title alone gets item id 0, which is why onOptionsItemSelected treats
		// id 0 as the Add action.
		menu.add("Add")
				.setIcon(android.R.drawable.ic_menu_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;

		int id = item.getItemId();
		// The home icon was enabled in onStart and opens the slide menu instead of navigating up.
		if (id == android.R.id.home) {
			slidemenu.show();
		} else if (id == 0) {
			Intent i = new Intent(getSherlockActivity(), AddEmailActivity.class);
			startActivity(i);
			Log.d(TAG,"add new email entry clicked!!");
		}

		else status = super.onOptionsItemSelected(item);

		return status;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Options");
		menu.setHeaderIcon(R.drawable.icon);
		menu.add("Send Now");
		menu.add("Edit");
		menu.add("Delete Entry");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// The context items have no ids, so they are told apart by title; these strings must match
		// the ones added in onCreateContextMenu.
		if (item.getTitle().toString()
				.equalsIgnoreCase("Delete Entry")) {

			dbAdapter.open();
			// Row ids are kept as strings in the list items and parsed to long for the database
			// call.
			dbAdapter.deleteMail(Long.parseLong(listAdapter.getItem(info.position)
					.getRow()));
			String rowId = listAdapter.getItem(info.position).getRow();
			listAdapter.remove(listAdapter.getItem(info.position));
			listAdapter.notifyDataSetChanged();
			Intent alarmIntent = new Intent(getSherlockActivity(),
					EmailBroadcastReceiver.class);
			// The data URI makes intents for different rows unequal under Intent.filterEquals, so
			// this PendingIntent matches only an alarm built with the same URI, and cancel removes
			// just that alarm.
			alarmIntent.setData(Uri.parse("email://" + rowId));
			alarmIntent.putExtra("RowID", rowId);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getSherlockActivity(), 0, alarmIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSherlockActivity()
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			dbAdapter.close();
		} else if (item.getTitle().toString().equalsIgnoreCase("Edit")) {
			String rowId = listAdapter.getItem(info.position).getRow();
			// The Edit flag and RowID extras tell AddEmailActivity to load and update this row
			// instead of creating a new one.
			Intent i = new Intent(getSherlockActivity(), AddEmailActivity.class);
			i.putExtra("RowID", rowId);
			i.putExtra("Edit", true);
			Log.d(TAG, "start activity for result >> Edit entry");
			startActivityForResult(i, EDIT_ENTRY);
		} else if (item.getTitle().toString().equalsIgnoreCase("Send Now")) {
			String rowId = listAdapter.getItem(info.position).getRow();
			// Sending runs off the UI thread. The list is refreshed when the task has finished.
			new sendMailTask(rowId, info, listAdapter).execute();

		}
		return true;
	}
	
	/**
	 * Sends one list entry now on a worker thread. It shows a progress dialog before starting and
	 * dismisses it afterwards, reporting any failure in a toast.
	 */
	private class sendMailTask extends AsyncTask<Void, Void, Void> {
		private String row;
		private AdapterView.AdapterContextMenuInfo info;
		private MailListAdapter listAdapter;
		// Kept for the worker thread, since the fragment may leave its activity while it sends
		private Context context = getSherlockActivity().getApplicationContext();
		// Message to show on the UI thread once the task has finished
		private String errorMessage;

		public sendMailTask(String rowId,
				AdapterView.AdapterContextMenuInfo info, MailListAdapter listAdapter) {
			// row =<id of selected listItem>
			row = rowId;
			this.info = info;
			this.listAdapter = listAdapter;
			
		}

		protected Void doInBackground(Void... params) {
			
			// Actually send the email
			dbAdapter.open();
			// The list item's title, summary2 and summary1 getters supply the address, body and
			// subject.
			String address = listAdapter.getItem(info.position)
					.getTitle();
			String body = listAdapter.getItem(info.position)
					.getSummary2();
			String subject = listAdapter.getItem(info.position)
					.getSummary1();

			boolean isOnline = isNetworkConnected();
			gmAcc = GmailAccount.get(context);

			if (isOnline == true) {
				try {
					gmSend = new GmailSender(gmAcc.getUsername(), gmAcc.getPassword()); 

					String sender=gmAcc.getUsername();
					Log.d(TAG, "sender: " + sender);
					if(sender.contains("@gmail.com")==false){
						sender = sender+"@gmail.com";
						Log.d(TAG, "fixed sender: " + sender);
					}
					gmSend.sendMail(subject, body, sender,address);
					
					// Remove pending instances of the corresponding mail from
					// alarm Manager Queue
					String rowId = listAdapter.getItem(info.position)
							.getRow();
					Intent alarmIntent = new Intent(context,
							EmailBroadcastReceiver.class);
					alarmIntent.setData(Uri.parse("email://" + rowId));
					alarmIntent.putExtra("RowID", rowId);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, 0, alarmIntent, 0);
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);

					// UpdateListItem status to Mail Sent

					dbAdapter.markStatus(Long.parseLong(listAdapter.getItem(
							info.position).getRow()), "Sent");
					listAdapter.getItem(info.position).setStatus("Sent");

				} catch (Exception e) {
					Log.e("SendMail", e.getMessage(), e);
					errorMessage = "There was an error sending the email!";
				}
			} else {
				errorMessage = "No internet connection";
			}
			// Reached on success, on failure and when offline, because the exception is caught
			// above.
			dbAdapter.close();
			return (null);
		}

		@Override
		protected void onPreExecute() {
			// Bring up a dialog fragment, when this task is started.
			ProgressDialogFragment dialog = ProgressDialogFragment
					.newInstance(getString(R.string.dialog_sending_mail));
			// Uses the same platform fragment manager that onPostExecute searches by DIALOG_TAG.
			dialog.show(getSherlockActivity().getFragmentManager(), DIALOG_TAG);
		}

		@Override
		protected void onPostExecute(Void result) {
			listAdapter.notifyDataSetChanged();
			// Nothing is left to show when the fragment has left its activity, for example on a
			// rotation.
			if (getSherlockActivity() == null)
				return;
			// Dismiss the dialog fragment, when this task completes. The user may have cancelled it,
			// or left the app so that the activity has saved its state.
			ProgressDialogFragment dialog = (ProgressDialogFragment) getSherlockActivity()
					.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (dialog != null)
				dialog.dismissAllowingStateLoss();
			// A null message means the send succeeded, so no toast is shown.
			if (errorMessage != null) {
				Toast.makeText(getSherlockActivity(), errorMessage,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reports online whenever the system returns an active network, without checking that
	 * network's connection state.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	/**
	 * Nothing is done with the edit result here; onResume reloads the list from the database when
	 * the user returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}

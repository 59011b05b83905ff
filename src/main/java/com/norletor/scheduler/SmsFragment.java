/*
 * Shows the scheduled text messages stored in the database as a list and lets the user add, edit,
 * delete or immediately send them. onStart builds the adapters and the slide menu, and onResume
 * reloads every row from the database into the list adapter each time the fragment becomes
 * visible, showing a placeholder view when there are no rows. The context menu acts on the
 * long-pressed row: delete removes the database row, the list entry and its pending alarm; edit
 * opens the editor; and send now hands the row to a background task that sends it and updates its
 * status. Slide menu clicks are forwarded to the host activity.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.norletor.scheduler.adapter.SMSDBAdapter;
import com.norletor.scheduler.adapter.SMSListAdapter;
import com.norletor.scheduler.objects.AdvancedSMS;
import com.norletor.scheduler.service.SmsBroadcastReceiver;
import com.norletor.scheduler.slidemenu.SlideMenu;
import com.norletor.scheduler.slidemenu.SlideMenuInterface;

public class SmsFragment extends SherlockListFragment implements
		SlideMenuInterface.OnSlideMenuItemClickListener {
	private static final String TAG = "SMS Fragment";

	/**
	 * The host activity, cast in onAttach; slide menu clicks are passed on to it.
	 */
	SlideMenuInterface.OnSlideMenuItemClickListener mCallback;
	static final String ARG_POSITION = "position";
	/**
	 * Placeholder shown instead of the list when the database holds no messages.
	 */
	private RelativeLayout no_sms_entry;

	/**
	 * Request code used when the edit screen is started for a result.
	 */
	private static final int EDIT_ENTRY = 128;

	/**
	 * Tag under which the sending progress dialog is shown and later looked up so it can be
	 * dismissed.
	 */
	private String DIALOG_TAG = "send_sms_dialog";

	private SMSDBAdapter dbAdapter;

	private SMSListAdapter listAdapter;

	private SlideMenu slidemenu;

	private ActionBar actionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.sms_fragment_layout, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		// Views and adapters are looked up and built here rather than in onCreateView, so they are
		// recreated every time the fragment starts, before onResume fills the list.
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("SMS Scheduler");

		slidemenu = (SlideMenu) getView().findViewById(R.id.slideMenu);
		slidemenu.init(getActivity(), R.menu.slide, this, 222);
		slidemenu.setHeaderImage(getResources()
				.getDrawable(R.drawable.menu_logo));
		
		no_sms_entry = (RelativeLayout) getView().findViewById(R.id.no_sms_entry);

		dbAdapter = new SMSDBAdapter(getSherlockActivity());
		listAdapter = new SMSListAdapter(getSherlockActivity());
		getListView().setAdapter(listAdapter);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

	}

	@Override
	public void onResume() {
		super.onResume();
		// The database is open only for this read and is closed again at the end of the method.
		dbAdapter.open();
		Cursor curs = dbAdapter.fetchAllSMS();
		if (curs.moveToFirst()) {
			// Clearing first keeps repeated resumes from adding every row to the list a second
			// time.
			listAdapter.clear();
			getListView().setVisibility(View.VISIBLE);
			no_sms_entry.setVisibility(View.GONE);
			int idcol = curs.getColumnIndex("_id");
			int contcol = curs.getColumnIndex("contacts");
			int phonecol = curs.getColumnIndex("phone_numbers");
			int textcol = curs.getColumnIndex("smstext");
			int datecol = curs.getColumnIndex("datetosend");
			int timecol = curs.getColumnIndex("timetosend");
			int statuscol = curs.getColumnIndex("status");
			int repeatcol = curs.getColumnIndex("repeat");

			do {
				AdvancedSMS aux = new AdvancedSMS();
				aux.rowId = curs.getString(idcol);
				// The -1 limit keeps trailing empty fields, so contacts "A~~" gives three names,
				// while the number split below drops them, so "1~~" gives one number.
				aux.contacts = curs.getString(contcol).split("~", -1);
				aux.numbers = curs.getString(phonecol).split("~");
				aux.text = curs.getString(textcol);
				aux.date = curs.getString(datecol);
				aux.time = curs.getString(timecol);
				aux.status = curs.getString(statuscol);
				aux.repeat = curs.getString(repeatcol);

				listAdapter.addEntry(aux);
			} while (curs.moveToNext());
		}
		else {
			// No rows, so the list is hidden and the placeholder is shown instead.
			getListView().setVisibility(View.GONE);
			no_sms_entry.setVisibility(View.VISIBLE);
		}
		curs.close();
		dbAdapter.close();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
		try {
			// The host activity must implement the slide menu listener; otherwise attaching fails
			// with a ClassCastException that names the activity.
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
	public void onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Added without an id, so the item gets id 0, which onOptionsItemSelected matches to open
		// the add screen.
		menu.add("Add")
				.setIcon(android.R.drawable.ic_menu_add)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home button, enabled as up in onStart, opens the slide menu instead of navigating
		// up.
		case android.R.id.home:
			slidemenu.show();
			break;
		case 0:
			Intent i = new Intent(getSherlockActivity(), AddSmsActivity.class);
			startActivity(i);
			Log.d(TAG, "add new sms entry clicked!!");
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The items have no ids; onContextItemSelected tells them apart by title, so these strings
		// and the comparisons there must stay in step.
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
		if (item.getTitle().toString().equalsIgnoreCase("Delete Entry")) {
			dbAdapter.open();

			dbAdapter.deleteSMS(Long.parseLong(listAdapter.getItem(
					info.position).getRow()));
			// Read before the remove below, after which info.position would point at the entry
			// that followed.
			String rowId = listAdapter.getItem(info.position).getRow();
			listAdapter.remove(listAdapter.getItem(info.position));
			listAdapter.notifyDataSetChanged();

			// Cancel the alarm scheduled for this entry
			Intent alarmIntent = new Intent(getSherlockActivity(),
					SmsBroadcastReceiver.class);
			// PendingIntents are matched on action, data and component but not on extras, so this
			// per-row data URI is what lets cancel find this entry's alarm rather than another
			// row's.
			alarmIntent.setData(Uri.parse("sms://" + rowId));
			alarmIntent.putExtra("RowID", rowId);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getSherlockActivity(), 0, alarmIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSherlockActivity()
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			dbAdapter.close();
		} else if (item.getTitle().toString().equalsIgnoreCase("Edit")) {
			String rowId = listAdapter.getItem(info.position).getRow();
			Intent i = new Intent(getSherlockActivity(), AddSmsActivity.class);
			i.putExtra("RowID", rowId);
			i.putExtra("Edit", true);
			Log.d(TAG, "start activity for result >> Edit entry");
			startActivityForResult(i, EDIT_ENTRY);
		} else if (item.getTitle().toString().equalsIgnoreCase("Send Now")) {
			// The task reads and writes the list entry at info.position, so it is given the same
			// menu info.
			String rowId = listAdapter.getItem(info.position).getRow();
			// Sending happens off the UI thread. The list is refreshed when the task finishes.
			new sendSMSTask(rowId, info, listAdapter).execute();
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends one stored message to each of its numbers and records the outcome both in the database
	 * and on the matching list entry, with a progress dialog shown while it runs.
	 */
	private class sendSMSTask extends AsyncTask<Void, Void, Void> {
		private SmsManager sms;
		private String row;
		private AdapterView.AdapterContextMenuInfo info;
		private SMSListAdapter listAdapter;

		public sendSMSTask(String rowId,
				AdapterView.AdapterContextMenuInfo info,
				SMSListAdapter listAdapter) {
			this.row = rowId;
			this.info = info;
			this.listAdapter = listAdapter;
			sms = SmsManager.getDefault();
		}

		@Override
		protected Void doInBackground(Void... params) {
			dbAdapter.open();
			long rowId = Long.parseLong(row);
			Cursor curs = dbAdapter.fetchSMS(rowId);

			// If the cursor is empty, nothing is sent and no status changes.
			if (curs.moveToFirst()) {
				int phonecol = curs
						.getColumnIndex("phone_numbers");
				int textcol = curs.getColumnIndex("smstext");
				int datecol = curs
						.getColumnIndex("datetosend");
				int timecol = curs
						.getColumnIndex("timetosend");
				int repeatcol = curs.getColumnIndex("repeat");

				do {
					// Numbers are separated by "~", so "a~b" sends the text twice, once to a and
					// once to b.
					String[] numbers = curs.getString(phonecol).split("~");
					String text = curs.getString(textcol);
					String date = curs.getString(datecol);
					String time = curs.getString(timecol);
					String repeat = curs.getString(repeatcol);

					Log.d(TAG, "Sms Service >> date= " + date + " time= "
							+ time + " repeat= " + repeat);

					try {
						for (int i = 0; i < numbers.length; i++) {
							// divideMessage splits text longer than one SMS into parts that are
							// sent as one multipart message; no sent or delivery intents are
							// passed, so the send result is not reported back.
							sms.sendMultipartTextMessage(numbers[i], null,
									sms.divideMessage(text), null, null);
						}
						// Reached only if no send call threw for any number.
						dbAdapter.markSent(rowId);
						listAdapter.getItem(info.position).setStatus("Sent");
						Log.d(TAG, "SMS sent!");
					} catch (Exception e) {
						// An exception from any send skips the remaining numbers and records the
						// status "Date passed..." in both the database and the list entry.
						Log.v(TAG, "Date passed!");
						dbAdapter.markStatus(rowId, "Date passed...");
						listAdapter.getItem(info.position).setStatus("Date passed...");
						e.printStackTrace();
					}
				} while (curs.moveToNext());

			}

			curs.close();
			dbAdapter.close();

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is showing before sending
			// starts.
			ProgressDialogFragment progress = ProgressDialogFragment
					.newInstance(getString(R.string.dialog_sending_sms));
			progress.show(getSherlockActivity().getFragmentManager(), DIALOG_TAG);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and redraws the list with the status set in doInBackground.
			listAdapter.notifyDataSetChanged();
			// The fragment may have left its activity while the task ran, for example on a
			// rotation, the user may have cancelled the dialog, and the activity may have saved
			// its state when the user left the app.
			if (getSherlockActivity() == null)
				return;
			ProgressDialogFragment progress = (ProgressDialogFragment) getSherlockActivity()
					.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (progress != null)
				progress.dismissAllowingStateLoss();
		}
	}
}

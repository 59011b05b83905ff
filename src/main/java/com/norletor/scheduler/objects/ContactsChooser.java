/*
 * Lets the user tick contacts and returns their names and numbers to the caller. onCreate wires a
 * search box to the adapter's filter and a finish button that packs the ticked contacts into the
 * result. It then starts a background task that loads SIM and phone contacts into the adapter. The
 * list shows nothing until that task attaches the adapter. Row taps toggle a contact's isChecked
 * flag and keep chosen in step with it.
 */
package com.norletor.scheduler.objects;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norletor.scheduler.R;
import com.norletor.scheduler.adapter.SMSContactsAdapter;

import java.util.ArrayList;

public class ContactsChooser extends ListActivity {

	public static final int CONTACTS_CHOOSE = 77;
	private SMSContactsAdapter adapter;
	/**
	 * Contacts currently ticked, in tap order; only onListItemClick changes it.
	 */
	private ArrayList<PhoneContact> chosen = new ArrayList<PhoneContact>();
	private ContactsComparator comp = new ContactsComparator();
	private EditText search;
	private Button fin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contacts_chooser);
		this.adapter = new SMSContactsAdapter(this);
		this.search = (EditText) findViewById(R.id.search);
		this.search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke refilters the list against the full
				// text typed so far.
				ContactsChooser.this.adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		this.fin = (Button) findViewById(R.id.finish_button);
		this.fin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				ArrayList<String> chosen_conts = new ArrayList<String>();
				ArrayList<String> chosen_phones = new ArrayList<String>();
				for (PhoneContact o : ContactsChooser.this.chosen) {
					chosen_conts.add(o.name);
					chosen_phones.add(o.phone);
				}
				// The two extras are parallel lists: index i in each belongs to the same contact.
				// Callers must read them with these exact keys.
				i.putStringArrayListExtra("Phone Numbers", chosen_phones);
				i.putStringArrayListExtra("Contacts Names", chosen_conts);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		ContactsQueryTask contactsTask = new ContactsQueryTask(this, adapter);
		contactsTask.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the list as currently filtered, so the visible row is the one toggled.
		// remove matches by identity, since PhoneContact defines no equals, and so removes the
		// same instance that was added earlier.
		this.adapter.getItem(position).isChecked = !this.adapter.getItem(position).isChecked;
		if (this.adapter.getItem(position).isChecked)
			chosen.add(this.adapter.getItem(position));
		else
			chosen.remove(this.adapter.getItem(position));
		adapter.notifyDataSetChanged();
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground loads the contacts,
	 * and onPostExecute closes the dialog and attaches the adapter to the list.
	 */
	private class ContactsQueryTask extends AsyncTask<Void, Void, Void> {
		private ContactsChooser cv; // the activity to update
		private SMSContactsAdapter adapter;
		private ProgressDialog prDialog;

		public ContactsQueryTask(ContactsChooser cv, SMSContactsAdapter adapter) {
			super();
			this.cv = cv;
			this.adapter = adapter;
		}

		public SMSContactsAdapter getAdapter() {
			return this.adapter;
		}

		@Override
		protected void onPostExecute(Void result) {
			prDialog.dismiss();
			cv.setListAdapter(this.adapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			prDialog = new ProgressDialog(this.cv);
			prDialog.setTitle("Loading contacts");
			prDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			queryContacts();
			return null;
		}

		@SuppressWarnings("deprecation")
		public void queryContacts() {
			String[] proj = new String[] { "name", "number" };
			// First source is the SIM contacts provider, read through its name and number columns.
			Uri simUri = Uri.parse("content://icc/adn");
			Cursor c = getContentResolver().query(simUri, proj, null, null, null);
			if (c.moveToFirst()) {
				int nameCol = c.getColumnIndex("name");
				int phoneCol = c.getColumnIndex("number");
				do {
					String name = c.getString(nameCol);
					String phone = c.getString(phoneCol);
					PhoneContact cont = new PhoneContact();
					cont.name = name;
					cont.phone = phone;
					// SIM entries go in with add, while phone entries below go through the
					// adapter's addEntry.
					ContactsChooser.this.adapter.add(cont);
				} while (c.moveToNext());
			}
			c.close();

			// Get all phone Numbers from Contacts
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER };
			// Phone contacts come back sorted by display name. The whole list is sorted again at
			// the end because the SIM entries were added first.
			Cursor people = getContentResolver().query(uri, projection, null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			if (people.moveToFirst()) {
				do {
					String name = people.getString(indexName);
					String number = people.getString(indexNumber);
					PhoneContact cont = new PhoneContact();
					cont.name = name;
					cont.phone = number;
					ContactsChooser.this.adapter.addEntry(cont);
				} while (people.moveToNext());
			}
			people.close();
			// sort added contacts
			ContactsChooser.this.adapter.sort(ContactsChooser.this.comp);
		}
	}
}

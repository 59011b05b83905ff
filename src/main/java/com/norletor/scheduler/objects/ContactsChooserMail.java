/*
 * Loads every e-mail address from the contacts provider in a background task, fills and sorts the
 * adapter, and only then attaches it to the list. Typing in the search box filters the adapter.
 * Each list click toggles an entry's isChecked flag and adds it to or removes it from chosen. The
 * finish button returns the addresses in chosen, in tick order, as the result intent.
 */
package com.norletor.scheduler.objects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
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

import java.util.ArrayList;

/**
 * Lets the user tick e-mail addresses of the phone's contacts and returns them to the caller as
 * the "emails" extra.
 */
public class ContactsChooserMail extends ListActivity {

	private ContactsAdapterMail adapter;
	/**
	 * The ticked addresses in click order; this list decides what is returned.
	 */
	private ArrayList<PhoneContactMail> chosen = new ArrayList<PhoneContactMail>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_chooser);
		adapter = new ContactsAdapterMail(this);
		EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so the list narrows as each character is typed.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		Button fin = (Button) findViewById(R.id.finish_button);
		fin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> emails = new ArrayList<String>();
				// With nothing ticked, this sends an empty list, still with RESULT_OK.
				for (PhoneContactMail o : chosen)
					emails.add(o.email);
				Intent i = new Intent();
				i.putStringArrayListExtra("emails", emails);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		new EmailsQueryTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		PhoneContactMail cont = adapter.getItem(position);
		// A second click on the same row flips isChecked back and removes that entry, so only rows
		// clicked an odd number of times are returned.
		cont.isChecked = !cont.isChecked;
		if (cont.isChecked)
			chosen.add(cont);
		else
			chosen.remove(cont);
		// Redraws the rows so their tick state follows isChecked.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads the phone's e-mail addresses off the UI thread and attaches the sorted list.
	 */
	private class EmailsQueryTask extends AsyncTask<Void, Void, ArrayList<PhoneContactMail>> {

		@Override
		protected ArrayList<PhoneContactMail> doInBackground(Void... params) {
			ArrayList<PhoneContactMail> found = new ArrayList<PhoneContactMail>();
			Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);
			// Each row becomes one entry, read from column 0, the only column requested.
			while (c.moveToNext()) {
				PhoneContactMail cont = new PhoneContactMail();
				cont.email = c.getString(0);
				found.add(cont);
			}
			// Closed before returning, since only the strings copied into the entries are kept.
			c.close();
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<PhoneContactMail> found) {
			for (PhoneContactMail cont : found)
				adapter.addEntry(cont);
			adapter.sort(new ContactsComparatorMail());
			// The list has no adapter until this point, so it stays empty while the query runs.
			setListAdapter(adapter);
		}
	}
}

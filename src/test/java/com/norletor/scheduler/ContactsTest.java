/*
 * Checks both contact choosers against a registered PhoneProvider: listing, sorting, merging
 * duplicates, search filtering, ticking by click, and the text the add screens get back.
 * AsyncTasks run inline, so each list is filled before the test reads it.
 */
package com.norletor.scheduler;

import static com.norletor.scheduler.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norletor.scheduler.objects.ContactsChooser;
import com.norletor.scheduler.objects.ContactsChooserMail;
import com.norletor.scheduler.stubs.PhoneProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() {
		// Runs AsyncTask work inline on the calling thread, so the chooser's query task has
		// completed before the list is read.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		PhoneProvider.register();
	}

	/**
	 * Arguments alternate column and value, so an even count is required.
	 */
	private static void insert(Uri uri, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], pairs[i + 1]);
		context().getContentResolver().insert(uri, values);
	}

	/**
	 * Reads labels through the adapter, so the result reflects the current filter, not the rows
	 * drawn.
	 */
	private static List<String> shown(ListView list) {
		List<String> items = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i).toString());
		return items;
	}

	private static void search(ListView list, EditText box, String text, int expected) throws InterruptedException {
		box.setText(text);
		// Waits because filtering finishes asynchronously; expected is the row count after the
		// filter.
		waitFor(() -> list.getAdapter().getCount() == expected);
	}

	/** The contacts stand-in, keeping the cursors that it hands out. */
	public static class KeptCursors extends PhoneProvider {
		/**
		 * Every cursor that query returns, in order, so a test can check that the chooser closed
		 * it.
		 */
		final List<Cursor> handedOut = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			handedOut.add(cursor);
			return cursor;
		}
	}

	@Test
	public void smsChooserListsSortedFiltersAndReturnsTicked() throws Exception {
		KeptCursors contacts = Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
		Uri sim = Uri.parse("content://icc/adn");
		// Bob is both on the SIM and in the phone contacts, and Cid only on the SIM, so the
		// three-row list shows one Bob, with both sources merged.
		insert(sim, "name", "Cid", "number", "333");
		insert(sim, "name", "Bob", "number", "222");
		insert(Phone.CONTENT_URI, Phone.DISPLAY_NAME, "Bob", Phone.NUMBER, "222");
		insert(Phone.CONTENT_URI, Phone.DISPLAY_NAME, "Ann", Phone.NUMBER, "111");

		AddSmsActivity add = start(AddSmsActivity.class, null);
		add.findViewById(R.id.add_contacts_but).performClick();
		ContactsChooser chooser = startNext(add, ContactsChooser.class);
		ListView list = chooser.getListView();
		assertEquals(List.of("Ann", "Bob", "Cid"), shown(list));
		// The first cursor handed out must be closed once loading is done.
		assertTrue(contacts.handedOut.get(0).isClosed());
		EditText box = chooser.findViewById(R.id.search);
		search(list, box, "b", 1);
		assertEquals(List.of("Bob"), shown(list));
		search(list, box, "", 3);

		// Ticks Ann, ticks and unticks Cid, then ticks Bob, so only Ann and Bob come back, in that
		// order.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 2, 2); // unticks Cid
		list.performItemClick(null, 1, 1);
		chooser.findViewById(R.id.finish_button).performClick();
		returnResult(add, chooser);
		// Each picked contact is written as name <number> followed by a comma.
		assertEquals("Ann <111>,Bob <222>,", text(add, R.id.to_edittext));
	}

	@Test
	public void mailChooserListsEachAddressOnceAndReturnsTicked() throws Exception {
		insert(Email.CONTENT_URI, Email.ADDRESS, "b@y.com");
		insert(Email.CONTENT_URI, Email.ADDRESS, "a@x.com");
		insert(Email.CONTENT_URI, Email.ADDRESS, "B@Y.com");

		AddEmailActivity add = start(AddEmailActivity.class, null);
		add.findViewById(R.id.add_contacts_but).performClick();
		ContactsChooserMail chooser = startNext(add, ContactsChooserMail.class);
		ListView list = chooser.getListView();
		assertEquals(List.of("a@x.com", "b@y.com"), shown(list));
		EditText box = chooser.findViewById(R.id.search);
		search(list, box, "b", 1);
		search(list, box, "", 2);

		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		chooser.findViewById(R.id.finish_button).performClick();
		returnResult(add, chooser);
		// Unlike the SMS form, mail addresses come back joined by a comma and a space, with no
		// trailing separator.
		assertEquals("a@x.com, b@y.com", text(add, R.id.to_edittext));
	}
}

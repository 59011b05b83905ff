/*
 * Stand-in for the phone's SIM provider (content://icc/adn, columns name and number) and its
 * contacts provider (ContactsContract phone numbers and e-mail addresses), which the host
 * (Robolectric) does not have. It keeps the rows inserted into it, per URI, and returns them.
 */
package com.norletor.scheduler.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneProvider extends ContentProvider {

	private final Map<Uri, List<ContentValues>> rows = new HashMap<>();

	/**
	 * Registers one stand-in for the SIM and one for the contacts authority.
	 */
	public static void register() {
		Robolectric.setupContentProvider(PhoneProvider.class, "icc");
		Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> list = rows.computeIfAbsent(uri, u -> new ArrayList<>());
		list.add(new ContentValues(values));
		return Uri.withAppendedPath(uri, String.valueOf(list.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues values : rows.getOrDefault(uri, new ArrayList<>())) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = values.get(projection[i]);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Holds a contact's name, phone and tick flag. toString returns the name, which ContactsComparator
 * sorts by.
 */
package com.norletor.scheduler.objects;

public class PhoneContact {
	public String name;
	public String phone;
	public boolean isChecked = false;

	@Override
	public String toString() {
		return name;
	}
}

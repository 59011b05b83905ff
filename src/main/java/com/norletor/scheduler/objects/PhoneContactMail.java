package com.norletor.scheduler.objects;

public class PhoneContactMail {
	public String email;
	public boolean isChecked = false;

	/**
	 * Returns email, which ContactsComparatorMail uses as the sort key.
	 */
	@Override
	public String toString() {
		return email;
	}
}

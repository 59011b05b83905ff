/*
 * Orders mail contacts by a case-sensitive String.compareTo of their toString values.
 */
package com.norletor.scheduler.objects;

import java.util.Comparator;

// Sorting Contacts
public class ContactsComparatorMail implements Comparator<PhoneContactMail> {

	@Override
	public int compare(PhoneContactMail lhs, PhoneContactMail rhs) {
		return lhs.toString().compareTo(rhs.toString());
	}

}

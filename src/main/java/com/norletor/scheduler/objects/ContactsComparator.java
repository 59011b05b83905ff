package com.norletor.scheduler.objects;

import java.util.Comparator;

/**
 * 
 * Class used for sorting phone contacts
 * 
 */
public class ContactsComparator implements Comparator<PhoneContact> {

	/**
	 * Orders contacts by toString(), which for PhoneContact is the name. Both names must be
	 * non-null.
	 */
	@Override
	public int compare(PhoneContact lhs, PhoneContact rhs) {
		return lhs.toString().compareTo(rhs.toString());
	}

}

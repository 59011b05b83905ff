/*
 * List adapter for selectable mail contacts. Each row shows the address and a checkbox that
 * mirrors the contact's isChecked flag. addEntry keeps addresses unique, ignoring case.
 */
package com.norletor.scheduler.objects;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norletor.scheduler.R;

public class ContactsAdapterMail extends ArrayAdapter<PhoneContactMail> {

	static class ViewHolder {
		public TextView email;
		public CheckBox checkBox;
	}

	private final Activity activity;

	public ContactsAdapterMail(Activity context) {
		super(context, R.layout.contact_entry_mail);
		this.activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A new row is inflated only when no recycled view is passed in. Its holder is stored
			// in the tag, so later calls skip the view lookups.
			rowView = inflater.inflate(R.layout.contact_entry, null, true);
			holder = new ViewHolder();
			holder.email = (TextView) rowView.findViewById(R.id.list_contact_entry_title);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.list_contact_check_box);
			rowView.setTag(holder);
		} else
			holder = (ViewHolder) rowView.getTag();
		PhoneContactMail cont = getItem(position);
		holder.email.setText(cont.email);
		holder.checkBox.setChecked(cont.isChecked);
		return rowView;
	}

	public void addEntry(PhoneContactMail cont) {
		boolean exists = false;
		for (int i = 0; i < this.getCount(); i++) {
			PhoneContactMail aux = this.getItem(i);
			if (cont.email.equalsIgnoreCase(aux.email)) {
				exists = true;
				break;
			}
		}
		if (!exists)
			this.add(cont);
	}

}

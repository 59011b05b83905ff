/*
 * Lists PhoneContact entries in contact_entry rows showing the name, the phone number and a check
 * box that mirrors isChecked. Row views are recycled through a ViewHolder stored in the tag, and
 * addEntry rejects duplicates.
 */
package com.norletor.scheduler.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norletor.scheduler.R;
import com.norletor.scheduler.objects.PhoneContact;

public class SMSContactsAdapter extends ArrayAdapter<PhoneContact> {

	private final Activity activity;

	public SMSContactsAdapter(Activity context) {
		super(context, R.layout.contact_entry);
		this.activity = context;
	}

	static class ViewHolder {
		public TextView name, phone;
		public CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflating with a null parent returns the row itself, and the three child views are
			// looked up once per new row.
			rowView = inflater.inflate(R.layout.contact_entry, null, true);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.list_contact_entry_title);
			viewHolder.phone = (TextView) rowView.findViewById(R.id.list_number_entry_summary);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.list_contact_check_box);
			rowView.setTag(viewHolder);
		} 
		ViewHolder holder = (ViewHolder) rowView.getTag();
		PhoneContact cont = getItem(position);
		holder.name.setText(cont.name);
		holder.phone.setText(cont.phone);
		holder.checkBox.setChecked(cont.isChecked);
		return rowView;
	}

	public void addEntry(PhoneContact cont) {
		boolean exists = false;
		for(int i = 0; i < this.getCount(); i++){
			PhoneContact aux = this.getItem(i);
			// A contact counts as present only when both name and phone match, ignoring case; the
			// same number under a different name is added. For example, name Ann with phone 123
			// and name ANN with phone 123 are duplicates.
			if(cont.name.equalsIgnoreCase(aux.name) && cont.phone.equalsIgnoreCase(aux.phone)){
				exists = true;
				break;
			}
		}
		if(!exists)
			add(cont);
	}

}

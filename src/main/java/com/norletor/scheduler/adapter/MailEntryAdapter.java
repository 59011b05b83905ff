/*
 * Shows selectable e-mail entries in a list, one row per PhoneContactMail with its address and a
 * check box that reflects isChecked. Rows are recycled through a ViewHolder kept in the view tag,
 * and addEntry keeps addresses unique.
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
import com.norletor.scheduler.objects.PhoneContactMail;

public class MailEntryAdapter extends ArrayAdapter<PhoneContactMail> {
	
	private final Activity activity;
    
    public MailEntryAdapter(Activity context) {
        super(context, R.layout.contact_entry);
        this.activity = context;
    }
    
    static class ViewHolder {
		public TextView email, phone;
		public CheckBox checkBox;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
		// Only new rows are inflated and have their child views looked up once; recycled rows
		// reuse the holder from their tag.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.contact_entry, null, true);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.email = (TextView) rowView.findViewById(R.id.list_contact_entry_title);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.list_contact_check_box);
			rowView.setTag(viewHolder);
		} 
		ViewHolder holder = (ViewHolder) rowView.getTag();
		PhoneContactMail cont = getItem(position);
		holder.email.setText(cont.email);
		holder.checkBox.setChecked(cont.isChecked);
        return rowView;
    }

    /**
     * Skips the entry when any existing item has the same email ignoring case, scanning the whole
     * list on each call. For example, adding ABC after abc changes nothing.
     */
    public void addEntry(PhoneContactMail cont) {
    	boolean exists = false;
    	for(int i = 0; i < this.getCount(); i++){
    		PhoneContactMail aux = this.getItem(i);
    		if(cont.email.equalsIgnoreCase(aux.email)){
    			exists = true;
    			break;
    		}
    	}
    	if(!exists)
    		add(cont);
    }

}

/*
 * Renders AdvancedSMS items into sms_entry rows: a sample of the contacts as the title, the
 * message text, a "date - time > repeat" line and a status icon. Views are recycled through a
 * ViewHolder in the tag. The public title, summary and rowView fields end each getView pointing at
 * the row just bound, so they track the most recent call rather than a fixed position.
 */
package com.norletor.scheduler.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.scheduler.R;
import com.norletor.scheduler.objects.AdvancedSMS;

public class SMSListAdapter extends ArrayAdapter<AdvancedSMS> {

	public View rowView;
	
	public TextView title;

	public TextView summary1, summary2;

	private final Activity context;

	public SMSListAdapter(Activity context) {
		super(context, R.layout.sms_entry);
		this.context = context;
	}

	static class ViewHolder {
		public TextView title;

		public ImageView imageView;

		public TextView summary1;

		public TextView summary2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.sms_entry, null, true);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.list_item_entry_title);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.list_item_entry_drawable);
			viewHolder.summary1 = (TextView) rowView.findViewById(R.id.list_item_entry_summary1);
			viewHolder.summary2 = (TextView) rowView.findViewById(R.id.list_item_entry_summary2);
			
			// These assignments are replaced by the same holder's views at the end of getView, for
			// recycled and new rows alike.
			title = viewHolder.title;
			summary1 = viewHolder.summary1;
			summary2 = viewHolder.summary2;
			
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		AdvancedSMS entry = getItem(position);
		holder.title.setText(entry.getContactsSample());
		holder.summary1.setText(entry.text);
		holder.summary2.setText(entry.date + " - " + entry.time + " > " + entry.repeat);
		
		// The status check ignores case: Sent is green, Idle uses the idle icon, and everything
		// else is red.
		if(entry.status.equalsIgnoreCase("Sent")){
			holder.imageView.setImageResource(R.drawable.green);
		}else if(entry.status.equalsIgnoreCase("Idle")){
			holder.imageView.setImageResource(R.drawable.idle);
		}else{
			holder.imageView.setImageResource(R.drawable.red);
		}
		
		this.title = holder.title;
		this.summary1 = holder.summary1;
		this.summary2 = holder.summary2;
		this.rowView = rowView;
		return rowView;
	}

	/**
	 * Duplicates are detected by rowId ignoring case, so this method does not add a message that
	 * is already shown.
	 */
	public void addEntry(AdvancedSMS sms) {
		boolean exists = false;
		for(int i = 0; i < this.getCount(); i++){
			AdvancedSMS aux = this.getItem(i);
			if(sms.rowId.equalsIgnoreCase(aux.rowId)){
				exists = true;
				break;
			}
		}
		if(!exists)
			add(sms);
	}

}

/*
 * Binds SchedulerList items to mail_entry rows, showing the title, the first summary, a "date -
 * time > repeat" line and an icon chosen from the status. Rows are recycled through a ViewHolder
 * stored in each view's tag. The public view fields are overwritten on every getView call, so they
 * refer to whichever row was bound last, not to any particular position.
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

public class MailListAdapter extends ArrayAdapter<SchedulerList> {

	public View rowView;
	
	public TextView title;

	public TextView summary1, summary2;

	private final Activity context;

	public MailListAdapter(Activity context) {
		super(context, R.layout.mail_entry);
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
			rowView = inflater.inflate(R.layout.mail_entry, null, true);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.list_item_entry_title);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.list_item_entry_drawable);
			viewHolder.summary1 = (TextView) rowView.findViewById(R.id.list_item_entry_summary1);
			viewHolder.summary2 = (TextView) rowView.findViewById(R.id.list_item_entry_summary2);
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		SchedulerList entry = getItem(position);
		holder.title.setText(entry.getTitle());
		holder.summary1.setText(entry.getSummary1());
		holder.summary2.setText(entry.getDate() + " - " + entry.getTime() + " > " + entry.getRepeat());
		
		// Status is compared ignoring case: Sent shows green, Idle shows the idle icon, and any
		// other text shows red.
		if(entry.getStatus().equalsIgnoreCase("Sent")){
			holder.imageView.setImageResource(R.drawable.green);
		}else if(entry.getStatus().equalsIgnoreCase("Idle")){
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
	 * Ignores an item whose getRow equals, ignoring case, that of an item already present, so
	 * addEntry does not list the same row twice.
	 */
	public void addEntry(SchedulerList mail) {    
		for(int i = 0; i < this.getCount(); i++){
			SchedulerList aux = this.getItem(i);
			if(mail.getRow().equalsIgnoreCase(aux.getRow())){
				return;
			}
		}
		add(mail);
	}

}

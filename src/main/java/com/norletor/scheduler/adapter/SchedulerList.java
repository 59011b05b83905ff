/*
 * Describes a scheduled item that MailListAdapter can display: a row key, a title, summaries,
 * date, time, repeat and a mutable status.
 */
package com.norletor.scheduler.adapter;

import android.view.View;

public interface SchedulerList {
	
	void addEntry();
	
	String getRow();
	
	String getTitle();
	
	String getSummary1();
	
	String getSummary2();
	
	String getDate();
	
	String getTime();
	
	String getRepeat();
	
	String getStatus();
	
	void setStatus(String status);
	
	View getView();
	
}

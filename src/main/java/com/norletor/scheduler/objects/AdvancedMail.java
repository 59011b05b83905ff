/*
 * Scheduled mail entry for a SchedulerList: the recipients form the title, the subject and body
 * are the two summary lines, and date, time, status, repeat and row id pass through unchanged. All
 * fields are public and are set by whoever builds the object.
 */
package com.norletor.scheduler.objects;

import android.view.View;

import com.norletor.scheduler.adapter.SchedulerList;

public class AdvancedMail implements SchedulerList {
	public String repeat;
	public String[] email;
	public String subject;
	public String body;
	public String date;
	public String time;
	public String status;
	public String rowId;

	@Override
	public String getRepeat() {
		return this.repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public String getContactsSample() {
		String aux = "";
		for (int i = 0; i < this.email.length; i++) {
			aux += this.email[i];
		}
		return aux;
	}

	@Override
	public String getTitle() {
		return getContactsSample();
	}

	@Override
	public String getSummary1() {
		return subject;
	}

	@Override
	public String getSummary2() {
		return body;
	}

	@Override
	public String getTime() {
		return time;
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getRow() {
		return rowId;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void addEntry() {
	}

	@Override
	public View getView() {
		return null;
	}

}

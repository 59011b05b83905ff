/*
 * Scheduled SMS entry for a SchedulerList: the recipients form the title and the text is the only
 * summary line, so getSummary2 returns null. Fields are public and are set by the caller.
 */
package com.norletor.scheduler.objects;

import android.view.View;

import com.norletor.scheduler.adapter.SchedulerList;

public class AdvancedSMS implements SchedulerList {
	public String[] contacts;
	public String[] numbers;
	public String text;
	public String date;
	public String time;
	public String status;
	public String rowId;
	public String repeat;

	/**
	 * For each index, uses the contact name, or the number at the same index when the name is
	 * empty. numbers needs at least as many entries as contacts. Example: {"Ann", ""} with {"111",
	 * "222"} gives "Ann222".
	 */
	public String getContactsSample() {
		String aux = "";
		for (int i = 0; i < this.contacts.length; i++) {
			aux += this.contacts[i].equals("") ? this.numbers[i] : this.contacts[i];
		}
		return aux;
	}

	@Override
	public String getTitle() {
		return getContactsSample();
	}

	@Override
	public String getSummary1() {
		return text;
	}

	@Override
	public String getSummary2() {
		return null;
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
	public String getRepeat() {
		return this.repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	@Override
	public View getView() {
		return null;
	}

}

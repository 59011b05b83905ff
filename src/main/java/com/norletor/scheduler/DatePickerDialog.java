/*
 * Activity without a title bar that lets the user step a date up and down and returns it to the
 * caller. onCreate seeds a Calendar from today, overridden by the static year, month and day
 * fields whenever they differ from 1819710. It also wires six buttons that each roll one field of
 * the Calendar and call update to redraw three TextSwitchers. Confirm sends the year, a 1-based
 * month and the day as extras with RESULT_OK, and also stores them in the static Due fields.
 * Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class DatePickerDialog extends Activity implements ViewSwitcher.ViewFactory {
	Calendar cal;
	int prevMnth;
	/**
	 * Last confirmed date; DueMonth is 1-based.
	 */
	protected static int DueDay, DueMonth, DueYear;
	public static int change = 0 ;
	/**
	 * Static starting values. A field left at 1819710 keeps today's value for that part of the
	 * date, and a set month is 0-based like Calendar.MONTH.
	 */
	public static int year = 1819710;
	public static int day = 1819710;
	public static int month = 1819710;
	public static int hwID;
	private TextSwitcher daySwitcher, monthSwitcher, yearSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_pick_layout);
		daySwitcher = (TextSwitcher) findViewById(R.id.day);
		daySwitcher.setFactory(this);
		monthSwitcher = (TextSwitcher) findViewById(R.id.month);
		monthSwitcher.setFactory(this);
		yearSwitcher = (TextSwitcher) findViewById(R.id.year);
		yearSwitcher.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		// set the animation type to TextSwitcher
		daySwitcher.setInAnimation(in);
		daySwitcher.setOutAnimation(out);
		monthSwitcher.setInAnimation(in);
		monthSwitcher.setOutAnimation(out);
		yearSwitcher.setInAnimation(in);
		yearSwitcher.setOutAnimation(out);

		Button confirm = (Button) findViewById(R.id.confirm);
		Button cancel = (Button) findViewById(R.id.cancel);
		cal = Calendar.getInstance();
		if (year != 1819710)
			cal.set(Calendar.YEAR, year);
		if (month != 1819710)
			cal.set(Calendar.MONTH, month);
		if (day != 1819710)
			cal.set(Calendar.DATE, day);
		ImageButton dayP = (ImageButton) findViewById(R.id.dayP);
		ImageButton dayM = (ImageButton) findViewById(R.id.dayM);
		ImageButton monthP = (ImageButton) findViewById(R.id.monthP);
		ImageButton monthM = (ImageButton) findViewById(R.id.monthM);
		ImageButton yearP = (ImageButton) findViewById(R.id.yearP);
		ImageButton yearM = (ImageButton) findViewById(R.id.yearM);
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Calendar.MONTH is 0-based, so one is added to match the 1-based month that
				// AddSmsActivity keeps.
				DueYear = cal.get(Calendar.YEAR);
				DueMonth = cal.get(Calendar.MONTH) + 1;
				DueDay = cal.get(Calendar.DATE);
				
				Log.d("DatePickerDialog", "Date (YY/MM/DD)" + DueYear + "/" + DueMonth + "/" + DueDay);
				Intent i = new Intent();
				i.putExtra("year", DueYear);
				i.putExtra("month", DueMonth);
				i.putExtra("day", DueDay);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		dayP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// roll changes one field without carrying into larger ones. Rolling past the last
				// day of the year wraps to the first day of that same year, and rolling the month
				// forward from December gives January of the same year.
				cal.roll(Calendar.DAY_OF_YEAR, 1);
				update();
			}
		});
		dayM.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cal.roll(Calendar.DAY_OF_YEAR, -1);
				update();
			}
		});
		monthP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Rolling the month keeps the day in range, so a day of 31 rolled into a 30-day
				// month becomes 30.
				cal.roll(Calendar.MONTH, 1);
				update();
			}
		});
		monthM.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cal.roll(Calendar.MONTH, -1);
				update();
			}
		});
		yearP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cal.roll(Calendar.YEAR, 1);
				update();
			}
		});
		yearM.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cal.roll(Calendar.YEAR, -1);
				update();
			}
		});
		update();
	}

	/**
	 * Redraws all three switchers from cal. Each setText fades the old text out and the new text
	 * in, using the animations set in onCreate.
	 */
	public void update() {
		daySwitcher.setText(String.valueOf(cal.get(Calendar.DATE)));
		monthSwitcher.setText(monthName(cal.get(Calendar.MONTH)));
		yearSwitcher.setText(String.valueOf(cal.get(Calendar.YEAR)));
	}

	/**
	 * Maps a 0-based Calendar.MONTH to a short label and records in prevMnth whether it last
	 * showed January or December. For 12 it rolls the month by -1 when prevMnth is 0 and by +1
	 * otherwise, redraws through update, and returns null.
	 */
	private CharSequence monthName(int i) {
		String name = null;
		if (i == 0) {
			name = "Jan";
			prevMnth = i;
		}
		if (i == 1) {
			name = "Feb";
		}
		if (i == 2) {
			name = "Mar";
		}
		if (i == 3) {
			name = "Apr";
		}
		if (i == 4) {
			name = "May";
		}
		if (i == 5) {
			name = "Jun";
		}
		if (i == 6) {
			name = "Jul";
		}
		if (i == 7) {
			name = "Aug";
		}
		if (i == 8) {
			name = "Sept";
		}
		if (i == 9) {
			name = "Oct";
		}
		if (i == 10) {
			name = "Nov";
		}
		if (i == 11) {
			name = "Dec";
			prevMnth = i;
		}
		if (i == 12) {
			if (prevMnth == 0) {
				cal.roll(Calendar.MONTH, -1);
			} else
				cal.roll(Calendar.MONTH, 1);
			update();
		}
		return name;
	}

	/**
	 * ViewFactory callback that setFactory uses to create each switcher's two child TextViews,
	 * top-centred at text size 36 sp.
	 */
	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(36);

		return t;
	}
}

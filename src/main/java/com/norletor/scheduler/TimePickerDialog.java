/*
 * Lets the user pick an hour and minute with plus and minus buttons and returns them to the
 * caller. The starting time comes from the static hour and minute fields when they hold something
 * other than their initial value, and otherwise from the current clock. Each button rolls one
 * field of a shared Calendar, and update redraws both text switchers. Confirm returns the chosen
 * values in the result intent and also stores them in the static DueHour and DueMinute.
 */
package com.norletor.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class TimePickerDialog extends Activity implements ViewSwitcher.ViewFactory {

	public static int change = 0;
	public static int hwID = 0;
	Calendar cal;

	/**
	 * Static, so callers can set them before starting the activity; while a field still holds its
	 * initial value, the current time is used for it.
	 */
	public static int hour = 1819710;
	public static int minute = 1819710;
	/**
	 * Copies of the last confirmed time, kept in static fields so they remain after the activity
	 * finishes.
	 */
	protected static int DueMinute;
	protected static int DueHour;
	private TextSwitcher hourSwitcher;
	private TextSwitcher minuteSwitcher;
	int prevMnth;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_pick_layout);

		hourSwitcher = (TextSwitcher) findViewById(R.id.hour);
		// The factory must be set before setText is called; the switcher builds its two TextViews
		// from makeView.
		hourSwitcher.setFactory(this);
		minuteSwitcher = (TextSwitcher) findViewById(R.id.minute);
		minuteSwitcher.setFactory(this);

		// The same fade animations are shared by both switchers.
		Animation in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		hourSwitcher.setInAnimation(in);
		hourSwitcher.setOutAnimation(out);
		minuteSwitcher.setInAnimation(in);
		minuteSwitcher.setOutAnimation(out);

		Button confirm = (Button) findViewById(R.id.confirm);
		Button cancel = (Button) findViewById(R.id.cancel);

		cal = Calendar.getInstance();
		if (hour != 1819710) {
			cal.set(Calendar.HOUR_OF_DAY, hour);
		}
		if (minute != 1819710) {
			cal.set(Calendar.MINUTE, minute);
		}

		// The dayP/dayM buttons step the hour and monthP/monthM the minute.
		ImageButton hourP = (ImageButton) findViewById(R.id.dayP);
		ImageButton hourM = (ImageButton) findViewById(R.id.dayM);
		ImageButton minuteP = (ImageButton) findViewById(R.id.monthP);
		ImageButton minuteM = (ImageButton) findViewById(R.id.monthM);

		confirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DueHour = cal.get(Calendar.HOUR_OF_DAY);
				DueMinute = cal.get(Calendar.MINUTE);

				Log.d("TimePickerDialog", "Time " + DueHour + ":" + DueMinute);

				Intent i = new Intent();
				i.putExtra("hour", DueHour);
				i.putExtra("minute", DueMinute);
				// The caller receives the time as the "hour" and "minute" extras with RESULT_OK.
				setResult(Activity.RESULT_OK, i);
				finish();

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();

			}
		});

		hourP.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// roll changes only this field and wraps without carrying: hour 23 plus one gives
				// 0 while the date stays the same, and minute 59 plus one gives 0 without touching
				// the hour.
				cal.roll(Calendar.HOUR_OF_DAY, 1);
				update();
			}
		});

		hourM.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cal.roll(Calendar.HOUR_OF_DAY, -1);
				update();
			}
		});

		minuteP.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cal.roll(Calendar.MINUTE, 1);
				update();
			}
		});

		minuteM.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cal.roll(Calendar.MINUTE, -1);
				update();
			}
		});

		// Shows the starting time before any button is pressed.
		update();
	}

	public void update() {
		hourSwitcher.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
		// Minutes under 10 are padded, so 5 shows as "05", while the hour is shown unpadded, so 9
		// shows as "9".
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		if (cal.get(Calendar.MINUTE) < 10) {
			minute = "0" + String.valueOf(cal.get(Calendar.MINUTE));
		}
		minuteSwitcher.setText(minute);
	}

	@Override
	public View makeView() {
		// Called by each TextSwitcher for both of its views; the text is 36 sp, placed at the top
		// and centred.
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(36);

		return t;
	}
}

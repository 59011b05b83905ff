package com.norletor.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norletor.scheduler.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: launcher start, action bar buttons, views. */
final class TestSupport {

	private TestSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MainActivity> main;

	static MainActivity startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context(), MainActivity.class.getName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return main.get();
	}

	/** The user comes back to MainActivity from another screen. */
	static void backToMain() {
		main.pause().stop().restart().start().resume();
		idle();
	}

	/** The user presses Home: MainActivity saves its state and stops. */
	static void pressHome() {
		main.pause().saveInstanceState(new Bundle()).stop();
		idle();
	}

	/** The screen is rotated: MainActivity is destroyed and made anew. */
	static MainActivity rotate() {
		main.recreate();
		idle();
		return main.get();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the activity that the given one last asked for, with the intent it used. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected a start of " + type.getSimpleName() + " but got " + next);
		return start(type, next);
	}

	/** Hands the finished activity's result to the one that started it for a result. */
	static void returnResult(Activity from, Activity finished) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	static void addAccount(String name, String password) {
		AccountManager.get(context()).addAccountExplicitly(new Account(name, Constants.ACCOUNT_TYPE), password, null);
	}

	static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		all.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
		return all;
	}

	/** Clicks the visible TextView with that text inside root. */
	static void clickText(View root, String text) {
		for (View v : views(root))
			if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
				v.performClick();
				idle();
				return;
			}
		throw new AssertionError("no view with text " + text);
	}

	/** Clicks the action bar item that shows that title. */
	static void clickAction(Activity activity, String title) {
		for (View v : views(activity.getWindow().getDecorView()))
			if (v.getParent() instanceof ActionMenuView && v instanceof TextView
					&& (title.contentEquals(((TextView) v).getText()) || title.contentEquals(v.getContentDescription()))) {
				v.performClick();
				idle();
				return;
			}
		throw new AssertionError("no action " + title);
	}

	/** Clicks the action bar's home button. */
	static void clickHome(Activity activity) {
		View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
		while (!home.isClickable())
			home = (View) home.getParent();
		home.performClick();
		idle();
	}

	/** Opens the slide menu with the home button and clicks one of its items. */
	static void slideTo(MainActivity main, String item) {
		clickHome(main);
		clickText(main.findViewById(R.id.slideMenu), item);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-presses a row of the list and picks an item of its context menu. */
	static void contextItem(ListView list, int position, String title) {
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no context item " + title);
	}

	/** The drawable shown as the status icon of a list row. */
	static int icon(ListView list, int position) {
		View row = list.getChildAt(position);
		return shadowOf(((ImageView) row.findViewById(R.id.list_item_entry_drawable)).getDrawable()).getCreatedFromResId();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm whose broadcast carries that data, or null. */
	static ScheduledAlarm alarmFor(String data) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (data.equals(shadowOf(alarm.operation).getSavedIntent().getDataString()))
				return alarm;
		return null;
	}

	/** The alarm goes off: its broadcast reaches the receiver. */
	static void fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
		alarm.operation.send();
		idle();
	}

	static String latestDialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Starts GreenMail's plain SMTP server on 127.0.0.1 and points GmailSender at it. */
	static GreenMail startMailServer() {
		GreenMail server = new GreenMail(ServerSetupTest.SMTP);
		server.start();
		server.setUser("ann@gmail.com", "ann", "secret");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.smtp.ssl.enable", "false");
		return server;
	}

	/** Reads one column of the cursor's first row and closes it. */
	static String read(Cursor cursor, String column) {
		try {
			if (!cursor.moveToFirst())
				throw new AssertionError("no row");
			return cursor.getString(cursor.getColumnIndex(column));
		} finally {
			cursor.close();
		}
	}

	/** The id of the cursor's last row, the newest one; closes the cursor. */
	static long lastRowId(Cursor cursor) {
		cursor.moveToLast();
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	/** Counts the cursor's rows and closes it. */
	static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/** Lets the main looper and background threads run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}

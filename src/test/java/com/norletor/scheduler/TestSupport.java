package com.norletor.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;


import com.norletor.scheduler.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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

	static MainActivity startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context(), MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return main;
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
}

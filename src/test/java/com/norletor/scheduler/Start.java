package com.norletor.scheduler;

import android.view.View;
import android.widget.TextView;

import com.norletor.scheduler.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as the launcher does and prints the texts of its first screen.
 * Not a test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		PhoneProvider.register();
		MainActivity main = TestSupport.startMain();
		for (View v : TestSupport.views(main.getWindow().getDecorView()))
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
				System.out.println(((TextView) v).getText());
	}
}

package com.norletor.scheduler.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu panel that slides in from the left over the screen. It stays hidden until show(). A click
 * on an item hides it and hands the item to the listener; a click beside the panel only hides it.
 */
public class SlideMenu extends FrameLayout {

	/**
	 * One entry of the menu resource.
	 */
	public static class SlideMenuItem {
		public int id;
		String label;
		Drawable icon;
	}

	private final ArrayList<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
	private SlideMenuInterface.OnSlideMenuItemClickListener callback;
	private int slideDuration;
	private Drawable headerImage;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	/**
	 * Reads the items of the menu resource; slideDuration is the slide-in time in milliseconds.
	 */
	public void init(Activity act, int menuResource,
			SlideMenuInterface.OnSlideMenuItemClickListener callback, int slideDuration) {
		this.callback = callback;
		this.slideDuration = slideDuration;
		PopupMenu popup = new PopupMenu(act, this);
		Menu menu = popup.getMenu();
		popup.getMenuInflater().inflate(menuResource, menu);
		items.clear();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			SlideMenuItem item = new SlideMenuItem();
			item.id = mi.getItemId();
			item.label = mi.getTitle().toString();
			item.icon = mi.getIcon();
			items.add(item);
		}
	}

	public void setHeaderImage(Drawable headerImage) {
		this.headerImage = headerImage;
	}

	public void show() {
		removeAllViews();
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		// A click on the panel's free space must not reach this view and hide the menu.
		panel.setClickable(true);
		ImageView header = new ImageView(getContext());
		header.setImageDrawable(headerImage);
		panel.addView(header);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (final SlideMenuItem item : items) {
			TextView row = new TextView(getContext());
			row.setText(item.label);
			row.setTextColor(Color.BLACK);
			row.setTextSize(18);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablePadding(padding);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					callback.onSlideMenuItemClick(item);
				}
			});
			panel.addView(row);
		}
		int width = (int) (250 * getResources().getDisplayMetrics().density);
		addView(panel, new LayoutParams(width, LayoutParams.MATCH_PARENT));
		setBackgroundColor(0x80000000);
		setVisibility(VISIBLE);
		TranslateAnimation slide = new TranslateAnimation(-width, 0, 0, 0);
		slide.setDuration(slideDuration);
		panel.startAnimation(slide);
	}

	private void hide() {
		setVisibility(GONE);
	}
}

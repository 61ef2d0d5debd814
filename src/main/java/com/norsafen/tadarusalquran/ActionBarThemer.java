package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/** Action bar of the screens: home-as-up, title, theme colour, and the items of the default options menu. */
final class ActionBarThemer
{
	/**
	 * Id passed to showDialog by the About item, so every screen offering About must build its
	 * dialog for this id.
	 */
	static final int DIALOG_ABOUT = 0;
	static final String THEME_COLOR = "#E8E8E8";

	/** The screen's index among the launcher's entries (R.array.activity_000_classes), -1 if it has none. */
	static int getThemeIndex(Context context)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// Matched on the simple class name, so the array must list bare class names; -1 when the
		// screen isn't listed.
		return Arrays.asList(classNames).indexOf(context.getClass().getSimpleName());
	}

	/** The screen's title: its launcher entry's title, else the activity's own. */
	static String getTitle(Activity activity, int themeIndex)
	{
		// Titles are read at the same index, so both arrays must keep the same order and length.
		if (themeIndex >= 0)
		{
			return activity.getResources().getStringArray(R.array.activity_000_titles)[themeIndex];
		}
		return activity.getTitle().toString();
	}

	static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp)
	{
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// Home is made clickable only together with the up arrow, so android.R.id.home only
		// arrives when homeAsUp is true.
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	static void setActionBarTitle(ActionBar actionBar, String title)
	{
		actionBar.setTitle(title);
	}

	/** Sets up the screen's title and theme colour. */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex)
	{
		setActionBarTitle(actionBar, getTitle(activity, themeIndex));
		refreshTheme(actionBar, themeIndex);
	}

	/** Applies the theme colour again (screens call it from onStart). */
	static void refreshTheme(ActionBar actionBar, int themeIndex)
	{
		// Every screen gets this one colour; THEME_COLOR must stay in a form Color.parseColor
		// accepts, or it throws IllegalArgumentException.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(THEME_COLOR)));
	}

	/** Up goes to the parent activity (the launcher), About shows the screen's DIALOG_ABOUT, Settings opens PodcastPreferences. */
	static boolean handleMenuItem(Activity activity, MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			String parentName = NavUtils.getParentActivityName(activity);
			// Without a declared parent, Up falls back to MainActivity.
			Intent up = parentName == null ? new Intent(activity, MainActivity.class) : new Intent().setClassName(activity, parentName);
			// Reuses an existing parent already in the task and finishes the screens above it,
			// instead of stacking a new copy.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(up);
			return true;
		case R.id.about:
			activity.showDialog(DIALOG_ABOUT);
			return true;
		case R.id.settings:
			ActivityLauncher.launch(activity, new Intent(activity, PodcastPreferences.class));
			return true;
		default:
			// False lets the caller's own handling process items not listed here.
			return false;
		}
	}
}

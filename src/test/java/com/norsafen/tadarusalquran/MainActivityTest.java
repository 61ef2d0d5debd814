/*
 * Checks the launcher list. It must hold 12 entries whose rows show a title and an icon loaded on
 * a separate thread. Tapping an entry must start the activity named in classNames, or nothing when
 * that class is not in the build.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsScreensWithTheirIcons() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.getListView();
		assertEquals(12, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Prints each entry with its class name to the test output.
			System.out.println("launcher: " + list.getAdapter().getItem(i) + " -> " + activity.classNames[i]);
		}
		// Measuring and laying out the list makes it create its row views, so getChildAt(0) is not
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(0);
		assertEquals("Audio 104295", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		// Waits up to 5 s for the icon loader thread, then idles so the drawable it posts to the
		// main thread is set on the row.
		activity.iconLoader.loaderThread.join(5000);
		ShadowLooper.idleMainLooper();
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
	}

	/** A screen in the build is started by its class; one not yet there takes ActivityLauncher's unknown-class branch. */
	@Test
	public void tappingAnEntryStartsItsScreen()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.getListView();
		for (int i = 0; i < activity.classNames.length; i++)
		{
			Class<?> cls = null;
			try { cls = Class.forName("com.norsafen.tadarusalquran." + activity.classNames[i]); }
			catch (ClassNotFoundException e) { }
			// Classes that exist but are not activities are skipped, since their entries start
			// something else, such as Pdf41421's.
			if (cls != null && !Activity.class.isAssignableFrom(cls)) continue;
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// When the class is not in the build, the tap must start nothing.
			if (cls == null) assertNull(started);
			else assertEquals(cls.getName(), started.getComponent().getClassName());
		}
	}
}

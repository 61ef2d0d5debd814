/*
 * Checks shared helpers under Robolectric. The tests cover the play-mode preference read back
 * through PodcastPreferences.getPlayMode and shown in its summary, the about dialog's version
 * line, and ActionBarThemer.handleMenuItem. For the default options menu, that method must handle
 * Up, Settings and About itself and leave other items to the screen.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	/** A play mode chosen in the settings is what getPlayMode reads back, and the preference shows it. */
	@Test
	public void chosenPlayModeIsReadBackAndSummarised()
	{
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		ListPreference playMode = (ListPreference) activity.findPreference("DEFAULT_PLAY_MODE");
		// With nothing chosen yet, the mode is STREAM and the summary reads Stream.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
		assertEquals("Stream", playMode.getSummary().toString());

		// The preference stores the enum's name, which getPlayMode reads back; idling runs
		// anything the change posts before the summary is read.
		playMode.setValue(PlayerType.DOWNLOAD.name());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
		assertEquals("Download", playMode.getSummary().toString());
	}

	@Test
	public void aboutDialogShowsVersionNameFromManifest()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = AboutDialogFactory.createAboutDialog(activity);
		dialog.show();
		String version = ((TextView) dialog.findViewById(R.id.app_version)).getText().toString();
		// The text is expected to read Version followed by the manifest's version name.
		assertEquals("Version 1.0", version);
	}

	/** The default options menu's items: Up to the manifest's parent, Settings, About; others are the screen's. */
	@Test
	public void defaultOptionsItemsAreHandled()
	{
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		Menu menu = new MenuBuilder(activity);
		activity.getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
		// android.R.id.home is added by hand so the Up case has an item to find.
		menu.add(0, android.R.id.home, 0, "Up");

		assertTrue(ActionBarThemer.handleMenuItem(activity, menu.findItem(android.R.id.home)));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Up must start MainActivity with CLEAR_TOP set, so the stack is unwound to it rather than
		// grown.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		assertTrue(ActionBarThemer.handleMenuItem(activity, menu.findItem(R.id.settings)));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		assertTrue(ActionBarThemer.handleMenuItem(activity, menu.findItem(R.id.about)));
		// About is expected to show dialog id 0 through the activity.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());

		// Refresh is not handled here: false tells the caller to handle it.
		assertFalse(ActionBarThemer.handleMenuItem(activity, menu.findItem(R.id.refresh)));
	}
}

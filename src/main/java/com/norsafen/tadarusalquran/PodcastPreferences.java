/*
 * Shows the podcast settings screen and gives other code the stored default play mode. The
 * activity loads its preference layout in onCreate, shows each list preference's selected entry as
 * its summary, and listens for preference changes only between onResume and onPause. getPlayMode
 * is static and reads the same default shared preferences, so it works without the activity
 * running.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Falls back to STREAM when nothing is stored. A stored value must exactly match a PlayerType
     * constant name, or valueOf throws IllegalArgumentException.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType mode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            mode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_prefs);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarThemer.setupActionBar(actionBar, true, false);
            ActionBarThemer.setActionBarTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }
        // Uses the same key that getPlayMode reads, so the value saved from this list is the one
        // callers get back.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        playModePreference.setSummary(playModePreference.getEntry().toString());
        // Pairs with the unregister in onPause, so change callbacks only arrive while the screen
        // is in the foreground.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summary of any changed list preference to its chosen entry label. Other
        // preference kinds keep their summaries.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            pref.setSummary(listPreference.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.onStop(this);
    }

}

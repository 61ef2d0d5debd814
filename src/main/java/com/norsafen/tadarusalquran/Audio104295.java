/*
 * Shows a list of audio tracks with play, pause, stop, skip, shuffle and repeat controls, and
 * drives a bound AudioService both by direct calls and by command intents built from the service's
 * own action strings. The playlist is either built at once from parallel resource arrays or
 * loaded, expanded and saved by Audio104295_PlaylistManager, whose results come back through
 * broadcast receivers that onStart registers and onStop unregisters. Shuffle and repeat choices
 * are stored in shared preferences and copied into both the activity's playlist and the service's
 * playlist, so the two stay in step. Track details are loaded on demand by loader tasks, shown in
 * managed dialogs and kept across recreation through the saved-instance bundle. Static helpers
 * that take the activity as a parameter let code outside an instance read and update its fields.
 */
package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A single onClick handles every transport and indicator button, telling them apart by view id, so
 * any new control button needs both a listener hookup in onCreate and a branch there.
 */
public class Audio104295 extends SherlockListActivity implements View.OnClickListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it whether
     * the "list" screen should show the home-as-up affordance.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * Non-null only while registered; onStart creates and registers it once, and onStop
     * unregisters it and sets it back to null so each start and stop pair stays balanced.
     */
    private Audio104295PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed, which by default finishes the activity, so the helper
        // still sees a live activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // A null view cannot carry an id, so the click is ignored rather than failing on getId.
        if (v == null) {
            return;
        }
        Intent intent;
        final int buttonId = v.getId();
        if (buttonId == R.id.play) {
            // Start playback
            if (audioService != null) {
                // The service is handed this activity's playlist before the play command, so
                // playback always starts on the list shown here; TRACK_INDEX falls back to 0 when
                // there is no playlist, and PLAYER_TYPE 0 matches the value sent when binding in
                // onStart.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Using the service's own action string and class makes startService deliver the
                // command to the same service the activity is bound to.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", playlist !=
                        null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (buttonId == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // Skip backward
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the cursor changes no adapter data, so notifyDataSetChanged is needed for
                // the rows to redraw their current-track state.
                playlist.moveToPrevious();
                // Redraw list
                final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            // Skip forward
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the move came from the user rather than from a track
                // finishing.
                playlist.moveToNext(AdvanceReason.MANUAL);
                // Redraw list
                final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle_box) {
            // Toggle shuffle
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                // Set playlist to shuffle mode
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Set playlist to sequential mode
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat_box) {
            // Toggle repeat
            final RepeatMode repeat = getRepeatMode();
            // Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // and shows a toast naming the new state.
            switch (repeat) {
            case OFF:
                // Set playlist to repeat single track
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                // Set playlist to repeat all tracks
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                // Set playlist to no repeat
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        AudioItem item;
        boolean consumed = false;
        Intent intent;
        final int position = menuItem.getItemId();
        boolean refresh = false;
        if (position != -1) {
            consumed = true;
            // Converts a list row to a playlist index; with listOffset 0 a long press on row 3
            // acts on playlist item 3.
            final int index = listOffset + position;

            switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_SET_SOUND_RINGTONE:
                // The enable flags are checked again at selection time, so an action turned off
                // after the menu was built does nothing.
                if (ringtoneEnabled) {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SET_SOUND_NOTIFICATION:
                if (notificationEnabled) {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SET_SOUND_ALARM:
                if (alarmEnabled) {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // getListeningToText formats the item's title, year, album, artist and
                            // remote URL; the length check falls back to a message built from the
                            // activity's themed title.
                            String message = getListeningToText(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ActionBarThemer.getTitle(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Get track info, show dialog
                        if (item.getTrackType().isLiveStream()) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to decide which loader to start for the
                            // progress dialog.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY_NOW:
                // Play-now and play-continue both go through playTrack, which moves the cursor,
                // hands the playlist to the service and starts playback at this index.
                playTrack(index);
                consumed = true;
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY_CONTINUE:
                playTrack(index);
                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                boolean isCurrent = false;
                // True only when the service is playing this playlist and the chosen row is its
                // current track; for any other row pause does nothing.
                isCurrent = isPlayingPlaylist() && playlist
                        .isCurrentIndex
                                (index);
                if (isCurrent) {
                    // Pause playback
                    if (audioService != null) {
                        audioService.refreshPlaylist();
                        // The service's auto-play flag is turned off before the pause command is
                        // sent.
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP:
                isCurrent = false;
                // Same current-track test as pause: stop only acts on the row that is the
                // service's current track.
                isCurrent = isPlayingPlaylist() && playlist
                        .isCurrentIndex
                                (index);
                if (isCurrent) {
                    // Stop playback
                    if (audioService != null) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_RESET_PROGRESS:
                // Resetting progress needs both the service and the playlist; for the current
                // track the service also seeks to 0, while for other rows only the cache's stored
                // index is reset, and the list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    isCurrent = false;
                    isCurrent = isPlayingPlaylist() && playlist
                            .isCurrentIndex
                                    (index);
                    if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Notify cache
                            audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            // Notify cache
                            audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        // Redraw
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_PREFETCH:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Only cacheable, non-live items are fetched; a bound cache service is
                        // called directly, otherwise a DOWNLOAD intent carries the URI and
                        // AUTOPLAY false, matching the false third argument of the direct download
                        // call.
                        if (item.isCacheable() && !item.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUrl(), false, false);
                            } else {
                                // Start background tasks
                                intent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", item.getUrl());
                                intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CACHE_AND_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Same as prefetch, except that the third download argument and the
                        // AUTOPLAY extra are true.
                        if (item.isCacheable() && !item.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUrl(), false, true);
                            } else {
                                // Start background tasks
                                intent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", item.getUrl());
                                intent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Acts only when the cache service is bound; with no binding there is no
                        // intent fallback, unlike the delete-with-database case below.
                        audioCacheService.cancelDownload(item.getUrl());
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE_AND_DATABASE:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the item URI starts the cache service to do it.
                            audioCacheService.deleteItem(item.getUrl());
                        } else {
                            // Start background tasks
                            intent = new Intent("com.norsafen.tadarusalquran.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI", item.getUrl());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                consumed = super.onContextItemSelected(menuItem);
            }
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ViewStub stub;
        View view;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id from their own layout, so lookups
            // such as R.id.play and R.id.track_title find them.
            stub.setInflatedId(ViewStub.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) view.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException on a bad string; it is
                        // caught so the title keeps its default color.
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The buttons are kept in fields so updatePlayPauseButtons can switch their visibility
        // without looking them up each time.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // -1 marks the theme as not yet resolved; once set it is kept for later calls and for
        // refreshTheme in onStart.
        if (themeId == -1) {
            themeId = ActionBarThemer.getThemeIndex(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarThemer.setupActionBar(actionBar, false, homeAsUpHelper
                    .shouldUseHomeAsUp
                            (this, "list"));
            ActionBarThemer
                    .applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        // Registering the list makes a long press on a row call onCreateContextMenu with that
        // row's AdapterContextMenuInfo.
        registerForContextMenu(listView);

        // Get background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio104295_background_image);
        }

        view = findViewById(R.id.background_frosting);
        if (view != null) {
            // Color tint background
            view.setBackgroundColor(0x7F333333);
        }

        // Restore settings
        boolean dismissGettingTrackInfoDialog = false;
        // The keys read here must match those written in onSaveInstanceState; for example the
        // track info scroll position defaults to 0 when absent.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track-info load was interrupted by recreation; the
            // flag later makes the playlist load request use a maximum age of 0.
            if (pendingTrackItem != null) {
                dismissGettingTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes through setTrackTitle so statusText and the title view stay
            // in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScrollRestore = false;
        // A new load or build starts only when the playlist manager is idle; if it is busy, the
        // running job's broadcast supplies the playlist, and only the refresh flags and spinner
        // are set up here.
        if (!Audio104295_PlaylistManager.isLoadingOrExpanding(this)) {
            // Look for track types
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio104295_track_types,
                    R.array.Audio104295_track_files);
            // Check flag
            if (playlistExpandable) {
                // An expandable list gets the refresh action and a background load, 86400000 ms
                // being 24 hours, or age 0 when track info was in progress; otherwise the playlist
                // is built at once from the parallel files, titles, descriptions and types arrays,
                // with modes read from preferences, and drawn.
                needRefreshAction = true;
                // Load playlist in background
                if (showingTrackInfo || dismissGettingTrackInfoDialog) {
                    requestPlaylistLoad(0);
                } else {
                    // Once per day
                    requestPlaylistLoad(86400000L);
                }
            } else {
                // Build playlist from resources
                playlist = new PlaylistBuilder(this).setFolder("Audio104295/playlist_552920_450419_104295")
                        .setTracks(this, R
                                        .array.Audio104295_track_files,
                                R.array.Audio104295_track_titles,
                                R.array.Audio104295_track_descriptions,
                                R
                                        .array.Audio104295_track_types).setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass
                                ().getName()).build();
                // Redraw list
                updateList(listView);
            }
        } else {
            // On a fresh start the expandable flag is worked out from the resources; after
            // recreation it and needRefreshAction already came from the bundle.
            if (savedInstanceState == null) {
                // Look for track types
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio104295_track_types,
                        R.array.Audio104295_track_files);
                // Check flag
                needRefreshAction = playlistExpandable;
            }
            // Check flag
            if (Audio104295_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet in onCreate; showActionProgress then records the
                // request so onCreateOptionsMenu shows the spinner later.
                showActionProgress();
            }
        }

        // Set up system volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityBinder.bindActivity(this);

        // Remember fixed rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is only stored when a display is
        // available.
        if (display != null) {
            // Remember
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the context menu is registered only for the ListView, whose menu
        // info is always AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, while notification and alarm entries need
            // only their enable flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_SOUND_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_SOUND_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_SOUND_ALARM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ResetPlayFlagOnClickListener(this)
                    ).setOnCancelListener(new ResetPlayFlagOnCancelListener(this));
            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog runs CancelCacheTaskOnCancelListener with this
            // activity.
            progress.setOnCancelListener(new CancelCacheTaskOnCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider provider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (provider != null) {
                    // Set the share history filename
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    // Set the share intent
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check flag
            if (startProgressWhenActionReady) {
                // Picks up a spinner request made by showActionProgress before this menu item
                // existed.
                showActionProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The helper runs before super.onDestroy; the loader is then cancelled with interruption
        // and service and pending-item references are cleared.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Release the background image
        if (backgroundImage != null) {
            // Clearing the drawables drops the activity's references to the loaded background
            // image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView list, final View v, final int position,
                                   final long id) {
        // Maps the row to a playlist index and plays it; a negative index is skipped while the
        // click still reaches the superclass.
        final int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.stop:
            // Stop playback
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService
                                .getClass());
                startService(intent);
            }
            consumed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expansion so updateList can restore it from
            // "listIndex" and "listTop" once the new list arrives.
            saveListState();
            expandPlaylist();
            consumed = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            consumed = true;
            break;
        case R.id.shuffle_mode_on:
            // Set playlist to shuffle mode
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            // Set playlist to sequential mode
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                // Set playlist to no repeat
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                // Set playlist to repeat single track
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                // Set playlist to repeat all tracks
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                if (isPlayingPlaylist() && audioService.hasCurrentTrack()) {
                    // The reverse of the row-to-index mapping: with listOffset 0 and current index
                    // 7, row 7 is selected.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    consumed = true;
                    break;
                }
            }
            // Reached when there is no playlist, the service plays another list, or it has no
            // current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }
        if (!consumed) {
            consumed = ActionBarThemer.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        AudioItem item;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are shown only once showingTrackInfo is set and the dialog view exists;
            // otherwise the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        // Has title
                        textView.setText(trackInfoTitle);
                    } else {
                        // A null or empty title shows the placeholder string instead of a blank
                        // line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View lineView;
                View headingView;

                // Artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and set to GONE together otherwise, so empty fields take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Has artist
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No artist
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Has album
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No album
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Has year
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No year
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Is Shoutcast
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Not Shoutcast
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Has description
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id
                                        .scrollview);
                        if (scrollView != null) {
                            // Post the scroll task
                            scrollView.post(new ScrollToTopTask(this, scrollView
                            ));
                        }
                    }
                } else {
                    // No description
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                item = pendingTrackItem;
                if (item.getTrackType().isLiveStream()) {
                    /*
                     * Get stream metadata
                     */
                    // Check last parse
                    if (differsFromLastHtml(item.getUrl())) {
                        pendingTrackItem = item;
                        final TrackListErrorCallback callback = new TrackListErrorCallback(this, item);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        // Start parser task
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(item.getUrl());
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    /*
                     * Get file metadata
                     */
                    // Always parse
                    pendingTrackItem = item;
                    final TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        // Get metadata from asset file
                        final AssetInfoTask fileTask = new AssetInfoTask(callback);
                        // Start parser
                        trackInfoLoader = fileTask;
                        try {
                            // Get asset file descriptor
                            String fileName = item.getUrl();
                            // Asset paths are relative to the playlist folder, so a track "a.mp3"
                            // opens as "Audio104295/playlist_552920_450419_104295/a.mp3"; an empty
                            // or null folder leaves the name unchanged.
                            final String folder = playlist != null ? playlist.getFolder() : "Audio104295/playlist_552920_450419_104295";
                            if (folder != null && !"".equals(folder)) {
                                // Prefix the playlist folder
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            final AssetFileDescriptor descriptor = getAssets().openFd(
                                    fileName);
                            // Pass descriptor to parser
                            fileTask.execute(descriptor);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // Clearing the loader and pending item keeps onDestroy and
                            // onSaveInstanceState from acting on the failed load.
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Show toast on UI thread
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Get metadata from local file
                        final FileInfoTask fileTask = new FileInfoTask(callback);
                        // Pass file name to parser
                        trackInfoLoader = fileTask;
                        // Non-asset files are parsed by name through FileInfoTask.
                        fileTask.execute(item.getUrl());
                    }
                }
            } else {
                // With no pending item, for example after recreation lost it, the handler posts
                // TrackInfoErrorToastTask on the UI thread.
                if (handler != null) {
                    // Dismiss dialog on UI thread
                    handler.post(new TrackInfoErrorToastTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shuffle mode submenu
        MenuItem shuffleItem;
        SubMenu shuffleSubMenu;
        MenuItem item;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                item = shuffleSubMenu
                        .findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id
                                .shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        /*
         * Repeat mode submenu
         */
        MenuItem repeatItem;
        SubMenu repeatSubMenu;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            repeatSubMenu = repeatItem.getSubMenu();
            // Starts at repeat_mode_off so an unmatched mode still checks the off entry.
            int id = R.id.repeat_mode_off;
            if (repeatSubMenu != null) {
                final RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                }
                item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here: an EXPANDED status triggers a new expansion and a
        // SAVED one a load with a 24-hour maximum age.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            final PlaylistStatus status = Audio104295_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The list state is only stored here; onResume applies it after the list has its adapter
        // and then clears it so it is used once.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore settings
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set just before recreation for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The dialog's live scroll offset is read here and also kept in trackInfoScrollY for reuse
        // after recreation.
        super.onSaveInstanceState(outState);
        // Save state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // GettingTrackInfo is written only while a load is pending; onCreate treats its presence
        // as an interrupted load.
        if (pendingTrackItem != null) {
            // Remember
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Shoutcast metadata
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // Track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Rebinds the services, re-registers the three receivers and refreshes the controls;
        // onStop undoes each step.
        super.onStart();
        LifecycleHelper.onStart(this);

        ActionBarThemer.refreshTheme(getSupportActionBar(),
                themeId);

        // Use preferred player
        playerType = PodcastPreferences.getPlayMode(this);
        // serviceBindRequested stays true after the first bind until onStop resets it, so a second
        // onStart before serviceBound turns true issues no second bind.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.norsafen.tadarusalquran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound whenever cacheServiceBound is false at start.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for message broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track and error broadcasts from
            // the audio service.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio104295AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register for setting ringtone broadcasts
        if (setRingtoneReceiver == null) {
            // Ringtone results come back as either a RINGTONE_SET or an ERROR broadcast.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio104295SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register to listen for playlist updates
        if (playlistManagerReceiver == null) {
            // Covers every playlist manager outcome: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio104295PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while an expansion runs, since that expansion is sent with
            // SAVE_AFTER_EXPANDING set.
            if (!Audio104295_PlaylistManager
                    .isExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            // serviceBindRequested is reset only together with serviceBound, so onStart can bind
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updateControls look them up again,
        // and updateControls refreshes the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideActionProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Builds the share text for an item; for title "Song", year "2001", no album and artist
     * "Reciter" the text is "Song (2001, Reciter)", with the URL appended for remote items, and
     * with no title the URL alone is used.
     */
    private String getListeningToText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = item.getTitle();

                final String year = item.getYear();
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasAlbum = album != null && album
                        .length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                if (hasYear || hasAlbum || hasArtist) {
                    text += " (";
                    if (hasYear) {
                        text += year;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                // Remote items get their URL after a space so the link can be followed.
                if (item.isRemote()) {
                    // Append URI
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUrl();
                }
            } else {
                final String uri = item.getUrl();
                if (uri != null && uri.length() > 0) {
                    // Use URI
                    text = item.getUrl();
                }
            }
        }
        // The text, even when empty, is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the type is a ringtone; any failure shows a toast instead.
     */
    private void setItemAsSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // User data directory is available
            AudioItem item = null;
            if (playlist != null) {
                if (playlist
                        .isValidIndex(index)) {
                    // Good index
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Create intent
                    if (item.getTrackType().isLiveStream()) {
                        // Stream can't be set as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, its playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts registered
                        // in onStart.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist
                                .getFolder());
                        intent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Notify user
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Notify user
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Notify user
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Notify user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestPlaylistLoad(final long maxAgeMillis) {
        // The same file name is used by expandPlaylist and savePlaylistFile, so a load reads the
        // file those calls write.
        Intent intent = new Intent(
                "com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.LOAD", null, this,
                Audio104295_PlaylistManager.class);
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
                "Audio104295_playlist.json");
        intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets or updates the adapter, restores the saved scroll position, and when
     * pendingScrollRestore is set may start track 0 on the service.
     */
    void updateList(final ListView listView) {
        SharedPreferences prefs;
        if (listView != null) {
            // The adapter is created once; later calls only swap in the new playlist, so the list
            // keeps its views.
            if (getListAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio104295);
                setListAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved position
            prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Check flag
            if (pendingScrollRestore && playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean matches = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped()) {
                    // Play or pause
                    playTrack(0);
                } else if (audioService.isPaused() && !matches) {
                    // Service is on another playlist
                    playTrack(0);
                }
                pendingScrollRestore = false;
            }
        }
    }

    /**
     * Fills the dialog fields for a stream: with metadata the title gains the song title and a
     * status block is built; without it only the item title is used.
     */
    static void setTrackInfo(final Audio104295 activity, final AudioItem item,
                             final StreamMetadata metadata) {
        // empty() is compared by reference, so only that exact instance counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // For item "Radio" and song "Track" the title becomes "Radio", two line
                // separators, then "Track".
                activity.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Five lines: online when the stream status is non-zero, else offline, then current
            // and unique listeners, peak, maximum listeners and bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline)).append(separator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(separator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(separator)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Stream items have no artist, album or year here, so those dialog sections are hidden.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    static String formatTime(final int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache path
     * for that URI.
     */
    static boolean isCached(final Audio104295 activity, final String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping its current track.
     */
    static void updateServicePlaylist(final Audio104295 activity, final Playlist newList) {
        if (activity.audioService != null && newList != null) {
            final Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                // The new list is not handed to the service when the service plays something other
                // than both the activity's list and the new list.
                if (!serviceList.isSamePlaylist(activity.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                }
                // The service's index is kept when it still points at the service's current item;
                // otherwise the item is searched for in the new list by identity, then by URL,
                // giving -1 if not found.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                        activity.audioService.getCurrentItem())) {
                    final AudioItem currentItem = activity.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newList.indexOf(currentItem);
                        if (index == -1) {
                            index = newList.indexOfUri(currentItem.getUrl());
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's current index as built.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
                // The playback state is copied so the new list's rows show the same playing or
                // paused state.
                newList.setPlayerState(activity.audioService.getPlaybackState());
            }
            // This runs even when the service had no playlist, so the new list is handed over in
            // that case too.
            activity.audioService.setPlaylist(newList);
            activity.audioService.refreshPlaylist();
        }
    }

    static void stopVisibilityToggle(final Audio104295 activity) {
        // Stopping the blink also forces the current-time view visible, so it is never left hidden
        // mid-blink.
        if (activity.controlsVisibility != null && activity.currentTimeView != null) {
            activity.controlsVisibility.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void startVisibilityToggle(final Audio104295 activity) {
        if (activity.controlsVisibility != null) {
            activity.controlsVisibility.start();
        }
    }

    static void resetProgress(final Audio104295 activity) {
        if (activity.seekBar == null) {
            // The seek bar is looked up lazily because onStop sets the field to null.
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    static void updateIndicators(final Audio104295 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Clearing the loader and pending item first marks the load finished; the dialog update is
     * posted through the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new AudioTrackUpdater(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Updates the local and service playlists, the indicator, the stored preference and, when a
     * message is given, a toast.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                // Shuffling the local list before the service check lets hasSameOrder compare
                // against the new order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // Check playlist
            boolean reshuffle = false;
            if (mode == PlaylistMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list,
                // or when there is no local list.
                reshuffle = playlist != null ? !servicePlaylist.hasSameOrder
                        (playlist) : true;
            }
            if (reshuffle) {
                servicePlaylist.shuffle();
            }
        }
        // Update indicator
        updateShuffleIndicator(mode);
        // Write preference
        final SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            final Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getPlaylistMode reads it back with valueOf, so renaming a
                // constant orphans stored values.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Menu paths pass null, so only taps on the indicator show a toast.
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * The service, the local playlist, the indicator and the stored preference all get the new
     * mode.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Update indicator
        updateRepeatIndicator(mode);
        // Write preference
        final SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            final Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when playing and the service's list is this one; play and pause are
     * always shown one at a time.
     */
    void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // Set invisible
                playButton.setVisibility(View.GONE);
            } else {
                // Set visible
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // Set visible
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Set invisible
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL never counts as different; a non-null URL differs when lastHtml is null or not
     * equal to it.
     */
    private boolean differsFromLastHtml(final String compareTo) {
        boolean differs = false;
        if (compareTo != null) {
            if (!compareTo.equals(lastHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * Sets the local cursor, then, if the adapter has an item at this index and the service
     * exists, hands over the playlist and sends a play command for the index.
     */
    void playTrack(final int index) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Check current item
        final AudioItem currentItem = (AudioItem) getListAdapter().getItem(index);
        if (currentItem != null) {
            // Start playback
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService
                                .getClass());
                intent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", index);
                startService(intent);
                // Clear title view so that it is looked up again
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding with the play intent ensures a connection when the activity had
                    // none; otherwise the controls update at once.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update views
                    updateControls();
                }
            }
        }
    }

    /**
     * One Toast is reused so quick taps replace the text instead of queuing several toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Create or reuse Toast instance
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // Set text, show toast
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; the three context actions calling
     * setItemAsSound pass exactly those.
     */
    private String getSoundTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTotalTime(final String text) {
        // Looked up lazily and cached; a missing view means the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands the manager an empty playlist carrying the folder and modes through a static field,
     * sends the resource array ids and file name with saving after expansion, and shows the
     * spinner.
     */
    final void expandPlaylist() {
        // Start playlist expander
        final Intent intent = new Intent("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio104295_PlaylistManager.class);
        // Create playlist
        final Playlist newList = new PlaylistBuilder(this)
                .setFolder("Audio104295/playlist_552920_450419_104295").setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName())
                .build();
        // If no playlist can be built, a toast is shown and the current list is redrawn.
        if (newList != null) {
            // Remember
            Audio104295_PlaylistManager.setCurrentPlaylist(newList);
            // Set extras
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio104295_track_files);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio104295_track_titles);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio104295_track_descriptions);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio104295_track_types);
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
                    "Audio104295_playlist.json");
            intent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showActionProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                    .show();
            updateList(getListView());
        }
    }

    final void setTrackTitle(final String text) {
        // Save
        statusText = text;
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when none is stored.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            final String name = prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL when none is stored.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            final String name = prefs.getString(PREFS_PLAYLIST_MODE,
                    PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        // Index and pixel offset of the first visible row; a row scrolled 20 px off the top gives
        // top -20, which setSelectionFromTop restores exactly.
        final int index = getListView().getFirstVisiblePosition();
        final View firstListItem = getListView().getChildAt(0);
        final int top = firstListItem == null ? 0 : firstListItem.getTop();
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            final Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // Player state and current index are written only when a playlist exists;
                    // earlier values remain otherwise.
                    editor.putString(PREFS_PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service's list is the
     * same playlist.
     */
    final boolean isPlayingPlaylist() {
        boolean is = false;
        if (audioService != null && playlist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            is = playlist.isSamePlaylist(serviceList);
        }
        return is;
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean is = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            is = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return is;
    }

    /**
     * Prefers the service's now-playing text, then the local current item, then the themed
     * activity title, always as a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        Intent intent = null;
        String message = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            // The no_track placeholder is excluded so an idle service does not produce a message
            // about it.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                // Use stream title
                message = getString(R.string.listening_to, title);
            }
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                // Append URI
                if (message.length() > 0) {
                    message += " ";
                }
                message += currentItem.getUrl();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = getListeningToText(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        return intent;
    }

    /**
     * With no refresh item yet, the request is recorded in startProgressWhenActionReady, which
     * onCreateOptionsMenu and onSaveInstanceState carry forward.
     */
    private void showActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears any pending request as well, so a later menu creation does not show the spinner.
     */
    final void hideActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Updates pertinent views to reflect service state.
     */
    final void updateControls() {
        int duration;
        int position;

        // Looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Activate seeking
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Set total progress
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set current progress
                    position = audioService.getPosition();
                    // -1 from the service means no position, shown as 0:00; the duration uses the
                    // same sentinel.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules one run of progressUpdater PROGRESS_CHECK_INTERVAL_MILLISECS
                    // later, only while playing.
                    if (audioService.isPlaying()) {
                        // Check playback every second
                        seekBar.postDelayed(progressUpdater,
                                PROGRESS_CHECK_INTERVAL_MILLISECS);
                    }
                } else {
                    // Reset progress
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every update.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                /*
                 * No service, or service is not playing this list
                 */
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is put in the manager's static field before startService so the SAVE command
     * finds it.
     */
    final void savePlaylistFile() {
        final Intent saveIntent = new Intent("com.norsafen.tadarusalquran.Audio104295.PlaylistManager.action.SAVE",
                null, this, Audio104295_PlaylistManager.class);
        saveIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
                "Audio104295_playlist.json");
        // Pass the playlist to the manager through a static field
        Audio104295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Context menu group ids identify the action, and each must be distinct because
     * onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_SOUND_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_SET_SOUND_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_SET_SOUND_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_PREFETCH = 12;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE = 13;
    /**
     * History file for the share action provider's list of recent targets.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on these values.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Overwritten from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    /**
     * Delay for the progress check that updateControls schedules while playing.
     */
    static final int PROGRESS_CHECK_INTERVAL_MILLISECS = 1000;
    /**
     * Cached title view, set to null to force a lookup and title refresh.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private RefreshListStateTask refreshTask;
    /**
     * Shared with the static helpers and the package's callback classes; null until built or
     * loaded.
     */
    Playlist playlist;
    CacheStore cacheStore;
    AudioService audioService;
    private TextView totalTimeView;
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    String statusText;
    /**
     * -1 until onCreate resolves it from ActionBarThemer.
     */
    int themeId = -1;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE_AND_DATABASE = 19;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    AudioCacheService audioCacheService;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_CONTINUE = 15;
    /**
     * Preferences file holding the shuffle and repeat mode names.
     */
    private static final String PREFS = "com.norsafen.tadarusalquran.AudioActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys written by saveListState into the activity's own preferences.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private Toast toast = null;
    /**
     * Checked in onStart, onStop and playTrack to decide whether to bind or unbind.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private Audio104295AudioServiceReceiver audioServiceReceiver;
    private Audio104295SetRingtoneReceiver setRingtoneReceiver;
    boolean cacheServiceBound;
    /**
     * Enable flags checked both when the context menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection2(
            this);
    /**
     * Drives the blinking of the controls, started and stopped through the static toggle helpers.
     */
    ControlsVisibility controlsVisibility = new ControlsVisibility(new BlinkRunnable3(this));
    Runnable progressUpdater = new ProgressUpdater(this);
    /**
     * Parcelable list state kept between onRestoreInstanceState and onResume.
     */
    private Parcelable listState;
    /**
     * Refresh menu item, or null when the menu is absent or the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh item exists; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist is expandable, so the refresh item is kept in the menu.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Difference between playlist indices and list rows, added in click handlers and subtracted
     * when selecting the current track.
     */
    private int listOffset;
    private boolean playlistExpandable;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while the track info dialog content is valid; saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Dialog field values; empty or null strings hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being loaded, saved as a parcelable so an interrupted load is known
     * after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader, cancelled in onDestroy and cleared when results are shown.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Volatile so a write made on another thread is seen by differsFromLastHtml on the UI thread.
     */
    volatile String lastHtml;
    /**
     * Cleared in onCreate and after use in updateList; when true, updateList may start track 0.
     */
    boolean pendingScrollRestore;

}

/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, plus a per-track context menu for ringtone, sharing, caching and track info. The
 * playlist is either built synchronously from resource arrays or loaded and expanded
 * asynchronously by Audio104865_PlaylistManager, whose broadcasts come back through a receiver
 * registered in onStart. Playback commands go to AudioService as intents, and its state broadcasts
 * come back through another receiver. Helper objects built with a reference to this activity
 * (service connections, receivers, tasks, dialog listeners) read and write its package-private
 * fields, chiefly audioService, playlist, serviceBound and the track-info strings. onStart binds
 * both services and registers the receivers, and onStop undoes each of them and may save the
 * playlist. Shuffle and repeat modes are kept in a named SharedPreferences file, while the list
 * scroll position goes to the activity's own preferences.
 */
package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio104865 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sDebugEnabled = true;
	/**
	 * Shared by every instance; onCreate asks it with the key "list" whether the action bar's home
	 * button should act as up.
	 */
	private static HomeAsUpHelper sHelper = new HomeAsUpHelper();

	private Audio104865PlaylistManagerReceiver playlistReceiver;
	AudioCacheService audioCacheService;
	private Audio104865AudioServiceReceiver audioServiceReceiver;
	private Audio104865CacheSyncTask cacheSyncTask;
	/**
	 * Scroll offset of the track info dialog; written in onSaveInstanceState from the dialog's
	 * scroll view and read back in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings fill the sections of the track info dialog (id 2) in
	 * onPrepareDialog; each is saved in onSaveInstanceState and restored in onCreate, and an empty
	 * or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Loader for the track whose info is being fetched; onDestroy cancels it and showTrackMetadata
	 * clears it once results are delivered.
	 */
	TrackInfoLoader metadataTask;
	/**
	 * Track whose info was requested from the context menu; consumed by the progress dialog (id 3)
	 * and saved under "GettingTrackInfo", so a recreated activity resumes the request and reloads
	 * a fresh playlist.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared with a live stream's URL in isDifferentHtml; when they match, onPrepareDialog shows
	 * empty metadata instead of fetching. It is volatile so a write from another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Only while true does refreshList consider starting track 0; refreshList clears it after that
	 * check and onCreate resets it.
	 */
	boolean needsListRefresh;
	AudioService audioService;
	Playlist playlist;
	PendingRequest pendingRequest;
	/**
	 * When true the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh spinner should be shown once the options menu creates
	 * refreshMenuItem.
	 */
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean stoppedForConfigChange;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private Parcelable savedListState;
	/**
	 * Added to list positions to get playlist indices, and subtracted in goto_current_track to go
	 * back.
	 */
	private int listOffset;
	private View trackInfoView;
	private Audio104865SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once from
	 * ActionBarThemer.
	 */
	int themeIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	private Toast toast = null;
	/**
	 * serviceBound reflects the live connection; serviceBindRequested stops onStart from calling
	 * bindService again while a bind is already pending. onStop clears both together.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context menu entries and the share action; both onCreateContextMenu
	 * and onContextItemSelected check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkOn = false;
	boolean cacheServiceBound;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	/**
	 * Drives the blinking of the current time; startTimeBlinking and stopTimeBlinking start and
	 * stop it.
	 */
	ControlsVisibility progressController =
			new ControlsVisibility(new BlinkIndicatorTask(this));
	/**
	 * Posted one second ahead by updateSeekBar, and only while the service is playing.
	 */
	Runnable seekBarUpdater = new ProgressUpdateTask(this);
	/**
	 * Null while the menu is not yet created or the refresh action was removed, in which case
	 * showExpandProgress defers the spinner.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	SeekBar seekBar;

	static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Given an AudioItem, this method builds a string showing the track title, artist, etc.
	 */
	private String buildTrackTitle(AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present, and appends the URL
		// for remote items. Example: title "T", no album, artist "R", year "Y" gives "T (R, Y)";
		// if remote with URL "U", "T (R, Y) U". With no title the URL alone is used, and a null
		// item yields an empty name; the result is always wrapped by the listening_to format.
		String trackTitle = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackTitle = title;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasYear) {
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += (item.getUrl());
				}
			} else {
				String fileName = item.getUrl();
				if (fileName != null && fileName.length() > 0) {
					trackTitle += item.getUrl();
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

    /**
     * Set the item at the given index as a ringtone, notification or alarm
     * sound. Display a toast error message if that is not possible.
     * 
     * @param itemIndex - the index of the specified item.
     * @param ringtoneType - a RingtoneManager.TYPE_ constant.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        // Checks run in order (external storage mounted, playlist present, valid index, item
        // present, not a live stream, phone present for ringtones), and each failure shows its own
        // toast. On success the work goes to SetRingtoneService, whose RINGTONE_SET or ERROR
        // broadcast is received by the ringtone receiver registered in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.getTrackType().isLiveStream()) {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Load the playlist asynchronously.
	 * @param maxAgeMillis - maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to read the saved JSON playlist; the outcome arrives
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by the playlist receiver.
		Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.LOAD", null, this,
				Audio104865_PlaylistManager.class);
		// File name of the saved playlist
		serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", "Audio104865_playlist.json");
		// Automatically expire the playlist if it's older than maxAgeMillis
		serviceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist. It then
	 * restores the scroll position saved by savePlaybackPosition, and, when needsListRefresh is
	 * set, starts track 0 if the service is stopped, or paused on a different playlist.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio104865);
				setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file, separate from the named file that holds
			// the shuffle and repeat modes.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				final ListView myListView = getListView();
				myListView.setSelectionFromTop(listIndex, listTop);
			}

			if (needsListRefresh && playlist != null && audioService != null) {
				boolean playlistIsWorking = playlist.isSamePlaylist(audioService.getPlaylist());
				// A service paused on this same playlist is left alone, so returning to the list
				// does not restart from the top.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsWorking)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Fills the track info fields from an item and the stream metadata, if there is any.
	 */
	static void setTrackInfo(Audio104865 audio, AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference, so only that exact sentinel counts as
		// having no metadata. With song title "S" and item title "T", the title becomes T, two
		// line separators, then S. The Shoutcast block lists online or offline status (any nonzero
		// status is online), listeners, peak, maximum and bitrate, one per line.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			audio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
					? audio.getString(R.string.metadata_status_online)
					: audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(audio.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(audio.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(audio.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(audio.getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for tracks filled this way.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	void showTrackMetadata (AudioItem item, StreamMetadata metadata) {
		// Clears the task and pending item before posting, so a later onSaveInstanceState no
		// longer stores a pending request; the display itself happens in PlayTrackTask on the UI
		// thread.
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new PlayTrackTask(this, item, metadata));
		}
	}

	private void updateShuffleIcon(PlaylistMode shuffleMode) {
		ImageView iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				// Any other mode is shown as shuffle off.
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE, and toasts only a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist actualPlaylist = null;
		if (audioService != null) {
			actualPlaylist = audioService.getPlaylist();
		}
		if (actualPlaylist != null) {
			actualPlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				// The local list was just shuffled; the service's list is shuffled only if its
				// order differs from that, so a list already in the same order, for example the
				// same object, is not reshuffled.
				if (playlist == null || !actualPlaylist.hasSameOrder(playlist)) {
					actualPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getPlaylistMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			switch (repeatMode) {
			case OFF:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode (OFF, ONE_TRACK or ALL_TRACKS) and stores it in the preferences.
	 * 
	 * @param repeatMode
	 *          - the new repeat mode.
	 * @param toastMessage
	 *          - message to show, or null for none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Sets the service first and then the local playlist, so both agree whichever one drives
		// the next track.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing this activity's playlist; otherwise play
		// shows. When both buttons exist, exactly one is visible.
		final boolean playlistIsPlaying = (isPlaying && isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the cached copy of the given track exists.
	 */
	static boolean isCached(Audio104865 audio, String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the service gives for it.
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	boolean isDifferentHtml(String html) {
		// A null value counts as not different, and so does a value equal to lastBadHtml.
		boolean differentHtml = (html != null && !html.equals(lastBadHtml));
		return differentHtml;
	}

	/**
	 * Start playing a track by index
	 * @param index
	 */
	void playTrack(int index) {
		// Requires a list adapter, which refreshList sets. It hands the local playlist to the
		// service with autoplay off, then sends the play action carrying the index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = (AudioItem)getListAdapter().getItem(index);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Clearing the cached view makes updateSeekBar set the title again from the
				// service's now-playing text.
				trackTitleView = null;
				// Binding is needed when the connection is not yet up; once bound, the seek bar
				// can be refreshed straight away.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping its current track where possible.
	 */
	static void updateServicePlaylist(Audio104865 audio, Playlist newPlaylist) {
		// Gives a newly loaded playlist to the service while keeping its current track. It returns
		// without change only when the service's playlist matches neither the activity's playlist
		// nor the new one, and a service with no playlist simply receives the new one.
		if (audio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSamePlaylist(audio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				int trackIndex = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if it still points at the item being
				// played. Otherwise the item is found in the new list first by item equality, then
				// by URL. Example: a track at index 3 in the old list that sits at index 5 in the
				// new one makes 5 the new current index.
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
						audio.audioService.getCurrentItem())) {
					AudioItem currentItem = audio.audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.getUrl());
						}
					} else {
						trackIndex = -1;
					}
				}
				// An index of -1 or out of range leaves the new playlist's current index as it
				// was.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.setPlayerState(audio.audioService.getPlaybackState());
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.refreshPlaylist();
		}
	}

	/**
	 * One Toast is kept and its text replaced, so rapid messages update a single toast instead of
	 * queuing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// We haven't called Toast.makeText yet.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Get a string describing a type of sound: alarm, notification, or ringtone
	 * @param soundType - a constant from {@link RingtoneManager RingtoneManager.TYPE_} 
	 */
	private String getSoundTypeLabel(int soundType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String label = "";
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	final void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

	final void expandPlaylist() {
		// Builds a playlist with folder, source, modes and owner but no tracks, passes it through
		// the manager's static current playlist, and asks the service to expand it from the four
		// track resource arrays and save it afterwards. The result arrives as a PLAYLIST_EXPANDED
		// or ERROR broadcast; meanwhile the refresh spinner is shown.
		Intent playlistServiceIntent = new Intent("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio104865_PlaylistManager.class);
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		Playlist newPlaylist = playlistBuilder.setFolder("Audio104865/playlist_552920_450419_104865")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio104865_PlaylistManager.setCurrentPlaylist(newPlaylist);
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104865_track_files);
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104865_track_titles);
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104865_track_descriptions);
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104865_track_types);
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME", "Audio104865_playlist.json");
			playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistServiceIntent);
			showExpandProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void setTrackTitle(String message) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * The stored name (default OFF) is used whenever the preferences exist; an unknown stored name
	 * makes valueOf throw. Only without preferences does it fall back to the playlist, then the
	 * service, then OFF.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode pMode = null;
		SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			pMode = RepeatMode.valueOf(modeString);
		}
		if (pMode == null) {
			if (playlist != null) {
				pMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				pMode = audioService.getRepeatMode();
			} else {
				pMode = RepeatMode.OFF;
			}
		}
		return pMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as both the default and the
	 * last fallback.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode pMode = null;
		SharedPreferences settings = getSharedPreferences("com.norsafen.tadarusalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			pMode = PlaylistMode.valueOf(modeString);
		}
		if (pMode == null) {
			if (playlist != null) {
				pMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				pMode = audioService.getPlaylistMode();
			} else {
				pMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return pMode;
	}

	private void savePlaybackPosition() {
		// Stores the first visible row and its pixel offset. Example: row 12 visible at the top
		// with its top edge at -30 is restored by refreshList as setSelectionFromTop(12, -30).
		int currentPosition = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = (itemView == null) ? 0 : itemView.getTop();
		// Save the listView state (position) in SharedPreferences
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentPosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped. A
	 * true result also means audioService is non-null, which callers rely on.
	 */
	final boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playlistPlaying = true;
			}
		}
		return playlistPlaying;
	}

	static void stopTimeBlinking(Audio104865 audio) {
		// Does nothing unless both the controller and the time view exist; the view is left
		// visible so a blink cannot leave it hidden.
		if (audio.progressController != null && audio.timeCurrentView != null) {
			audio.progressController.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager system = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as no phone.
		boolean hasPhone = (system == null || system.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	private Intent createShareIntent() {
		// Text is taken first from the service's now-playing text (skipped if it is the no_track
		// string), plus the URL for remote tracks. Otherwise it comes from the local current item,
		// and if still empty from the themed app title.
		String trackTitle = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String serviceTitle = audioService.getNowPlayingText();
			if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
				trackTitle = getString(R.string.listening_to, serviceTitle);
			}
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.isRemote()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += track.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackTitle = buildTrackTitle(playlist.getCurrentItem());
		}
		if (trackTitle.length() == 0) {
			trackTitle = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return intent;
	}

	/**
	 * The menu is usually created after onCreate, so when the item is missing the request is
	 * remembered and onCreateOptionsMenu replays it.
	 */
	private void showExpandProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Looks the seek bar up if the cached reference was cleared in onStop, then shows zero
	 * progress and "0:00".
	 */
	static void resetSeekBar(Audio104865 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setTimeCurrent("0:00");
	}

	final void hideExpandProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	final void updateSeekBar() {
		// The view is looked up again on every call. The bar stays disabled unless the service
		// holds this playlist. Position and duration are in the service's units and -1 means
		// unknown, shown as 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setTimeCurrent(TimeFormatter.formatTime(currentTime));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTimeTotal(TimeFormatter.formatTime(totalTime));
					} else {
						setTimeTotal("0:00");
					}
					// The updater is scheduled only while playing, so a paused or stopped track
					// does not keep the bar refreshing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener and button state are set on every enabled refresh.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Save the playlist asynchronously
	 */
	final void savePlaylist() {
		// The playlist travels through the manager's static field, not the intent, so it must be
		// set before the service handles SAVE.
		Intent playlistServiceIntent = new Intent("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.action.SAVE", null,
				this, Audio104865_PlaylistManager.class);
		playlistServiceIntent.putExtra("com.norsafen.tadarusalquran.PlaylistManager.extra.FILENAME",
				"Audio104865_playlist.json");
		Audio104865_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistServiceIntent);
	}

	static void startTimeBlinking(Audio104865 audio) {
		if (audio.progressController != null) {
			audio.progressController.start();
		}
	}

	static void updateModeIcons(Audio104865 audio) {
		// Reads the persisted modes, so the icons match preferences even before a playlist exists.
		audio.updateShuffleIcon(audio.getPlaylistMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}

	final void notifyAdapterChanged() {
		final BaseAdapter adapter = (BaseAdapter)getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, which may finish the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play restarts from the playlist's current index (0 without a playlist) after handing the
		// playlist to the service. Pause and stop need a service, and prev and next fall back to
		// moving the local index when the service holds another playlist.
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// Without a service playing this list, only the local index moves and the
					// adapter is told so the rows redraw.
					playlist.moveToPrevious();
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
				// each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		// Item ids are list positions (see onCreateContextMenu) and group ids select the action;
		// listOffset turns a position into a playlist index. An id of -1, or an unknown group, is
		// passed to super.
		int index = item.getItemId();
		boolean handled = false;
		if (index != -1) {
			handled = true;
			index += listOffset;
			switch (item.getGroupId()) {
			// Only records the item and opens progress dialog 3; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6: // Track info
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						playlistItem.getTrackType().isLiveStream();
						pendingTrackItem = playlistItem;
						showDialog(3); // Show the progress dialog
					}
				}
				break;
			case 1: // Ringtone
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // Share
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String trackTitle = buildTrackTitle(selectedItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, ActionBarThemer.getTitle(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Groups 11 and 12 differ only in autoplay: the third download argument and the
			// AUTOPLAY extra are true for 11 and false for 12. Non-cacheable items and live
			// streams are ignored, and without a bound cache service the request is sent as a
			// DOWNLOAD intent.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUrl(), false, true);
								} else {
									Intent serviceIntent = new Intent(
											"com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
											selectedItem.getUrl());
									serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUrl(), false, false);
								} else {
									Intent serviceIntent = new Intent(
											"com.norsafen.tadarusalquran.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
											selectedItem.getUrl());
									serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUrl());
					}
				}
				break;
			// Uses the bound cache service when available, otherwise a DELETE intent.
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.getUrl());
						} else {
							Intent serviceIntent = new Intent(
									"com.norsafen.tadarusalquran.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.FROM_URI",
									selectedItem.getUrl());
							startService(serviceIntent);
						}
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause, stop and reset act on the service only when the chosen row is the current
			// track of the playlist the service is holding.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// For the current track the service seeks to 0; in both branches the cache service
			// records index 0 for the URL, and the adapter is redrawn only if something changed.
			case 18: // Reset position
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
						}
						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(playlist.getItem(index).getUrl(), 0);
							updated = true;
						}
					}
					if (updated) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the layout and controls, restores saved state, and then picks where the playlist
		// comes from. If the manager is idle, an expandable playlist is loaded from the saved file
		// and any other is built at once from the resource arrays. If the manager is busy, the
		// pending result will arrive by broadcast.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep their own view ids, which the findViewById
			// calls below rely on.
			musicControls.setInflatedId(View.NO_ID);
			View resourceView = musicControls.inflate();
			if (resourceView != null) {
				TextView textView = (TextView)resourceView.findViewById(R.id.track_title);
				if (textView != null) {
					// parseColor throws IllegalArgumentException on a bad string, which is caught
					// here.
					try {
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Setting the text color is just a graphical polish. It's OK if it fails.
					}
				}
			} else {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View clickableBox = findViewById(R.id.indicator_shuffle_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}
		clickableBox = findViewById(R.id.indicator_repeat_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActionBarThemer.getThemeIndex(this);
		}

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			ActionBarThemer.setupActionBar(actionbar, false, sHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarThemer.applyTheme(this, actionbar, themeIndex);
		}

		final ListView listView = getListView();
		// Long presses on rows call onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadBackground(backgroundImageView, getResources(), R.drawable.audio104865_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			final int frostyColor = 0x7f333333;
			backgroundFrosting.setBackgroundColor(frostyColor);
		}

		boolean restoredTrackInfo = false;
		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsListRefresh = false;

		if (!Audio104865_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio104865_track_types,
					R.array.Audio104865_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				if (showingTrackInfo || restoredTrackInfo) {
					// Track info is being shown, so don't reuse the saved playlist.
					maxAgeMillis = 0;
				} else {
					// 24 hours
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlist = playlistBuilder.setFolder("Audio104865/playlist_552920_450419_104865")
						.setTracks(this,
								R.array.Audio104865_track_files,
								R.array.Audio104865_track_titles,
								R.array.Audio104865_track_descriptions,
								R.array.Audio104865_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName()).build();

				refreshList(listView);
			}
		} else {
			// On recreation the expandable flag was already restored from the bundle, so it is
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio104865_track_types,
						R.array.Audio104865_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Re-shows the spinner when an expansion started before recreation is still running.
			if (Audio104865_PlaylistManager.isExpanding(this)) {
				showExpandProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);

		ActivityBinder.bindActivity(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each entry's id is the raw list position, and onContextItemSelected adds listOffset
		// back. This method adds groups 6, 1, 2, 3 and 4 only; a ringtone entry appears only on
		// devices with phone service.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int itemIndex = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6,
							info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(1,
								info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2,
							info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3,
							info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4,
							info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dialog ids: 0 is the about dialog, 2 the track info dialog and 3 the indeterminate progress
	 * dialog that triggers the info fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2: // Track info dialog
			// The inflated view is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new PlayerResetOnClickListener(this))
			.setOnCancelListener(new PlayerResetOnCancelListener(this));
			dialog = builder.create();
			break;
		case 3: // ProgressDialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio104865CancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater theInflater = getSupportMenuInflater();
		theInflater.inflate(R.menu.audio_list_options_menu, menu);

	    // The provider gets its share text when the menu is created, from createShareIntent at
	    // that moment.
	    if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
	            if (provider != null) {
	                provider.setShareHistoryFileName("share_history.xml");
	                provider.setShareIntent(createShareIntent());
	            }
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }

        theInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh action exists only for playlists that can be expanded, and creating it
		// replays a spinner request deferred by showExpandProgress.
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showExpandProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		// cancel(true) allows the running loader to be interrupted; clearing the fields ensures no
		// later result is matched to this instance.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		// Dropping the drawables removes the view's references to the background image.
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// List positions become playlist indices by adding listOffset; a negative result is
		// ignored.
		int playlistIndex = position + listOffset;
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		// The scroll position is saved first, so refreshList puts the list back at the same row
		// after expansion.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// isPlaylistPlaying guarantees audioService is non-null here. Without a current
				// track this falls through to the no_current_track toast.
				if (isPlaylistPlaying() && audioService.hasCurrentTrack()) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
		} // End switch statement
		// Items not handled here go to the theme handler and then to super.
		if (!handled) {
			handled = ActionBarThemer.handleMenuItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Runs on every pause, so refreshList always finds a recent position.
		savePlaybackPosition();
		stoppedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, each section (artist, album, year, Shoutcast, description) shows its
		// heading, divider and text only when its string is non-empty. For dialog 3, it starts the
		// right loader for the pending item or, without one, posts an error toast.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // Track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied later on the UI thread,
							// after the description text is set.
							scrollView.post(new Audio104865ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: // Progress Dialog
			if (pendingTrackItem != null) {
				AudioItem item = pendingTrackItem;
				// Live streams fetch stream metadata unless their URL matches lastBadHtml, in
				// which case empty metadata is shown at once.
				if (item.getTrackType().isLiveStream()) {
					if (isDifferentHtml(item.getUrl())) {
						pendingTrackItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								new PlayerErrorCallback(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(item.getUrl());
					} else {
						showTrackMetadata(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					PlayerInfoLoadedCallback callback = new PlayerInfoLoadedCallback(this, item);
					// Assets are opened from the playlist folder, or the default folder without a
					// playlist. Example: URL "track.mp3" becomes
					// "Audio104865/playlist_552920_450419_104865/track.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						boolean handled = false;
						try {
							String assetFileName = item.getUrl();
							String assetFolder = playlist != null ? playlist.getFolder() : "Audio104865/playlist_552920_450419_104865";
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFileName = assetFolder + "/" + assetFileName;
							}
							assetTask.execute(getAssets().openFd(assetFileName));
							handled = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// If the asset cannot be opened, the request is cleared and the track's
						// info is shown without loader results.
						if (!handled) {
							metadataTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ShowPlayerTrackInfoTask(this, item));
							}
						}
					} else {
						// Any non-asset track is handed to the file loader by URL.
						FileInfoTask fileTask = new FileInfoTask(callback);
						metadataTask = fileTask;
						fileTask.execute(item.getUrl());
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new PlayerInfoErrorToastTask(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check either shuffle on or shuffle off
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle on item; any repeat mode not
				// matched below checks repeat off.
				int shuffleID = R.id.shuffle_mode_off;
				PlaylistMode pMode = getPlaylistMode();
				if (pMode != PlaylistMode.SEQUENTIAL) {
					shuffleID = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = submenu.findItem(shuffleID);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		// Check repeat single or all or off
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int repeatID = R.id.repeat_mode_off;
				RepeatMode rMode = getRepeatMode();
				switch (rMode) {
				case ONE_TRACK:
					repeatID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatID = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = submenu.findItem(repeatID);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After the activity has been stopped, an expanded playlist is expanded again and a saved
		// one is reloaded if no more than 24 hours old.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio104865_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Kept until onResume applies it to the list and clears it, so it is used only once.
		savedListState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the listView state (position)
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Called only when the activity is being recreated for a configuration change.
		stoppedForConfigChange = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate or onRestoreInstanceState under the same
		// spelling, "LastBad7Html" included.
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is recorded only while the info dialog is showing and its view exists;
		// otherwise the earlier value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBarThemer.refreshTheme(getSupportActionBar(), themeIndex);

		// Binds to AudioService only when neither bound nor already binding; the connection object
		// sets audioService once connected.
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.norsafen.tadarusalquran.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.norsafen.tadarusalquran.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while not bound, since onStop unbinds it.
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so one start and one stop always pair up.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.norsafen.tadarusalquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norsafen.tadarusalquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio104865AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norsafen.tadarusalquran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio104865SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norsafen.tadarusalquran.Audio104865.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio104865PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Refreshes the bar with whatever service state is already known.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Skips saving while the manager is already saving or expanding, so two writes to the
		// playlist file do not overlap.
		if (playlistExpandable) {
			if (Audio104865_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Clearing the request flag lets the next onStart bind again.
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find the current views.
		trackTitleView = null;
		seekBar = null;
		hideExpandProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}

/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and sends playback commands to AudioService. In onStart it binds
 * AudioService and AudioCacheService and registers four local broadcast receivers; onStop unbinds
 * and unregisters them, so service state reaches the screen only between those two calls. The
 * playlist is either built at once from bundled string arrays or loaded and expanded by
 * Audio578169_PlaylistManager, whose result comes back as a broadcast and through that manager's
 * static current-playlist slot. Before most play commands the activity hands its own playlist to
 * the service, and playlist.matches() against the service playlist decides whether service
 * broadcasts and controls apply to this screen. Shuffle order and repeat mode are kept in shared
 * preferences and read back on each use, while PlaylistSyncTask reconciles per-track cache states
 * in the background once both a playlist and the cache service exist.
 */
package com.music.fayrouzmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.fayrouzmp3.Playlist.PlaybackOrder;
import com.music.fayrouzmp3.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and, through the three this
 * arguments in refreshAdapter, the item-click and context-menu listener of PlaylistAdapter.
 */
public class Audio578169
		extends AndromoActivity
		implements View.OnClickListener,
					PlaylistAdapter.OnItemClickListener,
					PlaylistAdapter.OnContextMenuCreateListener
{
	/*
	 * Settings
	 */
	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate finds this class in the activity_000_classes array; the share
	 * actions pass it to ActivityNames.getTitle for their fallback text, so a class missing from
	 * the array leaves it -1.
	 */
	int activityIndex = -1;

	/*
	 * Saved instance state keys
	 */
	private static final String SK_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Holds pendingItem as a Parcelable, so a recreated activity restarts the pending track info
	 * request in onPrepareDialog.
	 */
	private static final String SK_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Stores lastBadHtml, the stream url whose stream info request last came back null.
	 */
	private static final String SK_LAST_BAD_HTML = "LastBad7Html";
	private static final String SK_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SK_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SK_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SK_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SK_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SK_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SK_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SK_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SK_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SK_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SK_STATUS_TEXT = "StatusText";

	/*
	 * Dialogs
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for the managed showDialog/removeDialog calls: onCreateDialog builds each dialog
	 * and onPrepareDialog fills it or starts the request behind it.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/*
	 * State variables
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Pending permission request: code 1, 2 or 3 selects ringtone, notification or alarm, and the
	 * arg is the track index; -1 in both means nothing is pending. Every outcome of the permission
	 * flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * At most one sync runs at a time: startCacheSync starts a new task only when this is null or
	 * finished, and onStop cancels and clears it.
	 */
	private PlaylistSyncTask cacheSyncTask;
	/**
	 * A single Toast is reused by showToast, so rapid shuffle or repeat taps replace the message
	 * instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Starts from a fixed default and is replaced in applyToolbarColors by the toolbar text swatch
	 * or the theme palette; play, pause, title, time and active shuffle or repeat icons use it.
	 */
	private int accentColor = -536870913;
	/**
	 * Colour for inactive shuffle and repeat icons; applyToolbarColors sets it to accentColor,
	 * then tints it against the theme palette swatch when one exists.
	 */
	private int tintColor = -536870913;

	/*
	 * Track info
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the scroll view,
	 * onPrepareDialog scrolls back to it, and showTrackInfoDialog resets it to 0 for each new
	 * dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill the track info dialog; in onPrepareDialog a null or empty value
	 * hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null between the context menu choice and
	 * showTrackInfoDialog, and a non-null value saved in the bundle makes onCreate treat track
	 * info as active.
	 */
	AudioItem pendingItem;
	/**
	 * The running info request; cancelling the progress dialog or onDestroy cancels it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written from the stream info callback and read by isNotLastBadHtml, so a url that just
	 * failed is not requested again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the manager (load, expand, save) rather than being built
	 * from bundled arrays; onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainedInstance;

	/*
	 * Menu options
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when onCreateOptionsMenu removed
	 * it; startRefreshAnimation falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and survives
	 * recreation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart skips binding while either is set and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These menu flags are initialised to true and gate the ringtone, notification, alarm and
	 * share context items and the share toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; onServiceConnected and the manager receiver can replace it with the
	 * service's or the manager's object, after which both sides share one instance.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingCacheLoad;

	/**
	 * View references are looked up lazily on first use; onStop drops seekBar and trackTitleView
	 * so they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink so the current time alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the track info dialogs are shown and removed through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent; onServiceConnected or
	 * refreshAdapter consumes it and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/*
	 * Broadcast receivers
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/*
	 * Services
	 */
	private AudioService audioService;
	/**
	 * On connection it stores the service, refreshes the controls, reconciles the activity and
	 * service playlists, performs a pending autoplay and restores the shuffle and repeat icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; the reference read from it may be
			// null, which the later null checks guard.
			ServiceBinder sb = (ServiceBinder) binder;

			audioService = (AudioService) sb.serviceRef.get();
			serviceBound = true;

			// The controls are refreshed before the playlists are reconciled, so they reflect what
			// the service is doing right now.
			updatePlayerUi();

			/*
			 * Restart the infinite blink animation if necessary
			 */
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null)
			{
				// 1. Get the current service playlist
				// 2. If it's available and matches then we will use it as the activity playlist
				// 3. If it's not available then we will set the service playlist
				//    with the activity playlist

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// When the service playlist matches, the activity adopts the service's
						// object so both share the current index and state, and the adapter is
						// pointed at it.
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							// Each hand-over to the service resets queueIndex to 0 and turns off
							// resume on load; the same pair follows setPlaylist in this class's
							// other hand-overs.
							audioService.queueIndex = 0;

							audioService.setResumeOnLoad(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// A service with no playlist, or an empty one, is given the activity
						// playlist, so a later play request finds it there.
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;

						audioService.setResumeOnLoad(false);
					}

					// A pending autoplay runs here because only now does the service hold the
					// right playlist; both flags are cleared so refreshAdapter does not start the
					// track a second time.
					if (pendingAutoPlayTrack >= 0)
					{
						// AutoPlay the specified track
						playTrack(pendingAutoPlayTrack);

						pendingAutoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						// AutoPlay from beginning
						playTrack(0);

						pendingAutoPlay = false;
					}
				}
			}

			// Icons are read back from preferences, which getPlaybackOrder and getRepeatMode
			// consult first.
			updateShuffleIcon(getPlaybackOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * On connection it makes sure the cache service has the shared "audio_cache.dat" map open,
	 * asks for the older per-activity cache file to be merged, then starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder) binder;

			audioCacheService = (AudioCacheService) sb.serviceRef.get();
			cacheServiceBound = true;

			AudioCacheService service = audioCacheService;

			// Three cases: no map yet, so open the shared file; a map loaded under an empty name,
			// so open with true as the second argument; a map under another name, so register it,
			// save it, then open the shared file. A map already under "audio_cache.dat" is left
			// alone.
			if (service.cacheMap == null)
			{
				// Cache map is empty so load it
				service.openCache("audio_cache.dat", false);
			}
			else if (!"audio_cache.dat".equals(service.currentFilename))
			{
				// We need to deal with an already loaded cache map

				if (service.currentFilename == null || service.currentFilename.length() <= 0)
				{
					// The current filename is empty
					service.openCache("audio_cache.dat", true);
				}
				else
				{
					// The current filename is not empty and different from the new filename

					// 1. Register the current cache map in AudioCacheService static map
					AudioCacheService.registerMap(service.currentFilename, service.cacheMap);

					// 2. Save the current cache map
					service.saveCache(service.currentFilename);

					// 3. Load the new cache file
					service.openCache("audio_cache.dat", false);
				}
			}

			// Unless a marker records that "Audio578169_cache.dat" was not found, AudioCacheLoader
			// is started with the merge-and-delete flag to fold that file into the current cache.
			if (!AudioCacheService.hasNotFoundMarker(service, "Audio578169_cache.dat"))
			{
				if (!"Audio578169_cache.dat".equals(service.currentFilename))
				{
					// Merge cache files and delete old file when done
					Intent intent = new Intent(service, AudioCacheLoader.class);
					intent.putExtra("com.music.fayrouzmp3.extra.FILENAME", "Audio578169_cache.dat");
					intent.putExtra("com.music.fayrouzmp3.extra.MERGE_AND_DELETE", true);

					service.startService(intent);
				}
			}

			// The sync needs both the cache service and a playlist, and refreshAdapter also calls
			// it, so whichever of the two arrives last starts it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg)
		{
			// pendingCacheLoad is dropped together with the bound flag when the cache service goes
			// away.
			cacheServiceBound = false;
			pendingCacheLoad = null;
		}
	};

	/*
	 * Blinking UI indicator
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the current time between visible and invisible; startBlinking posts
			// it with the timer's delay and stopBlinking cancels it and makes the time visible
			// again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Example: title "Song", artist "A", year "1970" gives "Song (A, 1970)". A remote item adds "
	 * " and its url. An empty title gives only the url. The text is then placed in the
	 * listening_to string; no title and no url give empty text.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		// A null item skips every branch below and gives the empty string.
		String title = item != null ? item.title : null;

		String text = "";

		if (item != null)
		{
			if (title == null || title.length() == 0)
			{
				if (item.url != null && item.url.length() > 0)
				{
					text = item.url;
				}
			}
			else
			{
				text = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					// Only the parts present are listed, in artist, album, year order and
					// separated by ", "; for example album "B" with no artist and no year gives
					// "Song (B)".
					text += " (";

					if (haveArtist)
					{
						text += artist;

						if (haveAlbum)
							text += ", " + album;

						if (haveYear)
							text += ", " + year;
					}
					else if (haveAlbum)
					{
						text += album;

						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
					{
						text += year;
					}

					text += ")";
				}

				// Remote items get their url appended even when a title was built, separated by
				// one space.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.url;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string; empty text stays empty so
		// the share callers can substitute the activity title.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Request write settings permission, the user will be asked for permission in a dialog
	 * and if permission is granted the settings screen is opened.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int arg)
	{
		// Record the request for later
		pendingRequestCode = requestCode;
		// The request is recorded before asking because the result arrives later in
		// onActivityResult, which resumes it from these fields.
		pendingRequestArg = arg;

		// Get the user's confirmation first

		String message = getString(R.string.write_settings_permission_request);

		// The same listener serves both buttons: OK opens the system write settings screen, Cancel
		// and any other button drop the pending request.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Cancel the request
						pendingRequestCode = -1;
						pendingRequestArg = -1;

						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						// Allow write settings permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The screen is opened for this package with request code 50, which
						// onActivityResult checks.
						intent.setData(Uri.parse("package:com.music.fayrouzmp3"));
						startActivityForResult(intent, 50);

						break;
					}

					default:
					{
						// Cancel the request
						pendingRequestCode = -1;
						pendingRequestArg = -1;

						break;
					}
				}
			}
		};

		// Back press or touching outside the dialog also drops the pending request.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancel the request
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Below Android M no runtime grant exists for writing settings, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		// We do have permission to write settings
		return true;
	}

	/**
	 * Request storage permission, the user will be asked for permission in a dialog
	 * and if permission is granted the specified request type will be made.
	 */
	private void requestStoragePermissionAndSet(int requestCode, final int arg)
	{
		// Record the request for later
		pendingRequestCode = requestCode;
		// The pending fields are needed because the system permission result comes back to
		// onRequestPermissionsResult, which reads the track index from pendingRequestArg.
		pendingRequestArg = arg;

		// Check if we already have the proper permission

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission to access external storage
			// We need to ask the user to grant external storage permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write the file and give them a chance to cancel

				String message = getString(R.string.file_save_permission_request);

				// OK asks the system for storage permission using the recorded code; Cancel or any
				// other outcome clears the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Ask for external storage permission

								ActivityCompat.requestPermissions(Audio578169.this,
								                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                  pendingRequestCode);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Cancel the request
								pendingRequestCode = -1;
								pendingRequestArg = -1;

								break;
							}

							default:
							{
								// Cancel the request
								pendingRequestCode = -1;
								pendingRequestArg = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the request
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);

				return;
			}
			else
			{
				// Go ask for external storage permission (there is no explanation for the user)
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				return;
			}
		}

		// We have the proper permission

		// Resubmit the request (1 = ringtone, 2 = notification sound, 4 = alarm sound)
		switch (requestCode)
		{
			// With permission already granted the request runs now; codes other than 1, 2 and 3
			// run nothing but still clear the pending request below.
			case 1:
				setTrackAs(arg, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAs(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAs(arg, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Remove the pending request
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Show a dialog and wait for user response
	 * The dialog has OK and Cancel buttons
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener is attached to both buttons and tells them apart by the which argument,
		// while dismissal without a button goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);

		builder.setNegativeButton(android.R.string.cancel, clickListener);

		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Set the track at the specified index as ringtone (1), notification sound (2) or alarm sound (4).
	 */
	private void setTrackAs(int index, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone-capable device. Each failure shows its own toast and
		// returns.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;

				// An out-of-range index gives a null item and the could-not-get-item toast.
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;

				if (item != null)
				{
					if (item.streamInfo.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A device without telephony cannot take a ringtone, while notification and
					// alarm sounds are still allowed.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The actual work is done by SetRingtoneService with the item, the playlist
					// folder and the ringtone type; its outcome is broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.music.fayrouzmp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.music.fayrouzmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Get the display name of the ringtone type.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		// Maps a RingtoneManager type to its display string, for example TYPE_ALARM gives
		// alarm_sound; any type other than ringtone, notification or alarm throws
		// IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones used by the context menu. A grant runs setTrackAs with the
		// remembered track index, a denial or empty result does nothing, and other codes go to the
		// superclass; the pending request is cleared in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Remove pending request
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Handle the return from the write settings screen: resubmit the pending request when
	 * the permission was granted, otherwise drop it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission;
		// permission is checked again rather than trusting resultCode.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// We got permission

				// If needed resubmit the request
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					// The storage permission step still has to run before the track can be set, so
					// the request goes through it instead of straight to setTrackAs.
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				// We didn't get permission

				// Remove pending request
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager service to load the saved playlist file with the given maximum age; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// expandPlaylist.
		Intent intent = new Intent("com.music.fayrouzmp3.Audio578169.PlaylistManager.action.LOAD", null, this, Audio578169_PlaylistManager.class);

		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.FILENAME", "Audio578169_playlist.json");
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.music.fayrouzmp3.Audio578169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578169_PlaylistManager.class);

		// The manager reads the playlist skeleton from its static slot, so key, mode, order,
		// repeat mode and owner are set there before the service is started.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio578169/playlist_1018520_855799_578169";
		builder.mode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio578169_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource arrays are parallel, one entry per track: files, titles, descriptions
		// and types.
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578169_track_files);
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578169_track_titles);
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578169_track_descriptions);
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578169_track_types);

		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.FILENAME", "Audio578169_playlist.json");
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in the
		// receiver.
		startRefreshAnimation();
	}

	/**
	 * Send a save intent to the playlist manager with the current activity playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.music.fayrouzmp3.Audio578169.PlaylistManager.action.SAVE", null, this, Audio578169_PlaylistManager.class);
		intent.putExtra("com.music.fayrouzmp3.PlaylistManager.extra.FILENAME", "Audio578169_playlist.json");

		// The manager takes the playlist from its static slot, so it must be set before the save
		// intent is started.
		Audio578169_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Refresh the playlist adapter and put the RecyclerView back to the saved position.
	 * Start a pending autoplay request if necessary.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later refreshes only swap its playlist so the RecyclerView
		// keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Put the list back to the previous position

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex was written by saveListPosition in the activity-private preferences; 0 is
			// used when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// AutoPlay particular track if necessary

		if (playlist != null && audioService != null)
		{
			// Autoplay runs only when a playlist and the service both exist; otherwise the request
			// stays pending for onServiceConnected.
			boolean servicePlaylistMatches = false;

			if (pendingAutoPlayTrack >= 0)
			{
				// AutoPlay the specified track
				servicePlaylistMatches = playlist.matches(audioService.getPlaylist());

				// Plays when the service reports started, or when it is paused on a different
				// playlist; paused on this same playlist, the request is dropped without playing
				// so the paused track is not replaced.
				if (audioService.isStarted() || (audioService.isPaused() && !servicePlaylistMatches))
				{
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				// AutoPlay from beginning
				servicePlaylistMatches = playlist.matches(audioService.getPlaylist());

				if (audioService.isStarted() || (audioService.isPaused() && !servicePlaylistMatches))
				{
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}

		// A new playlist means the cache states need reconciling again.
		startCacheSync();
	}

	/**
	 * Start the cache state synchronization once the cache service is bound and the list shows a
	 * playlist, unless one is still running.
	 */
	private void startCacheSync()
	{
		// The status check prevents a second sync while one is pending or running.
		if (audioCacheService != null && playlist != null
				&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheSyncTask = new PlaylistSyncTask();
			// The task reads the activity's fields directly from its background thread instead of
			// copying them.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Save the current RecyclerView position and playlist state.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; RecyclerView.NO_POSITION, for example with an
			// empty list or no row fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Player state name and current index are saved next to the list position
						// in the same activity-private preferences.
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is stored before onPause
					// returns.
					e.commit();
				}
			}
		}
	}

	/**
	 * Return true if the current activity playlist is playing, false otherwise.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// The main gate of this class: controls, receivers and seeking act on the service only
		// when its playlist matches this one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity-private preferences used for the list position.
		return getSharedPreferences("com.music.fayrouzmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getEventName()
	{
		// Returns a constant; the callers in this class discard the result.
		return "audio_event";
	}

	/**
	 * Return true if the cached file exists on the storage.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		// False without a bound cache service or with a null or empty name; otherwise the path
		// comes from the cache service and must exist on storage.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Save the specified playback order in the preferences file.
	 * Update the current activity playlist and the playlist used by the service.
	 */
	private void updatePlaylistMode(PlaybackOrder order, String message)
	{
		if (playlist != null)
		{
			// Choosing SHUFFLE always reshuffles the activity playlist, even when it was already
			// shuffled.
			playlist.playbackOrder = order;

			if (order == PlaybackOrder.SHUFFLE)
			{
				// Generate shuffled indexes
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;

			if (order == PlaybackOrder.SHUFFLE)
			{
				// Start with the current playlist shuffled indexes if possible
				// This way the current playlist shuffled indexes will remain unchanged

				boolean foundIndexes = false;

				if (playlist != null)
				{
					if (playlist.shuffledItems != null)
					{
						// The activity's shuffled order is copied when the service has no items or
						// both lists have the same size, so both step through the same order; for
						// example 10 and 10 items copy, while 10 against 12 falls back to a
						// separate service shuffle.
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size())
						{
							// We can use the activity playlist shuffle order
							servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
							foundIndexes = true;
						}
					}
				}

				if (!foundIndexes)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle icon state
		updateShuffleIcon(order);

		// Save the order value in preferences for future use
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				// Stored by enum name; getPlaybackOrder converts it back with valueOf.
				e.putString("PLAYLIST_MODE", order.name());
				e.commit();
			}
		}

		// Tell the user what is going on
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Set the appropriate shuffle icon, depending on the specified playback order.
	 */
	private void updateShuffleIcon(PlaybackOrder order)
	{
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon == null)
			return;

		// SEQUENTIAL and any other order reset the drawable and use the tint colour; SHUFFLE only
		// switches the filter to the accent colour and keeps the current drawable.
		switch (order)
		{
			case SEQUENTIAL:
			{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE:
			{
				shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
			{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Get the current repeat mode, which can be OFF, ONE_TRACK, ALL_TRACKS.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// getString falls back to OFF's name when the key is missing, so the playlist and
			// service fallbacks below are reached only when getPrefs returns null.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Set the specified repeat mode in the activity playlist and the playlist
	 * used by the service.
	 *
	 * @param mode The RepeatMode.OFF, RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS
	 * @param message String to display using the modal Toast
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The mode goes to the service, the activity playlist, the icon and preferences, and
		// preferences are what getRepeatMode reads first afterwards.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// Update the repeat icon state
		updateRepeatIcon(mode);

		// Save the repeat mode in preferences for future use
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		// Tell the user what is going on
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Set the appropriate repeat icon, depending on the specified repeat mode.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon == null)
			return;

		switch (mode)
		{
			case OFF:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			// ONE_TRACK is the only mode with its own drawable; ALL_TRACKS differs from OFF only
			// by the accent colour.
			case ONE_TRACK:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Apply the colors of the Material palette to the corresponding views.
	 */
	private void applyToolbarColors(int toolbarSwatch)
	{
		// Create accent color

		if (toolbarSwatch == -1)
		{
			// No accent color was specified so we can use the theme provided one, if any
			int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

			// With no text swatch (-1) the accent comes from the theme's toolbar palette when one
			// is set; otherwise the previous accentColor is kept.
			if (paletteTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, paletteTheme));
			}
		}
		else
		{
			// Accent swatch is specified so use that
			accentColor = toolbarSwatch;
		}

		// Create a tinted color version
		tintColor = accentColor;

		// The tint starts as a copy of the accent and is recomputed against the palette swatch
		// when the theme defines one.
		int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

		if (paletteTheme != 0)
		{
			tintColor = ThemeUtils.getTintedColor(ThemeUtils.getSwatch(this, paletteTheme), accentColor);
		}

		// Apply colors

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			// Note: The color will be replaced by accentColor if shuffle is on
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// Note: The color will be replaced by accentColor if repeat is on
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(accentColor);
	}

	/**
	 * Show a modal Toast message on the display with a duration of Toast.LENGTH_SHORT
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once with empty text and then reused through setText.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Update the title of the current track.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons see the latest text.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Update the current time (counting up information).
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Update the total time.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Update the appearance and status of controls. This function is called from the activity's onStart() and
	 * onServiceConnected() callbacks and when receiving state changed intents from the audio service.
	 *
	 * Update the UI elements with the type of info we want to show, set the visibility and status of the button
	 * elements, initialize the seekbar.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Controls are enabled only when the service plays this playlist; otherwise everything
			// is reset to the no-track state below.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// We have a track so show the current track info

					seekBar.setMax(audioService.getDuration());

					// The title is replaced with the service's current title only when no view is
					// cached yet, no text has been set, or the placeholder is shown, so error or
					// now-playing text already displayed is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());

					// Show the current play time and the total play time

					int position = audioService.getPosition();
					// A position of -1 means the service reports none, and the display falls back
					// to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second progressUpdater loop only while playing; the loop
					// stops itself when playback stops.
					if (audioService.isPlaying())
					{
						// Start the progress bar update cycle
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// We don't have a track so initialize the seekbar with 0 progress
					seekBar.setProgress(0);
				}

				// Dragging seeks the service only when it plays this playlist, while the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seek(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{ }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{ }
				});

				// Reached only with a non-null audioService, since the branch requires it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled state: progress and times reset, title set to no_track, blinking
				// stopped, and the rows redrawn so no track shows as playing.
				seekBar.setEnabled(false);

				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button replaces play only when the service is playing this playlist; in every
		// other case play is shown and pause hidden.
		boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			BlinkTimer timer = blinkTimer;

			// The running flag keeps a second call from posting the blink task twice.
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.task, timer.delay);
				timer.running = true;
			}
		}
	}

	private void stopBlinking()
	{
		// Nothing happens while currentTimeView has not been looked up yet.
		if (blinkTimer != null && currentTimeView != null)
		{
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;

			// Make sure the current time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater also ends when the service reference has been cleared.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Reposts itself every second only while playing, so a pause or stop ends the
				// loop.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);    // 1 sec
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		// Play hands the activity playlist to the service first, then starts the service's play
		// action for the current index, or 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			// Use the activity playlist each time we play
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// PLAYER_TYPE is passed as 0 here, as in the other play intents of this class.
			intent.putExtra("com.music.fayrouzmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.music.fayrouzmp3.extra.PLAYER_TYPE", 0);

			startService(intent);

			// Both results are discarded.
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Play the previous track in the playlist
			// Do not use the previous action if the service is not playing this playlist
			if (isPlayingCurrentPlaylist())
			{
				// When the service plays this playlist, previous and next go through the service's
				// actions; otherwise only the activity playlist's selection moves and the rows are
				// redrawn.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					// Moves the selection without starting playback.
					playlist.playPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Play the next track in the playlist
			// Do not use the next action if the service is not playing this playlist
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					// A MANUAL advance moves the selection to the next track without playing it.
					playlist.advance(Playlist.Advance.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Change the shuffle status
			PlaybackOrder order = getPlaybackOrder();

			// Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
			// between the two.
			if (order == PlaybackOrder.SEQUENTIAL)
				updatePlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				updatePlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Change the repeat mode

			RepeatMode repeatMode = getRepeatMode();

			// Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
			switch (repeatMode)
			{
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio578169_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the same activity_000_classes array that onCreate searches
		// for activityIndex.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Return true if the parent is reachable, false otherwise.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch)
	{
		// Apply colors to UI elements as appropriate

		if (backgroundSwatch != -1)
		{
			// A background swatch is available

			toolbarColor = backgroundSwatch;

			// This LinearLayout contains the status and the play and pause buttons
			LinearLayout topControls = findViewById(R.id.music_controls);
			// The control bar takes the toolbar background swatch when one is available.
			if (topControls != null)
				topControls.setBackgroundColor(toolbarColor);
		}

		// The text swatch becomes the accent; -1 makes applyToolbarColors use the theme palette.
		applyToolbarColors(textSwatch);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// First of all, call the super's implementation
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Show the title in the toolbar
		setToolbarTitle(R.string.Audio578169_activity_title);

		// Get references to views
		ViewStub musicControls = findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			// Inflate the layout resource from the layout stub
			musicControls.setLayoutResource(R.layout.music_controls);

			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			musicControls.setInflatedId(ViewStub.NO_ID);

			View musicControlsInflated = musicControls.inflate();

			// If inflation yields nothing, the stub is hidden.
			if (musicControlsInflated == null)
			{
				// Inflation failed
				// Make the view stub invisible
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain the recycler; the following calls use it without a null check.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The array holds names without the package; for example "Audio578169" matches
		// com.music.fayrouzmp3.Audio578169, and its position becomes activityIndex, with -1 when
		// absent.
		if (activityIndex == -1)
		{
			// Get the class names array and look in it
			String[] array = getResources().getStringArray(R.array.activity_000_classes);

			String thisClass = getClass().getName();
			String packagePrefix = getPackageName() + ".";

			int index = -1;

			int i = 0;
			for (String className : array)
			{
				if (thisClass.equals(packagePrefix + className))
				{
					// This is the activity
					index = i;
					break;
				}

				i++;
			}

			activityIndex = index;
		}

		// True when the track info dialog is showing or being prepared
		boolean trackInfoActive = false;

		// Handle the saved bundle first, it overrides

		if (savedInstanceState != null)
		{
			// We're being re-initialized after being destroyed

			// Check the track info saved states and initialize accordingly
			showingTrackInfo = savedInstanceState.getBoolean(SK_SHOWING_TRACK_INFO);
			// A restored pendingItem also counts as active track info, which affects the load age
			// chosen below.
			trackInfoActive = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SK_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(SK_GETTING_TRACK_INFO);

			if (pendingItem != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString(SK_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SK_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SK_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SK_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SK_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SK_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SK_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SK_STATUS_TEXT);
			// The restored status text is shown at once instead of waiting for the service.
			if (statusText != null)
				setTrackTitle(statusText);

			// These flags come back from the bundle so a recreated activity keeps its refresh item
			// and spinner state.
			startProgressWhenReady = savedInstanceState.getBoolean(SK_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SK_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SK_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra is read on every creation; -1 means no autoplay request.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// When the manager is already loading, no second load starts; its broadcast reaches the
		// receiver registered in onStart.
		if (!Audio578169_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			// Expandable playlists load asynchronously and the menu keeps its refresh item; the
			// result arrives in PlaylistManagerReceiver.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				/*
				 * Load the playlist asynchronously
				 */
				long maxAge = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;
				// 0 is passed instead of one day while track info is showing or being fetched.
				loadPlaylist(maxAge);
			}
			else
			{
				// A bundled playlist is built synchronously from the resource arrays and shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio578169/playlist_1018520_855799_578169";
				builder.expandState = Playlist.PlaylistExpander.ExpandState.BUNDLED;

				Resources res = getResources();
				builder.setTracks(
						res.getStringArray(R.array.Audio578169_track_files),
						res.getStringArray(R.array.Audio578169_track_titles),
						res.getStringArray(R.array.Audio578169_track_descriptions),
						res.getStringArray(R.array.Audio578169_track_types));

				builder.mode = Playlist.ExpandMode.AUTOMATIC;
				builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags; after recreation the values from the
				// bundle are kept.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// An expand already in progress gets its spinner back.
			if (Audio578169_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// The ad goes into contentAdLayout; onDelayedAdLoad repeats the insert.
		AdHelper.insertAd(this, layout);

		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		// Rotation is read only when a default display is returned.
		if (display != null)
			rotation = display.getRotation();

		// Initial colours come from the theme until onToolbarSwatchReady supplies swatches.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Inserts the ad again once delayed loading is signalled.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.insertAd(this, layout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save track info state variables
		if (pendingItem != null)
			outState.putParcelable(SK_GETTING_TRACK_INFO, pendingItem);

		// lastBadHtml and showingTrackInfo are always written; pendingItem above is written only
		// when set, so its absence restores as null.
		outState.putString(SK_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SK_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read only when the track info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SK_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SK_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SK_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SK_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SK_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SK_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SK_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save menu option states
		outState.putBoolean(SK_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SK_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SK_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SK_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playlist state are saved each time the activity leaves the
		// foreground.
		saveListPosition();

		retainedInstance = false;
	}

	@Override
	protected void onStart()
	{
		// Bind to the audio service and register the broadcast receivers
		super.onStart();

		// The player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are cleared only in onStop, which also unbinds a bind that has not completed.
		if (!serviceBound && !serviceBinding)
		{
			// Marked before bindService so a repeated onStart does not bind again before the
			// connection arrives.
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the service if needed; the START action and player type
			// extra travel with the bind intent.
			Intent intent = new Intent("com.music.fayrouzmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.fayrouzmp3.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service bind is guarded only by the bound flag set in its onServiceConnected.
		if (!cacheServiceBound)
		{
			Intent intent = new Intent("com.music.fayrouzmp3.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Create the broadcast receivers if necessary

		if (audioServiceReceiver == null)
		{
			// The audio service receiver listens for state, now-playing text, position, track
			// change and error broadcasts.
			IntentFilter intentFilter = new IntentFilter("com.music.fayrouzmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.music.fayrouzmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.music.fayrouzmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.music.fayrouzmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.music.fayrouzmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.music.fayrouzmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.fayrouzmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Runs before either service connects, so it usually shows the disabled no-track state
		// until onServiceConnected refreshes it.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		// Unbind from services and unregister receivers
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio578169_PlaylistManager.isSaving(this))
		{
			// Save the playlist asynchronously
			savePlaylist();
		}

		// The running cache sync is cancelled so it stops touching the activity after stop.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, which is why serviceBinding counts here.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so updatePlayerUi and setTrackTitle look them up again on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and the pending start flag as well.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running info request is cancelled so its callback does not act after the activity is
		// gone.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's stored status decides: EXPANDED expands again and
		// returns, SAVED reloads with a one-day limit, any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.onRestart();

			PlaylistStatus status = Audio578169_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// Retained instances -----------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here on configuration change and cleared in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Dialogs ----------------------------------------------

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView)
				              .setPositiveButton(android.R.string.ok, clickListener)
				              .setOnCancelListener(cancelListener)
				              .create();
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				// Cancelling the progress dialog cancels the running request, forgets the item and
				// removes the dialog so the next request gets a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;

							pendingItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each of the five sections follows one rule: with text, the heading, line and
				// text are shown; without it, all three are hidden. The title always shows, with
				// track_has_no_title as fallback.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView;

					titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingTextView != null)
							artistHeadingTextView.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingTextView != null)
							artistHeadingTextView.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingTextView != null)
							albumHeadingTextView.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingTextView != null)
							albumHeadingTextView.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingTextView != null)
							yearHeadingTextView.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingTextView != null)
							yearHeadingTextView.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingTextView != null)
							shoutcastHeadingTextView.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingTextView != null)
							shoutcastHeadingTextView.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingTextView != null)
							descriptionHeadingTextView.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the text height
							// is known.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingTextView != null)
							descriptionHeadingTextView.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				// Starts the request that fills the dialog, chosen by item type: a live stream
				// gets its stream info, an asset has its file metadata read, any other item is
				// read from its url. Every result goes to showTrackInfoDialog.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.streamInfo.isLiveStream())
					{
						// A url that failed last time is not requested again; the dialog opens
						// with empty stream info instead.
						if (isNotLastBadHtml(item.url))
						{
							pendingItem = item;

							// Retrieve the live stream info, remember the url when it fails
							ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(ShoutcastInfo info)
								{
									// A null result marks this url as bad, so the next request for
									// it skips the network.
									if (info == null)
										lastBadHtml = item.url;

									showTrackInfoDialog(item, info);
								}
							});

							pendingTask = task;
							task.execute(item.url);
							return;
						}

						// Show the track info without the live stream info
						showTrackInfoDialog(item, ShoutcastInfo.empty());
						return;
					}

					// Kept so a recreation during the request can restart it from the bundle.
					pendingItem = item;

					TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(ShoutcastInfo info)
						{
							showTrackInfoDialog(item, info);
						}
					};

					// Assets are opened through the AssetManager, so a file descriptor is passed
					// to the task instead of a url.
					if (item.isAsset())
					{
						// Read the metadata from the asset file
						AssetMetadataTask task = new AssetMetadataTask(metadataListener);
						pendingTask = task;

						try
						{
							String fileName = item.url;
							if (playlist != null)
							{
								// The playlist folder prefixes asset names; for example folder
								// "music" and url "a.mp3" give "music/a.mp3".
								if (playlist.folder != null && !"".equals(playlist.folder))
								{
									fileName = playlist.folder + "/" + fileName;
								}
							}

							AssetFileDescriptor fileDescr = getAssets().openFd(fileName);
							task.execute(fileDescr);
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog opens with null info, so only the item's own title and
							// description show.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialog(item, null);
									}
								});
							}

							return;
						}
					}

					RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
					pendingTask = task;
					task.execute(item.url);
					return;
				}

				// With no item there is nothing to fetch; the removal is posted so it runs after
				// onPrepareDialog returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}

				break;
			}
		}
	}

	private boolean isNotLastBadHtml(String url)
	{
		// False for a null url; otherwise true unless the url equals lastBadHtml, so with
		// lastBadHtml "x" the url "x" gives false and "y" gives true.
		boolean result = false;

		if (url != null)
		{
			if (!url.equals(lastBadHtml))
				result = true;
		}

		return result;
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		// The pending fields are cleared at once so a saved state taken now does not restart the
		// request.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Stream details are used only for info that is neither null nor
					// ShoutcastInfo.empty(); otherwise only the item title shows and the stream
					// section is hidden.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String eol = System.getProperty("line.separator");

						// The song title from the stream goes under the item title after a blank
						// line.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online.
						String status = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);

						// The stream section holds five lines: status, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
								status
										+ eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
										+ eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ eol + getString(R.string.metadata_max_listeners, info.maxListeners)
										+ eol + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so those sections stay hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// The flag is set before showDialog because onPrepareDialog fills the view
					// only when it is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	// Audio service receiver -------------------------------

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts from the service are ignored while it plays another playlist, so they
			// cannot change this screen.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.music.fayrouzmp3.broadcast.STATE_CHANGED".equals(action))
			{
				// The state can be one of STOPPED, PREPARING, PLAYING, PAUSED

				String stateText = intent.getStringExtra("com.music.fayrouzmp3.extra.STATE");

				// valueOf needs the extra to hold a PlayerState name; a missing or unknown value
				// throws.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

				switch (state)
				{
					case Preparing:
					{
						// Show whatever text corresponds to preparing
						if (audioService != null)
							setTrackTitle(audioService.getCurrentTitle());

						// Preparing already shows the pause button and resets progress and time to
						// zero.
						updatePlayPauseButtons(true);

						// Disable the infinite animation
						stopBlinking();

						// Set SeekBar to initial position
						if (seekBar != null)
							seekBar.setProgress(0);

						// Set time to 0
						setCurrentTime("0:00");

						break;
					}

					case Playing:
					{
						// Playing refreshes the whole UI, which also restarts the progress loop.
						updatePlayerUi();
						updatePlayPauseButtons(true);

						// Disable the infinite animation
						stopBlinking();

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						// Enable the infinite animation
						startBlinking();

						break;
					}

					case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before reset.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// On stop the title is cleared unless the no_track placeholder is shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.music.fayrouzmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Update the seek bar
					int seekPosition = intent.getIntExtra("com.music.fayrouzmp3.extra.SEEK_POSITION", 0);

					// Position broadcasts move the bar and label without seeking.
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.music.fayrouzmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.music.fayrouzmp3.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder; while the service is stopped, text arriving
				// when something other than the placeholder is shown is replaced by an empty
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

				return;
			}

			if ("com.music.fayrouzmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// A new track started playing

				return;
			}

			// An error message replaces the title; a null message leaves it unchanged.
			if ("com.music.fayrouzmp3.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.music.fayrouzmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// ---------------------------------------------

	/**
	 * The audio cache service receiver redraws the list on each cache state change, so that the
	 * rows show their cache states.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Redraws the rows on any cache status broadcast, so each row shows its current cache
			// state.
			if (recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The set ringtone receiver is associated with the service used to set ringtones.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone has been set
			}
			else if ("com.music.fayrouzmp3.SetRingtoneService.ERROR".equals(action))
			{
				// Ringtone could not be set
			}
		}
	}

	/**
	 * The playlist manager receiver is associated with the service used to load, expand and save the playlist.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A playlist was successfully loaded

				boolean isPlayingCurrentPlaylist = false;

				// Computed before the playlist is replaced; a service with no playlist counts as
				// playing this one, so it receives the loaded playlist below.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlayingCurrentPlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getPlaybackOrder();

				// The manager hands the result back through its static slot; a null slot leaves
				// the current playlist untouched.
				Playlist managerPlaylist = Audio578169_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;

					// Preferences override the order and repeat mode stored with the loaded
					// playlist.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// We need to synchronize the activity and the service playlist states
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getPlaybackOrder());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist
					savePlaylist();

					// Set again only when the service was playing this playlist or had none, as
					// found before the replacement.
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					// The UI and blinking are refreshed against the new playlist.
					updatePlayerUi();

					// Restart the infinite blink animation if necessary
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded, we need to expand it

				expandPlaylist();
			}
			else if ("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// A playlist was successfully expanded

				boolean isPlayingCurrentPlaylist = false;

				// Same steps as a load, without the save.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlayingCurrentPlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist managerPlaylist = Audio578169_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// We need to synchronize the activity and the service playlist states
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getPlaybackOrder());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// A playlist was successfully saved
			}
			else if ("com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An error occurred in the playlist manager, only an expand error
				// needs to stop the refresh animation

				String state = intent.getStringExtra("com.music.fayrouzmp3.PlaylistManager.extra.STATUS");

				// The status extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
				// while loading and saving errors are ignored.
				if (state != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(state);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hand the specified playlist to the service. When the service plays a different playlist
	 * that matches the specified one, the current track of the service is selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; a service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareMerge();

				// The activity playlist counts as the same as the service's when it is that object
				// or equal in every listed field, and then no index search is needed.
				boolean samePlaylist = true;

				if (playlist != servicePlaylist)
				{
					Playlist other = playlist;

					if (other == null
							|| !ObjectUtils.equal(servicePlaylist.expandMode, other.expandMode)
							|| !ObjectUtils.equal(servicePlaylist.playlistId, other.playlistId)
							|| !ObjectUtils.equal(servicePlaylist.ownerClassName, other.ownerClassName)
							|| !ObjectUtils.equal(servicePlaylist.folder, other.folder)
							|| !ObjectUtils.equal(servicePlaylist.playbackOrder, other.playbackOrder)
							|| !ObjectUtils.equal(servicePlaylist.currentIndex, other.currentIndex)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.expandState, other.expandState)
							|| !ObjectUtils.equal(servicePlaylist.items, other.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffledItems, other.shuffledItems))
					{
						samePlaylist = false;
					}
				}

				if (!samePlaylist)
				{
					// A service playlist that does not match the new one is left in place, and the
					// new playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service's index is kept when it points at the item the service is
					// playing; otherwise the item is searched in the new playlist, first by
					// equals, then by url ignoring case.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						index = -1;

						if (serviceAudioItem != null)
						{
							// Look for the service item in the new playlist
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (serviceAudioItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}

							if (index == -1)
							{
								// When the service item is not found try finding it by url
								String serviceUrl = serviceAudioItem.url;
								// For example, a service item with url "A.mp3" matches a new item
								// "a.mp3" when no equal item exists.
								if (newPlaylist.items != null && serviceUrl != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (serviceUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// An index that is not valid, for example -1 when nothing was found, leaves
					// the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's player state so rows show the right state.
				newPlaylist.playerState = audioService.getState();
			}

			// queueIndex is reset to 0 with each hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	// ------------------------------------------------------

	@Override
	public void onItemClicked(int index)
	{
		// Negative positions from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Transmit an intent to the audio service in order to play the track at the specified index.
	 * Update the tracked track index in the playlist.
	 */
	private void playTrack(int trackIndex)
	{
		// Update the activity track index

		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The item is taken from the adapter's playlist, and nothing is sent when it has none or
		// the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audio = null;
		if (adapter != null && adapter.playlist != null)
		{
			audio = adapter.playlist.getItem(trackIndex);
		}

		// The activity index is already updated above, so the selection moves even when no play
		// command can be sent.
		if (audio != null && audioService != null)
		{
			// Use the activity playlist each time we start playing a new track
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setResumeOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.fayrouzmp3.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Dropping the title view lets updatePlayerUi overwrite the old title with the new
			// track's.
			trackTitleView = null;

			// An unbound service is bound with the play intent so onServiceConnected refreshes the
			// UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition)
	{
		// Menu group ids run from Menu.FIRST to Menu.FIRST + 5 and each item id is the track
		// position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(adapterPosition))
		{
			AudioItem item = playlist.getItem(adapterPosition);

			String title;

			if (item != null)
			{
				title = item.title;

				contextMenu.setHeaderTitle(title);
				// Track info is offered only when the item exists; the other items appear for any
				// valid position.
				contextMenu.add(Menu.FIRST + 5, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item appears only on devices with telephony.
			if (ringtoneMenuEnabled && hasPhoneService())
				contextMenu.add(Menu.FIRST, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				contextMenu.add(Menu.FIRST + 1, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				contextMenu.add(Menu.FIRST + 2, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				contextMenu.add(Menu.FIRST + 3, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Audio item index is the menu item identifier
		final int index = item.getItemId();

		// An id of -1 carries no track index, so the superclass handles it.
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Track info stores the item and opens the progress dialog; onPrepareDialog then starts
		// the request.
		if (groupId == Menu.FIRST + 5)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					pendingItem = audioItem;

					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case Menu.FIRST:
			{
				if (ringtoneMenuEnabled)
				{
					// Ringtone, notification and alarm first need write settings access, then
					// storage access, using codes 1, 2 and 3.
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}

					return true;
				}

				break;
			}

			case Menu.FIRST + 1:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}

					return true;
				}

				break;
			}

			case Menu.FIRST + 2:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}

					return true;
				}

				break;
			}

			case Menu.FIRST + 3:
			{
				if (shareMenuEnabled)
				{
					// Sharing sends plain text built by formatNowPlaying.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							String newText = formatNowPlaying(audioItem);

							// Empty text falls back to listening_to with the activity title.
							if (newText.length() == 0)
								newText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, newText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);

						return true;
					}
				}

				break;
			}

			default:
			{
				// Groups 11 to 19 act on the track's cache and playback; unknown groups go to the
				// superclass.
				switch (groupId)
				{
					// Download and cache item, play after download
					case 11:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLiveStream())
							{
								// Create an intent that loads the playlist and then starts playing the track

								int requestCode = RequestCodeGenerator.next();

								// Each request code comes from RequestCodeGenerator so separate
								// PendingIntents are not merged.
								Playlist cacheDownloadPlaylist = playlist;
								String extraTitle = audioItem.title;

								// The play intent carries the track index, playlist id and manager
								// prefix so the service can find the playlist after the download.
								Intent extraIntent = new Intent("com.music.fayrouzmp3.audio.action.PLAY", null, this, AudioService.class);

								extraIntent.putExtra("com.music.fayrouzmp3.extra.TRACK_INDEX", index);
								extraIntent.putExtra("com.music.fayrouzmp3.extra.PLAYER_TYPE", 0);

								if (cacheDownloadPlaylist != null)
								{
									extraIntent.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_ID", cacheDownloadPlaylist.playlistId);
								}

								extraIntent.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio578169_PlaylistManager.getPrefix());

								if (extraTitle != null && !extraTitle.isEmpty())
									extraIntent.putExtra("com.music.fayrouzmp3.extra.TITLE", extraTitle);

								// A load PendingIntent rides along so the service can reload the
								// saved playlist before playing.
								Intent loadIntent = Audio578169_PlaylistManager.createLoadIntent(this, "Audio578169_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);

								extraIntent.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, extraIntent, 0);

								// Start the download
								if (pendingIntent != null)
								{
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent with the autoplay PendingIntent starts it.
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.url, false, true, pendingIntent);
									}
									else
									{
										Intent downloadIntent = new Intent("com.music.fayrouzmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.music.fayrouzmp3.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.music.fayrouzmp3.extra.AUTOPLAY_INTENT", pendingIntent);

										startService(downloadIntent);
									}

									// Breaking here leads to the analytics calls and true below.
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

								return true;
							}
						}

						return true;
					}

					// Download and cache only
					case 12:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							// Only cacheable items that are not live streams are queued; any other
							// item returns true without action.
							if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(audioItem.url);
									return true;
								}

								Intent downloadIntent = new Intent("com.music.fayrouzmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.music.fayrouzmp3.extra.AUTOPLAY", false);

								startService(downloadIntent);

								return true;
							}
						}

						return true;
					}

					// Cancel a queued or running download
					case 13:
					{
						// A cancel is sent only for QUEUED or DOWNLOADING items, to FileDownloader
						// with the url, a timestamp and the current cache file name.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								AudioCacheService service = audioCacheService;
								String url = audioItem.url;

								if (service.cacheMap != null && url != null && url.length() > 0)
								{
									CacheItem.CacheState status = service.cacheMap.getStatus(url);

									if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
									{
										Intent cancelIntent = new Intent("com.music.fayrouzmp3.FileDownloader.action.CANCEL",
												null, service.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", url);
										cancelIntent.putExtra("com.music.fayrouzmp3.extra.TIMESTAMP", System.currentTimeMillis());
										cancelIntent.putExtra("com.music.fayrouzmp3.extra.AUDIO_CACHE_FILENAME", service.currentFilename);

										service.startService(cancelIntent);

										return true;
									}
								}
							}
						}

						return true;
					}

					// Play
					case 14:
					case 15:
					{
						// Both play groups start the track and then fall through to the analytics
						// calls.
						playTrack(index);

						break;
					}

					// Pause
					case 16:
					{
						// Pause and stop act only when the service plays this playlist and the
						// index is playable.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(index))
						{
							audioService.queueIndex = 0;
							audioService.setResumeOnLoad(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}

						return true;
					}

					// Stop
					case 17:
					{
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(index))
						{
							audioService.queueIndex = 0;
							audioService.setResumeOnLoad(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}

						return true;
					}

					// Seek to beginning
					case 18:
					{
						// Seeking to the start also resets the cached progress; for a track the
						// service is not playing only the cached progress is reset.
						boolean needRefresh = false;

						if (audioService != null && playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(index))
							{
								audioService.queueIndex = 0;
								audioService.setResumeOnLoad(false);
								audioService.seek(0);

								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getItemUrl(index), 0);

								needRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUrl(index), 0);
								needRefresh = true;
							}

							if (needRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}

						return true;
					}

					// Delete the cached file
					case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								// Deletion goes through the bound cache service when available,
								// otherwise through a DELETE intent.
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(audioItem.url);
									return true;
								}

								Intent deleteIntent = new Intent("com.music.fayrouzmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", audioItem.url);

								startService(deleteIntent);

								return true;
							}
						}

						return true;
					}

					default:
						return super.onContextItemSelected(item);
				}

				// Reached only from the download-and-play and play groups.
				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}
		}

		return true;
	}

	// Options menu -----------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;

		// When enabled the share item is always shown as an action with its icon; otherwise it is
		// removed.
		if (shareActionEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Enable the refresh progress animation if necessary
		if (needRefreshAction)
		{
			// The item is kept so startRefreshAnimation and stopRefreshAnimation can swap its
			// action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh requested before the menu existed starts now.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				// Set radio-button group state based on shuffle state
				PlaybackOrder order = getPlaybackOrder();

				// Any order other than SEQUENTIAL checks the shuffle-on item.
				int menuItemId = order == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleModeSubItem = subMenu.findItem(menuItemId);
				if (shuffleModeSubItem != null)
					shuffleModeSubItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				// Set radio-button group state based on repeat state
				RepeatMode repeatMode = getRepeatMode();

				int menuItemId;

				// An unexpected mode checks the off item.
				switch (repeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatModeSubItem = subMenu.findItem(menuItemId);
				if (repeatModeSubItem != null)
					repeatModeSubItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		boolean handled = true;

		switch (itemId)
		{
			// This item always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.refresh:
			{
				// Save the current list position
				saveListPosition();

				// Get a fresh expanded copy of the playlist
				expandPlaylist();

				// Both results are discarded.
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.repeat_mode_all:
				// Repeat items are handled only with a playlist; without one the superclass gets
				// them.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.share:
			{
				String newText = "";

				// A service with a track provides the title, unless it is the no_track
				// placeholder, plus the url for remote items; otherwise the playlist's current
				// item is formatted.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getCurrentTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						newText = getString(R.string.listening_to, title);

					// Add the url at the end of the shared message if this is a remote file
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (newText.length() > 0)
							newText += " ";

						newText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the playlist has a current index.
					newText = formatNowPlaying(playlist.getCurrentItem());
				}

				// Empty text falls back to listening_to with the activity title.
				if (newText.length() == 0)
					newText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, newText);

				startActivity(intent);

				break;
			}

			case R.id.shuffle_mode_off:
				updatePlaylistMode(PlaybackOrder.SEQUENTIAL, null);
				// The shuffle items are marked unhandled, so the superclass also receives them
				// after the mode changes.
				handled = false;

				break;

			case R.id.shuffle_mode_on:
				updatePlaylistMode(PlaybackOrder.SHUFFLE, null);
				handled = false;

				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			default:
				handled = false;

				break;
		}

		// Unhandled items are passed to the superclass; handled ones return true.
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Get the playback order which is either PlaybackOrder.SHUFFLE or
	 * PlaybackOrder.SEQUENTIAL.
	 */
	private PlaybackOrder getPlaybackOrder()
	{
		// Preferences win; the playlist and service fallbacks apply only when getPrefs returns
		// null, since getString supplies SEQUENTIAL's name when the key is missing.
		PlaybackOrder order = null;

		// Try to get the value from saved preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws if the stored name is not a PlaybackOrder value.
			order = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaybackOrder.SEQUENTIAL.name()));
		}

		// Use the current playlist or the playlist used by the service (as last resort)
		if (order == null)
		{
			if (playlist != null)
				order = playlist.playbackOrder;
			else if (audioService != null)
				order = audioService.getPlaybackOrder();
			else
				order = PlaybackOrder.SEQUENTIAL;
		}

		return order;
	}

	// Refresh animation ------------------------------------

	private void stopRefreshAnimation()
	{
		// Also clears startProgressWhenReady so a later menu creation does not restart the
		// spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);

		startProgressWhenReady = false;
	}

	private void startRefreshAnimation()
	{
		// Without the menu item the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	// Cache state synchronization --------------------------

	final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio578169 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Fields are read from the activity on a background thread while the UI thread may
			// change them.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String externalStorageState = Environment.getExternalStorageState();
				// Storage counts as available when mounted or mounted read-only.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

				boolean connected = ConnectivityHelper.isConnected();

				// With the service bound, playback state is reconciled as well as cache files;
				// without it only cache files are checked.
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem;
					// When the service plays another playlist an empty item is used, so no row
					// counts as current.
					if (playingThisPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();

					// The loop checks isCancelled on each pass so onStop can end it.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;

							boolean isCurrentItem;
							// Urls are normalised and compared ignoring case to decide which row
							// is the playing one.
							if (currentItem != null && audioItem.url != null && currentItem.url != null)
								isCurrentItem = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							else
								isCurrentItem = false;

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A cached flag without its file on available storage is cleared.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item not yet flagged is flagged when its file
									// is present, otherwise reset to NONE.
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.status;

								// Queued items are re-queued only while connected, and only when
								// cacheable and not live streams.
								if (connected && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.streamInfo.isLiveStream())
										activity.audioCacheService.enqueueDownload(audioItem.url);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem))
								{
									// A row marked playing or streaming that is not the current
									// item of this playlist goes back to STOPPED.
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves its state alone.
							if (playingThisPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// Without the service, a flagged item with its file present, or an
								// unflagged item that is not DOWNLOADED, is skipped without
								// marking a change.
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
										continue;

									activity.audioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether any row needs redrawing.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread and redraws the list only when the task was not cancelled and
			// something changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

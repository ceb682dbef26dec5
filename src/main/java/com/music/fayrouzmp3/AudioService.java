package com.music.fayrouzmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it for its state and start it
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Changes go out as local broadcasts.
 */
public class AudioService extends Service
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.music.fayrouzmp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.music.fayrouzmp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.music.fayrouzmp3.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.music.fayrouzmp3.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.music.fayrouzmp3.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.music.fayrouzmp3.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.music.fayrouzmp3.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.music.fayrouzmp3.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = "com.music.fayrouzmp3.extra.TITLE";
	private static final String EXTRA_PLAYER_TYPE = "com.music.fayrouzmp3.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.music.fayrouzmp3.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.music.fayrouzmp3.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.music.fayrouzmp3.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.music.fayrouzmp3.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.music.fayrouzmp3.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.music.fayrouzmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.music.fayrouzmp3.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.music.fayrouzmp3.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.music.fayrouzmp3.broadcast.ERROR";

	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The live instance, set in onCreate and cleared in onDestroy. Only read on the main thread.
	 */
	private static AudioService instance;

	/**
	 * Tracks played since the last playlist hand-over. Clients reset it to 0 on every hand-over.
	 */
	public int queueIndex;

	private LocalBroadcastManager localBroadcastManager;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;

	/*
	 * A PLAY request for a playlist that is being loaded
	 */
	private boolean resumeOnLoad;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (mp != player)
				return;

			mp.start();
			setState(PlayerState.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (mp != player)
				return;

			queueIndex++;

			// The repeat mode and playback order decide the next track, -1 ends playback
			int next = playlist != null ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1;

			if (next == -1)
				stop();
			else
				playTrack(next);
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (mp == player)
				playFailed();

			return true;
		}
	};

	/**
	 * Called from the playlist manager's worker thread when a playlist was loaded.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * Called from the playlist manager's worker thread when a playlist was expanded.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	private static void handOver(final Playlist newPlaylist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;

				if (service != null)
					service.onPlaylistArrived(newPlaylist);
			}
		});
	}

	/**
	 * A waiting PLAY request plays its track once its playlist arrives. Other playlists are
	 * ignored: the clients hand over their own.
	 */
	private void onPlaylistArrived(Playlist newPlaylist)
	{
		if (resumeOnLoad && newPlaylist != null && pendingPlaylistId != null
				&& pendingPlaylistId.equals(newPlaylist.playlistId))
		{
			playlist = newPlaylist;
			queueIndex = 0;

			playTrack(pendingTrackIndex);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();

		if (instance == this)
			instance = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
				playTrack(playlist.playPrevious());
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
				playTrack(playlist.advance(Playlist.Advance.MANUAL));
		}

		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist, resuming it when it is the paused track. A PLAYLIST_ID
	 * other than the playlist's starts PLAYLIST_LOAD_INTENT and waits for that playlist.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
		{
			stop();

			resumeOnLoad = true;
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			pendingTitle = intent.getStringExtra(EXTRA_TITLE);

			broadcastNowPlayingText();

			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					e.printStackTrace();
				}
			}

			return;
		}

		if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()
				&& AudioItem.isSameItem(playlist.getItem(index), currentItem))
		{
			resumeOnLoad = false;

			player.start();
			setState(PlayerState.Playing);

			return;
		}

		playTrack(index);
	}

	/**
	 * Prepares and plays the item at index of the playlist: an asset from the assets, a remote
	 * item from the audio cache when cached and from its url otherwise. No item stops.
	 */
	private void playTrack(int index)
	{
		resumeOnLoad = false;

		releasePlayer();

		AudioItem item = playlist != null ? playlist.getItem(index) : null;

		if (item == null)
		{
			setState(PlayerState.Stopped);
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = item;

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);

		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();

		try
		{
			if (item.isAsset())
			{
				String fileName = item.url;

				if (playlist.folder != null && !"".equals(playlist.folder))
					fileName = playlist.folder + "/" + fileName;

				AssetFileDescriptor fd = getAssets().openFd(fileName);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();

				streaming = false;
			}
			else
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);

				streaming = cacheMap == null || !cacheMap.isCached(item.url);

				player.setDataSource(streaming ? item.url : cacheMap.getFilePath(item.url));
			}

			player.prepareAsync();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			playFailed();
		}
	}

	private void playFailed()
	{
		releasePlayer();

		// The error goes out after the Stopped state, whose handlers clear the title, so the
		// message stays shown.
		setState(PlayerState.Stopped);

		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getCurrentTitle()));
		broadcast(intent);
	}

	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;

		if (playlist != null)
			playlist.playerState = newState;

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean isPrepared()
	{
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	/**
	 * Running and idle: nothing plays, is paused or waits for a playlist.
	 */
	public boolean isStarted()
	{
		return state == PlayerState.Stopped && !resumeOnLoad;
	}

	public boolean hasTrack()
	{
		return currentItem != null && state != PlayerState.Stopped;
	}

	/**
	 * True when the current item plays from its url rather than the assets or the cache.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * The position in ms, -1 when unknown.
	 */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in ms, -1 when unknown.
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seek(int ms)
	{
		if (isPrepared())
		{
			player.seekTo(ms);

			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * "title, artist", or the title without an artist. While waiting for a playlist, the TITLE of
	 * the request.
	 */
	public String getCurrentTitle()
	{
		if (resumeOnLoad && pendingTitle != null)
			return pendingTitle;

		if (currentItem == null)
			return "";

		String title = currentItem.title != null ? currentItem.title : "";

		if (currentItem.artist != null && currentItem.artist.length() > 0)
			return title + ", " + currentItem.artist;

		return title;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * False cancels a PLAY request waiting for its playlist.
	 */
	public void setResumeOnLoad(boolean resumeOnLoad)
	{
		this.resumeOnLoad = resumeOnLoad;
	}
}

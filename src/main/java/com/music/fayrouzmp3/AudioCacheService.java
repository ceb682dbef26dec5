/*
 * Runs an Android service that keeps a map of cached audio files keyed by source URI, and turns
 * requests to download, delete, save or load into work for separate services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Their results come back as local
 * broadcasts to four inner receivers, registered in onCreate and removed in onDestroy, which
 * update the map and re-broadcast AudioCache events to the rest of the app. A static registry
 * binds cache filenames to maps, and startSave registers a map under its name before the saver
 * starts. Each item change stamps lastChangeTime, which is compared with lastSavedTime to decide
 * whether a save is due. activeDownloads and pendingDownloads track downloads in flight, so that
 * when the count reaches zero the map is saved and the foreground notice is dropped.
 */
package com.music.fayrouzmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.music.fayrouzmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to cacheMap. When cacheMap is
 * null, as it is after onDestroy, each delegate does nothing or returns a neutral value: an empty
 * item, false or an empty string.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Obtained in onCreate. Every broadcast this service sends and every receiver it registers
	 * goes through it, so they stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Registry shared by all service instances, mapping a cache filename to its map. It stays null
	 * until the first registerMap, and getCacheMap treats that as no map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Each preference key is this prefix followed by the cache filename, and holds a boolean that
	 * this code only ever sets to true.
	 */
	private static final String SHP_PREFIX_NOTFOUND = "notfound_";

	/**
	 * Cache file that cacheMap belongs to; empty until openCache names one. SAVE_CACHE and
	 * LOAD_CACHE fall back to it when no filename is given. download() stamps it on each request,
	 * and downloader results carrying it are treated as current.
	 */
	String currentFilename = "";
	/**
	 * Cache file to load once the running save ends. Any saver result for savingFilename starts
	 * that load, and loadCache or a successful load of the same name clears it.
	 */
	private String queuedFilename = "";
	/**
	 * Name of the save in progress, or empty. A second saveCache for the same name is dropped
	 * until a saver result for it resets this.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, or empty; it works like savingFilename, but for loader
	 * results.
	 */
	private String loadingFilename;
	/**
	 * Count of downloads started by download() and not yet ended. The end handlers decrement it
	 * and clamp it at zero; at zero they save if changed and leave the foreground state.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight. The set is kept null rather than empty: it is created on the
	 * first add and dropped again when its last entry is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Wall-clock milliseconds of the last SAVED result and of the last item change. Both start at
	 * 0, so nothing counts as changed before the first change.
	 */
	private long lastSavedTime = 0;
	private long lastChangeTime = 0;

	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so the downloading notice and its
	 * progress updates share one builder and one notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast carrying a
	 * formatted message. It is attached as deleteCallback to each map this service adopts.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Map currently served to callers. openCache and a merge-and-delete load replace it, and
	 * onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * When non-null, receives each item change after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener serviceListener;
	/**
	 * Installed as statusListener on each adopted map. Stamping lastChangeTime first is what makes
	 * isChangedSinceSave true, so the next conditional save writes the change. The broadcast
	 * carries the state's enum name and the item key.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public final void onItemStateChanged(String key, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.music.fayrouzmp3.extra.STATUS", state.name());
			intent.putExtra("com.music.fayrouzmp3.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (serviceListener != null) {
				serviceListener.onItemStateChanged(key, state);
			}
		}
	};

	/**
	 * Binds a map to a filename, or unbinds it when map is null. Null or empty names are ignored.
	 * The null-map branch removes the entry instead of putting it, because ConcurrentHashMap
	 * accepts no null values.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		}
		else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when nothing is
	 * bound to the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Reports whether markNotFound flagged this filename, and false when the key is absent.
	 * filename must not be null, because its length is read before any check.
	 */
	static boolean hasNotFoundMarker(Context context, String filename)
	{
		if (filename.length() <= 0) {
			return false;
		}
		SharedPreferences sharedPrefs =
				context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			return sharedPrefs.getBoolean(SHP_PREFIX_NOTFOUND + filename, false);
		}
		return false;
	}

	/**
	 * Sets the not-found flag for a cache filename in private preferences. apply() updates the
	 * in-memory preferences at once and writes to disk in the background, so hasNotFoundMarker
	 * sees the flag immediately.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences sharedPrefs =
				context.getSharedPreferences(SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (sharedPrefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putBoolean(SHP_PREFIX_NOTFOUND + filename, true);
		prefsEditor.apply();
	}

	/**
	 * For example, an item change at 5000 ms after a save at 4000 ms gives true; a SAVED result at
	 * 6000 ms then makes it false until the next change.
	 */
	private boolean isChangedSinceSave()
	{
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * The channel id must match the channel created in onCreate on Android O and later.
	 * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
	 * the notice from being swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Low importance, with no lights,
		// vibration, badge or lock-screen content, keeps the download notice quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the shared emptyMap is replaced, so the listener set next is never
		// attached to the shared empty instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;

		// Each receiver is registered only when its field is null. onDestroy unregisters it and
		// clears the field, so a re-created service registers each receiver afresh exactly once.
		if (downloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.music.fayrouzmp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.music.fayrouzmp3.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderIntentFilter.addAction("com.music.fayrouzmp3.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.music.fayrouzmp3.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.music.fayrouzmp3.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.music.fayrouzmp3.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// No save is in progress right after registration, so the first saveCache for any
				// name goes ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.music.fayrouzmp3.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	/**
	 * Requires a non-null intent with an action, because getAction() is dereferenced directly.
	 * Unknown actions fall through and do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String actionString = intent.getAction();
		if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.START")) {
			// no work for this action
		}
		else if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFilename; if both are empty,
			// startSave drops the request.
			String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0))
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when no item changed since the last
			// SAVED result.
			boolean onlyIfChanged = intent.getBooleanExtra("com.music.fayrouzmp3.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0))
			{
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.SET_ITEM")) {
			// no work for this action
		}
		else if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.music.fayrouzmp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.music.fayrouzmp3.extra.AUTOPLAY", false);
			// The optional PendingIntent is passed on to the downloader and sent later by a
			// receiver once the file is stored.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.fayrouzmp3.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (actionString.equals("com.music.fayrouzmp3.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not re-create the service
		// just to resume it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are removed first, so late helper results no longer reach this instance.
	 * saveIfChanged still runs with the old map, but the saver receiver is already gone, so its
	 * result is not seen here. Any map left in cacheMaps has its listeners cleared and no longer
	 * calls back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Starts the loader for a cache file unless the same file is already loading. loadingFilename
	 * is set before startService so that a repeat request in the meantime is dropped; the loader
	 * receiver resets it. A queued load of the same file is covered by this call, so the queue is
	 * cleared.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			// already loading file
			return;
		}
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loaderIntent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Makes the map registered for filename the current one. If none is registered, a fresh empty
	 * map is created, registered and filled by a load; its LOADED result later calls this method
	 * again, which then finds that same map and skips the merge. If one is registered, it gets
	 * this service's listeners. When mergeWithCurrent is set and that map differs from the current
	 * one, it receives the current map through mergeFrom before replacing it.
	 */
	final void openCache(String filename, boolean mergeWithCurrent)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = itemListener;
			registerMap(filename, this.cacheMap);
			loadCache(filename);
		}
		else {
			cacheMap.deleteCallback = mapListener;
			cacheMap.statusListener = itemListener;
			if (mergeWithCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
				cacheMap.mergeFrom(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Saves under currentFilename only when an item changed since the last SAVED result. Called
	 * when the last download ends and on destroy.
	 */
	private void saveIfChanged()
	{
		if (isChangedSinceSave()) {
			saveCache(currentFilename);
		}
	}

	final void saveCache(final String filename)
	{
		startSave(filename, cacheMap);
	}

	/**
	 * Drops the request for an empty name, a null map, or a file that is already being saved. The
	 * map is registered under filename before the saver starts, so getCacheMap(filename) returns
	 * it from then on. ContextCompat.startForegroundService uses startForegroundService on Android
	 * O and later, and startService before that.
	 */
	private void startSave(final String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0 || cacheMap == null) {
			return;
		}
		if (filename.equals(savingFilename)) {
			// already saving file
			return;
		}
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, cacheMap);
		saverIntent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * False for a null URI or when no download is pending at all.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Because this is a set, a URI added twice, once by download() and again by the DOWNLOADING
	 * broadcast, is held only once.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}

	public final void setItemFlag(String fromUri, boolean flagValue) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, flagValue);
		}
	}

	public final void setItemState(String fromUri, CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Resolves a bare file name against the map's directory: for example, song.mp3 in /files/audio
	 * gives /files/audio/song.mp3. Returns an empty string when there is no map.
	 */
	public final String getCachedFilePath(String fileName) {
		if (cacheMap != null) {
			return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
		}
		return "";
	}

	/**
	 * A plain download request: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean enqueueDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is served from cache, or a download was
	 * started. Returns false with no map, a null or empty URI, or no connectivity. A cached entry
	 * counts only if its file still exists; otherwise the URI is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite,
								  boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// overwrite only skips this cache check; the downloader itself is always sent OVERWRITE
		// false below.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String cachedPath = cacheMap.getFilePath(fromUri);
			if (new File(cachedPath).exists()) {
				// The cached file is reused: the entry is set READY and ALREADY_IN_CACHE reports
				// its path, without starting the downloader or touching activeDownloads.
				cacheMap.setState(fromUri, CacheState.READY);

				Intent intent = new Intent();
				intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", fromUri);
				intent.putExtra("com.music.fayrouzmp3.extra.TO_PATH", cachedPath);
				localBroadcastManager.sendBroadcast(intent);

				return true;
			}
		}
		// Without a connection the request is refused before the entry's state changes.
		if (!ConnectivityHelper.isConnected()) {
			return false;
		}
		// The entry is queued and given a path in the cache directory before the downloader
		// starts. The intent reads that path back from the map, so the downloader and the map
		// agree on it.
		cacheMap.setState(fromUri, CacheState.QUEUED);
		new File(cacheMap.getDirectory()).mkdirs();
		String targetPath = cacheMap.allocatePath(fromUri);
		cacheMap.setPath(fromUri, targetPath);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.music.fayrouzmp3.extra.FROM_URI", fromUri);
		i.putExtra("com.music.fayrouzmp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		i.putExtra("com.music.fayrouzmp3.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.music.fayrouzmp3.extra.AUTOPLAY", autoplay);
		// The cache filename at request time travels with the download, so each result can tell
		// whether it belongs to the map that is current when it arrives.
		i.putExtra("com.music.fayrouzmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
		i.putExtra("com.music.fayrouzmp3.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			i.putExtra("com.music.fayrouzmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		i.putExtra("com.music.fayrouzmp3.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("com.music.fayrouzmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		Notification downloadingNotification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		// The count rises for each started download and falls in the receivers' end handlers. All
		// downloads share one notification id, so a single notice stands for all of them.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, downloadingNotification);
		startService(i);
		// A repeat call for a URI already added here returns true at the top without starting the
		// downloader again.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Returns false with no map, an empty URI, or an entry not marked cached. Returns true when an
	 * empty path leaves nothing to delete, when the file is already gone (the entry is reset at
	 * once), or when deletion was started.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!cacheMap.isCached(fromUri)) {
			return false;
		}
		final String path = cacheMap.getFilePath(fromUri);
		if (path == null || path.length() <= 0) {
			return true;
		}
		File outFile = new File(path);
		// The file is already gone, so the entry is reset here and no DELETED broadcast is sent.
		if (!outFile.exists()) {
			cacheMap.setFlag(fromUri, false);
			cacheMap.setState(fromUri, CacheState.READY);
			return true;
		}
		// Deletion runs asynchronously. The entry is reset and the DELETED broadcast sent only
		// after it succeeds, in this map, which stays registered after onDestroy.
		final AudioCacheMap map = cacheMap;
		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
			@Override
			public final void onFinished(boolean success) {
				if (success) {
					map.setFlag(fromUri, false);
					map.setState(fromUri, CacheState.READY);
					broadcastDeleted(fromUri, path);
				}
				else {
					broadcastErrorMessage(fromUri,
							getString(R.string.unable_to_delete_file, path));
				}
			}
        });
		deleteTask.execute(path);
		return true;
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures not tied to a single item.
	 */
	final void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.music.fayrouzmp3.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.fayrouzmp3.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.music.fayrouzmp3.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheSaver results. Only results for savingFilename count, so stale ones are
	 * ignored. Each of the three clears savingFilename and starts any queued load, but only SAVED
	 * advances lastSavedTime, so after CANCELLED or ERROR the map still counts as changed.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.fayrouzmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.music.fayrouzmp3.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastGenericError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts to record a
	 * download in a cache file other than the current one. SAVED fires the autoplay intent and
	 * always broadcasts DOWNLOADED. All three results end a pending download's bookkeeping, and
	 * CANCELLED and ERROR broadcast nothing.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.music.fayrouzmp3.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.music.fayrouzmp3.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.fayrouzmp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore) {
								// intent was cancelled; nothing to send
							}
						}
					}
					// Only a URI that is still pending decrements activeDownloads; one already
					// settled elsewhere just gets the DOWNLOADED broadcast.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// With two downloads running, the first end leaves 1 and keeps the notice.
						// The second reaches 0, saves if changed and calls stopForeground(true),
						// which also removes the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain load is applied only for currentFilename. A
	 * merge-and-delete load instead folds the current map into the loaded one, keeps that map
	 * under currentFilename and retires the loaded file.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.fayrouzmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.music.fayrouzmp3.extra.MERGE_AND_DELETE", false);
					// Merge-and-delete: the loaded file's map, found in the registry, absorbs the
					// current map through mergeFrom and becomes current under currentFilename.
					// Loading the current file itself this way is ignored.
					if (mergeAndDelete) {
						if (filename == null || filename.length() <= 0) {
							return;
						}
						if (filename.equals(currentFilename)) {
							return;
						}
						AudioCacheMap cacheMapToDelete = getCacheMap(filename);
						if (cacheMapToDelete == null) {
							return;
						}
						if (cacheMapToDelete != null) {
							cacheMapToDelete.deleteCallback = mapListener;
							cacheMapToDelete.statusListener = itemListener;
							if (cacheMapToDelete != cacheMap && cacheMap != null) {
								cacheMapToDelete.mergeFrom(cacheMap);
							}
							cacheMap = cacheMapToDelete;
							registerMap(currentFilename, cacheMap);
						}

						// getFileStreamPath resolves the name in the app's private files
						// directory. The old file is deleted in the background, and the outcome is
						// not checked.
						File existingFile = getFileStreamPath(filename);
						final String existingFilePath = existingFile.getAbsolutePath();
						if (existingFile.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
								@Override
								public final void onFinished(boolean success) {
									// result is ignored
								}
							});
							deleteTask.execute(existingFilePath);
						}

						// The retired file is flagged not found and unregistered. lastChangeTime
						// is stamped so that the next conditional save writes the merged map under
						// currentFilename.
						markNotFound(AudioCacheService.this, filename);
						if (filename != null && filename.length() > 0 && cacheMaps != null) {
							cacheMaps.remove(filename);
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						return;
					}
					// Without merge-and-delete, only a load of the current file is applied.
					// Results for any other filename only end their load, so it can be asked again.
					if (filename.equals(currentFilename)) {
						// Merges the map that was current into the loaded one; stamping
						// lastChangeTime afterwards marks the merged result as unsaved.
						openCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				// Only the load in progress is reported as cancelled; other names are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.music.fayrouzmp3.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only flagged: no error is
				// broadcast and loadingFilename is left as it is.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename != null && filename.equals(loadingFilename)) {
					broadcastGenericError();
					loadingFilename = "";
				}
			}
			else if ("com.music.fayrouzmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.music.fayrouzmp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.music.fayrouzmp3.extra.MERGE_AND_DELETE", false);
				// Errors in a merge-and-delete load are dropped silently.
				if (mergeAndDelete) {
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastGenericError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. isCurrent compares the cache filename stamped by
	 * download() with currentFilename; a result for another cache file is still applied when the
	 * current map has the URI. cacheMap is used without a null check because onCreate sets it
	 * before registering, and onDestroy unregisters before clearing it.
	 */
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.music.fayrouzmp3.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (currentFilename != null &&
					currentFilename.equals(audioCacheFilename));
			if ("com.music.fayrouzmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
				// The URI is also added to pendingDownloads, so any later result for it counts as
				// pending.
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.music.fayrouzmp3.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.music.fayrouzmp3.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.music.fayrouzmp3.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.music.fayrouzmp3.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// This branch ends with return, so no later branch sees a DOWNLOADED broadcast.
			if ("com.music.fayrouzmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.music.fayrouzmp3.extra.TO_PATH");
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.music.fayrouzmp3.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.fayrouzmp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore) {
									// intent was cancelled; nothing to send
								}
							}
						}
						// countsAsActive is read before the URI leaves pendingDownloads. Removing
						// it first would make isPending false, and a non-current download would
						// then never decrement the count.
						boolean countsAsActive = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (countsAsActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download requested for another cache file is handed to AudioCacheUpdater
					// with all of the downloader's extras plus the cache filename, key and path.
					// The updater's SAVED result reaches AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.music.fayrouzmp3.extra.TO_PATH");

						// record the download in the audio cache file it was requested for
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty())
						{
							Intent updaterIntent = new Intent(
									"com.music.fayrouzmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);

							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.music.fayrouzmp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.music.fayrouzmp3.extra.KEY", fromUri);
							updaterIntent.putExtra("com.music.fayrouzmp3.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.music.fayrouzmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.hasItem(fromUri)))
				{
					long finished = intent.getLongExtra("com.music.fayrouzmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.music.fayrouzmp3.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.music.fayrouzmp3.extra.TO_PATH");
					// The notice shows only the file name. The path is cut after its last '/', or
					// after its last '\\' when there is no '/': for example, /files/audio/song.mp3
					// becomes song.mp3. A missing path shows nothing.
					if (toPath != null) {
						int slashPos = toPath.lastIndexOf('/');
						if (slashPos < 0) {
							slashPos = toPath.lastIndexOf('\\');
						}
						if (slashPos >= 0) {
							toPath = toPath.substring(slashPos + 1);
						}
					}
					else {
						toPath = "";
					}

					// Byte counts default to 0 when missing and are cast to int for setProgress.
					// Reusing the startForeground id replaces the foreground notice in place.
					Notification progressNotification =
							getNotificationBuilder()
									.setContentText(toPath)
									.setProgress((int) total, (int) finished, false)
									.build();

					notificationManager.notify(R.id.audio_download_notification, progressNotification);
				}
				return;
			}
			if ("com.music.fayrouzmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.hasItem(fromUri)))
				{
					// The entry is set CANCELLED. The count bookkeeping matches DOWNLOADED, but no
					// broadcast is sent.
					cacheMap.setState(fromUri, CacheState.CANCELLED);
					boolean countsAsActive = isCurrent || isPending(fromUri);
					if (countsAsActive) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.music.fayrouzmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.music.fayrouzmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.hasItem(fromUri)))
				{
					// The entry is set ERROR. The downloader's message is broadcast when it has
					// one; otherwise a generic error is sent.
					cacheMap.setState(fromUri, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.music.fayrouzmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastGenericError();
					}
					boolean countsAsActive = isCurrent || isPending(fromUri);
					if (countsAsActive) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}

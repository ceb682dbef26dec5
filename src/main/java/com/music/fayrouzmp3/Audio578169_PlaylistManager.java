package com.music.fayrouzmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load a Playlist, expand a Playlist, save a Playlist so that it can be loaded later, and cancel loading,
 * expanding or saving of Playlist.
 * The methods are run in the background (using an IntentService), and status is broadcast via a local broadcast manager.
 * Once a playlist is loaded, or created, it is available via static method: getCurrentPlaylist().
 */
public class Audio578169_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions handled by this service.
     */
    private static final String ACTION_MANAGE = "com.music.fayrouzmp3.Audio578169.PlaylistManager.action";

    /**
     * Load playlist, does not require playlist to exist in memory, it is loaded from disk.
     * Specify filename to load in extra String: EXTRA_FILENAME,
     * and max age for file to load in extra Long: EXTRA_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD = ACTION_MANAGE + ".LOAD";

    /**
     * Save playlist, playlist must be set in memory by calling the static: setCurrentPlaylist(), else an error
     * is broadcast.
     * Specify filename to save in extra String: EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_MANAGE + ".SAVE";

    /**
     * Expand playlist to a Playlist containing all Tracks.
     * The playlist must be set in memory by calling the static: setCurrentPlaylist(), else an error is broadcast.
     * The resources for the expand must be specified:
     * Specify the string arrays of files, titles, descriptions and track types with resIds in extras Integer:
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
     * Broadcast Event that playlist has been expanded will have id of new playlist.
     * Additionally the expanded playlist can be saved to the file name specified in EXTRA_FILENAME
     * extra String, if EXTRA_SAVE_AFTER_EXPANDING is true and the file name is not empty, otherwise no saving
     * takes place.
     */
    private static final String ACTION_EXPAND = ACTION_MANAGE + ".EXPAND";

    /**
     * Cancel loading, saving, or expanding of Playlist.
     */
    private static final String ACTION_CANCEL = ACTION_MANAGE + ".CANCEL";

    /**
     * Extra String with name of file to load, or save.
     */
    private static final String EXTRA_FILENAME =
            "com.music.fayrouzmp3.PlaylistManager.extra.FILENAME";

    /**
     * Extra Long with max age in milliseconds of a persisted playlist to load, 0 or less means no limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.music.fayrouzmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default max age = one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // One day


    /**
     * Extra int with the resource ID of the string array of file names to build Playlist Expander with.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.music.fayrouzmp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra int with the resource ID of the string array of track titles to build Playlist Expander with.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.music.fayrouzmp3.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra int with the resource ID of the string array of track descriptions to build Playlist Expander with.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.fayrouzmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra int with the resource ID of the string array of track types to build Playlist Expander with.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.music.fayrouzmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra Boolean that if true saves Playlist to file specified in EXTRA_FILENAME after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.fayrouzmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Prefix of the names and keys used by this class.
     */
    private static final String NAME_PREFIX = "com.music.fayrouzmp3.Audio578169.PlaylistManager.";
    /**
     * E.g. com.music.fayrouzmp3.Audio578169.PlaylistManager.
     * @return name prefix so clients can recognize keys, names, etc.
     */
    public static String getPrefix() {
        return NAME_PREFIX;
    }

    /**
     * E.g. "com.music.fayrouzmp3.Audio578169.PlaylistManager.broadcast." as the prefix of every
     * broadcast action.
     */
    private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";

    /**
     * Broadcast sent when an error occurs or an operation is cancelled.
     * Intent Extra named EXTRA_STATUS will contain name of one of PlaylistStatus values.
     * Optionally Intent Extra may contain EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Playlist loaded from file.
     * Intent Extra will always contain EXTRA_PLAYLIST_ID, and EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Playlist not loaded, the reason is given by the status.
     * Intent Extra will contain EXTRA_STATUS and EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Playlist has been expanded (all Tracks generated and put into Playlist).
     * Intent Extra will always contain EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Playlist has been saved successfully for later loading.
     * Intent Extra will always contain EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra String with name of currently loaded playlist id, if this extra is added to the Intent.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.music.fayrouzmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra String containing the name of the current PlaylistStatus,
     * present in error and not loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.music.fayrouzmp3.PlaylistManager.extra.STATUS";

    /**
     * Current playlist, static so that it can be accessed without
     * an instance of PlaylistManager.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Current PlaylistFile to operate on.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;

    /**
     * Current PlaylistExpander to operate on.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * IntentService subclasses need a public no-argument constructor so the system can instantiate
     * them.
     */
    public Audio578169_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio578169_PlaylistManager");
    }

    /**
     * Call <code>startService()</code> with Intent created using this method to load a Playlist
     * from the given file, without a maximum age.
     * Once the Playlist is loaded, the broadcast Intent PLAYLIST_LOADED is sent, and the Playlist
     * is available using static method: getCurrentPlaylist().
     * @param context Context to use.
     * @param filename name of file to load.
     * @return Intent to load the Playlist.
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio578169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in load().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads a playlist from a private app file. Returns null when the file is missing, stale,
     * unreadable, failed or cancelled, and sets the status to match, except for failure or cancel.
     */
    private Playlist load(String filename, long maxAgeMillis){
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist;
            if (playlistFile != null) {
                try {
                    // The time is taken before loading, so the time spent reading the file does
                    // not count towards its age.
                    final long currentTime = System.currentTimeMillis();
                    playlistFile.load(this, filename);
                    if (!(playlistFile.isCancelled() || (playlistFile.state
                            == Playlist.PlaylistFile.FileState.FAILED))) {
                        final long fileAge = currentTime - playlistFile.timestamp;
                        // The age check applies only when maxAgeMillis is positive. A negative
                        // age, meaning a timestamp later than now, is also treated as stale.
                        // Example: with the one-day default of 86,400,000 ms, a file 90,000,000 ms
                        // old gives STALE.
                        if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                            // File is outside age bounds, don't load it. Return null.
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified before the loaded broadcast goes out and
                            // before currentPlaylist is assigned in onHandleIntent().
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        playlist = null;
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                    playlist = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
            } else {
                playlist = null;
            }
        return playlist;
    }

    /**
     * Get current Playlist Status maintained by PlaylistManager.
     * @param contextWrapper ContextWrap to use such as a Service.
     * @return current Playlist Status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix()
                .substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        final PlaylistStatus status;
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    /**
     * Set current static playlist.
     * @param playlist playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save as a file with a given name, broadcasting whether it was saved.
     * @param filename name of the file, if null or empty an error is broadcast.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing starts, so onDestroy() leaves this file operation
            // alone.
            setStatus(PlaylistStatus.SAVING);
            // Create a file to write to to save the playlist in.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Open output stream and write the playlist file
                playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
                DataOutputStream out = null;
                try {
                    // openFileOutput() with MODE_PRIVATE replaces any existing file of the same
                    // name in the app's private storage.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                            filename, MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;

                } catch (IOException ioe) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw ioe;
                } finally {
                    if (out != null) {
                        try {
                            // Flushing pushes the buffered bytes to the file before it is closed.
                            // An exception here skips the SAVED broadcast and ends in
                            // ERROR_SAVING.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } catch (IOException ioe) {
                            throw ioe;
                        }
                    }
                }
                // SAVED is set only after the stream has been flushed and closed without error.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast playlist saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // This is reached when the playlist is null, the filename is null or empty, or an
        // IOException occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast error save failed
        broadcastError(filename, null);
    }

    /**
     * Keeps the status both in this instance and in shared preferences, so the static isLoading(),
     * isSaving() and isExpanding() can query it without a service instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0,
                getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a readStatus() call made right after this
                // returns sees the new status.
                editor.commit();
            }
        }

    }
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred or an operation was cancelled
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get current static Playlist.
     * @return current static Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading, since an expand replaces the current playlist.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as saving, since an expand may save the result afterwards.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a file operation that is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            // SAVING is excluded so that destroying the service does not mark a running save as
            // cancelled.
            if (playlistFile != null && (
                    playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                            || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Cancel expanding as needed
        if (playlistExpander != null && (
                playlistExpander.expandState
                        == Playlist.PlaylistExpander.ExpandState.PENDING
                        || playlistExpander.expandState
                        == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // Expanding in progress must be cancelled
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent()
                // always passes 0, which means no age limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error load failed
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = load(filename, maxAgeMilliseconds);
                    // Cancellation is checked after load() returns and takes priority over its
                    // result. A playlist loaded despite a cancel is discarded and never becomes
                    // currentPlaylist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast cancelled
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // Broadcast that no playlist was loaded, the status gives the reason
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status is whatever load() left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the file ended failed or cancelled without an
                        // exception, it is still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast that playlist has been loaded, sets the currentPlaylist for all clients to access
                        if (loadedPlaylist != null) {
                            // Broadcast playlist loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Playlist reference is static - global within the scope of this application
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a setCurrentPlaylist() call
                // during the expand does not change the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                final String loadedPlaylistId = playlist != null ? playlist.playlistId : null;
                final Playlist loadedPlaylist;
                if (playlist != null) {
                    // Expand requires a playlist has been loaded
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename disables saving even when
                    // EXTRA_SAVE_AFTER_EXPANDING is true.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources resources = getResources();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast cancelled
                        broadcastError(null, loadedPlaylistId);
                        loadedPlaylist = null;
                    } else {
                        if (playlist != null) {
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                                if (playlistExpander != null) {
                                    // getIntExtra() returns 0 for an absent extra, and
                                    // getStringArray(0) throws Resources.NotFoundException, so all
                                    // four resource IDs must be supplied.
                                    final String[] filesArray = resources.getStringArray(intent
                                            .getIntExtra(EXTRA_FILES_RES_ID, 0));
                                    final String[] titlesArray = resources.getStringArray(intent
                                            .getIntExtra(EXTRA_TITLES_RES_ID, 0));
                                    final String[] descriptionsArray = resources.getStringArray(
                                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                                    final String[] trackTypesArray = resources.getStringArray(
                                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                                    // Copy the playlist's settings to the expander
                                    playlistExpander.mode = playlist.expandMode;
                                    // The expanded playlist is built from the expander, so it
                                    // keeps the play mode, repeat, shuffle and position only if
                                    // they are copied here first.
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.playbackOrder = playlist.playbackOrder;
                                    playlistExpander.position = playlist.currentIndex;
                                    loadedPlaylist = playlistExpander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                } else {
                                    loadedPlaylist = null;
                                }
                            } else {
                                loadedPlaylist = null;
                            }
                        } else {
                            loadedPlaylist = null;
                        }
                    }
                    // A cancelled expander is checked before success, so a cancelled expand never
                    // replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast cancelled
                        broadcastError(null, loadedPlaylistId);
                    } else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (loadedPlaylist != null) {
                            // Broadcast that playlist has been expanded (all Tracks generated)
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Playlist reference is static - global within the scope of this application
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, and save() sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            save(loadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error expanding failed
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error expanding failed
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save() sets SAVING again. A null currentPlaylist makes it report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Call onStartCommand on super class essential for IntentService behaviour
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent() because onHandleIntent() runs
            // queued intents one at a time on a worker thread, so it would see the cancel only
            // after the current work ends. This runs on the main thread, which is why the fields
            // it touches are volatile.
            if (ACTION_CANCEL.equals(action)) {
                // Set before flagging the file and expander, so the worker thread sees it when
                // load() or the expand returns, even if neither object existed yet.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, so onHandleIntent() later receives it and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Robolectric tests that drive the playlist manager service with LOAD, EXPAND, SAVE and CANCEL
 * intents and check the status it records and the local broadcasts it sends. The receiver
 * registered in setUp turns each broadcast into "BROADCAST STATUS" text in a list. The run helper
 * clears that list, starts the given intents, lets the host do the queued work, and then reads the
 * stored status through readStatus. The manager's current playlist is static, so tests set and
 * read it through setCurrentPlaylist and getCurrentPlaylist between runs.
 */
package com.music.fayrouzmp3;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the playlist manager's LOAD, EXPAND, SAVE and CANCEL, their broadcasts and statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are this prefix plus "action." and a name, and broadcasts are this prefix plus
	 * "broadcast." and a name; extras use the separate EXTRA prefix.
	 */
	private static final String MANAGER = "com.music.fayrouzmp3.Audio578169.PlaylistManager.";
	private static final String EXTRA = "com.music.fayrouzmp3.PlaylistManager.extra.";
	private static final String FILE = "Audio578169_playlist.json";

	private ServiceHost host;
	/**
	 * "BROADCAST STATUS" of each broadcast received, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + name);
		// Every category an intent carries must be in the filter, so this lets broadcasts sent
		// with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The extra 10 characters drop "broadcast.", so
				// "...PlaylistManager.broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED". A
				// missing STATUS extra is concatenated as "null".
				broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	private Intent intent(String action)
	{
		// This is an explicit intent to the manager carrying the test file name. Tests put
		// FILENAME again to override it; putExtra returns this same intent, so the override sticks
		// to it.
		return new Intent(MANAGER + "action." + action, null, host.app, Audio578169_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	/**
	 * Start the intents, let the manager work and return its status.
	 */
	private PlaylistStatus run(Intent... intents)
	{
		broadcasts.clear();
		for (Intent intent : intents)
			host.app.startService(intent);
		// The status is read only after the host has run the started work, so it reflects the last
		// intent handled.
		host.run();
		return Audio578169_PlaylistManager.readStatus(host.app);
	}

	private void writeFile(String text) throws IOException
	{
		FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private File file()
	{
		return new File(host.app.getFilesDir(), FILE);
	}

	private void assertBroadcasts(String... expected)
	{
		assertEquals(Arrays.asList(expected), broadcasts);
	}

	@Test
	public void loadFreshFile() throws IOException
	{
		Playlist saved;
		// The server only serves to write a saved playlist into the app's files; it is closed
		// before the load runs.
		try (LocalServer server = new LocalServer())
		{
			saved = server.savePlaylist(host.app);
		}

		// A successful load broadcasts PLAYLIST_LOADED without a STATUS extra, hence "null" in the
		// text.
		assertEquals(PlaylistStatus.FRESH, run(intent("LOAD")));
		assertBroadcasts("PLAYLIST_LOADED null");
		Playlist loaded = Audio578169_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.playlistId, loaded.playlistId);
		assertEquals(saved.items, loaded.items);
	}

	/**
	 * A file older than the max age, or stamped in the future, is stale; max age 0 loads any.
	 */
	@Test
	public void loadStaleFile() throws IOException
	{
		// A day and a minute old.
		writeFile("{\"timestamp\":" + (System.currentTimeMillis() - 86460000) + ",\"playlistId\":\"old\"}");
		// A stale file is not taken: the broadcast carries STALE and no current playlist is set.
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD")));
		assertBroadcasts("PLAYLIST_NOT_LOADED STALE");
		assertEquals(null, Audio578169_PlaylistManager.getCurrentPlaylist());

		// The same stale file loaded through createLoadIntent is reported FRESH and becomes
		// current.
		assertEquals(PlaylistStatus.FRESH, run(Audio578169_PlaylistManager.createLoadIntent(host.app, FILE)));
		assertEquals("old", Audio578169_PlaylistManager.getCurrentPlaylist().playlistId);

		// A timestamp one minute ahead of now also counts as stale.
		writeFile("{\"timestamp\":" + (System.currentTimeMillis() + 60000) + "}");
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD")));
	}

	@Test
	public void loadMissingOrCorruptFile() throws IOException
	{
		assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD")));
		assertBroadcasts("PLAYLIST_NOT_LOADED NOT_FOUND");

		// Truncated JSON makes the load fail with PLAYLIST_NOT_LOADED, while an empty file name
		// below gives the same status under the ERROR broadcast instead.
		writeFile("{\"timestamp\":");
		assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD")));
		assertBroadcasts("PLAYLIST_NOT_LOADED ERROR_LOADING");

		assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
		assertBroadcasts("ERROR ERROR_LOADING");
	}

	/**
	 * The expansion keeps the playlist's id, repeat mode and index, and is saved after.
	 */
	@Test
	public void expandAndSave()
	{
		// The key matches the PLAYLIST_ID the play intent asks for, so AudioService can pick this
		// playlist up once it is expanded.
		Playlist playlist = new Playlist.PlaylistExpander("Audio578169/list", null).build();
		// Non-default repeat mode and index, so the assertions can show the expansion keeps them.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.currentIndex = 2;
		Audio578169_PlaylistManager.setCurrentPlaylist(playlist);
		Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio578169_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio578169_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio578169_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio578169_track_types);

		// AudioService waits for this playlist to play it.
		AudioService service = host.service(AudioService.class.getName());
		// Started before the EXPAND intent, this asks the audio service for track 2 of the same
		// playlist id.
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_ID", "Audio578169/list")
				.putExtra("com.music.fayrouzmp3.extra.TRACK_INDEX", 2);

		assertEquals(PlaylistStatus.SAVED, run(play, expand));
		assertBroadcasts("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");
		Playlist expanded = Audio578169_PlaylistManager.getCurrentPlaylist();
		// The service holds the very instance the manager expanded, not a copy.
		assertSame(expanded, service.getPlaylist());
		// Item 0 and item 3 come from the four array resources named in the EXPAND extras.
		assertEquals(Arrays.asList("Audio578169/list", "Silence", "http://localhost:8000/stream", Playlist.RepeatMode.ALL_TRACKS, 2),
				Arrays.asList(expanded.playlistId, expanded.items.get(0).title, expanded.items.get(3).url, expanded.repeatMode, expanded.currentIndex));

		// An empty file name expands without saving.
		assertTrue(file().delete());
		// Because putExtra changes the expand intent itself, the run with no current playlist
		// below also has the empty file name.
		assertEquals(PlaylistStatus.EXPANDED, run(expand.putExtra(EXTRA + "FILENAME", "")));
		assertBroadcasts("PLAYLIST_EXPANDED null");
		assertFalse(file().exists());

		// Expanding with no current playlist fails under ERROR with ERROR_EXPANDING.
		Audio578169_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand));
		assertBroadcasts("ERROR ERROR_EXPANDING");
	}

	@Test
	public void saveWithoutPlaylist()
	{
		// With no current playlist, SAVE reports ERROR_SAVING and writes no file.
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE")));
		assertBroadcasts("ERROR ERROR_SAVING");
		assertFalse(file().exists());
	}

	/**
	 * A CANCEL handed over before the LOAD's work runs (the worker is held) cancels it.
	 */
	@Test
	public void cancelLoad() throws Exception
	{
		// The file is fresh, so the load would succeed if the CANCEL did not stop it.
		writeFile("{\"timestamp\":" + System.currentTimeMillis() + "}");
		// The private looper field of IntentService is the worker thread's looper; its shadow lets
		// the test hold the worker.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		ShadowLooper worker = shadowOf((Looper) field.get(host.service(Audio578169_PlaylistManager.class.getName())));
		// While paused, the worker runs none of the queued intents.
		worker.pause();
		host.app.startService(intent("LOAD"));
		host.app.startService(intent("CANCEL"));
		// Both start commands reach the service while the worker is held, so the CANCEL is seen
		// before the LOAD's work begins.
		host.deliver();
		worker.unPause();
		// Called with no intents, run only lets the held work finish and reads the status.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, run());
		assertBroadcasts("ERROR CANCELLED_LOADING");
		assertEquals(null, Audio578169_PlaylistManager.getCurrentPlaylist());
	}
}

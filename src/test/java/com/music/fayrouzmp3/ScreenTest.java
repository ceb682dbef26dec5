/*
 * Robolectric tests of the main screen launched as from the launcher. They cover opening the
 * playlist (expanded from resources when no file is saved, or loaded from the saved file), saving
 * it again on stop, the shuffle and repeat indicators and menu items, sharing the current or a
 * row's track, and refreshing. The helpers read the playlist through the recycler's adapter and
 * through AudioService, so tests can check that both hold the same object and the same modes. Each
 * test must call launch, since tearDown pauses and stops the controller that launch sets.
 */
package com.music.fayrouzmp3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's playlist (jobs 1 and 7), shuffle and repeat (job 3) and share (job 6).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private ServiceHost host;
	private LocalServer server;
	private ActivityController<Audio578169> controller;
	private Audio578169 activity;
	private File file;

	@Before
	public void setUp() throws IOException
	{
		host = new ServiceHost();
		server = new LocalServer();
		// The file the playlist manager saves to, used to check whether a save happened.
		file = new File(host.app.getFilesDir(), "Audio578169_playlist.json");
	}

	@After
	public void tearDown()
	{
		server.close();
		// The server is closed first, then the screen is paused and stopped so it does its stop
		// work.
		controller.pause().stop();
	}

	private void launch()
	{
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		controller = Robolectric.buildActivity(Audio578169.class, launcher).setup();
		activity = controller.get();
		// Running the host after setup finishes the manager's load or expansion before the test
		// looks at the list.
		host.run();
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The list is measured and laid out so its row views exist; all four rows fit in 1600
		// pixels.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list;
	}

	private Playlist playlist()
	{
		return ((PlaylistAdapter) list().getAdapter()).playlist;
	}

	private Playlist servicePlaylist()
	{
		return host.<AudioService>service(AudioService.class.getName()).getPlaylist();
	}

	private Menu menu()
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * The text the last ACTION_SEND started by the screen shares.
	 */
	private String shared()
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The share must be a plain-text ACTION_SEND; only then is its text returned.
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain"), Arrays.asList(intent.getAction(), intent.getType()));
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensAndExpandsPlaylistWithoutSavedOne()
	{
		launch();

		assertEquals("Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = list();
		assertEquals(4, list.getChildCount());
		assertEquals("Remote track two", ((TextView) list.getChildAt(2).findViewById(R.id.audio_item_title)).getText());
		assertEquals("http://localhost:8080/track1.mp3", playlist().getItemUrl(1));
		// With no saved file the screen expands the playlist from resources and saves it, leaving
		// SAVED and a file behind.
		assertEquals(PlaylistStatus.SAVED, Audio578169_PlaylistManager.readStatus(host.app));
		assertTrue(file.exists());
		// Identity, not equality: the adapter and the service share one playlist instance.
		assertTrue(playlist() == servicePlaylist());
	}

	/**
	 * A saved playlist is loaded, not expanded; stop saves it again, restart loads it again.
	 */
	@Test
	public void opensSavedPlaylist() throws IOException
	{
		Playlist saved = server.savePlaylist(host.app);
		launch();

		Playlist shown = playlist();
		assertEquals(saved.items, shown.items);

		// The file is deleted so that its return proves stopping the screen saves the playlist
		// again.
		assertTrue(file.delete());
		controller.pause().stop();
		host.run();
		assertTrue(file.exists());

		controller.restart().start().resume();
		host.run();
		// After the restart the list shows another playlist object loaded from the file, with the
		// same items.
		assertNotEquals(shown, playlist());
		assertEquals(saved.items, playlist().items);
	}

	@Test
	public void shuffleAndRepeat()
	{
		launch();
		SharedPreferences prefs = host.app.getSharedPreferences("com.music.fayrouzmp3.AudioActivity", 0);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// The filter of the inactive indicator, compared against after each toggle.
		Object off = shuffle.getColorFilter();

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// One click changes the adapter's playlist, the service's playlist and the stored
		// preference alike.
		assertEquals(Arrays.asList(Playlist.PlaybackOrder.SHUFFLE, Playlist.PlaybackOrder.SHUFFLE, "SHUFFLE"),
				Arrays.asList(playlist().playbackOrder, servicePlaylist().playbackOrder, prefs.getString("PLAYLIST_MODE", null)));
		assertEquals(4, servicePlaylist().shuffledItems.size());
		Object on = shuffle.getColorFilter();
		assertNotEquals(off, on);
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());

		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each state has its own icon,
		// and the active filter is shown while repeat is on.
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ONE_TRACK, "ONE_TRACK"),
				Arrays.asList(playlist().repeatMode, servicePlaylist().repeatMode, prefs.getString("REPEAT_MODE", null)));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(on, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(on, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, repeat.getColorFilter());

		// The options menu's radio items, checked as the menu is prepared.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SHUFFLE, "ALL_TRACKS", "SHUFFLE"),
				Arrays.asList(servicePlaylist().repeatMode, servicePlaylist().playbackOrder, prefs.getString("REPEAT_MODE", ""),
						prefs.getString("PLAYLIST_MODE", "")));
		assertEquals(on, shuffle.getColorFilter());
		// Preparing the menu again checks the radio items that match the modes just chosen.
		activity.onPrepareOptionsMenu(menu());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked() && menu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	/**
	 * The options menu shares the current track, or the playing one; a row's context menu its
	 * track, a remote one with its url.
	 */
	@Test
	public void share() throws IOException
	{
		Playlist saved = server.savePlaylist(host.app);
		launch();

		shadowOf(activity).clickMenuItem(R.id.share);
		// With the saved playlist, the options menu shares the current track's title alone.
		assertEquals("Listening to Silence", shared());

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(1).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			// Menu.FIRST + 3 is the row menu's share group; a remote track's text adds its url.
			if (menu.getItem(i).getGroupId() == Menu.FIRST + 3)
				activity.onContextItemSelected(menu.getItem(i));
		}
		assertEquals("Listening to Remote track one " + saved.getItemUrl(1), shared());

		// The media info gives the stream's url a duration of 4000 so the shadow player can
		// prepare it when row 3 is clicked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getItemUrl(3)), new ShadowMediaPlayer.MediaInfo(4000, 0));
		list().getChildAt(3).performClick();
		host.run();
		// Once row 3 is playing, the options menu shares the live stream with its url.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Live stream " + saved.getItemUrl(3), shared());
	}

	/**
	 * Refresh expands the saved playlist again with the progress view showing until it is done.
	 */
	@Test
	public void refreshAndGotoCurrentTrack() throws IOException
	{
		server.savePlaylist(host.app);
		launch();
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh item shows a progress action view while the expansion is pending, and loses
		// it once the host has run.
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio578169_PlaylistManager.readStatus(host.app));
		// Item 1's url is the one from resources, showing the refresh expanded again rather than
		// reloading the server's saved list.
		assertEquals("http://localhost:8080/track1.mp3", playlist().getItemUrl(1));

		// After the refresh there is no current track to go to, so only a toast is shown.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}

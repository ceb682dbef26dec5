/*
 * Most tests open the screen with launch and then drive it through taps, clicks and the main
 * looper's clock, checking AudioService's state against what the screen shows. setUp saves the
 * playlist on a LocalServer and registers simulated media for the asset, remote track one and the
 * stream. pass advances simulated time, so positions, blinking and track ends happen without real
 * waiting.
 */
package com.music.fayrouzmp3;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing from the screen and through AudioService: the tapped track, the controls that follow
 * the service, previous and next, the end of a track, autoplay and errors. The asset plays 65 s,
 * remote track one 1:02:05 and the stream 4 s; remote track two is no known source and fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private ServiceHost host;
	private LocalServer server;
	private Playlist saved;
	private ActivityController<Audio578169> controller;
	private Audio578169 activity;
	private AudioService service;

	@Before
	public void setUp() throws IOException
	{
		host = new ServiceHost();
		server = new LocalServer();
		saved = server.savePlaylist(host.app);
		// Any file-descriptor data source becomes "asset", so the asset track, opened by
		// descriptor, matches the 65 s info registered next.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		register("asset", 65000);
		// 3725000 ms is 1 h 2 min 5 s, shown as "1:02:05"; the 65000 ms asset shows as "1:05".
		register(saved.getItemUrl(1), 3725000);
		register(saved.getItemUrl(3), 4000);
		// The service is fetched before any screen is launched, so tests can set its playlist or
		// repeat mode first.
		service = host.service(AudioService.class.getName());
	}

	@After
	public void tearDown()
	{
		server.close();
		// Stopped, the screen leaves the broadcasts of later tests alone
		if (controller != null)
			controller.pause().stop();
	}

	private static ShadowMediaPlayer.MediaInfo register(String source, int durationMs)
	{
		// Returned so a test can schedule errors on the same info.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
		return info;
	}

	private void launch(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio578169.class, intent).setup();
		activity = controller.get();
		host.run();
	}

	private void tap(int row)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		// Laid out first so that the row views exist to be clicked.
		list.layout(0, 0, 480, 1600);
		list.getChildAt(row).performClick();
		host.run();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}

	private static void pass(long ms)
	{
		// Idles the main looper over ms of simulated time and runs everything that falls due, so
		// the shadow player moves on and timed screen updates fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	private int listIndex()
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The screen's own current index, which can differ from the service's while the service
		// plays another playlist.
		return ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex();
	}

	private void assertPlaying(int index, String title)
	{
		assertTrue(service.isPlaying());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(title, service.getCurrentTitle());
	}

	@Test
	public void tapPlaysPauseBlinksAndStopResets()
	{
		launch(new Intent());
		tap(0);
		assertPlaying(0, "Silence");
		assertEquals("Silence", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		// 2500 ms in, the display drops the part second: 2500 / 1000 = 2, shown as "0:02".
		pass(2500);
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, as a drag would report, so the screen seeks the service to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current time blinks, hidden and shown every 500 ms.
		pass(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		pass(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		pass(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("0:30", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		// Stopping resets the time to "0:00", and a full second later it is still shown, so it no
		// longer blinks.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		pass(1000);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void previousAndNextMoveTheServiceOnlyWhenItPlaysThisPlaylist()
	{
		Playlist other = new Playlist.PlaylistExpander("Other/list", null)
				.setTracks(new String[] {"other.wav"}, null, null, new String[] {"asset"}).build();
		// The service plays another playlist, so the screen's previous and next move only the
		// screen's own list.
		service.setPlaylist(other);
		launch(new Intent());
		click(R.id.next);
		assertEquals(1, listIndex());
		click(R.id.prev);
		click(R.id.prev);
		// From 1, two steps back go to 0 and then wrap to the last of the four tracks, 3.
		assertEquals(3, listIndex());
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(0, other.getCurrentIndex());

		// After a tap the service plays this playlist, so next and previous now move the service.
		tap(0);
		click(R.id.next);
		assertPlaying(1, "Remote track one");
		assertTrue(service.isStreaming());
		assertEquals("Remote track one", text(R.id.track_title));
		assertEquals("1:02:05", text(R.id.time_total));
		click(R.id.prev);
		assertPlaying(0, "Silence");
	}

	@Test
	public void trackEndMovesOnByRepeatModeAndOrder()
	{
		launch(new Intent());
		tap(3);
		// The 4 s stream plus 100 ms. With repeat off, the end of the last track stops playback.
		pass(4100);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		tap(3);
		// With ONE_TRACK the same stream starts over.
		pass(4100);
		assertPlaying(3, "Live stream");

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last track wraps to track 0.
		pass(4100);
		assertPlaying(0, "Silence");

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		service.getPlaylist().playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// With order 0, 3, 1, 2, track 0's 65 s are followed by track 3, and track 3's 4 s by
		// track 1.
		service.getPlaylist().shuffledItems = Arrays.asList(0, 3, 1, 2);
		pass(65100);
		assertPlaying(3, "Live stream");
		pass(4100);
		assertPlaying(1, "Remote track one");
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceConnected()
	{
		// The extra names a track index, which plays once the screen is connected to the service.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertPlaying(1, "Remote track one");
		assertEquals("Remote track one", text(R.id.track_title));
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad()
	{
		Intent load = Audio578169_PlaylistManager.createLoadIntent(host.app, "Audio578169_playlist.json");
		// The play intent names the saved playlist and a PendingIntent that loads it.
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.music.fayrouzmp3.extra.TRACK_INDEX", 3)
				.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_ID", saved.playlistId)
				.putExtra("com.music.fayrouzmp3.extra.TITLE", "Waiting")
				.putExtra("com.music.fayrouzmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
		host.app.startService(play);
		// After delivery alone the player has not started but already shows the given title; the
		// run that follows lets the load finish so track 3 plays.
		host.deliver();
		assertFalse(service.isStarted());
		assertEquals("Waiting", service.getCurrentTitle());
		host.run();
		assertPlaying(3, "Live stream");
		assertEquals(saved.playlistId, service.getPlaylist().playlistId);
	}

	@Test
	public void playerErrorsShowInTheTitle()
	{
		// The error is scheduled 1000 ms into remote track one.
		register(saved.getItemUrl(1), 3725000).scheduleErrorAtOffset(1000, 1, 0);
		launch(new Intent());
		tap(2);
		// Track two has no registered media, so playing it fails at once.
		assertEquals("Unable to play Remote track two", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		tap(1);
		assertPlaying(1, "Remote track one");
		pass(1000);
		// After 1 s the scheduled error replaces the title and the play button returns.
		assertEquals("Unable to play Remote track one", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}
}

/*
 * Robolectric tests of Playlist's own rules: how advance and playPrevious choose the next index
 * under each repeat mode and in shuffle order, how matches compares playlists, how
 * PlaylistExpander builds a playlist from a key and parallel arrays, and how PlaylistFile writes
 * and loads a playlist. Helpers build small three-track playlists in which each file name is also
 * the title.
 */
package com.music.fayrouzmp3;

import android.content.Context;

import com.music.fayrouzmp3.Playlist.PlaybackOrder;
import com.music.fayrouzmp3.Playlist.PlaylistExpander;
import com.music.fayrouzmp3.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.music.fayrouzmp3.Playlist.Advance.AUTOMATIC;
import static com.music.fayrouzmp3.Playlist.Advance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of Playlist: playback order, repeat modes, matching, building and the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The file names double as titles, and descriptions and track types are null. Missing entries
	 * come out as empty strings, as expanderBuildsFromKey shows.
	 */
	private static PlaylistExpander expander(String key, String... files)
	{
		return new PlaylistExpander(key, null).setTracks(files, files, null, null);
	}

	private static Playlist playlist(RepeatMode mode, int current)
	{
		Playlist playlist = expander("folder/list", "a", "b", "c").build();
		playlist.repeatMode = mode;
		playlist.currentIndex = current;
		return playlist;
	}

	@Test
	public void advanceByRepeatMode()
	{
		// In these cases MANUAL moves to the next index whatever the mode, wrapping from the last
		// (2) to 0. AUTOMATIC follows the mode: OFF returns -1 after the last track, ONE_TRACK
		// returns the same index, and ALL_TRACKS wraps to 0.
		assertEquals(0, playlist(RepeatMode.OFF, 2).advance(MANUAL));
		assertEquals(2, playlist(RepeatMode.ONE_TRACK, 1).advance(MANUAL));
		assertEquals(2, playlist(RepeatMode.OFF, 1).advance(AUTOMATIC));
		assertEquals(-1, playlist(RepeatMode.OFF, 2).advance(AUTOMATIC));
		assertEquals(1, playlist(RepeatMode.ONE_TRACK, 1).advance(AUTOMATIC));
		assertEquals(0, playlist(RepeatMode.ALL_TRACKS, 2).advance(AUTOMATIC));
		// No current track yet: the first one.
		assertEquals(0, playlist(RepeatMode.OFF, -1).advance(AUTOMATIC));

		// Going back from index 0 wraps to the last index, 2, and also makes 2 the current index.
		assertEquals(0, playlist(RepeatMode.OFF, 1).playPrevious());
		Playlist playlist = playlist(RepeatMode.OFF, 0);
		assertEquals(2, playlist.playPrevious());
		assertEquals(2, playlist.getCurrentIndex());
		// A playlist built with no tracks has nowhere to go, so advance returns -1.
		assertEquals(-1, new PlaylistExpander("folder/list", null).build().advance(MANUAL));
	}

	@Test
	public void shuffleOrder()
	{
		PlaylistExpander expander = expander("folder/list", "a", "b", "c");
		expander.playbackOrder = PlaybackOrder.SHUFFLE;
		Playlist playlist = expander.build();
		// Building in shuffle order fills shuffledItems with one entry per item.
		assertEquals(3, playlist.shuffledItems.size());
		playlist.currentIndex = 2;
		// With a fixed order of 2, 0, 1 and current index 2, the walk is predictable. MANUAL moves
		// to 0, then AUTOMATIC to 1, and AUTOMATIC at the end of the order gives -1. MANUAL then
		// wraps to the head of the order, 2, and playPrevious from 2 wraps back to the order's
		// last entry, 1.
		playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(0, playlist.advance(MANUAL));
		assertEquals(1, playlist.advance(AUTOMATIC));
		assertEquals(-1, playlist.advance(AUTOMATIC));
		assertEquals(2, playlist.advance(MANUAL));
		assertEquals(1, playlist.playPrevious());

		// A shuffle order that no longer fits the items is made again, a permutation of them.
		playlist.items.add(new AudioItem("d", "d", "", ""));
		playlist.advance(MANUAL);
		List<Integer> order = new ArrayList<>(playlist.shuffledItems);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2, 3), order);
	}

	@Test
	public void matchesById()
	{
		// Matching goes by playlist id only: the same id with no tracks matches, the same tracks
		// under another id do not, and null never matches.
		Playlist playlist = playlist(RepeatMode.OFF, 0);
		assertTrue(playlist.matches(expander("folder/list").build()));
		assertFalse(playlist.matches(expander("folder/other", "a", "b", "c").build()));
		assertFalse(playlist.matches(null));
	}

	/**
	 * The key "folder/name" gives the id, folder and name; the position the current track.
	 */
	@Test
	public void expanderBuildsFromKey()
	{
		// There is one title for two files and no descriptions, so the second item's title and
		// both descriptions come out empty.
		PlaylistExpander expander = new PlaylistExpander("Audio578169/playlist_1", null)
				.setTracks(new String[]{"a.mp3", "http://host/b"}, new String[]{"A"}, null, new String[]{"asset", "remote"});
		expander.position = 1;
		Playlist playlist = expander.build();
		assertEquals(Arrays.asList("Audio578169/playlist_1", "Audio578169", "playlist_1", 1),
				Arrays.asList(playlist.playlistId, playlist.folder, playlist.name, playlist.currentIndex));
		assertEquals(Arrays.asList(new AudioItem("a.mp3", "A", "", "asset"), new AudioItem("http://host/b", "", "", "remote")), playlist.items);
		assertEquals(PlaylistExpander.ExpandState.FINISHED, playlist.expandState);

		// A position beyond the two tracks falls back to index 0.
		expander.position = 5;
		assertEquals(0, expander.build().currentIndex);

		// A key without a slash gives an empty folder, and the name comes from the second
		// argument; with no tracks the current index is -1.
		playlist = new PlaylistExpander("bare", "Named").build();
		assertEquals(Arrays.asList("", "Named", -1), Arrays.asList(playlist.folder, playlist.name, playlist.currentIndex));

		// After cancel, build gives null instead of a playlist.
		expander.cancel();
		assertNull(expander.build());
	}

	/**
	 * Write a playlist to the app's private file, load it back: the same items and fields.
	 */
	@Test
	public void fileRoundTrip() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		PlaylistExpander expander = new PlaylistExpander("Audio578169/playlist_1", null)
				.setTracks(new String[]{"a.mp3", "http://host/b"}, new String[]{"A", "B"}, new String[]{"first", "second"},
						new String[]{"asset", "stream"});
		// Every field is set away from its default so the round trip shows each one is written and
		// read back.
		expander.mode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = "Owner";
		expander.playbackOrder = PlaybackOrder.SHUFFLE;
		expander.repeatMode = RepeatMode.ALL_TRACKS;
		expander.position = 1;
		Playlist saved = expander.build();
		// These item fields are set after building, so item equality also covers artist, album and
		// year.
		saved.items.get(1).artist = "Artist";
		saved.items.get(1).album = "Album";
		saved.items.get(1).year = "1970";

		// The file object built from the playlist holds the timestamp that the load must restore.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(saved);
		DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE));
		file.write(out);
		out.close();

		Playlist.PlaylistFile read = new Playlist.PlaylistFile();
		read.load(context, "list.json");
		// A completed load leaves the file in the FINISHED state.
		assertEquals(Playlist.PlaylistFile.FileState.FINISHED, read.state);
		assertEquals(file.timestamp, read.timestamp);
		// The loaded file is turned back into a playlist for comparison with the saved one.
		Playlist loaded = new Playlist(read, context);
		assertEquals(saved.items, loaded.items);
		assertEquals(Arrays.asList(saved.playlistId, saved.name, saved.folder, saved.ownerClassName, saved.expandMode,
						saved.expandState, saved.playbackOrder, saved.repeatMode, saved.currentIndex, saved.shuffledItems),
				Arrays.asList(loaded.playlistId, loaded.name, loaded.folder, loaded.ownerClassName, loaded.expandMode,
						loaded.expandState, loaded.playbackOrder, loaded.repeatMode, loaded.currentIndex, loaded.shuffledItems));
	}
}

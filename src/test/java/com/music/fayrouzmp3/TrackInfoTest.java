/*
 * Drives the activity's track info context menu against a local HTTP server and checks the dialog
 * text that the background task fills in. Each test gets a fresh ServiceHost, and every trackInfo
 * call is followed by host.run(), so the task and its services finish before text() reads the
 * latest dialog. The statistics handler counts its requests so the first test can show that a URL
 * which failed is not fetched again.
 */
package com.music.fayrouzmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the track info of a row's context menu, for a live stream, a bundled asset and a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final ServiceHost host = new ServiceHost();
	/**
	 * Read by the handler to choose its reply, and by the first test to count fetches.
	 */
	private final AtomicInteger statsRequests = new AtomicInteger();
	private LocalServer server;
	private Audio578169 activity;

	@Before
	public void start() throws Exception
	{
		server = new LocalServer();
		// The first statistics request is answered, every later one fails
		server.server.createContext("/7.html", exchange -> {
			// As the first test reads them: 12 listeners, status 1 (online), peak 40, max 100, 9
			// unique, bitrate 128, then the title, which keeps its own comma.
			byte[] body = "<html><body>12,1,40,100,9,128,Some Song, Part 2</body></html>".getBytes("UTF-8");
			boolean ok = statsRequests.incrementAndGet() == 1;
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
			if (ok)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.savePlaylist(host.app);
		activity = Robolectric.buildActivity(Audio578169.class).setup().get();
		// Lets the work the activity starts during setup finish before any test runs.
		host.run();
	}

	@After
	public void stop()
	{
		server.close();
	}

	/** Picks the row's "Track info" context menu item, as the user does. */
	private void trackInfo(int position)
	{
		// Robolectric's showDialog prepares only a new dialog, Android each one it shows
		activity.removeDialog(2);
		activity.onContextItemSelected(RingtoneTest.contextItem(activity, position, Menu.FIRST + 5));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private String text(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden section reads as null, so assertNull checks that it was hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsItsStatisticsAndAFailedUrlIsNotAskedAgain()
	{
		trackInfo(3);
		host.run();
		assertEquals("Live stream\n\nSome Song, Part 2", text(R.id.title_text));
		assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				text(R.id.shoutcast_text));
		assertEquals("A live radio stream", text(R.id.description_text));

		trackInfo(3);
		host.run();
		assertEquals("Live stream", text(R.id.title_text));
		assertNull(text(R.id.shoutcast_text));
		// The second fetch got the 404, and the shoutcast section was hidden.
		assertEquals(2, statsRequests.get());

		trackInfo(3);
		host.run();
		assertEquals("Live stream", text(R.id.title_text));
		// Still 2: after the failure, the stream's statistics URL is not requested again.
		assertEquals(2, statsRequests.get());
	}

	@Test
	public void filesShowTheirMetadataAndACancelledFetchShowsNothing()
	{
		// Every asset descriptor is the bundled track
		DataSource.setFileDescriptorTransform((fd, offset) -> "silence.wav");
		ShadowMediaMetadataRetriever.addMetadata("silence.wav", METADATA_KEY_TITLE, "Quiet");
		ShadowMediaMetadataRetriever.addMetadata("silence.wav", METADATA_KEY_BITRATE, "64000");
		ShadowMediaMetadataRetriever.addMetadata(server.url("/track1.mp3"), METADATA_KEY_TITLE, "Far");

		trackInfo(2);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask task = activity.pendingTask;
		// What Dialog.cancel() runs, here before the task's answer is handled
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		assertTrue(task.isCancelled());
		assertNull(activity.pendingTask);
		host.run();
		// No new dialog opened, so the cancelled result showed nothing.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(activity.showingTrackInfo);

		trackInfo(0);
		host.run();
		assertEquals("Silence\n\nQuiet", text(R.id.title_text));
		// The metadata bitrate of 64000 is shown as 64 kbps.
		assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		assertEquals("One second of silence", text(R.id.description_text));

		trackInfo(1);
		host.run();
		assertEquals("Remote track one\n\nFar", text(R.id.title_text));
	}

	@Test
	public void statisticsWithoutSevenNumberedFieldsAreRejected()
	{
		// Only five fields, so the parse is rejected.
		assertNull(ShoutcastInfoTask.parse("<html><body>12,1,40,100,9</body></html>"));
		// "forty" is not a number, so the parse is rejected.
		assertNull(ShoutcastInfoTask.parse("<html><body>12,1,forty,100,9,128,Song</body></html>"));
	}
}

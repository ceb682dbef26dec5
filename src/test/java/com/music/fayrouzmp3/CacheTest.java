/*
 * Drives the audio cache end to end under Robolectric. A LocalServer serves the track files and
 * ServiceHost carries the app and its services. The cache's state, download, delete, load and
 * error broadcasts are collected in arrival order. Tests act either through a row's context menu
 * (select) or by starting AudioCacheService with bare intents (start). They then compare the
 * service's live map with a separate map read back from the stored cache file. Held handlers, old
 * cache files and registered maps that the service must find on opening are set up before launch
 * is called.
 */
package com.music.fayrouzmp3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.music.fayrouzmp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the audio cache behind the screen's context menu, AudioCacheService's intents and its
 * workers (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), and the screen's
 * PlaylistSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefixes that are joined with a suffix to form the service's actions, the cache's broadcast
	 * actions and extra keys, as in ACTION + "DOWNLOAD" or EXTRA + "FILE".
	 */
	private static final String ACTION = "com.music.fayrouzmp3.AudioCache.action.";
	private static final String BROADCAST = "com.music.fayrouzmp3.AudioCache.broadcast.";
	private static final String EXTRA = "com.music.fayrouzmp3.extra.";
	/**
	 * The cache file the service is expected to use. The old screen-named file is merged into it
	 * and removed on first launch, as the first test checks.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String OLD_CACHE_FILE = "Audio578169_cache.dat";

	/**
	 * Body served for track one and by held handlers; downloaded files are compared byte for byte
	 * against it.
	 */
	private final byte[] audio = "ID3 served audio bytes".getBytes();
	/**
	 * Filled by the receiver registered in setUp, in arrival order, and never cleared within a
	 * test, so lastBroadcast and states see everything since setUp.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;
	private LocalServer server;
	private Audio578169 activity;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		server = new LocalServer();
		// Track one is served before launch; a test may remove this context and serve something
		// else under the same path.
		server.serve("/track1.mp3", "audio/mpeg", audio);
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
		for (String action : new String[]{"DOWNLOADED", "DELETED", "LOADED", "ERROR"})
			filter.addAction(BROADCAST + action);
		// An intent carrying a category matches only a filter that lists it, so this lets
		// broadcasts sent with CATEGORY_DEFAULT reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the app's LocalBroadcastManager, so only local broadcasts are collected.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Stops the server at once; each test creates its own on a new free loopback port.
		server.close();
	}

	private void launch() throws IOException
	{
		// The playlist is saved with urls on this test's port before the screen opens, so the
		// screen's remote tracks point at this server.
		server.savePlaylist(host.app);
		activity = Robolectric.buildActivity(Audio578169.class).setup().get();
		host.run();
		service = host.service(AudioCacheService.class.getName());
	}

	private String url(int track)
	{
		// For example, url(1) is this server's "/track1.mp3", the track that row 1 of the saved
		// playlist downloads.
		return server.url("/track" + track + ".mp3");
	}

	/** Serves path only once release is counted down, counting down requested when asked. */
	private void serveHeld(String path, final CountDownLatch requested, final CountDownLatch release)
	{
		// Registered on the raw HttpServer, so it sits alongside the paths added by serve.
		server.server.createContext(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				requested.countDown();
				try
				{
					// await gives up after 20 s; the response below is then sent whether or not
					// release was counted down.
					release.await(20, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				// The length is known up front, so the body goes out with a fixed Content-Length.
				exchange.sendResponseHeaders(200, audio.length);
				exchange.getResponseBody().write(audio);
				exchange.close();
			}
		});
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 1600 makes the RecyclerView create its row views;
		// before a layout it has no children to find.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list;
	}

	/** The cache state word that the row shows, as laid out now. */
	private CharSequence word(int row)
	{
		// list() lays out again on each call, so the text reflects adapter updates already handled
		// on the main looper.
		return ((TextView) list().getChildAt(row).findViewById(R.id.audio_item_cache_state)).getText();
	}

	/** Opens the row's context menu and picks the item of the group (the action). */
	private void select(int group, int row)
	{
		// The long click must be handled, or no context menu dialog exists to pick from.
		assertTrue(list().getChildAt(row).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every entry of the group is clicked, not just the first.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getGroupId() == group)
				shadowOf(menu).clickOnItem(i);
	}

	private AudioCacheMap readMap(String filename) throws Exception
	{
		// A separate map read from disk, so assertions see what the service stored rather than its
		// live map.
		AudioCacheMap map = new AudioCacheMap(null);
		map.load(host.app, filename);
		return map;
	}

	/** Writes a cache file holding one cached key. */
	private void writeMap(String filename, String cachedKey) throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// Only the cached flag is set for the key.
		map.setFlag(cachedKey, true);
		map.save(host.app, filename);
	}

	private List<String> states(String key)
	{
		List<String> states = new ArrayList<>();
		// Keeps the STATUS extra of each broadcast whose FILE extra is the key, e.g. QUEUED,
		// DOWNLOADING, DOWNLOADED for a full download.
		for (Intent intent : broadcasts)
			if (key.equals(intent.getStringExtra(EXTRA + "FILE")))
				states.add(intent.getStringExtra(EXTRA + "STATUS"));
		return states;
	}

	private Intent lastBroadcast(String action)
	{
		Intent last = null;
		// Later matches overwrite earlier ones; the result is null when no broadcast of that
		// action arrived.
		for (Intent intent : broadcasts)
			if ((BROADCAST + action).equals(intent.getAction()))
				last = intent;
		return last;
	}

	private void start(String action, String extra, Object value)
	{
		// An explicit intent to AudioCacheService with the full action name, e.g. ACTION +
		// "SAVE_CACHE".
		Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
		// Booleans and strings are the only extra types handled; a null value adds no extra, as
		// for a plain LOAD_CACHE.
		if (value instanceof Boolean)
			intent.putExtra(EXTRA + extra, (Boolean) value);
		else if (value != null)
			intent.putExtra(EXTRA + extra, (String) value);
		host.app.startService(intent);
		// Assertions after start rely on the intent's work being done here, e.g. the downloaded
		// file already exists.
		host.run();
	}

	@Test
	public void openingUsesCacheFileAndMergesTheOldOne() throws Exception
	{
		writeMap(OLD_CACHE_FILE, "http://old/a.mp3");
		launch();

		// The service switched to the new file name and registered its map under it.
		assertEquals(CACHE_FILE, service.currentFilename);
		assertSame(service.cacheMap, AudioCacheService.getCacheMap(CACHE_FILE));
		assertTrue(service.isCached("http://old/a.mp3"));
		assertFalse(host.app.getFileStreamPath(OLD_CACHE_FILE).exists());
		assertTrue(AudioCacheService.hasNotFoundMarker(host.app, OLD_CACHE_FILE));
		assertNull(AudioCacheService.getCacheMap(OLD_CACHE_FILE));
		// The merged map counts as changed: the next save-if-changed writes it to the new file.
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertTrue(readMap(CACHE_FILE).isCached("http://old/a.mp3"));
	}

	@Test
	public void downloadFromContextMenuThenDelete() throws Exception
	{
		launch();
		// The picked action queues a download of row 1, which is track one on this server.
		select(12, 1);
		host.run();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url(1)));
		assertTrue(service.isCached(url(1)));
		// The path comes from the service's map; the bytes on disk and the path in the saved cache
		// file must both match it.
		File file = new File(service.getFilePath(url(1)));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertTrue(readMap(CACHE_FILE).isCached(url(1)));
		assertEquals(file.getPath(), readMap(CACHE_FILE).getFilePath(url(1)));

		// The second pick deletes the cached copy; the delete broadcast carries the removed path
		// in TO_PATH.
		select(19, 1);
		host.run();

		assertFalse(file.exists());
		assertFalse(service.isCached(url(1)));
		assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		launch();
		// allocatePath yields the path the download will use, as the later getFilePath check
		// confirms, so the player shadow can be told before the download that this file plays 60
		// s.
		String path = service.cacheMap.allocatePath(url(1));
		// ShadowMediaPlayer plays only data sources it has media info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));

		select(11, 1);
		host.run();

		AudioService audioService = host.service(AudioService.class.getName());
		assertEquals(path, service.getFilePath(url(1)));
		assertTrue(audioService.isPlaying());
		// The cached file is played rather than streamed, while the current item still carries the
		// remote url.
		assertFalse(audioService.isStreaming());
		assertEquals(url(1), audioService.getCurrentItem().url);
	}

	/**
	 * A row's word follows its download, redrawn by the cache's state broadcasts alone: nothing
	 * before, queued, downloading while the server holds the request, then downloaded.
	 */
	@Test
	public void rowShowsTheCacheStateOfItsDownload() throws Exception
	{
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		serveHeld("/track2.mp3", requested, release);
		launch();
		// No cache state yet, so the word is empty.
		assertEquals("", word(2).toString());

		select(12, 2);
		// Runs the main looper's pending work so the queued-state broadcast redraws the row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Queued", word(2).toString());
		// The test carries on after deliver while the server still holds the request, and releases
		// it only later.
		host.deliver();
		// Waits until the downloader's request has reached the server before checking for the
		// downloading word.
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading", word(2).toString());
		release.countDown();
		host.run();
		assertEquals("Downloaded", word(2).toString());
	}

	@Test
	public void offlineCancelledAndRefusedDownloadsLeaveNoFile() throws Exception
	{
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		serveHeld("/track2.mp3", requested, release);
		// Track one is replaced by an HTML page, so its download is expected to end in ERROR
		// rather than produce a file.
		server.server.removeContext("/track1.mp3");
		server.serve("/track1.mp3", "text/html; charset=UTF-8", "<html></html>".getBytes());
		launch();

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the enqueue is refused, no service is started and no item is
		// recorded.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(url(2)));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(service.hasItem(url(2)));
		// The original network info is restored for the downloads that follow.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		select(12, 2);
		host.deliver();
		// The downloader's worker runs on its own: wait until it is in the request.
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		// Cancels while the request is still held; the release that follows lets the held request
		// end, and the item must still finish CANCELLED.
		select(13, 2);
		host.deliver();
		release.countDown();
		host.run();
		assertEquals(CacheState.CANCELLED, service.getItem(url(2)).status);
		// The refused download above must not count as running: the map is saved once none is.
		assertEquals(CacheState.CANCELLED, readMap(CACHE_FILE).getStatus(url(2)));

		select(12, 1);
		host.run();
		assertEquals(CacheState.ERROR, service.getItem(url(1)).status);
		assertNotNull(lastBroadcast("ERROR"));

		// Neither the refused nor the cancelled download may leave a cached flag, a final file or
		// a .part file.
		for (int track = 1; track <= 2; track++)
		{
			assertFalse(service.isCached(url(track)));
			assertFalse(new File(service.getFilePath(url(track))).exists());
			assertFalse(new File(service.getFilePath(url(track)) + ".part").exists());
		}
	}

	@Test
	public void serviceIntentsDownloadDeleteSaveAndLoad() throws Exception
	{
		launch();
		start("DOWNLOAD", "FROM_URI", url(1));
		File file = new File(service.getFilePath(url(1)));
		assertTrue(file.exists());
		assertTrue(service.isCached(url(1)));

		// Nothing changed since the save after the download. (The service compares change and
		// save times in ms, hence the sleep before the next change.)
		File saved = host.app.getFileStreamPath(CACHE_FILE);
		// Deleting the saved file shows whether the next conditional save writes anything.
		assertTrue(saved.delete());
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertFalse(saved.exists());

		Thread.sleep(5);
		start("DELETE", "FROM_URI", url(1));
		assertFalse(file.exists());
		assertFalse(service.isCached(url(1)));
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		// The deleted entry stays in the saved map but is no longer cached.
		assertTrue(readMap(CACHE_FILE).hasItem(url(1)));
		assertFalse(readMap(CACHE_FILE).isCached(url(1)));

		// Overwrites the current cache file without the service's involvement.
		writeMap(CACHE_FILE, "http://elsewhere/b.mp3");
		// Without FILENAME the current file is loaded. url(1) is kept and the stored key is added,
		// as the checks below show.
		start("LOAD_CACHE", null, null);
		assertTrue(service.isCached("http://elsewhere/b.mp3"));
		assertTrue(service.hasItem(url(1)));
		// The LOADED broadcast names the file that was read.
		assertEquals(CACHE_FILE, lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));

		// A file other than the current one is read again each time it is asked for.
		for (String key : new String[]{"http://elsewhere/d.mp3", "http://elsewhere/e.mp3"})
		{
			writeMap("other.dat", key);
			start("LOAD_CACHE", "FILENAME", "other.dat");
			assertTrue(AudioCacheService.getCacheMap("other.dat").isCached(key));
		}
	}

	/** A delete that ends after the service is destroyed resets the entry in the registered map. */
	@Test
	public void deleteEndingAfterTheServiceIsDestroyed() throws Exception
	{
		launch();
		start("DOWNLOAD", "FROM_URI", url(1));
		File file = new File(service.getFilePath(url(1)));
		// true means the delete was started; the service is destroyed before host.run() lets it
		// finish.
		assertTrue(service.deleteCachedFile(url(1)));
		service.onDestroy();
		host.run();

		assertFalse(file.exists());
		// Checked through the registry rather than through the destroyed service.
		assertFalse(AudioCacheService.getCacheMap(CACHE_FILE).isCached(url(1)));
		assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception
	{
		String key = "http://elsewhere/c.mp3";
		launch();
		// Sent as if from FileDownloader, naming other.dat as the cache file the download belongs
		// to.
		Intent downloaded = new Intent("com.music.fayrouzmp3.FileDownloader.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(EXTRA + "FROM_URI", key);
		downloaded.putExtra(EXTRA + "TO_PATH", "/cache/c.mp3");
		downloaded.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
		host.run();

		// The updater stored the key and its path in other.dat. The service's own map stays
		// without the key, yet the cache still rebroadcasts DOWNLOADED for it.
		AudioCacheMap other = readMap("other.dat");
		assertTrue(other.isCached(key));
		assertEquals("/cache/c.mp3", other.getFilePath(key));
		assertFalse(service.hasItem(key));
		assertEquals(key, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void syncTaskCorrectsCacheStates() throws Exception
	{
		// Robolectric's external storage is "removed" until set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A map registered before launch, holding one stale entry and one sound one.
		AudioCacheMap map = new AudioCacheMap(null);
		File directory = new File(map.getDirectory());
		assertTrue(directory.mkdirs());
		assertTrue(new File(directory, "present.mp3").createNewFile());
		// url(1) is flagged cached and marked PLAYING but points at a file that does not exist.
		map.setFlag(url(1), true);
		map.setPath(url(1), new File(directory, "missing.mp3").getPath());
		map.setState(url(1), CacheState.PLAYING);
		// url(2) points at a file that exists and has no cached flag set.
		map.setPath(url(2), new File(directory, "present.mp3").getPath());
		map.setState(url(2), CacheState.DOWNLOADED);
		AudioCacheService.registerMap(CACHE_FILE, map);

		// The registry outlives services: the screen's service opens this map as it stands.
		launch();

		// The sync clears the cached state of the missing file and moves PLAYING to STOPPED, while
		// the entry with a present file ends up cached.
		assertFalse(service.isCached(url(1)));
		assertEquals(CacheState.STOPPED, service.getItem(url(1)).status);
		assertTrue(service.isCached(url(2)));
	}
}

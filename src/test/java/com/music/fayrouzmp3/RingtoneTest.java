package com.music.fayrouzmp3;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: set a row's track as ringtone, notification or alarm sound, through the permission requests.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/** The media store's part: keeps the inserted rows, row n at uri /n. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * The values of each insert are kept in order, and the returned uri ends in the new count,
		 * so the first row is /1. Updates, deletes and queries change nothing.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
	}

	private final ServiceHost host = new ServiceHost();
	private final MediaProvider media = new MediaProvider();
	private final List<String> answers = new ArrayList<>();
	private LocalServer server;
	private Audio578169 activity;

	@Before
	public void start() throws Exception
	{
		// Registering under the "media" authority sends the media store inserts made during the
		// tests to this provider.
		ShadowContentResolver.registerProviderInternal("media", media);
		// Mounted by default; only the last refusal test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new LocalServer();
		server.serve("/track1.mp3", "audio/mpeg", "remote track".getBytes("UTF-8"));
		// Saving the server's playlist makes the activity load it, so rows 0 to 3 are the tracks
		// used below.
		server.savePlaylist(host.app);
		IntentFilter answer = new IntentFilter("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_SET");
		answer.addAction("com.music.fayrouzmp3.SetRingtoneService.ERROR");
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answers.add(intent.getAction());
			}
		}, answer);
		activity = Robolectric.buildActivity(Audio578169.class).setup().get();
		// The playlist work is run to its end before any test opens a row's menu.
		host.run();
	}

	@After
	public void stop()
	{
		server.close();
	}

	/** The row's context menu item of that group, as the user sees it; null when it is not offered. */
	static MenuItem contextItem(Audio578169 activity, int position, int group)
	{
		// Measuring and laying out at 480 by 1600 creates the row views, and the child index is
		// taken as the row position.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private void canWriteSettings(boolean allowed)
	{
		// The write-settings app op is set for this app's uid and package; MODE_ERRORED stands for
		// not allowed.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void pick(int position, int group)
	{
		activity.onContextItemSelected(contextItem(activity, position, group));
		// Idling the main looper runs what the selection posts, such as dialogs and permission
		// requests.
		shadowOf(activity.getMainLooper()).idle();
	}

	private void assertSet(int position, int group, int type, String folder, String name, byte[] content) throws Exception
	{
		pick(position, group);
		// Running the host lets SetRingtoneService copy the track and insert its media row.
		host.run();
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		Uri uri = getActualDefaultRingtoneUri(host.app, type);
		// Ids start at 1 while the list starts at 0, so row /2 is list entry 1.
		ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		// Only the alarm type marks the row as an alarm.
		assertEquals(type == TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// Removing the answer from the head keeps each check tied to its own request.
		assertEquals("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_SET", answers.remove(0));
	}

	@Test
	public void bundledAndRemoteTracksBecomeTheDefaultSounds() throws Exception
	{
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 0 is the bundled silence.wav, so its copy must equal the asset's bytes.
		byte[] silence = Files.readAllBytes(Paths.get("src/main/assets/Audio578169/silence.wav"));

		assertSet(0, Menu.FIRST, TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "silence.wav", silence);
		assertSet(1, Menu.FIRST + 1, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.mp3", "remote track".getBytes("UTF-8"));
		assertSet(0, Menu.FIRST + 2, TYPE_ALARM, Environment.DIRECTORY_ALARMS, "silence.wav", silence);

		// A remote file the server does not have
		pick(2, Menu.FIRST + 2);
		host.run();
		assertEquals("com.music.fayrouzmp3.SetRingtoneService.ERROR", answers.remove(0));
		// The failed download inserts no row, leaving the three from the successes.
		assertEquals(3, media.rows.size());
	}

	private void answerDialog(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(activity.getMainLooper()).idle();
	}

	/** The system's answer to the storage permission request. */
	private void answerStorage(int result)
	{
		// The request must be for exactly the storage permission. It is then answered by returning
		// a result to the activity it started, with the permission names and results as extras.
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	@Test
	public void writeSettingsThenStorageAreAskedBeforeTheServiceStarts()
	{
		// Write settings: OK opens its settings screen, granted there resubmits the request
		canWriteSettings(false);
		pick(1, Menu.FIRST + 1);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The screen asks for the settings screen with request code 50, the code used again below.
		assertEquals(50, settings.requestCode);
		canWriteSettings(true);
		// The result code is RESULT_CANCELED; the grant is read from the app op, which was allowed
		// just before.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

		// Storage: asked, granted starts the service for the notification sound
		answerStorage(PackageManager.PERMISSION_GRANTED);
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(TYPE_NOTIFICATION, started.getIntExtra("com.music.fayrouzmp3.SetRingtoneService.RINGTONE_TYPE", 0));

		// Denied storage and a cancelled write settings request set nothing
		pick(1, Menu.FIRST + 2);
		answerStorage(PackageManager.PERMISSION_DENIED);
		// With the dialog declined, a later result for request 50 must start neither the storage
		// request nor the service, even though the app op is now allowed.
		canWriteSettings(false);
		pick(1, Menu.FIRST + 2);
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		canWriteSettings(true);
		activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void liveStreamNoPhoneAndNoStorageAreRefused()
	{
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);

		// Row 3 is the live stream, which cannot be copied as a sound, so it is refused with a
		// toast.
		pick(3, Menu.FIRST + 1);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		// The item is kept from before the phone type changes, since with no phone the menu no
		// longer offers it.
		MenuItem ringtone = contextItem(activity, 0, Menu.FIRST);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(activity, 0, Menu.FIRST));
		activity.onContextItemSelected(ringtone);
		assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// Without mounted external storage the alarm is refused before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(0, Menu.FIRST + 2);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}

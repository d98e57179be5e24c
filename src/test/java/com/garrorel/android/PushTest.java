/*
 * Robolectric tests of the push path from broadcast to result: a receive broadcast posting a
 * notification, open and dismiss broadcasts tracking events and starting activities, an ADM
 * message reaching PushService under a wake lock, and registration through ADM. Helpers send
 * broadcasts within the app's package and idle the main looper so receivers run before the
 * assertions. Events are drained from the event store and read back from the "events" folder under
 * the cache directory. setUp gives the app an icon so notifications have a known default small
 * icon.
 */
package com.garrorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.amazon.device.messaging.ADM;
import com.garrorel.android.internal.EventFiles;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private static final String OPEN = "com.garrorel.android.push.intent.OPEN";
	/**
	 * Carries id, title, text, sound "default" and priority 1, which
	 * receiveBroadcastPostsNotification expects to find mapped onto the notification.
	 */
	private static final String SALE = "{\"id\":\"p1\",\"title\":\"Sale\",\"text\":\"Half price\",\"sound\":\"default\",\"priority\":1}";

	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// Runs before each test, ahead of anything that tracks events, so events() reads back only
		// this test's records.
		EventFiles.reset();
		app = RuntimeEnvironment.getApplication();
		// A known icon id lets tests compare the notification's small icon when the receiver names
		// none.
		app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
	}

	private void broadcast(String action, String ap)
	{
		// Aimed at this app's own package; the "_ap" extra holds the raw push JSON.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("_ap", ap));
		// Broadcasts are delivered on the main looper, so idling it runs the receivers before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a push and returns the one notification showing. */
	private Notification post(String ap)
	{
		// Cleared first so that the count of one refers to this push alone, even when a test posts
		// several.
		app.getSystemService(NotificationManager.class).cancelAll();
		broadcast(PushBroadcastReceiver.ACTION_RECEIVE, ap);
		StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
		assertEquals(1, posted.length);
		// Each push is expected to be posted under the tag "ap".
		assertEquals("ap", posted[0].getTag());
		return posted[0].getNotification();
	}

	private List<EventFiles.Record> events() throws Exception
	{
		// Drained before reading, so records still pending in the store are included.
		EventFiles.drain(com.garrorel.android.internal.GarroRelCore.getEventStore(app));
		return EventFiles.records(new File(app.getCacheDir(), "events"));
	}

	private void runService(Intent intent) throws Exception
	{
		// Started as the system would, with start id 1, then the test waits until the service has
		// stopped itself rather than asserting right away.
		PushService service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1).get();
		EventFiles.await(() -> shadowOf(service).isStoppedBySelf());
		// Idled afterwards so that broadcasts the service sent are delivered as well.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiveBroadcastPostsNotification()
	{
		// One push is expected to give the title, the text as both plain and big text, a ticker,
		// its priority, all defaults, auto-cancel and the app icon.
		Notification notification = post(SALE);
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The ticker joins title and text with ": ".
		assertEquals("Sale: Half price", notification.tickerText.toString());
		assertEquals(1, notification.priority);
		// With sound "default" the defaults keep DEFAULT_SOUND.
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
		// Both the tap and the delete intents carry the full push JSON, under OPEN and
		// ACTION_DISMISS respectively.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OPEN, open.getAction());
		assertEquals(SALE, open.getStringExtra("_ap"));
		Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
		assertEquals(PushBroadcastReceiver.ACTION_DISMISS, dismiss.getAction());
		assertEquals(SALE, dismiss.getStringExtra("_ap"));
	}

	@Test
	public void notificationSoundTitleAndIcon()
	{
		Notification custom = post("{\"title\":\"t\",\"text\":\"x\",\"sound\":\"content://sounds/bell\"}");
		// A content URI as sound removes DEFAULT_SOUND from the defaults and becomes the
		// notification's sound.
		assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND, custom.defaults);
		assertEquals(Uri.parse("content://sounds/bell"), custom.sound);

		Notification silent = post("{\"title\":\"t\",\"text\":\"x\"}");
		// With no sound key the push is silent: DEFAULT_SOUND is cleared and no sound is set.
		assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND, silent.defaults);
		assertNull(silent.sound);

		Notification untitled = post("{\"text\":\"x\"}");
		// Without a title the app's label is shown in its place.
		assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
			untitled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Receiver meta-data that lacks the icon key leaves the app icon in place.
		ActivityInfo receiver = new ActivityInfo();
		receiver.name = PushBroadcastReceiver.class.getName();
		receiver.packageName = app.getPackageName();
		receiver.metaData = new Bundle();
		receiver.metaData.putString("other", "value");
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		assertEquals(android.R.drawable.sym_def_app_icon, post(SALE).getSmallIcon().getResId());

		// Once the receiver's meta-data holds com.garrorel.android.push.icon, that resource is
		// used instead of the app icon.
		receiver.metaData.putInt("com.garrorel.android.push.icon", android.R.drawable.star_on);
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		assertEquals(android.R.drawable.star_on, post(SALE).getSmallIcon().getResId());
	}

	@Test
	public void openBroadcastTracksAndOpensUri() throws Exception
	{
		// An intent: URI that names a component and launch flags; the test expects only a plain
		// VIEW of its https URL to be started.
		broadcast(OPEN, "{\"id\":\"p1\",\"uri\":\"intent://example.org/x#Intent;scheme=https;action=android.intent.action.VIEW;"
			+ "component=com.other/.Main;launchFlags=0x45;end\"}");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/x"), started.getData());
		// The started intent must be browsable and carry no component or selector, whatever the
		// URI named.
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(started.getComponent());
		assertNull(started.getSelector());
		// Only NEW_TASK, CLEAR_TOP and FROM_BACKGROUND are expected here, whatever flags the URI
		// asked for.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND,
			started.getFlags());
		// The record of type 13 is expected to carry the push id.
		assertEquals("p1", EventFiles.find(events(), 13).fields.get("id"));
	}

	@Test
	public void openWithoutUsableUriLaunchesApp()
	{
		// With no uri and no launcher activity registered, nothing is started.
		broadcast(OPEN, "{\"id\":\"p1\"}");
		assertNull(shadowOf(app).getNextStartedActivity());

		ComponentName main = new ComponentName(app, "com.garrorel.android.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// Both a push with no uri and one whose intent URI cannot be used fall back to the
		// launcher activity with the push JSON attached.
		for (String ap : new String[] {"{\"id\":\"p1\"}", "{\"id\":\"p1\",\"uri\":\"intent:#Intent;S.broken;end\"}"})
		{
			broadcast(OPEN, ap);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(main, started.getComponent());
			assertEquals(ap, started.getStringExtra("_ap"));
			// Only NEW_TASK and CLEAR_TOP are checked; other flags may also be set.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * A subclass registered at run time, so the test can read what the hook received.
	 */
	static class DismissHook extends PushBroadcastReceiver
	{
		String dismissed;

		@Override
		protected void onPushDismissed(Context context, PushMessage message)
		{
			// Expected to be the "id" of the push JSON.
			dismissed = message.id;
		}
	}

	@Test
	public void dismissBroadcastTracksAndCallsHook() throws Exception
	{
		DismissHook hook = new DismissHook();
		app.registerReceiver(hook, new IntentFilter(PushBroadcastReceiver.ACTION_DISMISS));
		// The broadcast has to reach the registered hook as well as being tracked.
		broadcast(PushBroadcastReceiver.ACTION_DISMISS, "{\"id\":\"p1\"}");
		assertEquals("p1", hook.dismissed);
		// The dismissal is tracked as a record of type 12's neighbour, type 19, carrying the push
		// id.
		assertEquals("p1", EventFiles.find(events(), 19).fields.get("id"));
	}

	@Test
	public void admMessageIsDeliveredUnderWakeLock() throws Exception
	{
		// Sent with ADM's receive action; the test expects it to start PushService and leave a
		// wake lock held until the service runs.
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
			.putExtra("_ap", SALE));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		runService(started);
		// Released once the service has handled the intent, by which time the push has become one
		// notification.
		assertFalse(wakeLock.isHeld());
		assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
	}

	@Test
	public void registrationGoesThroughAdm() throws Exception
	{
		// A start with no extras counts as a registration: ADM, which holds no id yet, is asked to
		// register, and nothing is tracked on this pass.
		runService(new Intent(app, PushService.class));
		String registrationId = new ADM(app).getRegistrationId();
		assertNotNull(registrationId);
		assertNull(EventFiles.find(events(), 12));

		// Registration comes back as a started-service intent carrying the id; running it tracks a
		// type 12 record with that id.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(registrationId, registration.getStringExtra("registration_id"));
		runService(registration);
		assertEquals(registrationId, EventFiles.find(events(), 12).fields.get("registration_id"));

		// A third run finds the stored id, starts no further registration and tracks it at once,
		// so two matching records exist in the end.
		runService(new Intent(app, PushService.class));
		assertNull(shadowOf(app).getNextStartedService());
		int registered = 0;
		for (EventFiles.Record record : events())
		{
			registered += record.type == 12 && registrationId.equals(record.fields.get("registration_id")) ? 1 : 0;
		}
		assertEquals(2, registered);
	}
}

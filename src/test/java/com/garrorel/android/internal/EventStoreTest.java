/*
 * Robolectric tests of EventStore, obtained through GarroRelCore.getEventStore, against a local
 * CollectorServer whose URL setUp writes to the "event.server" preference. Each test sets limits
 * in the "com.garrorel.android" preferences, tracks events, and waits on the store thread with
 * EventFiles.drain or flush. It then checks the decoded records in cache/events and
 * files/analytics, what the collector received, and the preferences left by the collector's
 * answer. EventFiles.reset runs first, so no test reuses a store from an earlier one.
 */
package com.garrorel.android.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import collector.CollectorServer;

import com.garrorel.android.internal.Event.EventType;
import com.garrorel.android.internal.EventFiles.Record;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
	private Application app;
	private SharedPreferences preferences;
	private CollectorServer collector;
	private File eventsDir;
	private File analyticsDir;

	@Before
	public void setUp() throws Exception {
		EventFiles.reset();
		app = RuntimeEnvironment.getApplication();
		preferences = app.getSharedPreferences("com.garrorel.android", 0);
		collector = new CollectorServer();
		preferences.edit().putString("event.server", collector.url()).commit();
		eventsDir = new File(app.getCacheDir(), "events");
		analyticsDir = new File(app.getFilesDir(), "analytics");
	}

	@After
	public void tearDown() {
		collector.close();
	}

	/** Larger than a file may grow, so that each event carrying it closes its file. */
	private static final Map<String, Object> PAD = java.util.Collections.singletonMap("pad", (Object) "x".repeat(1500));

	private EventStore store() {
		return GarroRelCore.getEventStore(app);
	}

	/**
	 * Labels each record as its type, a colon and its "#100" field, the event name; records
	 * without one, such as type 3, show as "3:null".
	 */
	private List<String> names(List<Record> records) {
		List<String> names = new ArrayList<>();
		for (Record record : records) {
			names.add(record.type + ":" + record.fields.get("#100"));
		}
		return names;
	}

	@Test
	public void trackWritesRecords() throws Exception {
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(1.5);
		location.setLongitude(-2);
		location.setAccuracy(3);
		// The passive provider's last known location is what the type 7 record reports as
		// latitude, longitude and accuracy.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
		Map<String, Object> data = new HashMap<>();
		data.put("level", 3);
		data.put("hero", "Ann");
		data.put("fast", true);
		data.put("ratio", 0.5);
		// The null, NaN, infinite and plain Object values are all left out of the record, as the
		// field count below shows.
		data.put("none", null);
		data.put("nan", Double.NaN);
		data.put("infinite", Float.POSITIVE_INFINITY);
		data.put("object", new Object());
		store().trackCustom("level_up", data);
		store().trackCommand("cmd", null);
		TimedStartEvent start = store().startTimedEvent("load", null);
		store().stopTimedEvent(start, null);
		EventFiles.drain(store());

		List<File> files = EventFiles.files(eventsDir);
		// With no size limit in the preferences, all six records land in one file, named by 13
		// upper-case hex digits.
		assertEquals(1, files.size());
		assertTrue(files.get(0).getName().matches("[0-9A-F]{13}\\.dat"));
		List<Record> records = EventFiles.records(eventsDir);
		// The environment (3) and location (7) records lead, followed by the calls in order; the
		// timed event writes a start (9) and a stop (10), both named "load".
		assertEquals("[3:null, 7:null, 4:level_up, 8:cmd, 9:load, 10:load]", names(records).toString());
		Map<String, String> environment = records.get(0).fields;
		assertEquals(app.getPackageName(), environment.get("AppIdentifier"));
		assertEquals("Android", environment.get("OS"));
		assertEquals(GarroRelCore.getSessionId(app), environment.get("#101"));
		assertEquals(preferences.getString("environment_id", null), environment.get("#103"));
		assertEquals("1", environment.get("#104"));
		assertFalse(environment.containsKey("OptOut"));
		assertEquals("1.5000000000000000,-2.0000000000000000,3.0000000000000000", records.get(1).fields.get("location"));
		Map<String, String> custom = records.get(2).fields;
		assertEquals("3", custom.get("level"));
		assertEquals("Ann", custom.get("hero"));
		// true is written as "1" and the double 0.5 with 17 decimals.
		assertEquals("1", custom.get("fast"));
		assertEquals("0.50000000000000000", custom.get("ratio"));
		// Five fields: the "#100" name plus level, hero, fast and ratio.
		assertEquals(5, custom.size());
		// The start and stop records carry the same "#102" value, which pairs them.
		assertEquals(records.get(4).fields.get("#102"), records.get(5).fields.get("#102"));
	}

	@Test
	public void optOutKeepsOnlyListedTypes() throws Exception {
		GarroRelCore.setOptedOut(app, true);
		String[] heard = {"not called"};
		// For the dropped Custom event the callback has already run with a null file id, before
		// any drain.
		store().trackWithCallback(new Event(EventType.Custom, "dropped", null), fileId -> heard[0] = fileId);
		assertNull(heard[0]);
		store().trackCommand("kept", null);
		EventFiles.drain(store());
		List<Record> records = EventFiles.records(eventsDir);
		// While opted out, only the environment record and the command are written, and the
		// environment record carries OptOut "1".
		assertEquals("[3:null, 8:kept]", names(records).toString());
		assertEquals("1", records.get(0).fields.get("OptOut"));
	}

	@Test
	public void rolloverAndPruning() throws Exception {
		// Each PAD event is larger than the 1500-byte limit, so every event gets a file of its own
		// led by an environment record; pruning then leaves only the files of e4 and e5.
		preferences.edit().putLong("event.max_file_size", 1500).putInt("event.max_pending_files", 3).commit();
		for (int i = 1; i <= 5; ++i) {
			store().trackCustom("e" + i, PAD);
		}
		EventFiles.drain(store());
		assertEquals(2, EventFiles.files(eventsDir).size());
		assertEquals("[3:null, 4:e4, 3:null, 4:e5]", names(EventFiles.records(eventsDir)).toString());
	}

	@Test
	public void feedbackStaysProtectedAcrossRestart() throws Exception {
		// Feedback events go to files/analytics, not cache/events; with one pending file allowed,
		// the events folder ends up empty while both feedback files, one from before the restart,
		// remain.
		preferences.edit().putLong("event.max_file_size", 1500).putInt("event.max_pending_files", 1).commit();
		store().track(new Event(EventType.Feedback, "first", PAD));
		EventFiles.drain(store());
		EventFiles.reset();
		store().track(new Event(EventType.Feedback, "second", PAD));
		store().trackCustom("a", PAD);
		store().trackCustom("b", PAD);
		EventFiles.drain(store());
		assertEquals("[3:null, 18:first, 3:null, 18:second]", names(EventFiles.records(analyticsDir)).toString());
		assertTrue(EventFiles.files(eventsDir).isEmpty());

		EventFiles.flush(store());
		// The flush uploads both feedback files and then deletes them.
		assertEquals(2, collector.bodies.size());
		assertTrue(EventFiles.files(analyticsDir).isEmpty());
	}

	@Test
	public void flushUploadsOldestFirst() throws Exception {
		preferences.edit().putLong("event.max_file_size", 1500).commit();
		store().trackCustom("a", PAD);
		store().trackCustom("b", PAD);
		EventFiles.drain(store());
		List<File> files = EventFiles.files(eventsDir);
		List<String> sent = new ArrayList<>();
		EventStore.FileSentListener listener = sent::add;
		store().addFileSentListener(listener);
		List<String> ids = new ArrayList<>();
		for (File file : files) {
			// A file's id is its name without ".dat"; the collector keys bodies by the
			// X-GarroRel-FileID header in arrival order, so matching the sorted file list shows
			// the oldest files are sent first, each as its exact bytes.
			ids.add(file.getName().replace(".dat", ""));
		}
		byte[] first = Files.readAllBytes(files.get(0).toPath());

		EventFiles.flush(store());
		assertEquals(ids, new ArrayList<>(collector.bodies.keySet()));
		assertEquals(ids, sent);
		assertArrayEquals(first, collector.bodies.get(ids.get(0)));
		assertEquals("application/json", collector.headers.get(ids.get(0)).getFirst("Accept"));
		assertEquals("application/x-ap-analytic", collector.headers.get(ids.get(0)).getFirst("Content-Type"));
		assertTrue(EventFiles.files(eventsDir).isEmpty());
	}

	@Test
	public void failedSendKeepsFileAndConfigIsKept() throws Exception {
		preferences.edit().putInt("event.max_pending_files", 5).commit();
		store().trackCustom("a", null);
		// A 500 answer leaves the file in place for a later flush.
		collector.answer(500, "{}");
		EventFiles.flush(store());
		assertEquals(1, EventFiles.files(eventsDir).size());

		// A 200 answer with a config object rewrites the stored settings: max_send_frequency 2.5
		// is kept as 2500, and max_pending_files, absent from the config, is removed.
		collector.answer(200, new JSONObject().put("config", new JSONObject().put("server", collector.url())
				.put("max_file_size", 1500).put("max_send_frequency", 2.5)).toString());
		EventFiles.flush(store());
		assertTrue(EventFiles.files(eventsDir).isEmpty());
		assertEquals(collector.url(), preferences.getString("event.server", null));
		assertEquals(1500, preferences.getLong("event.max_file_size", 0));
		assertEquals(2500, preferences.getLong("event.max_send_frequency", 0));
		assertFalse(preferences.contains("event.max_pending_files"));

		EventFiles.reset();
		for (int i = 0; i < 21; ++i) {
			store().trackCustom("e" + i, PAD);
		}
		EventFiles.drain(store());
		// Twenty-one PAD events each fill a file; with max_pending_files gone from the
		// preferences, 19 files remain.
		assertEquals(19, EventFiles.files(eventsDir).size());
	}

	@Test
	public void throttledFlushWaitsForStartup() throws Exception {
		// With sends limited to one per 60000 ms, the second flush sends nothing; after a Startup
		// event, the third flush uploads what was waiting and empties the events folder.
		preferences.edit().putLong("event.max_send_frequency", 60000).commit();
		store().trackCustom("a", null);
		EventFiles.flush(store());
		assertEquals(1, collector.bodies.size());

		store().trackCustom("b", null);
		EventFiles.flush(store());
		assertEquals(1, collector.bodies.size());

		store().track(new Event(EventType.Startup, null, null));
		EventFiles.flush(store());
		assertEquals(3, collector.bodies.size());
		assertTrue(EventFiles.files(eventsDir).isEmpty());
	}
}

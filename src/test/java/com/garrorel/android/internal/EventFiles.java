/*
 * Reflection helpers that let tests restart the event store and inspect what it writes. reset
 * clears static fields of GarroRelCore and EventStore, and drain synchronizes with the store's
 * Handler thread. flush builds on drain by polling the private flushing field between two drains.
 * records decodes the .dat files of a folder in name order using the little-endian layout that
 * parse reads.
 */
package com.garrorel.android.internal;

import android.os.Handler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: resets the process state between tests, waits for the store and reads its files. */
public final class EventFiles {
	/**
	 * One decoded record: the type byte read at its start and its fields, keyed by name, or by "#"
	 * and the field type when that type is 100 or more.
	 */
	public static final class Record {
		public final int type;
		public final Map<String, String> fields = new HashMap<>();

		Record(int type) {
			this.type = type;
		}
	}

	/**
	 * A null target works only because these fields are static; tests also call this partway
	 * through to stand for a process restart while the files on disk remain.
	 */
	public static void reset() throws Exception {
		set(GarroRelCore.class, null, "eventStore", null);
		set(GarroRelCore.class, null, "environmentFlag", false);
		set(EventStore.class, null, "fileCounter", 0);
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Waits until the store's thread has handled what was sent to it before. */
	public static void drain(EventStore store) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		((Handler) get(store, "handler")).post(latch::countDown);
		// The 10 s bound turns a stuck thread into a failed test rather than a hang.
		if (!latch.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("event thread did not answer");
		}
	}

	/** Polls for at most 10 s of real time (Robolectric stops the clocks that code reads). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 10 ms sleep, so one that is already true returns at
		// once; 1000 polls of 10 ms give the 10 s bound.
		for (int polls = 0; !condition.getAsBoolean(); ++polls) {
			if (polls == 1000) {
				throw new AssertionError("condition not met within 10 s");
			}
			Thread.sleep(10);
		}
	}

	/** Requests a flush and waits until it has ended. */
	static void flush(EventStore store) throws Exception {
		store.requestFlush();
		// Draining first lets whatever requestFlush posted run before flushing is polled, so a
		// flush that has not yet started is not taken for one that has ended.
		drain(store);
		await(() -> {
			try {
				return !(Boolean) get(store, "flushing");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The second drain waits for anything the store thread had queued when the flag cleared.
		drain(store);
	}

	static List<File> files(File dir) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".dat"));
		// listFiles gives null when the folder does not exist, which becomes an empty list.
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(null);
		return list;
	}

	public static List<Record> records(File dir) throws Exception {
		List<Record> records = new ArrayList<>();
		for (File file : files(dir)) {
			records.addAll(parse(Files.readAllBytes(file.toPath())));
		}
		return records;
	}

	static List<Record> parse(byte[] bytes) {
		ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		List<Record> records = new ArrayList<>();
		while (in.hasRemaining()) {
			// Each record starts with a 4-byte length that counts the bytes after it; read at
			// position 0 with value 20, getInt leaves the position at 4, so end is 24.
			int end = in.getInt() + in.position();
			Record record = new Record(in.get());
			// An 8-byte value follows the type byte; it is skipped unread.
			in.getLong();
			while (in.position() < end) {
				// The field type is read unsigned, so 128 to 255 stay positive; the key string is
				// read even when the map uses "#" and the type, so the buffer stays aligned.
				int type = in.get() & 0xff;
				String key = string(in);
				record.fields.put(type >= 100 ? "#" + type : key, string(in));
			}
			records.add(record);
		}
		return records;
	}

	private static String string(ByteBuffer in) {
		// A string is a 4-byte little-endian length followed by that many UTF-8 bytes.
		byte[] bytes = new byte[in.getInt()];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the first record of that type in list order, or null when there is none.
	 */
	public static Record find(List<Record> records, int type) {
		for (Record record : records) {
			if (record.type == type) {
				return record;
			}
		}
		return null;
	}
}

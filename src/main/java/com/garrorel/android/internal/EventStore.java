/*
 * Queues analytics events, writes them as length-prefixed binary records into rotating .dat files,
 * and uploads those files to a configurable server. Track calls post messages to a background
 * HandlerThread, where handleMessage does every file write in order. A flush closes the current
 * file and passes the file list to a single-thread executor. The executor posts back the sent
 * files, any deferred messages and a done signal. While the upload runs, the flushing flag blocks
 * pruning and queues further flush requests. Every new file starts with an environment event.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.garrorel.android.internal.Event.EventType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore implements Handler.Callback {
	/**
	 * Listeners are held weakly, so registering one does not keep it alive. The set is locked both
	 * when adding and when notifying.
	 */
	private final Set<FileSentListener> fileSentListeners = Collections.newSetFromMap(new WeakHashMap<FileSentListener, Boolean>());
	private final Context context;
	private final ExecutorService executor;
	private final Handler handler;
	private final SharedPreferences preferences;
	private final File eventsDir;
	private final File baseDir;
	/**
	 * Filled in lazily by getAnalyticsDir and stays null until that directory exists.
	 */
	private File analyticsDir = null;
	private File currentFile;
	private String currentFileId;
	private FileOutputStream fileStream;
	private FileChannel fileChannel;
	/**
	 * Counts records in currentFile, including the leading environment event. closeCurrentFile
	 * deletes a file that holds one record or fewer.
	 */
	private int eventsInCurrentFile;
	private long lastSendTime;
	/**
	 * Set by a Startup or Shutdown event so that the next upload ignores maxSendFrequency. It is
	 * cleared when a flush ends with no queued requests.
	 */
	private boolean sendImmediately;
	/**
	 * True from the start of flushPending until message 5 arrives. While it is set,
	 * removeExpiredFiles does nothing and flush requests wait in pendingMessages.
	 */
	private boolean flushing;
	private boolean fileProtected;
	/**
	 * Once set, trackWithCallback drops every event. No code in this class resets it.
	 */
	private boolean disabled;
	private List<Message> pendingMessages;

	// Distinguishes file names generated in the same millisecond
	private static int fileCounter = 0;

	private String serverUrl;
	/**
	 * Size in bytes after which writeEvent starts pruning and closes the file. The default is
	 * 10240.
	 */
	private long maxFileSize;
	private int maxPendingFiles;
	/**
	 * Minimum gap in milliseconds between uploads. sendFiles compares the gap with a strict
	 * greater-than.
	 */
	private long maxSendFrequency;

	EventStore(Context context, File cacheDir, File baseDir, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		// Zero core threads and at most one worker, so uploads run one at a time. The worker
		// thread exits 10 ms after it goes idle.
		executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		this.baseDir = baseDir;
		HandlerThread thread = new HandlerThread("GarroRel", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// This object is the handler's callback, so handleMessage and all file writing run on this
		// background looper.
		handler = new Handler(thread.getLooper(), this);
		File cacheEventsDir = new File(cacheDir, "events");
		if (!cacheEventsDir.exists()) {
			cacheEventsDir.mkdirs();
		}
		// If the directory could not be created, eventsDir stays null and trackWithCallback
		// ignores every event.
		if (cacheEventsDir.isDirectory()) {
			eventsDir = cacheEventsDir;
		} else {
			eventsDir = null;
			Log.w("GarroRel", "Failed to create cache directory, cannot store events.");
		}
		// Values saved by applyConfig override the built-in defaults. Defaults themselves are
		// never saved.
		serverUrl = preferences.getString("event.server", "https://ac.garrorel.com/ac");
		maxFileSize = preferences.getLong("event.max_file_size", 10240L);
		maxPendingFiles = preferences.getInt("event.max_pending_files", 20);
		maxSendFrequency = preferences.getLong("event.max_send_frequency", 0L);
	}

	void addFileSentListener(FileSentListener listener) {
		synchronized (fileSentListeners) {
			fileSentListeners.add(listener);
		}
	}

	/**
	 * Returns the .dat files of the events directory, plus the analytics directory on request,
	 * sorted by name. Names begin with a zero-padded hex timestamp, so name order is creation
	 * order. The result is null only when no directory listing succeeded.
	 */
	private ArrayList<File> listPendingFiles(boolean includeAnalytics) {
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".dat");
			}
		};
		File analyticsDir = null;
		File[] analyticsFiles = null;
		// Passing false means listing never creates the analytics directory.
		if (includeAnalytics && (analyticsDir = getAnalyticsDir(false)) != null) {
			analyticsFiles = analyticsDir.listFiles(filter);
		}
		File[] files = eventsDir.listFiles(filter);
		if (files == null && analyticsFiles == null) {
			return null;
		}
		ArrayList<File> list = new ArrayList<File>();
		if (files != null) {
			Collections.addAll(list, files);
		}
		if (analyticsFiles != null) {
			Collections.addAll(list, analyticsFiles);
		}
		Collections.sort(list);
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return list;
	}

	/**
	 * Closes the current file, then deletes the oldest event files until at most maxPendingFiles -
	 * 1 remain, leaving room for the file about to open. Analytics-directory files are never
	 * counted or deleted. For example, with a limit of 20 and 22 files, toDelete is 3. If too few
	 * deletes succeed, the store disables itself and returns false.
	 */
	private boolean removeExpiredFiles() {
		// The files handed to the running upload must stay in place, so nothing is closed or
		// deleted during a flush.
		if (flushing) {
			return true;
		}
		closeCurrentFile();
		List<File> oldFiles = listPendingFiles(false);
		if (oldFiles == null) {
			return true;
		}
		int fileCount = oldFiles.size();
		if (fileCount >= maxPendingFiles) {
			int toDelete = fileCount - maxPendingFiles + 1;
			// A failed delete is not counted, so the loop moves on to the next oldest file.
			for (int i = 0; i < fileCount; ++i) {
				if (oldFiles.get(i).delete()) {
					if (--toDelete <= 0) {
						break;
					}
				}
			}
			if (toDelete > 0) {
				Log.w("GarroRel", "Failed to remove expired files, cannot store new events");
				disabled = true;
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a public static field by name, so a Build field absent on the running platform yields
	 * null instead of failing.
	 */
	private static Object readStaticField(Class<?> cls, String fieldName) {
		try {
			Field field = cls.getField(fieldName);
			if (field != null) {
				return field.get(null);
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static void putIfNotEmpty(HashMap<String, Object> map, String name, Object value) {
		// Null values and empty strings are skipped. Any other value, such as true, is stored.
		if (value != null && (!(value instanceof String) || ((String) value).length() != 0)) {
			map.put(name, value);
		}
	}

	private static void putBuildField(HashMap<String, Object> map, String name, Object value) {
		// The platform reports an unavailable build property as "unknown", so that value is
		// dropped like an empty one.
		if (!"unknown".equals(value)) {
			putIfNotEmpty(map, "Build." + name, value);
		}
	}

	private static void putBuildValue(HashMap<String, Object> map, String name) {
		putBuildField(map, name, readStaticField(Build.class, name));
	}

	/**
	 * Builds a nameless Environment event from app, language, locale, time zone, opt-out and
	 * device build details. Fields read through putBuildValue go by reflection, so a field absent
	 * on the running platform is left out.
	 */
	private static Event buildEnvironmentEvent(Context context) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		putIfNotEmpty(data, "AppVersion", GarroRelCore.getAppVersion(context));
		putIfNotEmpty(data, "AppVersionCode", GarroRelCore.getAppVersionCode(context));
		putIfNotEmpty(data, "AppIdentifier", GarroRelCore.getAppIdentifier(context));
		putIfNotEmpty(data, "OS", "Android");
		putIfNotEmpty(data, "OSVersion", Build.VERSION.RELEASE);
		putIfNotEmpty(data, "OSVersionBuild", Build.VERSION.INCREMENTAL);
		putIfNotEmpty(data, "Lang", GarroRelCore.getLanguage(context));
		putIfNotEmpty(data, "Locale", GarroRelCore.getLocale().getCountry());
		putIfNotEmpty(data, "LocaleId", GarroRelCore.getLocale().toString());
		putIfNotEmpty(data, "TZ", TimeZone.getDefault().getID());
		putIfNotEmpty(data, "InstallerPackageName", GarroRelCore.getInstallerPackageName(context));
		if (GarroRelCore.isOptedOut(context)) {
			putIfNotEmpty(data, "OptOut", true);
		}
		putBuildField(data, "ID", Build.ID);
		putBuildField(data, "DISPLAY", Build.DISPLAY);
		putBuildField(data, "PRODUCT", Build.PRODUCT);
		putBuildField(data, "DEVICE", Build.DEVICE);
		putBuildField(data, "BOARD", Build.BOARD);
		putBuildValue(data, "CPU_ABI");
		putBuildValue(data, "CPU_ABI2");
		putBuildValue(data, "MANUFACTURER");
		putBuildField(data, "BRAND", Build.BRAND);
		putBuildField(data, "MODEL", Build.MODEL);
		putBuildValue(data, "BOOTLOADER");
		putBuildValue(data, "HARDWARE");
		putBuildField(data, "TYPE", Build.TYPE);
		putBuildField(data, "TAGS", Build.TAGS);
		putBuildField(data, "FINGERPRINT", Build.FINGERPRINT);
		putBuildField(data, "VERSION.SDK", Build.VERSION.SDK);
		return new Event(EventType.Environment, null, data);
	}

	/**
	 * Closes the channel and stream while ignoring errors, then resets the per-file state so the
	 * next openCurrentChannel creates a new file. It also runs with no file open, because the
	 * exceptions from the null fields are caught.
	 */
	private void closeCurrentFile() {
		try {
			fileChannel.close();
		} catch (Exception e) {
		}
		try {
			fileStream.close();
		} catch (Exception e) {
		}
		// Otherwise a file holding only its header records would later be uploaded with no real
		// events.
		if (eventsInCurrentFile <= 1) {
			// at most the environment event was written to this file
			try {
				currentFile.delete();
			} catch (Exception e) {
				// not much that can be done here
			}
		}
		eventsInCurrentFile = 0;
		currentFile = null;
		fileStream = null;
		fileChannel = null;
		fileProtected = false;
	}

	/**
	 * Returns the open channel if there is one. Otherwise it prunes old files and creates a file
	 * named from a 12-digit hex time plus one hex counter digit. It then writes the environment
	 * event and, when known, the location as the first records. For example, time 0x18F2A3B4C5D
	 * with counter 17 gives 018F2A3B4C5D1.dat. It returns null if pruning failed.
	 */
	private FileChannel openCurrentChannel() throws IOException {
		if (fileChannel != null) {
			return fileChannel;
		}
		if (!removeExpiredFiles()) {
			return null;
		}
		eventsInCurrentFile = 0;
		long time = System.currentTimeMillis();
		// Only the low 48 bits of the time and the counter modulo 16 are used, so up to 16 files
		// opened in one millisecond get distinct names.
		String fileId = String.format("%012X%X", time & 0xffffffffffffL,
				fileCounter++ % 16);
		String fileName = String.format("%s.dat", fileId);
		// Saved so that writeEvent can report to listeners which file each event was written to.
		currentFileId = fileId;
		currentFile = new File(eventsDir, fileName);
		fileStream = new FileOutputStream(currentFile);
		fileChannel = fileStream.getChannel();
		fileProtected = false;
		// always save a copy of the environment event as the first event
		// of every file
		writeEvent(fileChannel, buildEnvironmentEvent(context), null);
		Location location = GarroRelCore.getLocation(context);
		if (location != null) {
			writeEvent(fileChannel, new Event(EventType.UserData, null, Collections.singletonMap("location",
					(Object) location)), null);
		}
		return fileChannel;
	}

	/**
	 * Maps a value to its wire type: 1 string, 2 finite number, 3 boolean, 4 location. A result of
	 * 0 means skip, and applies to null, NaN, infinities and unsupported classes.
	 */
	private static byte dataType(Object obj) {
		if (obj == null) {
			return 0;
		} else if (obj instanceof Boolean) {
			return 3;
		} else if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			if (Double.isInfinite(d) || Double.isNaN(d)) {
				return 0;
			}
			return 2;
		} else if (obj instanceof Location) {
			return 4;
		} else if (obj instanceof String) {
			return 1;
		}
		Log.d("GarroRel", "Class " + obj.getClass().getName() + " is not supported as a data value");
		return 0;
	}

	/**
	 * Doubles and floats are written with 17 significant digits in the root locale, so they always
	 * use a dot as the separator and keep full precision. Other numbers use toString. Booleans
	 * become "1" or "0", and a location becomes latitude,longitude,accuracy.
	 */
	private static String serializeValue(byte type, Object obj) {
		String serialized;
		switch (type) {
		case 1:
			serialized = obj.toString();
			break;
		case 2:
			if (obj instanceof Double || obj instanceof Float) {
				serialized = String.format(Locale.ROOT, "%.17g", ((Number) obj).doubleValue());
			} else {
				serialized = obj.toString();
			}
			break;
		case 3:
			serialized = ((Boolean) obj).booleanValue() ? "1" : "0";
			break;
		case 4:
			Location location = (Location) obj;
			serialized = String.format(Locale.ROOT, "%.17g,%.17g,%.17g",
					location.getLatitude(), location.getLongitude(),
					location.getAccuracy());
			break;
		case 0:
		default:
			serialized = null;
			break;
		}
		return serialized;
	}

	/**
	 * A field record is one type byte, then the key, then the value, each string written by
	 * EventWriter.writeString.
	 */
	private static void writeField(EventWriter out, byte type, String key, String value) throws IOException {
		out.write(type);
		out.writeString(key);
		out.writeString(value);
	}

	/**
	 * An entry whose type or serialized value cannot be used is left out, and the rest of the
	 * event is still written.
	 */
	private static void writeDataEntry(EventWriter out, String key, Object value) throws IOException {
		byte type = dataType(value);
		if (type == 0) {
			return;
		}
		String serialized = serializeValue(type, value);
		if (serialized == null) {
			return;
		}
		writeField(out, type, key, serialized);
	}

	/**
	 * Builds one record: a 4-byte length placeholder, the type byte, the 8-byte timestamp, then
	 * the fields. Fields 100 to 104 have empty keys and carry the name, the session id (Startup,
	 * Shutdown and Environment only), the timed id, the environment id and the environment flag.
	 * Data entries follow. The patched length leaves out the 4 prefix bytes, so a 60-byte record
	 * stores 56. It returns null on a write error.
	 */
	private static ByteBuffer serializeEvent(Context context, Event event) {
		ByteBuffer buffer = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			EventWriter out = new EventWriter(baos);
			EventType type = event.type;
			out.writeInt32(0);  // length, to be replaced after serialization
			out.write(event.type.getValue());
			out.writeInt64(event.timestamp);
			if (event.name != null) {
				writeField(out, (byte) 100, "", event.name);
			}
			if (type == EventType.Startup || type == EventType.Shutdown || type == EventType.Environment) {
				writeField(out, (byte) 101, "", GarroRelCore.getSessionId(context));
			}
			if (event instanceof TimedEvent) {
				writeField(out, (byte) 102, "",
						((TimedEvent) event).timedEventId);
			}
			if (type == EventType.Environment) {
				String environmentId = GarroRelCore.getEnvironmentId(context);
				if (environmentId != null) {
					writeField(out, (byte) 103, "", environmentId);
				}
				if (GarroRelCore.hasEnvironmentFlag(context)) {
					writeField(out, (byte) 104, "", "1");
				}
			}
			if (event.data != null) {
				for (Map.Entry<String, Object> e : event.data.entrySet()) {
					writeDataEntry(out, e.getKey(), e.getValue());
				}
			}
			out.close();
			byte[] buf = baos.toByteArray();
			int length = buf.length - 4;
			// patch the length prefix, little-endian
			buf[0] = (byte) ((length >> 0) & 0xff);
			buf[1] = (byte) ((length >> 8) & 0xff);
			buf[2] = (byte) ((length >> 16) & 0xff);
			buf[3] = (byte) ((length >> 24) & 0xff);
			buffer = ByteBuffer.wrap(buf);
		} catch (IOException e) {
			Log.d("GarroRel", "Error serializing event", e);
		}
		return buffer;
	}

	/**
	 * Listener exceptions are logged and swallowed so that they cannot interrupt the handler
	 * thread's write path.
	 */
	private static void notifyComplete(CompletionListener listener, String fileId) {
		if (listener != null) {
			try {
				listener.onComplete(fileId);
			} catch (Exception e) {
				Log.w("GarroRel", "Error reporting event complete", e);
			}
		}
	}

	/**
	 * Uses the directory when it exists, as after a restart. With create false, a missing
	 * directory is not created and null is returned.
	 */
	private File getAnalyticsDir(boolean create) {
		if (analyticsDir == null) {
			File path = new File(baseDir, "analytics");
			if (path.isDirectory() || (create && path.mkdirs())) {
				analyticsDir = path;
			}
		}
		return analyticsDir;
	}

	/**
	 * Moves the open file into the analytics directory, at most once per file. There
	 * removeExpiredFiles never deletes it, but listPendingFiles(true) still includes it for
	 * upload.
	 */
	private void protectCurrentFile() {
		if (!fileProtected) {
			File dir = getAnalyticsDir(true);
			if (dir != null) {
				String name = currentFile.getName();
				File protectedFile = new File(dir, name);
				if (currentFile.renameTo(protectedFile)) {
					fileProtected = true;
					currentFile = protectedFile;
				} else {
					Log.d("GarroRel", "Error protecting file " + name);
				}
			}
		}
	}

	/**
	 * Appends one serialized record, forces it to disk and then reports the file id. On failure
	 * the listener gets null and the exception reaches storeEvent. When the file grows past
	 * maxFileSize outside a flush, removeExpiredFiles closes it, so the next event opens a new
	 * file.
	 */
	private void writeEvent(FileChannel channel, Event event, CompletionListener listener) throws IOException {
		try {
			if (event.type == EventType.Startup || event.type == EventType.Shutdown) {
				// startup and shutdown events bypass the send frequency limit
				sendImmediately = true;
			}
			ByteBuffer buffer = serializeEvent(context, event);
			if (buffer != null) {
				channel.write(buffer);
				++eventsInCurrentFile;
				// force(false) writes the content but not the metadata, so the record is on
				// storage before completion is reported.
				channel.force(false);
			}
		} catch (Throwable e) {
			notifyComplete(listener, null);
			throw e;
		}
		notifyComplete(listener, currentFileId);
		switch (event.type) {
		case Feedback:
			// move the file to a folder that is not pruned as an expired
			// file, so it stays until successfully uploaded
			protectCurrentFile();
			break;
		default:
			break;
		}
		// For example, with the default limit a file of 10300 bytes gets closed, while one of
		// exactly 10240 bytes stays open.
		if (channel.size() > maxFileSize) {
			removeExpiredFiles();
		}
	}

	/**
	 * Opens or reuses the current file and writes one event. Any exception closes the file and
	 * disables the store, so later events are dropped. A null channel means pruning failed, which
	 * has already set disabled.
	 */
	private void storeEvent(Event event, CompletionListener listener) {
		FileChannel channel;
		try {
			channel = openCurrentChannel();
		} catch (Exception e) {
			notifyComplete(listener, null);
			closeCurrentFile();
			disabled = true;
			Log.e("GarroRel", "Error writing event", e);
			return;
		}
		try {
			if (channel == null) {
				Log.e("GarroRel", "Error getting current channel, cannot write event");
				notifyComplete(listener, null);
				return;
			}
			writeEvent(channel, event, listener);
		} catch (Exception e) {
			closeCurrentFile();
			disabled = true;
			Log.e("GarroRel", "Error writing event", e);
		}
	}

	public void trackCustom(String name, Map<String, Object> data) {
		trackWithCallback(new Event(EventType.Custom, name, data), null);
	}

	public void trackCommand(String name, Map<String, Object> data) {
		trackWithCallback(new Event(EventType.Command, name, data), null);
	}

	public void track(Event event) {
		trackWithCallback(event, null);
	}

	/**
	 * Runs on the caller's thread and only posts a message, so storeEvent later runs on the
	 * handler thread. An event dropped by opt-out still reports null to the listener. When the
	 * store is disabled or has no directory, the listener is never called.
	 */
	public void trackWithCallback(Event event, CompletionListener listener) {
		if (disabled || eventsDir == null) {
			return;
		}
		boolean trackEvent = true;
		if (GarroRelCore.isOptedOut(context)) {
			// after opting out, only these event types are still tracked
			trackEvent = false;
			switch (event.type) {
			case Feedback:
			case RegisterPush:
			case OpenedPush:
			case AdImpression:
			case AdClick:
			case AdStatus:
			case AdClose:
			case Command:
				trackEvent = true;
				break;
			default:
				break;
			}
		}
		if (trackEvent) {
			// Message code 1 asks for the event to be stored. handleMessage reads the event back
			// from the bundle as a parcel copy and takes the listener from obj.
			Message msg = Message.obtain(handler, 1, event);
			msg.getData().putParcelable("event", event);
			msg.obj = listener;
			msg.sendToTarget();
		} else {
			notifyComplete(listener, null);
		}
	}

	/**
	 * The caller must keep the returned object and pass it to stopTimedEvent so that the stop
	 * event shares its timed id.
	 */
	public TimedStartEvent startTimedEvent(String name, Map<String, Object> data) {
		TimedStartEvent event = new TimedStartEvent(name, data);
		track(event);
		return event;
	}

	public void stopTimedEvent(TimedStartEvent startEvent, Map<String, Object> data) {
		track(startEvent.createStopEvent(data));
	}

	/**
	 * Applies server-sent settings in memory and saves only values that differ from the defaults.
	 * A key missing from the config clears its saved value, but the in-memory value stays
	 * unchanged until the next construction.
	 */
	void applyConfig(JSONObject config) throws JSONException {
		SharedPreferences.Editor editor = preferences.edit();
		if (config.has("server")) {
			serverUrl = config.getString("server");
			if (serverUrl == null || "https://ac.garrorel.com/ac".equals(serverUrl)) {
				editor.remove("event.server");
			} else {
				editor.putString("event.server", serverUrl);
			}
		} else {
			editor.remove("event.server");
		}
		if (config.has("max_file_size")) {
			maxFileSize = config.getLong("max_file_size");
			if (maxFileSize == 10240L) {
				editor.remove("event.max_file_size");
			} else {
				editor.putLong("event.max_file_size", maxFileSize);
			}
		} else {
			editor.remove("event.max_file_size");
		}
		if (config.has("max_pending_files")) {
			maxPendingFiles = config.getInt("max_pending_files");
			if (maxPendingFiles == 20) {
				editor.remove("event.max_pending_files");
			} else {
				editor.putInt("event.max_pending_files", maxPendingFiles);
			}
		} else {
			editor.remove("event.max_pending_files");
		}
		if (config.has("max_send_frequency")) {
			double value = config.getDouble("max_send_frequency");
			// Converts seconds to milliseconds with truncation: 1.5 gives 1500, and 0.0004 gives
			// 0, which clears the saved value.
			maxSendFrequency = (long) (value * 1000.0);
			if (maxSendFrequency == 0L) {
				editor.remove("event.max_send_frequency");
			} else {
				editor.putLong("event.max_send_frequency", maxSendFrequency);
			}
		} else {
			editor.remove("event.max_send_frequency");
		}
		editor.apply();
	}

	/**
	 * Runs on the executor thread. Inside the rate-limit window, and unless sendImmediately is
	 * set, it returns null and the files stay on disk. Otherwise it uploads the files in order and
	 * returns those answered with a 2xx status. An exception ends the loop but keeps the successes
	 * so far.
	 */
	private ArrayList<File> sendFiles(ArrayList<File> files) {
		if (files == null || files.isEmpty()) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (sendImmediately || now - lastSendTime > maxSendFrequency) {
			ArrayList<File> successfulFiles = new ArrayList<File>();
			try {
				URI uri = URI.create(serverUrl);
				for (File file : files) {
					// The file id is the file name without .dat, the same id that
					// CompletionListener received when the events were written.
					String fileId = file.getName().replaceFirst(".dat$", "");
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("X-GarroRel-FileID", fileId);
					HttpUploader.UploadResponse response = HttpUploader.upload(context, uri.toURL(),
							headers, file, "application/x-ap-analytic");
					int responseCode = response.statusCode;
					JSONObject responseBody = null;
					if (JsonUtil.isJson(response.contentType)) {
						responseBody = JsonUtil.parseJson(response.body);
					}
					if (responseCode >= 200 && responseCode < 300) {
						successfulFiles.add(file);
						Log.d("GarroRel", "File " + fileId + " successfully sent");
					}
					// A config in the response is applied whatever the status code, so a failed
					// upload can still change the settings.
					if (responseBody != null) {
						try {
							JSONObject config = responseBody.optJSONObject("config");
							if (config != null) {
								GarroRelCore.applyConfig(context, config);
							}
						} catch (Exception e) {
							Log.e("GarroRel", "Error processing config", e);
						}
					}

				}
			} catch (Exception e) {
				Log.e("GarroRel", "Error while sending files", e);
			}
			if (!successfulFiles.isEmpty()) {
				// Only a send with at least one success starts a new rate-limit window.
				lastSendTime = System.currentTimeMillis();
			}
			return successfulFiles;
		}
		return null;
	}

	// only called from the handler thread
	private void flushPending(final List<Message> messages) {
		// While an upload runs, this request and its deferred messages are queued and replayed
		// when message 5 arrives. The messages come from the obj of a code 2 message and are
		// posted again as message 4 after the upload.
		if (flushing) {
			if (pendingMessages == null) {
				pendingMessages = new ArrayList<Message>();
			}
			if (messages != null) {
				pendingMessages.addAll(messages);
			}
			return;
		}
		flushing = true;
		// Closing first puts the current file in the list and makes events that arrive during the
		// upload go into a fresh file.
		closeCurrentFile();
		final ArrayList<File> files = listPendingFiles(true);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<File> sentFiles = sendFiles(files);
				if (sentFiles != null && !sentFiles.isEmpty()) {
					// Results return to the handler thread as messages, so deletion and listener
					// calls never run on the executor. Message 5 is posted last because it ends
					// the flush.
					Message.obtain(handler, 3, sentFiles).sendToTarget();
				}
				if (messages != null && !messages.isEmpty()) {
					Message.obtain(handler, 4, messages).sendToTarget();
				}
				handler.sendEmptyMessage(5);
			}
		});
	}

	public void requestFlush() {
		// Sends code 2 with no obj, so this flush carries no deferred messages.
		handler.sendEmptyMessage(2);
	}

	public void requestFlushDelayed(long millis) {
		handler.sendEmptyMessageDelayed(2, millis);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message codes: 1 stores an event, 2 flushes, 3 reports sent files, 4 posts deferred
		// messages again, 5 ends a flush. Any other code returns false.
		switch (msg.what) {
		case 1:
			Event event = msg.getData().getParcelable("event");
			storeEvent(event, (CompletionListener) msg.obj);
			break;
		case 5:
			// A flush requested during the upload runs now, and sendImmediately stays set until a
			// flush ends with nothing queued.
			flushing = false;
			if (pendingMessages != null) {
				List<Message> toFlush = pendingMessages;
				pendingMessages = null;
				flushPending(toFlush);
			} else {
				sendImmediately = false;
			}
			break;
		case 2:
			@SuppressWarnings("unchecked")
			List<Message> messages = (List<Message>) msg.obj;
			flushPending(messages);
			break;
		case 3:
			@SuppressWarnings("unchecked")
			Collection<File> files = (Collection<File>) msg.obj;
			// Each sent file is reported to every listener by its id and then deleted, whichever
			// directory it is in.
			for (File file : files) {
				String fileId = file.getName().replaceFirst(".dat$", "");
				synchronized (fileSentListeners) {
					for (FileSentListener listener : fileSentListeners) {
						try {
							listener.onFileSent(fileId);
						} catch (Exception e) {
							Log.w("GarroRel", "Error reporting file sent", e);
						}
					}
				}
				file.delete();
			}
			break;
		case 4:
			@SuppressWarnings("unchecked")
			Collection<Message> msgs = (Collection<Message>) msg.obj;
			// Each deferred message is sent back to its own target, and failures are ignored.
			for (Message m : msgs) {
				try {
					m.sendToTarget();
				} catch (Exception e) {
				}
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Receives each file's id after a successful upload, just before the file is deleted.
	 */
	interface FileSentListener {
		void onFileSent(String fileId);
	}

	/**
	 * Receives the id of the file an event was written to, or null when writing failed or opt-out
	 * dropped the event.
	 */
	interface CompletionListener {
		void onComplete(String fileId);
	}
}

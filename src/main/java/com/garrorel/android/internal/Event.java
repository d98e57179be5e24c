/*
 * Carries one tracked event so it can travel in a Handler Message bundle through Parcelable. The
 * event holds its type, its creation time in milliseconds, an optional name and a data map. The
 * field order in writeToParcel must match the private parcel constructor exactly.
 */
package com.garrorel.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

class Event implements Parcelable {
	final EventType type;
	final long timestamp;
	final String name;
	final Map<String, Object> data;

	Event(EventType type, String name, Map<String, Object> data) {
		this.type = type;
		this.timestamp = System.currentTimeMillis();
		this.name = name;
		this.data = data;
	}

	private Event(Parcel in) {
		// The type travels as its ordinal, not its byte value, so the writer and the reader depend
		// on the same enum order.
		type = EventType.values()[in.readInt()];
		timestamp = in.readLong();
		// An int flag of 0 or 1 comes before the name, so a null name survives the round trip.
		if (in.readInt() == 0) {
			name = null;
		} else {
			name = in.readString();
		}
		data = in.readHashMap(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeLong(timestamp);
		if (name == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(name);
		}
		dest.writeMap(data);
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	enum EventType {
		/**
		 * The byte given to each constant is what serializeEvent writes as the record type. The
		 * codes are not contiguous: 5 and 6 are unused.
		 */
		Startup((byte) 1),
		Shutdown((byte) 2),
		Environment((byte) 3),
		Custom((byte) 4),
		UserData((byte) 7),
		Command((byte) 8),
		CustomStart((byte) 9),
		CustomStop((byte) 10),
		TagRequest((byte) 11),
		RegisterPush((byte) 12),
		OpenedPush((byte) 13),
		AdImpression((byte) 14),
		AdClick((byte) 15),
		AdStatus((byte) 16),
		AdClose((byte) 17),
		Feedback((byte) 18),
		DismissedPush((byte) 19),
		UnregisterPush((byte) 20);

		private final byte value;

		private EventType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}
}

/*
 * Adds an id shared by a start event and its stop event. serializeEvent writes this id as field
 * 102.
 */
package com.garrorel.android.internal;

import java.util.Map;

abstract class TimedEvent extends Event {
	final String timedEventId;

	TimedEvent(EventType type, String name, Map<String, Object> data, String timedEventId) {
		super(type, name, data);
		this.timedEventId = timedEventId;
	}
}

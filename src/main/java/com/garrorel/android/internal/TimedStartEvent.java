/*
 * Creates a CustomStart event with a random UUID id, and from it a CustomStop event with the same
 * name and id, so both records carry that id.
 */
package com.garrorel.android.internal;

import java.util.Map;
import java.util.UUID;

public final class TimedStartEvent extends TimedEvent {
	TimedStartEvent(String name, Map<String, Object> data) {
		super(EventType.CustomStart, name, data, UUID.randomUUID().toString());
	}

	Event createStopEvent(Map<String, Object> data) {
		return new TimedStopEvent(name, data, timedEventId);
	}

	public class TimedStopEvent extends TimedEvent {
		TimedStopEvent(String name, Map<String, Object> data, String timedEventId) {
			super(EventType.CustomStop, name, data, timedEventId);
		}
	}
}

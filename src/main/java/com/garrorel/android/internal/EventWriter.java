/*
 * Encodes event records field by field onto a stream; callers decide which fields come in which
 * order, and close also closes the wrapped stream.
 */
package com.garrorel.android.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the fields of an event record: numbers little-endian, strings as their UTF-8 byte
 * length followed by the bytes.
 */
final class EventWriter {
	private final OutputStream out;

	EventWriter(OutputStream out) {
		this.out = out;
	}

	void write(int b) throws IOException {
		out.write(b);
	}

	void writeInt32(int value) throws IOException {
		// Lowest byte first, so 0x01020304 is written as the bytes 04 03 02 01.
		for (int shift = 0; shift < 32; shift += 8) {
			out.write((value >> shift) & 0xff);
		}
	}

	void writeInt64(long value) throws IOException {
		for (int shift = 0; shift < 64; shift += 8) {
			// The cast applies before the mask, but only the low eight bits are written either
			// way, matching writeInt32's order.
			out.write((int) (value >> shift) & 0xff);
		}
	}

	void writeString(String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The prefix counts bytes, not chars: "é" is written as length 2 followed by its two
		// bytes.
		writeInt32(bytes.length);
		out.write(bytes);
	}

	void close() throws IOException {
		out.close();
	}
}

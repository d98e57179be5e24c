/*
 * Sends one file as the body of a single POST and returns the status, content type and body text
 * of the answer. The connection is opened, configured, written, read and disconnected within one
 * call, so nothing is shared between uploads.
 */
package com.garrorel.android.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class HttpUploader {
	private HttpUploader() {
	}

	static final class UploadResponse {
		final int statusCode;
		final String contentType;
		final String body;

		UploadResponse(int statusCode, String contentType, String body) {
			this.statusCode = statusCode;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/**
	 * POSTs the file as the request body. The body of the answer is read from the error stream
	 * for an error status.
	 */
	static UploadResponse upload(Context context, URL url, Map<String, String> headers, File file,
			String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Fixed-length streaming sends the file without holding the whole body in memory; the
			// length is read before the copy, so the file must not change size until the copy
			// ends.
			connection.setFixedLengthStreamingMode(file.length());
			connection.setRequestProperty("Content-Type", contentType);
			// These are set after Content-Type and setRequestProperty replaces an existing value,
			// so a Content-Type entry in the map wins over the argument.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
				copy(in, out);
			}
			int statusCode = connection.getResponseCode();
			// For an error status getInputStream throws, so the error stream is read instead; it
			// can be null when the server sent no body, which leaves body null.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = null;
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					copy(in, bytes);
				} finally {
					in.close();
				}
				// Decoded as UTF-8 whatever charset the content type names.
				body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			return new UploadResponse(statusCode, connection.getContentType(), body);
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies until end of stream in 4 KB chunks and closes neither stream; upload closes both
		// itself.
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}

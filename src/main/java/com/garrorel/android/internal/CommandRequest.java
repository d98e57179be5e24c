/*
 * Immutable holder passed into Command.create and the command constructors; its pending id is the
 * prefix from which every response id of the command is built.
 */
package com.garrorel.android.internal;

import android.os.Messenger;

import org.json.JSONObject;

/**
 * A command's JSON, the messenger that hears how it completes, and its pending id.
 */
public final class CommandRequest {
	public final JSONObject json;
	public final Messenger replyTo;
	public final String pendingId;

	public CommandRequest(JSONObject json, Messenger replyTo, String pendingId) {
		this.json = json;
		this.replyTo = replyTo;
		this.pendingId = pendingId;
	}
}

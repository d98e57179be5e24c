/*
 * Reads a push Intent's fields from the JSON string in its "_ap" extra: id, title, text, sound,
 * open URI, priority and a nested data object. "from" comes from a separate extra. The intent
 * itself is kept so its extras can be copied into the open and dismiss intents.
 */
package com.garrorel.android;

import android.app.Notification;
import android.content.Intent;

import com.garrorel.android.internal.JsonUtil;

import org.json.JSONObject;

public class PushMessage
{
	public final String id;
	public final CharSequence contentTitle;
	public final CharSequence contentText;
	public final String sound;
	public final String uri;
	public final int priority;
	public final JSONObject data;

	public final String from;
	public final Intent intent;

	public PushMessage(Intent intent)
	{
		this.intent = intent;

		final String message = intent.getStringExtra("_ap");
		if (message == null)
		{
			// Construction requires the "_ap" extra.
			throw new IllegalArgumentException("Invalid GarroRel push intent");
		}

		this.from = intent.getStringExtra("from");

		final JSONObject json = JsonUtil.parseJson(message);
		this.id = JsonUtil.optString(json, "id");
		this.contentTitle = JsonUtil.optString(json, "title");
		this.contentText = JsonUtil.optString(json, "text");
		this.sound = JsonUtil.optString(json, "sound");
		this.uri = JsonUtil.optString(json, "uri");
		// Falls back to Notification.PRIORITY_DEFAULT when the key is missing or not a number.
		this.priority = json.optInt("priority", Notification.PRIORITY_DEFAULT);
		this.data = json.optJSONObject("data");
	}
}

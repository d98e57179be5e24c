/*
 * Maps a request's JSON "type" to one of three concrete commands and ties responses to a command
 * through pending ids. create picks the subclass, each Response takes the next id derived from the
 * request's pending id, and parseResponse turns an id that comes back into the matching response
 * through the subclass's lookupResponse, so an id the command does not hold yields null.
 */
package com.garrorel.android;

import android.content.Context;
import android.os.Parcel;

import com.garrorel.android.internal.CommandRequest;
import com.garrorel.android.internal.PendingCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command handed to the app, which completes it with one of its responses or with none.
 */
public abstract class Command<T extends Command.Response> extends PendingCommand<T>
{
	protected Command(CommandRequest request, Command<?> parent) throws JSONException
	{
		super(request);
	}

	protected Command(Parcel in)
	{
		super(in);
	}

	/**
	 * @return This command's response with the pending id <code>id</code>, or null.
	 */
	protected abstract T lookupResponse(String id);

	@Override
	public T parseResponse(String payload)
	{
		return lookupResponse(payload);
	}

	/**
	 * Builds the command that the "type" of the request JSON names.
	 */
	public static Command<?> create(Context context, CommandRequest request) throws JSONException
	{
		// getString throws JSONException when "type" is missing, so a request with no type fails
		// the same way as one with an unknown type.
		final String type = request.json.getString("type");
		switch (type)
		{
			case "interstitial":
				return new InterstitialCommand(context, request, null);

			case "web":
				return new WebCommand(request, null);

			case "payload":
				return new PayloadCommand(request, null);

			// Other types, such as "alert", throw here rather than returning null, so create never
			// hands back a null command.
			default:
				throw new JSONException("Unknown command type: " + type);
		}
	}

	/**
	 * A response the app can complete a command with; its pending id is the command's id
	 * followed by '#' and a counter.
	 */
	public static class Response extends PendingCommand.CommandId
	{
		protected Response(Context context, JSONObject json, Command<?> command, CommandRequest request) throws JSONException
		{
			// The id comes from the request's pending id, not from the command, so every response
			// built for a request shares its prefix; CommandTest expects "cmd1#" followed by a
			// number.
			super(CommandId.nextId(request.pendingId));
		}

		protected Response(Parcel in)
		{
			super(in);
		}
	}
}

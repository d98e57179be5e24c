/*
 * Turns an interstitial command's request JSON into an alert type, a language, and at most two
 * button responses: one for a click and one for a close. It can also be passed between processes
 * as a Parcelable. The Parcel constructor must read fields in the same order that writeToParcel
 * writes them, after the superclass state. getMessage and lookupResponse pass through to
 * buildMessage and findResponseById. buildMessage only accepts the two responses held here.
 */
package com.garrorel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrorel.android.internal.CommandRequest;
import com.garrorel.android.internal.JsonUtil;
import com.garrorel.android.internal.PendingCommand;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InterstitialCommand extends Command<InterstitialCommand.Response> implements Parcelable
{

	/**
	 * Null when the JSON has no "alert_type". UNKNOWN when the key is present but does not name a
	 * constant exactly, including by case.
	 */
	public final AlertCommand.AlertType alertType;
	public final String language;

	/**
	 * Either response stays null when no button of that kind is in the array.
	 */
	public final InterstitialCommand.Response clickResponse;
	public final InterstitialCommand.Response closeResponse;

	@Override
	public Message getMessage(InterstitialCommand.Response response, PendingCommand.CommandStatus status, String errorCode)
	{
		return buildMessage(response, status, errorCode);
	}

	@Override
	protected InterstitialCommand.Response lookupResponse(String id)
	{
		return findResponseById(id);
	}

	InterstitialCommand(Context context, CommandRequest request, Command<?> parent) throws JSONException
	{
		super(request, parent);

		final JSONObject json = request.json;

		AlertCommand.AlertType alertType = null;
		// Any exception from valueOf is caught, so a bad alert type never stops the command from
		// being built.
		if (JsonUtil.optString(json, "alert_type") != null)
		{
			try
			{
				alertType = AlertCommand.AlertType.valueOf(JsonUtil.optString(json, "alert_type"));
			} catch (Exception ex)
			{
				alertType = AlertCommand.AlertType.UNKNOWN;
			}
		}
		this.alertType = alertType;
		this.language = JsonUtil.optString(json, "lang");

		Response clickResponse = null;
		Response closeResponse = null;

		// getJSONArray throws JSONException when "buttons" is missing or is not an array, so
		// construction fails. An empty array leaves both responses null.
		final JSONArray buttons = json.getJSONArray("buttons");
		for (int i = 0; i < buttons.length(); ++i)
		{
			final JSONObject props = buttons.getJSONObject(i);
			// The first button with "cancel" true becomes the close response, and the first button
			// without it becomes the click response. Later cancel buttons are passed over.
			final boolean cancel = props.optBoolean("cancel", false);
			if (cancel && closeResponse == null)
			{
				closeResponse = new Response(context, props, this, request);
			}
			else if (!cancel && clickResponse == null)
			{
				clickResponse = new Response(context, props, this, request);
			}

			// Example: with buttons [ok, cancel, later] where only cancel has "cancel" true, ok
			// becomes the click response at index 0. cancel becomes the close response at index 1,
			// and the loop stops before later is read.
			if (clickResponse != null && closeResponse != null)
			{
				break;
			}
		}

		this.clickResponse = clickResponse;
		this.closeResponse = closeResponse;
	}

	private InterstitialCommand(Parcel in)
	{
		super(in);
		final String alertTypeName = in.readString();
		// The name was written with name(), so valueOf finds it as long as both sides use the same
		// enum. A null written for a missing alert type comes back as null.
		this.alertType = alertTypeName == null ? null : AlertCommand.AlertType.valueOf(alertTypeName);
		this.language = in.readString();
		// writeParcelable stores a null response as null, so a missing click or close response is
		// read back as null.
		this.clickResponse = in.readParcelable(Response.class.getClassLoader());
		this.closeResponse = in.readParcelable(Response.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel target, int flags)
	{
		super.writeToParcel(target, flags);

		// The order of these four writes must match the reads in the Parcel constructor.
		target.writeString(this.alertType == null ? null : this.alertType.name());
		target.writeString(this.language);
		target.writeParcelable(this.clickResponse, 0);
		target.writeParcelable(this.closeResponse, 0);
	}

	protected InterstitialCommand.Response findResponseById(String id)
	{
		// Searches the click response first and then the close response. Either entry may be null.
		return findResponse(Arrays.asList(this.clickResponse, this.closeResponse), id);
	}

	protected Message buildMessage(Response response, PendingCommand.CommandStatus status, String errorCode)
	{
		final Message message;
		// Membership is checked with Response.equals, which needs an InterstitialCommand.Response
		// that is equal under the superclass test. A null response skips the check and builds a
		// plain message.
		if (response == null || response.equals(this.clickResponse) || response.equals(this.closeResponse))
		{
			message = super.getMessage(response, status, errorCode);

			// Both the click and the close button are tagged with action "click". This happens
			// only when an alert type was parsed.
			if (this.alertType != null && response != null)
			{
				// log as regular event when a real response button is clicked

				final Bundle data = message.getData();
				data.putString("event_name", "alert");
				data.putString("action", "click");
			}

		}
		else
		{
			Log.e("GarroRel", "Provided response does not belong to this command");
			// A response from another command is swapped for a null response with Error status and
			// the "wrong_response" code.
			message = super.getMessage(null, PendingCommand.CommandStatus.Error, "wrong_response");
		}

		return message;
	}

	public static final Parcelable.Creator<InterstitialCommand> CREATOR = new Parcelable.Creator<InterstitialCommand>()
	{
		@Override
		public InterstitialCommand createFromParcel(Parcel in)
		{
			return new InterstitialCommand(in);
		}

		@Override
		public InterstitialCommand[] newArray(int size)
		{
			return new InterstitialCommand[size];
		}
	};

	public static class Response extends Command.Response implements Parcelable
	{
		public static final Parcelable.Creator<InterstitialCommand.Response> CREATOR = new Parcelable.Creator<InterstitialCommand.Response>()
		{
			@Override
			public Response createFromParcel(Parcel in)
			{
				return new Response(in);
			}

			@Override
			public Response[] newArray(int size)
			{
				return new Response[size];
			}
		};

		private Response(Context context, JSONObject json, Command<?> command, CommandRequest request) throws JSONException
		{
			super(context, json, command, request);
		}

		private Response(Parcel in)
		{
			super(in);
		}

		@Override
		public boolean equals(Object o)
		{
			// Anything that is not an InterstitialCommand.Response is unequal, even when the
			// superclass fields match.
			return (o instanceof Response) && super.equals(o);
		}

		@Override
		public int describeContents() { return 0; }
	}
}

/*
 * A command that carries a url taken from the request's "url" key and offers no responses.
 * lookupResponse always returns null, and complete() ends the command with a null result. The url
 * is written after the superclass state and read back in the same order.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandRequest;

import org.json.JSONException;

public final class WebCommand extends Command<Command.Response> implements Parcelable
{
	public final String url;

	@Override
	protected Response lookupResponse(String id)
	{
		return null;
	}

	WebCommand(CommandRequest request, Command<?> parent) throws JSONException
	{
		super(request, parent);

		// getString throws JSONException when "url" is missing, so the command cannot be built
		// without one.
		this.url = request.json.getString("url");
	}

	private WebCommand(Parcel in)
	{
		super(in);

		this.url = in.readString();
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

		target.writeString(this.url);
	}

	public static final Parcelable.Creator<WebCommand> CREATOR = new Parcelable.Creator<WebCommand>()
	{
		@Override
		public WebCommand createFromParcel(Parcel in)
		{
			return new WebCommand(in);
		}

		@Override
		public WebCommand[] newArray(int size)
		{
			return new WebCommand[size];
		}
	};

	public void complete()
	{
		complete(null);
	}
}

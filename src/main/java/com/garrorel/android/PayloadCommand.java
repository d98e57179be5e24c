/*
 * A command that carries only the base command state and offers no responses. lookupResponse
 * returns null for every id, and the Parcel code adds nothing to what the superclass writes.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandRequest;

import org.json.JSONException;

public final class PayloadCommand extends Command<Command.Response> implements Parcelable
{
	@Override
	protected Response lookupResponse(String id)
	{
		return null;
	}

	PayloadCommand(CommandRequest request, Command<?> parent) throws JSONException
	{
		super(request, parent);
	}

	private PayloadCommand(Parcel in)
	{
		super(in);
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
	}

	public static final Parcelable.Creator<PayloadCommand> CREATOR = new Parcelable.Creator<PayloadCommand>()
	{
		@Override
		public PayloadCommand createFromParcel(Parcel in)
		{
			return new PayloadCommand(in);
		}

		@Override
		public PayloadCommand[] newArray(int size)
		{
			return new PayloadCommand[size];
		}
	};

	/**
	 * Finishes the command by passing null to the inherited complete, because this command
	 * produces no result.
	 */
	public void complete()
	{
		complete(null);
	}
}

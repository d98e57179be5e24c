package com.garrorel.android.internal;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.garrorel.android.Command;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A command awaiting completion. Its status is sent as a message through the reply messenger.
 *
 * @param <T> The specific response type for the object.
 */
public abstract class PendingCommand<T extends Command.Response> {
    /** Base class for objects identified by a pending id. */
    public static abstract class CommandId {
        /**
         * equals and hashCode compare only this id, so it must be non-null.
         */
        protected final String pendingId;

        public CommandId( final String pendingId ) {
            this.pendingId = pendingId;
        }

        public CommandId( final Parcel parcel ) {
            // Reads the single string that writeToParcel writes.
            this.pendingId = parcel.readString();
        }

        public void writeToParcel( final Parcel dest, final int flags ) {
            dest.writeString( this.pendingId );
        }

        @Override
        public boolean equals( final Object o ) {
            if ( !( o instanceof CommandId ) ) { return false; }
            final CommandId other = (CommandId) o;
            return this.pendingId.equals( other.pendingId );
        }

        @Override
        public int hashCode() {
            return this.pendingId.hashCode();
        }

        /**
         * Shared by every command type and guarded by the class lock, so nextId("abc") gives
         * "abc#1", then "abc#2".
         */
        private static long idCounter = 0;

        /**
         * @param pendingId
         *            The pending ID of the command.
         * @return The pending ID followed by '#' and the next value of a process-wide counter.
         */
        public static synchronized String nextId( final String pendingId ) {
            idCounter++;
            return pendingId + "#" + idCounter;
        }

        public static CommandRequest createRequest( final JSONObject json, final String pendingId ) {
            // The request has no reply messenger.
            return new CommandRequest( json, null, pendingId );
        }

    }

    final String commandId;
    final JSONObject config;
    final HashMap<String, Object> eventData;
    Messenger replyTo;
    /**
     * Set once by sendUnprocessed, complete or sendResponse; a second attempt throws
     * IllegalStateException.
     */
    boolean complete;

    public Messenger getMessenger() {
        return this.replyTo;
    }

    public PendingCommand( final CommandRequest commandRequest ) {
        final JSONObject request = commandRequest.json;
        this.commandId = commandRequest.pendingId;
        this.replyTo = commandRequest.replyTo;
        this.config = request.optJSONObject( "config" );
        final HashMap<String, Object> eventMap = JsonUtil.toMap( request.optJSONObject( "event_data" ) );
        // An empty event map is stored as null.
        this.eventData = ( eventMap == null || eventMap.isEmpty() ) ? null : eventMap;
    }

    public PendingCommand( final Parcel in ) {
        // Fields must be read in the order writeToParcel writes them: id, messenger, complete
        // flag, config JSON, event map.
        this.commandId = in.readString();
        this.replyTo = in.readParcelable( getClass().getClassLoader() );
        this.complete = in.readByte() != 0;
        this.config = JsonUtil.parseJson( in.readString() );
        @SuppressWarnings( "unchecked" ) final HashMap<String, Object> eventMap = in.readHashMap( getClass().getClassLoader() );
        this.eventData = eventMap;
    }

    public void writeToParcel( final Parcel dest, final int flags ) {
        dest.writeString( this.commandId );
        dest.writeParcelable( this.replyTo, 0 );
        dest.writeByte( (byte) ( this.complete ? 1 : 0 ) );
        dest.writeString( JsonUtil.toJsonString( this.config ) );
        dest.writeMap( this.eventData );
    }

    /**
     * @param payload
     *            The string to create the response from.
     *
     * @return The response of this command's type created from <code>payload</code>.
     */
    public abstract T parseResponse( final String payload );

    /**
     * @param responses
     *            The collection of responses from which we'll look for one matching the pending id.
     * @param pendingId
     *            The pending ID of the response to return.
     *
     * @return The response associated with <code>pendingId</code>. Returns <code>null</code> if one does not exist.
     */
    public final T findResponse( final Collection<T> responses, final String pendingId ) {
        // A null collection or id gives null, and null entries are skipped.
        if ( ( responses != null ) && ( pendingId != null ) ) {
            for ( final T pendingResponse : responses ) {
                if ( ( pendingResponse != null ) && pendingResponse.pendingId.equals( pendingId ) ) {
                    return pendingResponse;
                }
            }
        }
        return null;
    }

    private Message buildBundleMessage( final T response, final CommandStatus status, final String msg ) {
        // Only a capacity hint; the bundle can hold up to five keys.
        final int BUNDLE_SIZE = 2;
        final Bundle bundle = new Bundle( BUNDLE_SIZE );
        if ( response != null ) {
            bundle.putString( "responsePendingId", response.pendingId );
        }
        bundle.putString( "pendingId", this.commandId );
        if ( status != null ) {
            bundle.putInt( "reason", status.code );
        }
        if ( msg != null ) {
            bundle.putString( "message", msg );
        }
        final Message reply = Message.obtain();
        // 7 marks status replies; sendUnprocessed sends 8 instead.
        reply.what = 7;
        reply.setData( bundle );
        return reply;
    }

    /**
     * @param pendingResponse
     *            The specific response to send, if any. This can be <code>null</code>.
     * @param status
     *            The status sent as the reason, if any.
     * @param msg
     *            Additional messaging information.
     * @return The constructed message for passing responses/status info back to the requesting client.
     */
    public Message getMessage( final T pendingResponse, final CommandStatus status, final String msg ) {
        return buildBundleMessage( pendingResponse, status, msg );
    }

    private void sendMessage( final T pendingResponse, final CommandStatus status, final String msg ) {
        final Message message = getMessage( pendingResponse, status, msg );
        try {
            getMessenger().send( message );
        } catch ( final RemoteException e ) {
            // RemoteException is rethrown unchecked, but complete has already been set to true.
            throw new RuntimeException( e );
        }
    }

    final synchronized void sendUnprocessed( final CommandStatus status, final String msg ) {
        if ( this.complete ) { throw new IllegalStateException( "Command has already been flagged as complete" ); }
        this.complete = true;
        final Message m = buildBundleMessage( null, status, msg );
        // Uses the same bundle as a status reply, plus an event_name key.
        m.getData().putString( "event_name", "unprocessed" );
        m.what = 8;
        try {
            getMessenger().send( m );
        } catch ( final RemoteException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Marks the command complete and sends its status, with the response if there is one.
     *
     * @param response
     *            An optional response for the command.
     */
    public synchronized void complete( final T response ) {
        if ( this.complete ) { throw new IllegalStateException( "Command has already been flagged as complete" ); }
        this.complete = true;
        // Click when there is a response, Requested when there is none.
        sendMessage( response, ( response != null ) ? CommandStatus.Click : CommandStatus.Requested, null );
    }

    /**
     * Marks the command complete and sends the given status, with the response if there is one.
     *
     * @param pendingResponse
     *            The specific response to send, if any. This can be <code>null</code>.
     * @param status
     *            The status sent as the reason, if any.
     * @param msg
     *            Additional messaging information.
     */
    synchronized void sendResponse( final T pendingResponse, final CommandStatus status, final String msg ) {
        // Same one-time rule as complete.
        if ( this.complete ) { throw new IllegalStateException( "Command has already been flagged as complete" ); }
        this.complete = true;
        sendMessage( pendingResponse, status, msg );
    }

    /**
     * @return <code>true</code> if the command has <i>already</i> been flagged as complete.
     */
    public synchronized boolean isComplete() {
        return this.complete;
    }

    @Override
    public int hashCode() {
        // Commands with the same id are equal, whatever their type or state.
        return this.commandId.hashCode();
    }

    @Override
    public boolean equals( final Object o ) {
        if ( !( o instanceof PendingCommand<?> ) ) { return false; }
        final PendingCommand<?> other = (PendingCommand<?>) o;
        return this.commandId.equals( other.commandId );
    }

    /** Status codes sent with a command's messages. */
    public enum CommandStatus { Unknown(0), Requested(1), Complete(2), Dismiss(3), Click(4), Error(5);

        final int code;

        private CommandStatus( int code ) {
            this.code = code;
        }
    };

}

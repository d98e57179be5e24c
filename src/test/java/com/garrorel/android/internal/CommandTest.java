/*
 * Robolectric tests of command creation, parceling, response ids and the replies sent on
 * completion. Commands are made through Command.create with pending id "cmd1" and a messenger
 * whose handler copies each message's what into its data bundle and collects it. reply idles the
 * main looper and expects exactly one message each time.
 */
package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;
import com.garrorel.android.InterstitialCommand;
import com.garrorel.android.PayloadCommand;
import com.garrorel.android.WebCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Bundle> received = new ArrayList<>();
	/**
	 * The handler runs on the main looper, so nothing arrives until the looper is idled.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
		// what is folded into the bundle so that assertions need only the bundle.
		message.getData().putInt("what", message.what);
		received.add(message.getData());
		return true;
	}));

	private Command<?> create(String json) throws JSONException {
		return Command.create(app, new CommandRequest(new JSONObject(json), replyTo, "cmd1"));
	}

	private Bundle reply() {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return received.remove(0);
	}

	private static int counter(Command.Response response) {
		assertTrue(response.pendingId.startsWith("cmd1#"));
		// Strips the five characters of "cmd1#" and parses the rest, so "cmd1#3" gives 3.
		return Integer.parseInt(response.pendingId.substring(5));
	}

	@Test
	public void interstitialIsHandedOverAndCompleted() throws Exception {
		InterstitialCommand command = (InterstitialCommand) create("{\"type\":\"interstitial\",\"alert_type\":\"X\","
				+ "\"lang\":\"en\",\"buttons\":[{\"text\":\"Yes\"},{\"text\":\"No\",\"cancel\":true}],"
				+ "\"config\":{\"k\":1},\"event_data\":{\"campaign\":\"c1\"}}");
		// Click and close responses take consecutive counters in the order of their buttons: here
		// Yes comes before the cancel button No.
		assertEquals(counter(command.clickResponse) + 1, counter(command.closeResponse));

		Parcel parcel = Parcel.obtain();
		command.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		InterstitialCommand copy = InterstitialCommand.CREATOR.createFromParcel(parcel);
		// A parcel round trip keeps equality, both responses, alert type, language, config, event
		// data and the messenger.
		assertEquals(command, copy);
		assertEquals(command.clickResponse, copy.clickResponse);
		assertEquals(command.closeResponse, copy.closeResponse);
		// The unrecognised alert_type "X" comes back as UNKNOWN.
		assertSame(AlertCommand.AlertType.UNKNOWN, copy.alertType);
		assertEquals("en", copy.language);
		PendingCommand<?> pending = copy;
		assertEquals(1, pending.config.getInt("k"));
		assertEquals("c1", pending.eventData.get("campaign"));
		assertEquals(replyTo, copy.getMessenger());

		// Completing with its own click response is expected to reply with what 7, reason 4, the
		// response's id and the event "alert" with action "click".
		copy.complete(copy.clickResponse);
		Bundle reply = reply();
		assertEquals(7, reply.getInt("what"));
		assertEquals("cmd1", reply.getString("pendingId"));
		assertEquals(4, reply.getInt("reason"));
		assertEquals(command.clickResponse.pendingId, reply.getString("responsePendingId"));
		assertEquals("alert", reply.getString("event_name"));
		assertEquals("click", reply.getString("action"));
		// A second completion is refused with IllegalStateException.
		try {
			copy.complete(null);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void responsesAndCompletions() throws Exception {
		InterstitialCommand command = (InterstitialCommand) create("{\"type\":\"interstitial\",\"buttons\":["
				+ "{\"text\":\"No\",\"cancel\":true},{\"text\":\"Later\",\"cancel\":true},{\"text\":\"Yes\"}]}");
		// Here the cancel button comes first, so the close counter is the lower one, and the
		// second cancel button adds no response.
		assertEquals(counter(command.closeResponse) + 1, counter(command.clickResponse));
		// With only cancel buttons there is no click response.
		assertNull(((InterstitialCommand) create("{\"type\":\"interstitial\",\"buttons\":["
				+ "{\"text\":\"No\",\"cancel\":true},{\"text\":\"Later\",\"cancel\":true}]}")).clickResponse);
		assertSame(command.clickResponse, command.parseResponse(command.clickResponse.pendingId));
		// An id under the same prefix that none of this command's responses holds gives null.
		assertNull(command.parseResponse("cmd1#0"));

		InterstitialCommand other = (InterstitialCommand) create("{\"type\":\"interstitial\",\"buttons\":[{\"text\":\"Ok\"}]}");
		// A response from another command, even one with the same "cmd1" prefix, is refused with
		// reason 5 and "wrong_response", and no response id is sent.
		command.complete(other.clickResponse);
		Bundle reply = reply();
		assertEquals(5, reply.getInt("reason"));
		assertEquals("wrong_response", reply.getString("message"));
		assertFalse(reply.containsKey("responsePendingId"));

		// Completing with null replies with reason 1 and no event name.
		other.complete(null);
		reply = reply();
		assertEquals(1, reply.getInt("reason"));
		assertFalse(reply.containsKey("event_name"));

		WebCommand web = (WebCommand) create("{\"type\":\"web\",\"url\":\"https://example.org\"}");
		assertEquals("https://example.org", web.url);
		// A web command completes without a response and is expected to reply with that same
		// reason 1.
		web.complete();
		assertEquals(1, reply().getInt("reason"));

		// sendUnprocessed is expected to reply with what 8 and the event "unprocessed" and to mark
		// the command complete.
		PayloadCommand payload = (PayloadCommand) create("{\"type\":\"payload\"}");
		((PendingCommand<?>) payload).sendUnprocessed(PendingCommand.CommandStatus.Unknown, null);
		reply = reply();
		assertEquals(8, reply.getInt("what"));
		assertEquals("unprocessed", reply.getString("event_name"));
		assertTrue(payload.isComplete());
	}

	@Test
	public void badInputIsRefused() {
		// An interstitial without buttons, a web command without url and an unknown type must each
		// make create throw JSONException.
		for (String json : new String[] {"{\"type\":\"interstitial\"}", "{\"type\":\"web\"}", "{\"type\":\"alert\"}"}) {
			try {
				create(json);
				fail(json);
			} catch (JSONException expected) {
			}
		}
	}
}

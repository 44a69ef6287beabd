/*
 * Checks the dispatcher's routing using receivers registered under the protocol name test. It
 * covers fan-out of one-way messages and first-reply-wins for calls, the number types produced
 * when message JSON is decoded, and the one-shot id set for the next sent message. Sends to the
 * engine are observed through the harness's sent list.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CISApiDispatcherTest extends AppHarness {
    /**
     * Records every delivery in order as tag:name, plus the context's message id for one-way
     * messages, so one list shows which receivers ran and in what order.
     */
    private final List<String> seen = new ArrayList<>();

    private CISApiDispatcher.CISApiProtocol receiver(String tag, CISApiMessage reply) {
        return new CISApiDispatcher.CISApiProtocol() {
            @Override
            public void processMessage(String name, CISApiMessage msg) {
                // MsgCtx() is read inside the handler, because during a delivery it holds the
                // message being processed, here with id 7.
                seen.add(tag + ":" + name + ":" + CISApiDispatcher.MsgCtx().MessageId);
            }

            @Override
            public CISApiMessage processMessageCall(String name, CISApiMessage msg) {
                seen.add(tag + ":" + name);
                return reply;
            }
        };
    }

    @Test
    public void receiversSharingAProtocolEachGetAOneWayMessageAndTheFirstReplyAnswersACall() {
        CISApiMessage reply = CISApiMessage.create("test", "ret");
        reply.putProperty("from", "second");
        CISApiDispatcher.RegistReceiver("test", receiver("first", null));
        CISApiDispatcher.RegistReceiver("test", receiver("second", reply));
        CISApiDispatcher.RegistReceiver("test", receiver("third", CISApiMessage.create("test", "ret")));

        send("test", "Ping", 7, "{}");
        JsonObject ret = call("test", "Ask", 8, "{}");

        // All three receivers get Ping, in registration order. The call stops at second, the first
        // non-null reply, so third never sees Ask.
        assertEquals(List.of("first:Ping:7", "second:Ping:7", "third:Ping:7", "first:Ask", "second:Ask"), seen);
        assertEquals("second", ret.getAsJsonObject("Properties").get("from").getAsString());
        // The reply carries the call's id 8 although it was created without one.
        assertEquals(8, ret.get("MessageId").getAsLong());
        // The context is cleared once dispatch returns.
        assertNull(CISApiDispatcher.MsgCtx());
        // A protocol with no receivers answers a call with null.
        assertNull(call("nobody", "Ask", 9, "{}"));
    }

    @Test
    public void numbersInDecodedMapsKeepWhetherTheyAreIntegral() {
        List<CISApiMessage> got = new ArrayList<>();
        CISApiDispatcher.RegistReceiver("test", new CISApiDispatcher.CISApiProtocol() {
            @Override
            public void processMessage(String name, CISApiMessage msg) {
                got.add(msg);
            }

            @Override
            public CISApiMessage processMessageCall(String name, CISApiMessage msg) {
                return null;
            }
        });
        // 12 fits an int, and 5000000000 is above Integer.MAX_VALUE so it decodes as a long. 32.0
        // stays a double even though it is whole, because it was written with a decimal point.
        send("test", "Data", 1, "{\"data\":{\"level\":12,\"maxPhotoSize\":32.0,\"big\":5000000000},\"price\":0.29}");

        HashMap data = got.get(0).getProperty("data", HashMap.class);
        assertEquals(12, (int) data.get("level"));
        assertEquals(32.0, (double) data.get("maxPhotoSize"), 0);
        assertEquals(5000000000L, (long) data.get("big"));
        assertEquals(0.29, got.get(0).getPropertyDouble("price"), 0);
        // Absent keys give 0 for ints and null for strings, not an exception.
        assertEquals(0, got.get(0).getPropertyInt("missing"));
        assertNull(got.get(0).getPropertyString("missing"));
    }

    @Test
    public void aLateReplyCarriesTheIdSetForItAndOnlyThatOne() {
        CISApiDispatcher.SetNextSendMsgId(42);
        CISApiDispatcher.SendMessage(CISApiMessage.create("test", "Late"));
        CISApiDispatcher.SendMessage(CISApiMessage.create("test", "Other"));

        assertEquals(42, sent.get(0).get("MessageId").getAsLong());
        // The id 42 applies only to the next SendMessage; the message after it goes out with 0.
        assertEquals(0, sent.get(1).get("MessageId").getAsLong());
    }
}

/*
 * Drives ServerCallUtils directly on a ServerCall_Inspect around a do-nothing call, checking
 * action naming, header handling and the UUID echo into trailers without a network or woven
 * classes.
 */
package com.zenbevex.agent.plugin.grpc101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Token;
import com.zenbevex.agent.plugin.grpc101.example.EchoExample;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.Status;
import io.grpc.tingyun.ServerCall_Inspect;

import org.junit.Before;
import org.junit.Test;

public class ServerCallUtilsTest {
    /**
     * Only getMethodDescriptor matters here: returning SAY supplies the full name "demo.Echo/Say".
     */
    private final ServerCall_Inspect<String, String> call = new ServerCall_Inspect<String, String>(new ServerCall<String, String>() {
        public void request(int numMessages) {
        }

        public void sendHeaders(Metadata headers) {
        }

        public void sendMessage(String message) {
        }

        public void close(Status status, Metadata trailers) {
        }

        public boolean isCancelled() {
            return false;
        }

        public MethodDescriptor<String, String> getMethodDescriptor() {
            return EchoExample.SAY;
        }
    });

    @Before
    public void newAction() {
        // Clears this thread's current action, so getAction in each test creates a fresh Action
        // instead of reusing the previous test's.
        AgentProxy.getAgent().current.remove();
    }

    @Test
    public void callWithoutUuidGetsNoHeadersNorEcho() {
        Action action = AgentProxy.getAgent().getAction();
        ServerCallUtils.startCall2(this, call, new Metadata());
        Metadata trailers = new Metadata();
        ServerCallUtils.close2(call, Status.OK, trailers);
        // With no UUID the action is still named, but the agent gets neither inbound nor response
        // headers and the trailers gain no UUID.
        assertEquals("GRPC/demo.Echo/Say", action.name);
        assertNull(action.inboundHeaders);
        assertNull(action.responseHeaders);
        assertNull(new MetadataInHeaders(trailers).getHeader(TingyunHeaderKeys.UUID_HEADER));
    }

    @Test
    public void repeatedStartKeepsFirstTokenAndRepeatedCloseDoesNothing() {
        Metadata headers = new Metadata();
        // Supplies "u-1" as the incoming UUID.
        new MetadataOutHeaders(headers).setHeader(TingyunHeaderKeys.UUID_HEADER, "u-1");
        ServerCallUtils.startCall2(this, call, headers);
        Token first = call.token;
        // A second start on the same wrapper must not replace its token.
        ServerCallUtils.startCall2(this, call, headers);
        assertSame(first, call.token);

        Metadata trailers = new Metadata();
        ServerCallUtils.close2(call, Status.OK, trailers);
        assertEquals("u-1", new MetadataInHeaders(trailers).getHeader(TingyunHeaderKeys.UUID_HEADER));
        Metadata again = new Metadata();
        // The second close adds no UUID, so the echo happens at most once per call.
        ServerCallUtils.close2(call, Status.OK, again);
        assertNull(new MetadataInHeaders(again).getHeader(TingyunHeaderKeys.UUID_HEADER));
    }
}

/*
 * Makes two real echo calls through the woven gRPC classes, then reads what the stub agent
 * recorded: one external segment per call, ended and labelled with vendor, protocol, host, port
 * and method, and the UUID the server saw coming back in the client's inbound headers.
 */
package com.zenbevex.agent.plugin.grpc101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.zenbevex.agent.plugin.grpc101.example.EchoExample;

import io.grpc.ManagedChannel;
import io.grpc.Server;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoundTripTest {
    @Test
    public void tracesBothEndsOfTheDelayedAndTheDirectCall() throws Exception {
        EchoExample.weave();
        Server server = EchoExample.server();
        int port = server.getPort();
        ManagedChannel channel = EchoExample.channel(port);
        try {
            assertEquals("echo alpha", EchoExample.say(channel, "alpha"));
            assertEquals("echo beta", EchoExample.say(channel, "beta"));
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
        List<Segment> external = new ArrayList<Segment>();
        String serverUuid = null;
        // The synchronized lists are copied before iterating, because copying goes through the
        // list's own locked toArray while direct iteration would need the lock held.
        for (Action action : new ArrayList<Action>(AgentProxy.getAgent().actions)) {
            for (Segment segment : new ArrayList<Segment>(action.segments)) {
                if (segment.external != null) {
                    external.add(segment);
                }
            }
            // Only the server-side action gets inbound headers under this name; if several match,
            // the last in list order supplies serverUuid.
            if (action.inboundHeaders != null && "GRPC/demo.Echo/Say".equals(action.name)) {
                serverUuid = action.inboundHeaders.getHeader(TingyunHeaderKeys.UUID_HEADER);
            }
        }
        assertEquals(2, external.size());
        for (Segment segment : external) {
            assertTrue(segment.ended);
            assertEquals("GRPC grpc " + InetAddress.getByName("127.0.0.1").getHostName() + ":" + port + " demo.Echo/Say",
                    segment.external.vendor + " " + segment.external.protocol + " " + segment.external.host + ":" + segment.external.port + " " + segment.external.uri);
        }
        // Pairs the second external segment with the last matching server action.
        assertEquals(serverUuid, external.get(1).external.inboundHeaders.getHeader(TingyunHeaderKeys.UUID_HEADER));
        assertTrue(serverUuid.length() > 0);
        assertTrue(AgentProxy.instrumentation.methods.contains(EchoExample.Echo.class.getMethod("say", String.class)));
    }
}

package com.zenbevex.agent.plugin.grpc101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.AgentProxy;
import com.zenbevex.agent.plugin.grpc101.example.EchoExample;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.internal.ClientStreamListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NettyClientUtilsTest {
    static class Listener implements ClientStreamListener {
        public void headersRead(Metadata headers) {
        }

        public void closed(Status status, Metadata trailers) {
        }

        public void messageRead(InputStream message) {
        }

        public void onReady() {
        }
    }

    /**
     * A wrapping listener. The tests expect the plug-in to follow the field named realListener to
     * the inner listener.
     */
    static class Layer extends Listener {
        final ClientStreamListener realListener;

        Layer(ClientStreamListener realListener) {
            this.realListener = realListener;
        }
    }

    @Test
    public void trailersWithoutUuidStillEndTheListenersSegment() {
        Listener listener = new Listener();
        NettyClientUtils.delayedStart2(this, listener);
        ClientStreamContext ctx = ClientStreamContext.getByListener(listener);
        NettyClientUtils.closed2(listener, Status.UNIMPLEMENTED, new Metadata());
        assertNull(ClientStreamContext.getByUuid(ctx.getUuid()));
        assertTrue(ctx.getSegment().ended);
    }

    @Test
    public void startReachesInnermostListenerAndDefaultsHostOfNonInetAddress() {
        Listener inner = new Listener();
        Metadata headers = new Metadata();
        // EmbeddedChannel's remote address is not an InetSocketAddress, so host and port fall back
        // to the defaults asserted below.
        NettyClientUtils.start2(this, new EmbeddedChannel(), EchoExample.SAY, headers, new Layer(new Layer(inner)));
        ClientStreamContext ctx = ClientStreamContext.getByListener(inner);
        assertEquals(ctx.getUuid(), new MetadataInHeaders(headers).getHeader(TingyunHeaderKeys.UUID_HEADER));
        assertEquals("unkonwnhost:80 demo.Echo/Say", ctx.getHost() + ":" + ctx.getPort() + " " + ctx.getUri());
    }

    @Test
    public void delayedStartSkipsWrappingListener() {
        Layer layer = new Layer(new Listener());
        NettyClientUtils.delayedStart2(this, layer);
        assertNull(ClientStreamContext.getByListener(layer));
    }

    @Test
    public void delayedStartFromTwoThreadsStartsOneSegment() throws Exception {
        final Listener listener = new Listener();
        final AtomicInteger started = new AtomicInteger();
        Thread[] threads = new Thread[2];
        // The test holds the listener's monitor until both threads are BLOCKED on it, so the two
        // calls race once it is released.
        synchronized (listener) {
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread() {
                    public void run() {
                        NettyClientUtils.delayedStart2(NettyClientUtilsTest.this, listener);
                        // Each new thread gets its own action, so summing the segment counts gives
                        // the total number of segments started; 1 means only one thread started
                        // one.
                        started.addAndGet(AgentProxy.getAgent().getAction().segments.size());
                    }
                };
                threads[i].start();
                while (threads[i].getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
            }
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, started.get());
    }
}

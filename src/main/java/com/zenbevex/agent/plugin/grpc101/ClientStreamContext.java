/*
 * Keeps per-call state for an outgoing gRPC stream: target host, port, method URI and the tracing
 * segment. Each context can be found by its listener object or by a random UUID string. Two static
 * maps hold the same contexts. `create` adds a context to both, and either remove method drops it
 * from both, so the two indexes stay in step. `writeHeaders` sends the UUID out with the request,
 * and `getByUuid`/`removeByUuid` can look the context up again from a UUID that comes back in
 * response metadata.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.Segment;

import io.grpc.internal.ClientStreamListener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientStreamContext {
    /**
     * Keys are compared by object identity, not `equals`, so two distinct listener objects always
     * get separate contexts. The synchronized wrapper makes single calls thread-safe;
     * `getOrCreate` adds class-level locking for its check-then-create.
     */
    private static Map<ClientStreamListener, ClientStreamContext> listenerContexts = Collections.synchronizedMap(new IdentityHashMap<ClientStreamListener, ClientStreamContext>());
    /**
     * Second index over the same contexts, keyed by each context's UUID string.
     */
    private static Map<String, ClientStreamContext> uuidContexts = new ConcurrentHashMap<String, ClientStreamContext>();

    private String uuid;
    private String host;
    private int port;
    private String uri;
    private ClientStreamListener listener;
    private Segment segment;

    public ClientStreamContext(ClientStreamListener listener) {
        this.uuid = UUID.randomUUID().toString();
        this.listener = listener;
    }

    /**
     * Returns null when the listener has no context. Otherwise the context is also removed from
     * the UUID index, so neither lookup finds it again.
     */
    public static ClientStreamContext removeByListener(ClientStreamListener listener) {
        ClientStreamContext ctx = listenerContexts.remove(listener);
        if (ctx != null) {
            uuidContexts.remove(ctx.getUuid());
        }
        return ctx;
    }

    /**
     * Mirror of `removeByListener` for the UUID side. It also returns null when nothing is stored.
     */
    public static ClientStreamContext removeByUuid(String uuid) {
        ClientStreamContext ctx = uuidContexts.remove(uuid);
        if (ctx != null) {
            listenerContexts.remove(ctx.getListener());
        }
        return ctx;
    }

    public static ClientStreamContext getByListener(ClientStreamListener listener) {
        return listenerContexts.get(listener);
    }

    /**
     * The get and the create run as one synchronized step, so two threads racing on the same
     * listener share one context.
     */
    public static synchronized ClientStreamContext getOrCreate(ClientStreamListener listener) {
        ClientStreamContext ctx = listenerContexts.get(listener);
        if (ctx == null) {
            ctx = create(listener);
        }
        return ctx;
    }

    public static ClientStreamContext getByUuid(String uuid) {
        return uuidContexts.get(uuid);
    }

    /**
     * Registers unconditionally. Calling it for a listener that already has a context replaces the
     * listener entry, while the older context stays reachable by its UUID. `getOrCreate` avoids
     * this by checking first.
     */
    public static ClientStreamContext create(ClientStreamListener listener) {
        ClientStreamContext ctx = new ClientStreamContext(listener);
        listenerContexts.put(listener, ctx);
        uuidContexts.put(ctx.getUuid(), ctx);
        return ctx;
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUuid() {
        return uuid;
    }

    public ClientStreamListener getListener() {
        return listener;
    }

    /**
     * Only the UUID is written. Host, port and URI stay local and are used when the call is
     * reported.
     */
    public void writeHeaders(OutHeaders outHeaders) {
        outHeaders.setHeader(TingyunHeaderKeys.UUID_HEADER, getUuid());
    }
}

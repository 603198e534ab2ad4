/*
 * Client-side hooks that time each outgoing gRPC call over Netty as a tracing segment. `start2` or
 * `delayedStart2` opens a segment and stores it in the `ClientStreamContext` of the innermost
 * listener. `start2` also records host, port and method and writes the context UUID into the
 * outgoing metadata. `closed2` finds and removes that context, reports the call as an external
 * GRPC request and ends the segment. Every hook catches `Throwable` and only logs at debug level,
 * so a tracing error never reaches the gRPC call itself.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.datastore.HttpParameters;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.internal.ClientStreamListener;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class NettyClientUtils {
    public static void start2(Object self, Channel channel, MethodDescriptor<?, ?> method, Metadata headers,
            ClientStreamListener realListener) {
        try {
            ClientStreamListener listener = realListener;
            int i = 0;
            // unwrap at most 5 layers of delegating listeners
            while (ReflectionUtils.hasField(listener, "realListener") && i < 5) {
                listener = (ClientStreamListener) ReflectionUtils.getFieldValue(listener, "realListener");
                i++;
            }

            // The context is keyed on the unwrapped listener, which matches `delayedStart2`
            // skipping any listener that still has a `realListener` field. Both paths therefore
            // share one context per call.
            ClientStreamContext ctx = ClientStreamContext.getOrCreate(listener);
            String methodName = method.getFullMethodName();
            // Fallbacks used when the remote address is not an `InetSocketAddress`, including when
            // `remoteAddress()` returns null, since `instanceof` is false for null.
            String host = "unkonwnhost";
            int port = 80;
            SocketAddress socketAddress = channel.remoteAddress();
            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress addr = (InetSocketAddress) socketAddress;
                // `InetSocketAddress.getHostName` may do a reverse name lookup when the address
                // was created from an IP.
                host = addr.getHostName();
                port = addr.getPort();
            }

            Action action = AgentProxy.getAgent().getAction();
            action.setActionName(ActionNamePriority.FRAMEWORK, true, "GRPC", new String[]{methodName});
            Segment segment = ctx.getSegment();
            // A segment already opened by `delayedStart2` is reused, so the call gets one segment
            // rather than two.
            if (segment == null) {
                action.convertToWebAction();
                segment = Tingyun.getAgent().getAction().startSegment("start", self.getClass().getName(), "start");
                ctx.setSegment(segment);
            }
            // `startSegment` can yield null. In that case no UUID header is written and host, port
            // and URI stay unset, so `closed2` has nothing to report.
            if (segment != null) {
                MetadataOutHeaders outHeaders = new MetadataOutHeaders(headers);
                ctx.writeHeaders(outHeaders);
                ctx.setHost(host);
                ctx.setPort(port);
                ctx.setUri(methodName);
                segment.addOutboundRequestHeaders(outHeaders);
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "NettyClientUtils start() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    /**
     * 异步情况下启动
     */
    public static void delayedStart2(Object self, ClientStreamListener listener) {
        try {
            if (ReflectionUtils.hasField(listener, "realListener")) {
                return;
            }
            ClientStreamContext ctx = ClientStreamContext.getOrCreate(listener);
            Segment segment = ctx.getSegment();
            if (segment == null) {
                // Double-checked creation: the unlocked read skips the lock once a segment exists,
                // and the locked re-check stops a second segment.
                synchronized (listener) {
                    // Re-reads the context's segment under the lock, so a thread that waited on
                    // the lock does not start a second one.
                    if (ctx.getSegment() == null) {
                        AgentProxy.getAgent().getAction().convertToWebAction();
                        ctx.setSegment(Tingyun.getAgent().getAction().startSegment("start", self.getClass().getName(), "start"));
                    }
                }
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "NettyClientUtils delayedStart() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    /**
     * Finds the context through the UUID the server echoes in trailers; when the server does not
     * echo it, through the listener itself.
     */
    public static void closed2(ClientStreamListener listener, Status status, Metadata trailers) {
        try {
            MetadataInHeaders metadataInHeaders = new MetadataInHeaders(trailers);
            String uuid = extractUuid(metadataInHeaders);
            if (uuid == null) {
                AgentProxy.getAgent().getLogger().warning("ClientStreamListener.class is {}, Trace_UUID is null!!!", new Object[]{listener.getClass().getName()});
            }
            // Both remove methods clear both indexes, so a repeated close for the same call finds
            // no context and reports nothing.
            ClientStreamContext ctx = uuid == null ? ClientStreamContext.removeByListener(listener) : ClientStreamContext.removeByUuid(uuid);
            if (ctx != null) {
                Segment segment = ctx.getSegment();
                if (segment != null) {
                    // The action's token is linked and expired before the external call is
                    // reported and the segment ended.
                    segment.getAction().getToken().linkAndExpire();
                    segment.reportAsExternal(HttpParameters.vendor("GRPC").protocol("grpc")
                            .instance(ctx.getHost(), ctx.getPort())
                            .uri(ctx.getUri())
                            .inboundHeaders(metadataInHeaders)
                            .build());
                    segment.end();
                }
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "NettyClientUtils closed() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    /**
     * Returns null when the trailers lack the header. `closed2` then falls back to the listener
     * lookup.
     */
    private static String extractUuid(InHeaders inHeaders) {
        return inHeaders.getHeader(TingyunHeaderKeys.UUID_HEADER);
    }
}

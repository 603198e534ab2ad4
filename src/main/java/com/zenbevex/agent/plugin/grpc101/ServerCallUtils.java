/*
 * Server-side gRPC hooks. `startCall2` turns the current action into a web action named after the
 * called method, reads the client's UUID header into the inspected call, and keeps the action's
 * token on that call. `close2` relinks the token and echoes the UUID into the response trailers,
 * where the client's `closed2` looks for it, then expires and clears the token. `bindService2`
 * instruments the methods of a service definition class. Errors are logged at debug level and
 * swallowed.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.OutHeaders;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.tingyun.ServerCall_Inspect;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ServerCallUtils {
    /**
     * Cached once. Used by `bindService2` to recognise redeclared `Object` methods.
     */
    private static Method[] objectMethods = Object.class.getMethods();

    public static <ReqT, RespT> void close2(ServerCall_Inspect<ReqT, RespT> serverCall, Status status, Metadata trailers) {
        try {
            // A null token means `startCall2` stored none or close already ran. Clearing it below
            // makes any later close a no-op.
            if (serverCall.token != null) {
                serverCall.token.link();
                Action action = AgentProxy.getAgent().getAction();
                MetadataOutHeaders metadataOutHeaders = new MetadataOutHeaders(trailers);
                AgentProxy.getAgent().getTracedMethod().setMetricName(new String[]{"GRPC", serverCall.getClass().getName(), "close"});
                // Response headers are handed to the transaction state only when a UUID was
                // actually written.
                if (writeUuid(serverCall, metadataOutHeaders)) {
                    action.getTransactionState().processOutResponseHeaders(metadataOutHeaders, 0L);
                }
                serverCall.token.expire();
                serverCall.token = null;
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "ServerCallUtils close() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    public static <RequestT, ResponseT> void startCall2(Object self, ServerCall_Inspect<RequestT, ResponseT> serverCall, Metadata headers) {
        try {
            Action action = AgentProxy.getAgent().getAction();
            action.convertToWebAction();
            MetadataInHeaders metadataInHeaders = new MetadataInHeaders(headers);
            String uuid = readUuid(serverCall, metadataInHeaders);

            action.setActionName(ActionNamePriority.FRAMEWORK_LOW, true, "GRPC", new String[]{serverCall.getMethodDescriptor().getFullMethodName()});
            AgentProxy.getAgent().getTracedMethod().setMetricName(new String[]{"GRPC", self.getClass().getName(), "startCall"});
            AgentProxy.getAgent().getLogger().debug("GRPC ServerCall.startCall read headers:{}", new Object[]{headers});

            // The incoming metadata is passed to the action only when the client sent a UUID, that
            // is, when the caller was traced.
            if (uuid != null) {
                action.provideHeaders(metadataInHeaders);
            }
            // An existing token is kept, so a repeated start for the same call does not replace
            // it.
            if (serverCall.token == null) {
                serverCall.token = action.getToken();
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "ServerCallUtils startCall() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    /**
     * Instruments every method declared on the service definition class that does not override a
     * public Object method.
     */
    public static void bindService2(Object serviceDefinition) {
        try {
            Method[] methods = serviceDefinition.getClass().getDeclaredMethods();
            for (Method method : methods) {
                // skip methods inherited from Object
                boolean insert = true;
                // `insert` turns false only when both name and parameter types match a public
                // `Object` method. Example: a declared `toString()` is skipped, but
                // `toString(int)` is instrumented.
                for (Method m : objectMethods) {
                    insert = !(method.getName().equals(m.getName()) && Arrays.equals(method.getParameterTypes(), m.getParameterTypes()));
                    if (!insert) break;
                }
                if (insert) {
                    AgentProxy.instrumentation.instrument(method, "GRPC");
                }
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "bindService() ERROR : {}", new Object[]{e.getMessage()});
        }
    }

    /**
     * Stores the header value on the call even when it is null, in which case `close2` writes no
     * UUID back.
     */
    private static <RequestT, ResponseT> String readUuid(ServerCall_Inspect<RequestT, ResponseT> serverCall, InHeaders headers) {
        serverCall.uuid = headers.getHeader(TingyunHeaderKeys.UUID_HEADER);
        AgentProxy.getAgent().getLogger().debug("GRPC ServerCall.uuid = {}", new Object[]{serverCall.uuid});
        return serverCall.uuid;
    }

    private static <RequestT, ResponseT> boolean writeUuid(ServerCall_Inspect<RequestT, ResponseT> serverCall, OutHeaders headers) {
        if (serverCall.uuid != null) {
            headers.setHeader(TingyunHeaderKeys.UUID_HEADER, serverCall.uuid);
            return true;
        }
        return false;
    }
}

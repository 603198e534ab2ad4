// Plays the part of the agent that loads this plug-in: weaves the plug-in's hooks into gRPC 1.0.1
// with Byte Buddy, then makes real calls over loopback, one for each command-line argument.
package com.zenbevex.agent.plugin.grpc101.example;

import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.google.common.io.ByteStreams;
import com.zenbevex.agent.plugin.grpc101.NettyClientUtils;
import com.zenbevex.agent.plugin.grpc101.ServerCallUtils;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.internal.ClientStreamListener;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.tingyun.ServerCall_Inspect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * One-JVM echo server and plaintext client on loopback; weave() must come before server(), since
 * the AddService advice only sees addService calls made after installation.
 */
public class EchoExample {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One UTF-8 marshaller serves as both request and response marshaller, so "alpha" travels as
     * its five bytes either way; parse rethrows read errors unchecked.
     */
    private static final MethodDescriptor.Marshaller<String> STRINGS = new MethodDescriptor.Marshaller<String>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(UTF_8));
        }

        public String parse(InputStream stream) {
            try {
                return new String(ByteStreams.toByteArray(stream), UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };
    /**
     * "demo.Echo" before the slash must match the service name given in bindService, and the tests
     * expect the server action to be named "GRPC/demo.Echo/Say".
     */
    public static final MethodDescriptor<String, String> SAY = MethodDescriptor.create(MethodDescriptor.MethodType.UNARY, "demo.Echo/Say", STRINGS, STRINGS);
    /**
     * Read and set only under weave()'s lock, so the agent is installed at most once here.
     */
    private static boolean woven;

    /**
     * One blocking call and one printed reply per argument, in order; the finally block stops the
     * channel and server even if a call throws.
     */
    public static void main(String[] args) throws Exception {
        weave();
        Server server = server();
        ManagedChannel channel = channel(server.getPort());
        try {
            for (String word : args) {
                System.out.println("reply: " + say(channel, word));
            }
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }

    /**
     * Attaches Byte Buddy's agent to this JVM; repeat calls return at once, so main and the tests
     * may each call it.
     */
    public static synchronized void weave() {
        if (woven) {
            return;
        }
        // Retransformation without class-format changes can rewrite gRPC classes that are already
        // loaded, but only inside existing method bodies, so each hook is inlined advice; only
        // failed transformations are printed to standard error.
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .type(named("io.grpc.netty.NettyClientStream"))
                .transform(advice(named("start"), Start.class))
                .type(named("io.grpc.internal.DelayedStream"))
                .transform(advice(named("start"), DelayedStart.class))
                .type(isSubTypeOf(ClientStreamListener.class).and(not(isInterface())))
                .transform(advice(named("closed").and(takesArguments(2)), Closed.class))
                .type(isSubTypeOf(ServerCallHandler.class).and(not(isInterface())))
                .transform(advice(named("startCall"), StartCall.class))
                .type(named("io.grpc.internal.AbstractServerImplBuilder"))
                .transform(advice(named("addService").and(takesArgument(0, BindableService.class)), AddService.class))
                .installOn(ByteBuddyAgent.install());
        // Set only after installOn returns, so a failed install is tried again on the next call.
        woven = true;
    }

    /**
     * include lets Byte Buddy find the advice class through its own loader, which the woven gRPC
     * class's loader may not reach.
     */
    private static AgentBuilder.Transformer advice(ElementMatcher<? super MethodDescription> methods, Class<?> advice) {
        return new AgentBuilder.Transformer.ForAdvice().include(advice.getClassLoader()).advice(methods, advice.getName());
    }

    public static Server server() throws IOException {
        // Port 0 asks the system for a free port, read back with getPort; this addService is the
        // call AddService reports.
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(new Echo()).build().start();
    }

    public static ManagedChannel channel(int port) {
        return NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext(true).build();
    }

    public static String say(Channel channel, String word) {
        // Blocks for the reply; a failed call throws a gRPC status exception instead of returning.
        return ClientCalls.blockingUnaryCall(channel, SAY, CallOptions.DEFAULT, word);
    }

    /**
     * say is the plain method the tests expect the agent to list as instrumented; "alpha" gives
     * "echo alpha".
     */
    public static class Echo implements BindableService {
        public String say(String word) {
            return "echo " + word;
        }

        public ServerServiceDefinition bindService() {
            // asyncUnaryCall wraps invoke in the ServerCallHandler whose startCall the StartCall
            // advice intercepts.
            return ServerServiceDefinition.builder("demo.Echo").addMethod(SAY, ServerCalls.asyncUnaryCall(new ServerCalls.UnaryMethod<String, String>() {
                public void invoke(String request, StreamObserver<String> responseObserver) {
                    responseObserver.onNext(say(request));
                    responseObserver.onCompleted();
                }
            })).build();
        }
    }

    /**
     * On entry to NettyClientStream.start, reads the stream's channel, method and headers fields
     * by name; the listener is start's first argument.
     */
    static class Start {
        @Advice.OnMethodEnter
        static void enter(@Advice.This Object self, @Advice.FieldValue("channel") io.netty.channel.Channel channel,
                @Advice.FieldValue("method") MethodDescriptor<?, ?> method, @Advice.FieldValue("headers") Metadata headers,
                @Advice.Argument(0) ClientStreamListener listener) {
            NettyClientUtils.start2(self, channel, method, headers, listener);
        }
    }

    static class DelayedStart {
        @Advice.OnMethodEnter
        static void enter(@Advice.This Object self, @Advice.Argument(0) ClientStreamListener listener) {
            NettyClientUtils.delayedStart2(self, listener);
        }
    }

    static class Closed {
        @Advice.OnMethodEnter
        static void enter(@Advice.This ClientStreamListener self, @Advice.Argument(0) Status status, @Advice.Argument(1) Metadata trailers) {
            NettyClientUtils.closed2(self, status, trailers);
        }
    }

    /**
     * readOnly = false lets the advice swap argument 0, so the handler's own body gets the wrapper
     * and closing the call goes through ServerCallUtils.close2 first.
     */
    static class StartCall {
        @Advice.OnMethodEnter
        @SuppressWarnings({"rawtypes", "unchecked"})
        static void enter(@Advice.This Object self, @Advice.Argument(value = 0, readOnly = false) ServerCall call, @Advice.Argument(1) Metadata headers) {
            // A call already wrapped, as when one hooked handler calls another, is not wrapped
            // again.
            if (!(call instanceof ServerCall_Inspect)) {
                call = new ServerCall_Inspect(call);
            }
            ServerCallUtils.startCall2(self, (ServerCall_Inspect) call, headers);
        }
    }

    /**
     * Runs before the builder registers the service.
     */
    static class AddService {
        @Advice.OnMethodEnter
        static void enter(@Advice.Argument(0) BindableService service) {
            ServerCallUtils.bindService2(service);
        }
    }
}

package io.grpc.tingyun;

import com.tingyun.api.agent.Token;
import com.zenbevex.agent.plugin.grpc101.ServerCallUtils;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

/**
 * The server call as the plug-in sees it: forwards to gRPC's own call and lets ServerCallUtils
 * echo the UUID into the trailers before they go out.
 */
public class ServerCall_Inspect<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {
    /**
     * Set by ServerCallUtils.startCall2; the tests show a repeated start keeps the first token.
     */
    public Token token;
    public String uuid;

    public ServerCall_Inspect(ServerCall<ReqT, RespT> delegate) {
        super(delegate);
    }

    @Override
    public void close(Status status, Metadata trailers) {
        ServerCallUtils.close2(this, status, trailers);
        super.close(status, trailers);
    }
}

/*
 * Adapts gRPC metadata to the agent's InHeaders by building an ASCII key per lookup; an absent
 * header gives null, and a repeated one its last value.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.api.agent.InHeaders;

import io.grpc.Metadata;

/**
 * Reads ASCII header values from gRPC metadata.
 */
public class MetadataInHeaders implements InHeaders {
    private Metadata metadata;

    public MetadataInHeaders(Metadata metadata) {
        this.metadata = metadata;
    }

    public String getHeader(String name) {
        return metadata.get(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
    }

    public String toString() {
        return String.valueOf(metadata);
    }
}

/*
 * Adapts gRPC metadata to the agent's OutHeaders by building an ASCII key per write; put appends,
 * so setting a name twice keeps both values.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.api.agent.OutHeaders;

import io.grpc.Metadata;

/**
 * Writes ASCII header values into gRPC metadata.
 */
public class MetadataOutHeaders implements OutHeaders {
    private Metadata metadata;

    public MetadataOutHeaders(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setHeader(String name, String value) {
        metadata.put(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), value);
    }

    public String toString() {
        return String.valueOf(metadata);
    }
}

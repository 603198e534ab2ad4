/*
 * Holds the metadata key that carries the per-call UUID between client and server.
 */
package com.zenbevex.agent.plugin.grpc101;

public interface TingyunHeaderKeys {
    String UUID_HEADER = "--X-Tingyun-UUID--";
}

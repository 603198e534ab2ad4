// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent;

public interface OutHeaders {
    void setHeader(String name, String value);
}

// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.InHeaders;

public class HttpParameters {
    public final String vendor;
    public String protocol;
    public String host;
    public int port;
    public String uri;
    public InHeaders inboundHeaders;

    private HttpParameters(String vendor) {
        this.vendor = vendor;
    }

    public static HttpParameters vendor(String vendor) {
        return new HttpParameters(vendor);
    }

    public HttpParameters protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public HttpParameters instance(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public HttpParameters uri(String uri) {
        this.uri = uri;
        return this;
    }

    public HttpParameters inboundHeaders(InHeaders inboundHeaders) {
        this.inboundHeaders = inboundHeaders;
        return this;
    }

    public HttpParameters build() {
        return this;
    }

    public String toString() {
        return vendor + " " + protocol + " " + host + ":" + port + " " + uri + " inbound headers " + inboundHeaders;
    }
}

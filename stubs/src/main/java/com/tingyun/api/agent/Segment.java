// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Action;
import com.tingyun.api.agent.datastore.HttpParameters;

public class Segment {
    private final Action action;
    public final String name;
    public volatile OutHeaders outboundHeaders;
    public volatile HttpParameters external;
    public volatile boolean ended;

    public Segment(Action action, String name) {
        this.action = action;
        this.name = name;
    }

    public void addOutboundRequestHeaders(OutHeaders headers) {
        outboundHeaders = headers;
        System.out.println("[agent] segment " + name + " outbound headers " + headers);
    }

    public Action getAction() {
        return action;
    }

    public void reportAsExternal(HttpParameters parameters) {
        external = parameters;
        System.out.println("[agent] segment " + name + " external call " + parameters);
    }

    public void end() {
        ended = true;
        System.out.println("[agent] segment " + name + " ended");
    }
}

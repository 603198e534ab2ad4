// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Action {
    public volatile String name;
    public volatile InHeaders inboundHeaders;
    public volatile OutHeaders responseHeaders;
    public final List<Segment> segments = Collections.synchronizedList(new ArrayList<Segment>());

    public void convertToWebAction() {
    }

    public void setActionName(ActionNamePriority priority, boolean override, String category, String... names) {
        name(category, names);
    }

    public void setActionName(com.tingyun.api.agent.ActionNamePriority priority, boolean override, String category, String... names) {
        name(category, names);
    }

    private void name(String category, String[] names) {
        name = category + "/" + join(names);
        System.out.println("[agent] action " + name);
    }

    public void provideHeaders(InHeaders headers) {
        inboundHeaders = headers;
        System.out.println("[agent] action " + name + " inbound headers " + headers);
    }

    public Token getToken() {
        return new Token(this);
    }

    public TransactionState getTransactionState() {
        return new TransactionState();
    }

    public Segment startSegment(String category, String className, String method) {
        Segment segment = new Segment(this, join(new String[]{category, className, method}));
        segments.add(segment);
        System.out.println("[agent] segment " + segment.name + " started");
        return segment;
    }

    static String join(String[] names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            joined.append(joined.length() == 0 ? "" : "/").append(name);
        }
        return joined.toString();
    }

    public class TransactionState {
        public void processOutResponseHeaders(OutHeaders headers, long time) {
            responseHeaders = headers;
            System.out.println("[agent] action " + name + " response headers " + headers);
        }
    }
}

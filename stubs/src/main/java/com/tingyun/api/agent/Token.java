// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;

/** Links its action to the thread that calls link(), until it expires. */
public class Token {
    private final Action action;
    private volatile boolean expired;

    public Token(Action action) {
        this.action = action;
    }

    public void link() {
        if (!expired) {
            AgentProxy.getAgent().current.set(action);
        }
    }

    public void expire() {
        expired = true;
    }

    public void linkAndExpire() {
        link();
        expire();
    }
}

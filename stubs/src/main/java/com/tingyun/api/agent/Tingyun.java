// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public class Tingyun {
    public static AgentProxy.Agent getAgent() {
        return AgentProxy.getAgent();
    }
}

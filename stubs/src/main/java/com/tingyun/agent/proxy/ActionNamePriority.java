// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.agent.proxy;

public enum ActionNamePriority {
    FRAMEWORK
}

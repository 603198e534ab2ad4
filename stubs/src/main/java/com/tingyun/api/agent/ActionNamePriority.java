// Stand-in for the APM agent that loads this plug-in.
package com.tingyun.api.agent;

public enum ActionNamePriority {
    FRAMEWORK_LOW
}

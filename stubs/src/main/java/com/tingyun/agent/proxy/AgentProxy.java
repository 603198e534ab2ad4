// Stand-in for the APM agent that loads this plug-in: it keeps and prints what the plug-in tells it.
package com.tingyun.agent.proxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AgentProxy {
    public static Instrumentation instrumentation = new Instrumentation();
    private static final Agent agent = new Agent();

    public static Agent getAgent() {
        return agent;
    }

    public static class Agent {
        /** One current action per thread; a linked token replaces it. */
        public final ThreadLocal<Action> current = new ThreadLocal<Action>();
        public final List<Action> actions = Collections.synchronizedList(new ArrayList<Action>());
        private final TracedMethod tracedMethod = new TracedMethod();
        private final Logger logger = new Logger();
        private final Config config = new Config();

        public Action getAction() {
            Action action = current.get();
            if (action == null) {
                action = new Action();
                actions.add(action);
                current.set(action);
            }
            return action;
        }

        public TracedMethod getTracedMethod() {
            return tracedMethod;
        }

        public Logger getLogger() {
            return logger;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static class TracedMethod {
        public final List<String> metricNames = Collections.synchronizedList(new ArrayList<String>());

        public void setMetricName(String... names) {
            String name = Action.join(names);
            metricNames.add(name);
            System.out.println("[agent] metric " + name);
        }
    }

    public static class Logger {
        public void debug(Throwable e, String format, Object[] args) {
            debug(format + " " + e, args);
        }

        public void debug(String format, Object[] args) {
            log("DEBUG", format, args);
        }

        public void warning(String format, Object[] args) {
            log("WARNING", format, args);
        }

        private void log(String level, String format, Object[] args) {
            StringBuilder line = new StringBuilder("[agent] " + level + " ");
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                line.append(format, from, at).append(arg);
                from = at + 2;
            }
            System.err.println(line.append(format.substring(from)));
        }
    }

    public static class Config {
        public Object getValue(String name) {
            String value = System.getProperty(name);
            if ("true".equals(value) || "false".equals(value)) {
                return Boolean.valueOf(value);
            }
            return value;
        }
    }

    public static class Instrumentation {
        public final List<Method> methods = Collections.synchronizedList(new ArrayList<Method>());

        public void instrument(Method method, String category) {
            methods.add(method);
            System.out.println("[agent] instrumented " + category + " " + method);
        }
    }
}

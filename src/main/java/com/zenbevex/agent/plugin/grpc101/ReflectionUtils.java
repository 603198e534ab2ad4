/*
 * Reflection and string helpers for the plugin. `hasField` and `getFieldValue` look only at fields
 * declared on the object's own class, not on superclasses, and turn any failure into false or
 * null. `getMethod2`, by contrast, walks up the class hierarchy. The remaining methods build a URI
 * string, split Processor class names and read a thrift config flag.
 */
package com.zenbevex.agent.plugin.grpc101;

import com.tingyun.agent.proxy.AgentProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReflectionUtils {
    private static final Pattern PROCESSOR_PATTERN = Pattern.compile("(.*)\\$Processor\\$(.*)");

    /**
     * Returns the first declared method with a matching name, ignoring parameter types, searching
     * the target's class and then each superclass and stopping before `Object`. It returns null if
     * nothing matches.
     */
    public static Method getMethod2(Object target, String methodName) {
        try {
            Class<?> clazz = target.getClass();
            while (clazz != Object.class) {
                Method[] methods = clazz.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals(methodName)) {
                        return method;
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "ReflectionUtils getMethod() ERROR : {}", new Object[]{e.getMessage()});
        }
        return null;
    }

    /**
     * Returns null both for a missing or inaccessible field and for a field that holds null, so
     * callers cannot tell these apart.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        Class<?> clazz = target.getClass();
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasField(Object target, String fieldName) {
        Class<?> clazz = target.getClass();
        try {
            clazz.getDeclaredField(fieldName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String buildUri(String scheme, String host, int port, String path) {
        StringBuilder builder = new StringBuilder();
        try {
            if (scheme != null) {
                builder.append(scheme).append("://");
            }
            if (host != null) {
                builder.append(host);
                if (port >= 0 && port != 80) {
                    builder.append(":").append(port);
                }
                builder.append("/");
            }
            if (path != null) {
                builder.append(path);
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, "ReflectionUtils getURI() ERROR : {}", new Object[]{e.getMessage()});
        }

        return builder.toString();
    }

    /**
     * `"Svc$Processor$get"` gives `["Svc", "get"]`. Because group 1 is greedy, a name with several
     * `$Processor$` parts splits at the last one. A non-matching name comes back as a one-element
     * array.
     */
    public static String[] splitClassName(String className) {
        try {
            Matcher matcher = PROCESSOR_PATTERN.matcher(className);
            if (matcher.matches()) {
                return new String[]{matcher.group(1), matcher.group(2)};
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e, " classNameToActionName() ERROR : {}", new Object[]{e.getMessage()});
        }
        return new String[]{className};
    }

    /**
     * Yields false when the key is absent or not a Boolean. A null value fails on unboxing and a
     * wrong type fails on the cast, and both exceptions are swallowed.
     */
    public static boolean isThriftEnabled() {
        boolean flag = false;
        try {
            flag = (Boolean) AgentProxy.getAgent().getConfig().getValue("nbs.transaction_tracer.thrift");
        } catch (Exception e) {
        }

        return flag;
    }
}

package com.zenbevex.agent.plugin.grpc101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReflectionUtilsTest {
    static class Base {
        int inherited = 1;

        void baseMethod() {
        }
    }

    static class Child extends Base {
        int own = 2;
    }

    @Test
    public void getMethodSearchesSuperclasses() {
        // The search walks up to superclasses; a missing name gives null, not an exception.
        assertEquals(Base.class, ReflectionUtils.getMethod2(new Child(), "baseMethod").getDeclaringClass());
        assertNull(ReflectionUtils.getMethod2(new Child(), "missing"));
    }

    @Test
    public void fieldsAreThoseOfTheRuntimeClassOnly() {
        // Only fields declared by the runtime class count. Inherited ones are not found, and
        // reading one gives null.
        assertTrue(ReflectionUtils.hasField(new Child(), "own"));
        assertFalse(ReflectionUtils.hasField(new Child(), "inherited"));
        assertEquals(2, ReflectionUtils.getFieldValue(new Child(), "own"));
        assertNull(ReflectionUtils.getFieldValue(new Child(), "inherited"));
    }

    @Test
    public void buildUri() {
        // Port 80 is left out of the URI, any other port is appended, and a null scheme and host
        // leave the path alone.
        assertEquals("http://host/a", ReflectionUtils.buildUri("http", "host", 80, "a"));
        assertEquals("http://host:8080/a", ReflectionUtils.buildUri("http", "host", 8080, "a"));
        assertEquals("/a", ReflectionUtils.buildUri(null, null, 8080, "/a"));
    }

    @Test
    public void splitClassName() {
        // The text around $Processor$ is split into service and method. A name without that marker
        // is returned whole.
        assertArrayEquals(new String[]{"a.Svc", "Say"}, ReflectionUtils.splitClassName("a.Svc$Processor$Say"));
        assertArrayEquals(new String[]{"a.Svc$Inner"}, ReflectionUtils.splitClassName("a.Svc$Inner"));
    }

    @Test
    public void thriftEnabledOnlyForBooleanTrue() {
        String key = "nbs.transaction_tracer.thrift";
        try {
            assertFalse(ReflectionUtils.isThriftEnabled());
            System.setProperty(key, "yes");
            assertFalse(ReflectionUtils.isThriftEnabled());
            System.setProperty(key, "true");
            assertTrue(ReflectionUtils.isThriftEnabled());
        } finally {
            System.clearProperty(key);
        }
    }
}

/*
 * Checks that ClientStreamContext keeps its uuid and listener lookups in step, so removing a
 * context by either key drops it from the other too, and that listeners are told apart by identity
 * rather than equals.
 */
package com.zenbevex.agent.plugin.grpc101;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ClientStreamContextTest {
    /**
     * Every instance equals every other and shares one hash code, so a lookup keyed on equals
     * would merge them.
     */
    static class EqualListener extends NettyClientUtilsTest.Listener {
        public boolean equals(Object other) {
            return other instanceof EqualListener;
        }

        public int hashCode() {
            return 1;
        }
    }

    @Test
    public void removeDropsFromBothIndexes() {
        EqualListener listener = new EqualListener();
        ClientStreamContext ctx = ClientStreamContext.create(listener);
        assertSame(ctx, ClientStreamContext.removeByUuid(ctx.getUuid()));
        assertNull(ClientStreamContext.getByListener(listener));

        ctx = ClientStreamContext.create(listener);
        assertSame(ctx, ClientStreamContext.removeByListener(listener));
        assertNull(ClientStreamContext.getByUuid(ctx.getUuid()));
    }

    @Test
    public void equalListenersGetSeparateContexts() {
        assertNotSame(ClientStreamContext.getOrCreate(new EqualListener()), ClientStreamContext.getOrCreate(new EqualListener()));
    }
}

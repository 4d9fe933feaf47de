/*
 * Checks how ComponentRuntime builds components from registrars: eager ones at initialisation, the
 * rest on first get, each at most once. It also checks that set dependencies gather every
 * contribution and that bad registrations fail at construction. runtime() wraps the given
 * components in one registrar.
 */
package com.aliyun.emas.apm.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.platforminfo.DefaultUserAgentPublisher;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.platforminfo.UserAgentPublisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ComponentRuntimeTest {
    private final List<String> made = new ArrayList<>();

    private static ComponentRuntime runtime(Component<?>... components) {
        // One registrar that returns the given components as a list.
        return new ComponentRuntime(List.of(() -> List.of(components)));
    }

    @Test
    public void eagerComponentsAreMadeAtStartOthersOnFirstGetEachOnce() {
        ComponentRuntime runtime = runtime(
                Component.builder(String.class).add(Dependency.required(Integer.class))
                        .factory(c -> {
                            made.add("string");
                            return "n" + c.get(Integer.class);
                        }).eagerInDefaultApp().build(),
                Component.builder(Integer.class).factory(c -> {
                    made.add("integer");
                    return 7;
                }).build(),
                Component.builder(Long.class).factory(c -> {
                    made.add("long");
                    return null;
                }).build(),
                Component.of(Qualified.qualified(Background.class, String.class), "qualified"));
        assertEquals(List.of(), made);
        runtime.initializeEagerComponents();
        // The String factory logs itself first, then asks for Integer, which is built lazily
        // inside it. That is why "integer" follows "string".
        assertEquals(List.of("string", "integer"), made);
        assertEquals("n7", runtime.get(String.class));
        assertEquals("qualified", runtime.get(Qualified.qualified(Background.class, String.class)));
        assertNull(runtime.get(Long.class));
        // A factory that returns null still runs only once; later gets return the null without
        // calling it again.
        assertNull(runtime.get(Long.class));
        // An unregistered type gives null, not an exception.
        assertNull(runtime.get(Double.class));
        assertEquals(List.of("string", "integer", "long"), made);
    }

    @Test
    public void setDependenciesGatherEveryContributionAndRequiredOnesMustExist() {
        UserAgentPublisher publisher = runtime(DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("a", "1.0"),
                LibraryVersionComponent.create("b", "2.1"),
                LibraryVersionComponent.create("a", "1.0")).get(UserAgentPublisher.class);
        String userAgent = publisher.getUserAgent();
        // The duplicate a/1.0 contribution appears once, and the order of contributions is not
        // fixed, so both orders pass.
        assertTrue(userAgent, userAgent.equals("a/1.0 b/2.1") || userAgent.equals("b/2.1 a/1.0"));
        // With no library versions registered the set is not empty but null.
        assertSame(null, runtime(DefaultUserAgentPublisher.component()).get(UserAgentPublisher.class).getLibraryVersions());

        try {
            // A required dependency with no provider fails when the runtime is built, and the
            // message names the missing type.
            runtime(Component.builder(String.class).add(Dependency.required(Integer.class)).factory(c -> "").build());
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("java.lang.Integer"));
        }
        try {
            // Two components for the same type are rejected as an illegal argument.
            runtime(Component.of(String.class, "a"), Component.of(String.class, "b"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

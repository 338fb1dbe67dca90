package com.evbedor.concourse.test;

import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * The type that a plugin test class implements. It tells the test harness how
 * to run the plugin bundle under test.
 */
public interface PluginTest {

    /**
     * Return the java binary to use for running the plugin bundle.
     *
     * @return the path of the java binary, or {@code null} to use the system
     *         default binary
     */
    @Nullable
    default Path javaBinary() {
        return null;
    }
}

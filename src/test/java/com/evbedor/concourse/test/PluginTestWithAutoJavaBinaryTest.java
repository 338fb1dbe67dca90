/*
 * Tests the automatic Java binary lookup against fake JDK homes, which are folders that hold only
 * a one-line release file. The static SDKMAN_JAVA path and the two JDKs made once before all tests
 * are shared by every test. Each test that needs files gets its own temp folder. The tests cover
 * discovery of the newest JDK, the order of system property, environment variable and discovery,
 * version parsing, the known home layouts and the depth-limited folder walk. The env-tagged test
 * reads the environment variable, so it only passes where the build sets it.
 */
package com.evbedor.concourse.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link PluginTestWithAutoJavaBinary}. The build points
 * {@code SDKMAN_DIR} at a folder under {@code target/}, where fake JDK homes
 * newer than any real one are made.
 */
class PluginTestWithAutoJavaBinaryTest {

    /**
     * Paths.get needs a non-null first part, so the whole class fails to load unless SDKMAN_DIR is
     * set.
     */
    private static final Path SDKMAN_JAVA = Paths
            .get(System.getenv("SDKMAN_DIR"), "candidates", "java");

    /**
     * The newest of the fake JDK homes.
     */
    private static final Path NEWEST_JDK = SDKMAN_JAVA.resolve("99.0.1");

    /**
     * JUnit gives each test a fresh folder here and deletes it afterwards, so tests never see each
     * other's files.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before any test; with folders "98" and "99.0.1", discovery must compare major
     * versions 98 and 99 and pick 99.0.1.
     */
    @BeforeAll
    static void makeFakeJdks() throws IOException {
        jdk(SDKMAN_JAVA.resolve("98"), "98");
        jdk(NEWEST_JDK, "99.0.1");
    }

    @Test
    void discoverLatestJavaVersionBinaryFindsNewestJdk() {
        // Discovery returns the chosen home's bin/java, not the home itself.
        assertEquals(NEWEST_JDK.resolve("bin").resolve("java"),
                PluginTestWithAutoJavaBinary.discoverLatestJavaVersionBinary());
    }

    @Test
    void javaBinaryFallsBackToDiscoveryThenNull() {
        // The build sets no property or environment variable for this run
        assertEquals(NEWEST_JDK.resolve("bin").resolve("java"),
                new PluginTestWithAutoJavaBinary() {}.javaBinary());
        // A plain PluginTest keeps the interface default, null, which stands for the system
        // default binary.
        assertNull(new PluginTest() {}.javaBinary());
    }

    @Test
    @Tag("env")
    void javaBinaryPrefersPropertyThenEnvironment() {
        PluginTest auto = new PluginTestWithAutoJavaBinary() {};
        // The expected value comes from the environment itself, so the test holds for whatever
        // path the build sets.
        Path fromEnv = Paths.get(System.getenv(
                PluginTestWithAutoJavaBinary.JAVA_BINARY_ENV_VAR));
        assertEquals(fromEnv, auto.javaBinary());
        // The finally block clears the property so later tests, which expect no property, are not
        // affected.
        try {
            System.setProperty(
                    PluginTestWithAutoJavaBinary.JAVA_BINARY_SYSTEM_PROPERTY,
                    "/prop/bin/java");
            assertEquals(Paths.get("/prop/bin/java"), auto.javaBinary());
            // An empty property falls through to the environment
            System.setProperty(
                    PluginTestWithAutoJavaBinary.JAVA_BINARY_SYSTEM_PROPERTY,
                    "");
            // An empty property counts as unset, so the environment value wins again.
            assertEquals(fromEnv, auto.javaBinary());
        }
        finally {
            System.clearProperty(
                    PluginTestWithAutoJavaBinary.JAVA_BINARY_SYSTEM_PROPERTY);
        }
    }

    @Test
    void parseMajorVersionReadsLeadingNumber() {
        // Only the digits before the first non-digit count: "1.8.0" gives 8 under the old 1.x
        // scheme, and "ea", which starts with no digit, gives 0.
        assertEquals(8, PluginTestWithAutoJavaBinary.parseMajorVersion("1.8.0"));
        assertEquals(17,
                PluginTestWithAutoJavaBinary.parseMajorVersion("17.0.15"));
        assertEquals(21,
                PluginTestWithAutoJavaBinary.parseMajorVersion("21-valhalla"));
        assertEquals(0, PluginTestWithAutoJavaBinary.parseMajorVersion("ea"));
    }

    @Test
    void resolveJdkHomeKnowsEachLayout() throws IOException {
        for (String layout : Arrays.asList("", "Contents/Home",
                "libexec/openjdk.jdk/Contents/Home", "libexec")) {
            // Each layout has a different length (0, 13, 33 and 7), which gives every fake JDK its
            // own folder name.
            Path entry = dir.resolve("jdk" + layout.length());
            Path home = layout.isEmpty() ? entry : entry.resolve(layout);
            jdk(home, "17");
            assertEquals(home,
                    PluginTestWithAutoJavaBinary.resolveJdkHome(entry));
        }
        // A folder with bin but no release file is not a JDK home, and neither is a plain file.
        Path notJdk = Files.createDirectories(dir.resolve("notJdk/bin"));
        assertNull(PluginTestWithAutoJavaBinary
                .resolveJdkHome(notJdk.getParent()));
        assertNull(PluginTestWithAutoJavaBinary
                .resolveJdkHome(Files.createFile(dir.resolve("file"))));
    }

    @Test
    void collectCandidatesDescendsToDepth() throws Exception {
        Path child = Files.createDirectories(dir.resolve("a"));
        Path grandchild = Files.createDirectories(child.resolve("x"));
        Path file = Files.createFile(dir.resolve("b"));

        // Depth 0 yields the root itself, and depth 1 yields its direct children, files included.
        assertEquals(Collections.singletonList(dir), candidates(0));
        assertEquals(new HashSet<>(Arrays.asList(child, file)),
                new HashSet<>(candidates(1)));
        // Plain files are not listed at depth 2
        assertEquals(Collections.singletonList(grandchild), candidates(2));
    }

    /**
     * Wraps the temp folder and a depth in a SearchPath, so each assertion only varies the depth.
     */
    private List<Path> candidates(int depth) throws Exception {
        return PluginTestWithAutoJavaBinary.collectCandidates(
                new PluginTestWithAutoJavaBinary.SearchPath(dir, depth));
    }

    /**
     * Make a fake JDK home: a folder with a {@code release} file.
     */
    private static void jdk(Path home, String version) throws IOException {
        // createDirectories also builds the nested layout folders such as Contents/Home.
        Files.createDirectories(home);
        Files.write(home.resolve("release"), Collections.singletonList(
                "JAVA_VERSION=\"" + version + "\""));
    }
}

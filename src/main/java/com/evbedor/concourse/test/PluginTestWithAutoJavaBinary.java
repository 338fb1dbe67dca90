package com.evbedor.concourse.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An extension of {@link PluginTest} that automatically identifies the latest
 * known Java binary on the machine. In order of precedence, a binary is used
 * from:
 * <ul>
 * <li>{@value #JAVA_BINARY_SYSTEM_PROPERTY} system property</li>
 * <li>The {@value #JAVA_BINARY_ENV_VAR} environment variable</li>
 * <li> An automatically discovered binary</li>
 * </ul>
 * Otherwise, the system default is used
 */
public interface PluginTestWithAutoJavaBinary extends PluginTest {

    /**
     * The name of the system property whose value is an string path that points
     * to the java binary to use for running the plugin bundle.
     */
    String JAVA_BINARY_SYSTEM_PROPERTY = "com.evbedor.concourse.plugin.test.java.binary";

    /**
     * The name of the environment variable whose value is an string path that
     * points to the java binary to use for running the plugin bundle.
     */
    String JAVA_BINARY_ENV_VAR = "PLUGIN_TEST_JAVA_BINARY";

    /**
     * Search for Java installations, resolve each to its home/release,
     * and return the bin/java inside the one with the highest major version.
     * <p>
     * Directory traversal is derived by the declared {@link #SEARCH_PATHS}. On
     * macOS, falls back to {@code /usr/libexec/java_home} if no installations
     * are found.
     * </p>
     *
     * @return the {@code bin/java} path of the newest Java installation, or
     *         {@code null} if none could be found
     */
    @Nullable
    static Path discoverLatestJavaVersionBinary() {
        // Discovery keeps only a strictly higher major version, so an install whose version reads
        // as 0 never wins. On a tie, the one found first (earlier in SEARCH_PATHS) is kept.
        int bestVersion = 0;
        Path bestHome = null;

        for (SearchPath search : SEARCH_PATHS) {
            if (!Files.isDirectory(search.directory)) {
                continue;
            }
            // A failure while listing or probing one search path drops the rest of that path only.
            // Results already gathered from earlier paths are kept.
            try {
                for (Path candidate : collectCandidates(search)) {
                    Path home = resolveJdkHome(candidate);
                    if (home == null) {
                        continue;
                    }
                    // A missing or unparseable release file yields 0, which never beats the
                    // initial bestVersion.
                    int v = readMajorVersion(home.resolve("release"));
                    if (v > bestVersion) {
                        bestVersion = v;
                        bestHome = home;
                    }
                }
            }
            catch (Exception e) { /* ignore */ }
        }

        // Result
        if (bestHome != null) {
            // The returned path is built from the chosen home and is not checked for existence.
            return bestHome.resolve("bin").resolve("java");
        }

        // Fallback: macOS /usr/libexec/java_home
        boolean isMac = System.getProperty("os.name", "").toLowerCase()
                .contains("mac");
        if (isMac) {
            try {
                ProcessBuilder pb = new ProcessBuilder(
                        "/usr/libexec/java_home");
                // Stderr is merged into stdout, so the first line may be an error message. The
                // exit-code check below rejects that case.
                pb.redirectErrorStream(true);
                Process process = pb.start();
                // The reader is closed and the process destroyed even when
                // reading or waiting fails, so no handle is left open.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    // Only the first line of output is used as the JDK home.
                    String line = reader.readLine();
                    int exitCode = process.waitFor();
                    if (exitCode == 0 && line != null
                            && !line.trim().isEmpty()) {
                        return Paths.get(line.trim(), "bin", "java");
                    }
                }
                finally {
                    process.destroy();
                }
            }
            catch (Exception e) { /* ignore */ }
        }

        // Null tells javaBinary callers to fall back to the system default binary.
        return null;
    }

    /**
     * Build the list of {@link SearchPath} entries appropriate for the current
     * operating system. The list covers tools that install JDKs directly
     * (SDKMAN, asdf, mise, jabba, etc.), OS-specific system directories, and
     * build-tool caches.
     *
     * @return an ordered list of {@link SearchPath}s to search
     */
    static List<SearchPath> buildSearchPaths() {
        boolean isMac = System.getProperty("os.name", "").toLowerCase()
                .contains("mac");
        String home = System.getProperty("user.home");
        List<SearchPath> paths = new ArrayList<>();

        // JAVA_HOME: check as a single install first
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            // Depth 0 makes JAVA_HOME itself the single candidate, with no directory listing.
            paths.add(new SearchPath(Paths.get(javaHome), 0));
        }

        // SDKMAN: ~/.sdkman/candidates/java/<version>/
        String sdkman = envOrDefault("SDKMAN_DIR", home + "/.sdkman");
        paths.add(new SearchPath(
                Paths.get(sdkman, "candidates", "java"), 1));

        // jabba: ~/.jabba/jdk/<vendor>@<version>/
        paths.add(new SearchPath(
                Paths.get(home, ".jabba", "jdk"), 1));

        // asdf: $ASDF_DATA_DIR/installs/java/<version>/
        String asdf = envOrDefault("ASDF_DATA_DIR", home + "/.asdf");
        paths.add(new SearchPath(
                Paths.get(asdf, "installs", "java"), 1));

        // mise: $MISE_DATA_DIR/installs/java/<version>/
        String mise = envOrDefault("MISE_DATA_DIR",
                home + "/.local/share/mise");
        paths.add(new SearchPath(
                Paths.get(mise, "installs", "java"), 1));

        // ~/.jdks/<vendor>-<version>/
        paths.add(new SearchPath(
                Paths.get(home, ".jdks"), 1));

        // IntelliJ / macOS user JVM directory: ~/Library/Java/JavaVirtualMachines/
        if (isMac) {
            paths.add(new SearchPath(
                    Paths.get(home, "Library", "Java", "JavaVirtualMachines"),
                    1));
        }

        // Coursier cache: <cache-root>/<index-id>/<os>/<arch>/<jdk-name>/Contents/Home
        // depth=1: each child is an "index-id" directory; resolveJdkHome probes
        // Contents/Home beneath it
        String coursierCache = System.getenv("COURSIER_JVM_CACHE");
        if (coursierCache != null && !coursierCache.isEmpty()) {
            paths.add(new SearchPath(Paths.get(coursierCache), 1));
        }
        else if (isMac) {
            paths.add(new SearchPath(
                    Paths.get(home, "Library", "Caches", "Coursier", "jvm"),
                    1));
        }
        else {
            // Linux/Windows cache path
            paths.add(new SearchPath(
                    Paths.get(home, ".cache", "coursier", "jvm"), 1));
        }

        // OS default JDK locations
        if (isMac) {
            paths.add(new SearchPath(Paths.get("/Library", "Java", "JavaVirtualMachines"), 1));
        }
        paths.add(new SearchPath(Paths.get("/usr", "lib", "jvm"), 1));
        // Every child of /usr/local is probed. Entries that are not JDKs are dropped by
        // resolveJdkHome returning null.
        paths.add(new SearchPath(Paths.get("/usr", "local"), 1)); // manual installs

        // Gradle auto-provisioned JDKs: $GRADLE_USER_HOME/jdks/<vendor>-<version>/
        String gradleHome = envOrDefault("GRADLE_USER_HOME", home + "/.gradle");
        // Depth 2 makes grandchildren of the jdks directory the candidates.
        paths.add(new SearchPath(
                Paths.get(gradleHome, "jdks"), 2));

        // Homebrew Cellar: $HOMEBREW_PREFIX/Cellar/openjdk/<version>/...
        // depth=2: each child is a formula name (openjdk), descend into version
        // dirs
        // resolveJdkHome probe Contents/Home (mac) or libexec (linux)
        String brewPrefix = System.getenv("HOMEBREW_PREFIX");
        if (brewPrefix != null && !brewPrefix.isEmpty()) {
            paths.add(new SearchPath(
                    Paths.get(brewPrefix, "Cellar"), 2));
        }
        else if (isMac) {
            paths.add(new SearchPath(
                    Paths.get("/opt", "homebrew", "Cellar"), 2));
            paths.add(new SearchPath(
                    Paths.get("/usr", "local", "Cellar"), 2));
        }
        else {
            // Linuxbrew default prefix
            paths.add(new SearchPath(
                    Paths.get("/home", "linuxbrew", ".linuxbrew", "Cellar"), 2));
        }

        // The list is shared through SEARCH_PATHS, so it is returned read-only.
        return Collections.unmodifiableList(paths);
    }

    /**
     * Returns all directories to inspect for a Java installation given the
     * supplied search path. depth=0: the directory itself is the candidate.
     *
     * @param search the search path descriptor
     * @return list of candidate directories
     */
    static List<Path> collectCandidates(SearchPath search) throws Exception {
        if (search.depth == 0) {
            // Depth 0 returns the directory itself even if it holds nothing.
            return Collections.singletonList(search.directory);
        }
        else {
            List<Path> candidates = new ArrayList<>();
            try (DirectoryStream<Path> level1 = Files
                    .newDirectoryStream(search.directory)) {
                for (Path child : level1) {
                    // Depth 1 adds every child, including plain files. resolveJdkHome filters
                    // those out. Any depth other than 0 or 1 is handled as 2.
                    if (search.depth == 1) {
                        candidates.add(child);
                    }
                    else {
                        // At depth 2 and above, non-directory children are skipped before listing.
                        if (Files.isDirectory(child)) {
                            try (DirectoryStream<Path> level2 = Files
                                    .newDirectoryStream(child)) {
                                for (Path grandchild : level2) {
                                    candidates.add(grandchild);
                                }
                            }
                            catch (IOException e) {
                                // A child that can't be listed is skipped, so
                                // its siblings' candidates are kept.
                            }
                        }
                    }
                }
            }
            return candidates;
        }
    }

    /**
     * Return the value of an environment variable, falling back to a default if
     * the variable is absent or empty.
     *
     * @param name         the environment variable name
     * @param defaultValue the fallback value
     * @return the env value or {@code defaultValue}
     */
    static String envOrDefault(String name, String defaultValue) {
        String value = System.getenv(name);
        // An empty value counts as absent, so a blank variable still gets the default.
        return (value != null && !value.isEmpty()) ? value : defaultValue;
    }

    /**
     * Parse the major version number out of a raw version string such as
     * {@code "17.0.15"}, {@code "1.8.0"}, or {@code "21-valhalla"}.
     */
    static int parseMajorVersion(String version) {
        // Legacy "1.8" style -> major is 8
        if (version.startsWith("1.")) {
            // Strips the legacy "1." prefix: "1.8.0" becomes "8.0", giving 8. "10.0.2" does not
            // start with "1." and gives 10.
            version = version.substring(2);
        }
        // Extract leading digits
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
            else {
                break;
            }
        }
        // No leading digits (empty string or "ea") or a digit run too large for an int both give
        // 0.
        try {
            return Integer.parseInt(sb.toString());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Read the major Java version from a JDK's {@code release} file. Returns 0
     * if the file doesn't exist or the version can't be parsed.
     */
    static int readMajorVersion(Path releaseFile) {
        if (!Files.exists(releaseFile)) {
            return 0;
        }
        try {
            for (String line : Files.readAllLines(releaseFile)) {
                // Only the first JAVA_VERSION line counts, and a line with leading whitespace is
                // not matched. For JAVA_VERSION="17.0.15" the quotes are stripped, leaving
                // 17.0.15, which parses to 17.
                if (line.startsWith("JAVA_VERSION=")) {
                    String version = line
                            .substring("JAVA_VERSION=".length())
                            .replace("\"", "")
                            .trim();
                    return parseMajorVersion(version);
                }
            }
        }
        catch (Exception e) {
            // A read error scores the home as 0 rather than aborting discovery.
            return 0;
        }
        return 0;
    }

    /**
     * Given a directory entry, attempt to locate a JDK home by looking for the
     * {@code release} file directly, or one level down (macOS {@code Contents/Home}
     * or Linuxbrew {@code libexec} layout). Returns {@code null} if no valid
     * JDK home is found.
     */
    static Path resolveJdkHome(Path entry) {
        if (!Files.isDirectory(entry)) {
            return null;
        }
        // Direct: entry is a JDK home
        if (Files.exists(entry.resolve("release"))) {
            return entry;
        }
        // macOS bundle layout: Contents/Home
        Path macHome = entry.resolve("Contents").resolve("Home");
        if (Files.isDirectory(macHome)
                && Files.exists(macHome.resolve("release"))) {
            return macHome;
        }
        // Homebrew macOS: libexec/openjdk.jdk/Contents/Home
        Path brewMac = entry.resolve("libexec")
                .resolve("openjdk.jdk").resolve("Contents").resolve("Home");
        if (Files.isDirectory(brewMac)
                && Files.exists(brewMac.resolve("release"))) {
            return brewMac;
        }
        // Homebrew Linux: libexec/bin/java -> release is at libexec/release
        Path brewLinux = entry.resolve("libexec");
        if (Files.isDirectory(brewLinux)
                && Files.exists(brewLinux.resolve("release"))) {
            return brewLinux;
        }
        return null;
    }

    /**
     * Holds a directory to search and the number of sub-directory levels to
     * descend below that directory before treating a directory as a Java
     * candidate.
     */
    class SearchPath {

        final Path directory;

        final int depth;

        SearchPath(Path directory, int depth) {
            this.directory = directory;
            this.depth = depth;
        }
    }

    /**
     * The precomputed list of {@link SearchPath}s used during discovery.
     * Built once based on the current OS and environment variables.
     */
    List<SearchPath> SEARCH_PATHS = buildSearchPaths();

    /**
     * {@inheritDoc}
     * <p>
     * Returns the value of {@value #JAVA_BINARY_SYSTEM_PROPERTY}, if one has
     * been provided. Otherwise, uses the value of {@value #JAVA_BINARY_ENV_VAR}
     * if one has been provided. Otherwise, returns an automatically discovered
     * binary. Otherwise, resolves to {@code null} and the system default
     * binary is used.
     * </p>
     */
    @Override
    default Path javaBinary() {
        // An empty system property falls through to the environment variable rather than being
        // used.
        String explicit = System.getProperty(JAVA_BINARY_SYSTEM_PROPERTY);
        if (explicit == null || explicit.isEmpty()) {
            explicit = System.getenv(JAVA_BINARY_ENV_VAR);
        }
        if (explicit != null && !explicit.isEmpty()) {
            // An explicit path is returned as given, without an existence check.
            return Paths.get(explicit);
        }
        else {
            // Without an explicit path, the filesystem is scanned on every call.
            return discoverLatestJavaVersionBinary();
        }
    }
}

/*
 * Tests bundle repackaging and prefs editing. Each test writes a small zip into a temp folder from
 * name and text pairs, then calls a PluginTests method. It then reads every entry back as UTF-8
 * text to compare names and contents. The prefs helper splits the conf/plugin.prefs entry into
 * lines, so key order and removed duplicates can be checked.
 */
package com.evbedor.concourse.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for {@link PluginTests}.
 */
class PluginTestsTest {

    @TempDir
    Path dir;

    @Test
    void repackageBundleRenamesPrefixedEntriesAndManifest() throws IOException {
        // Covers a folder entry, a manifest, a binary-like entry under the prefix and a top-level
        // entry outside it.
        Path zip = zip("plugin.zip", "plugin/", "",
                "plugin/manifest.json", "{\"bundleName\": \"plugin\"}",
                "plugin/lib/plugin-core.jar", "plugin bytes",
                "NOTICE", "about plugin");

        Path repackaged = PluginTests.repackageBundle(zip, "renamed");

        // The result is written next to the source zip as the new name plus ".zip".
        assertEquals(dir.resolve("renamed.zip"), repackaged);
        // Map equality ignores order, so this compares only entry names and their texts.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("renamed/", "");
        expected.put("renamed/manifest.json", "{\"bundleName\": \"renamed\"}");
        // Only the entry name's prefix changes outside the manifest
        expected.put("renamed/lib/plugin-core.jar", "plugin bytes");
        // An entry outside the "plugin/" prefix keeps its name and contents.
        expected.put("NOTICE", "about plugin");
        assertEquals(expected, read(repackaged));
    }

    @Test
    void setBundleConfigValueReplacesOnlyTheSameKey() throws IOException {
        // "portable" starts with "port", so only an exact key match may be replaced; heap_size
        // must stay.
        Path zip = zip("plugin.zip", "plugin/conf/plugin.prefs",
                "port = 1\nportable = yes\nheap_size = 256m\n");

        PluginTests.setBundleConfigValue(zip, "port", "2");

        // The replaced key is written last, after the lines that were kept.
        assertEquals(Arrays.asList("portable = yes", "heap_size = 256m",
                "port = 2"), prefs(zip));
    }

    @Test
    void setBundleConfigValueCreatesMissingPrefs() throws IOException {
        // The zip has no prefs entry, so setting a value must create plugin/conf/plugin.prefs.
        Path zip = zip("plugin.zip", "plugin/manifest.json", "{}");

        PluginTests.setBundleConfigValue(zip, "heap_size", "1g");

        assertEquals(Collections.singletonList("heap_size = 1g"), prefs(zip));
    }

    /**
     * Write a zip in the temp dir from alternating entry names and texts.
     */
    private Path zip(String fileName, String... namesAndTexts)
            throws IOException {
        Path zip = dir.resolve(fileName);
        try (ZipOutputStream out = new ZipOutputStream(
                Files.newOutputStream(zip))) {
            // Names sit at even indexes and texts after them; an odd count makes namesAndTexts[i +
            // 1] go out of bounds.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1]
                        .getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Read every entry of a zip as text, in order.
     */
    private static Map<String, String> read(Path zip) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> all = file.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                try (InputStream in = file.getInputStream(entry)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 only at the end of the entry, so the loop copies every
                    // chunk.
                    while ((len = in.read(buf)) != -1) {
                        text.write(buf, 0, len);
                    }
                    entries.put(entry.getName(), new String(
                            text.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    /**
     * The lines of the bundle's {@code conf/plugin.prefs}.
     */
    private static List<String> prefs(Path zip) throws IOException {
        // \R matches any line break, and split drops trailing empty strings, so a final newline
        // adds no empty line.
        return Arrays.asList(read(zip).get("plugin/conf/plugin.prefs")
                .split("\\R"));
    }
}

package com.evbedor.concourse.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A collection of static utilities for creating Concourse plugin tests.
 * <p>
 * This class exposes various methods for creating customized variants of plugin
 * bundles, which can be useful for testing scenarios that require different
 * options to be set.
 * </p>
 */
public final class PluginTests {

    /**
     * Repackage a bundle zip so that all entries use the new bundle name, and
     * update the {@code manifest.json} contents accordingly.
     *
     * @param bundleZip  the original bundle zip
     * @param bundleName the desired new bundle name
     * @return the path of the repackaged zip
     * @throws IOException
     */
    public static Path repackageBundle(Path bundleZip, String bundleName)
            throws IOException {
        // Output goes beside the input and replaces any existing file with that name. It is
        // written to a temporary file first, so a name equal to the input's own doesn't
        // truncate the zip while it is read.
        Path repackaged = bundleZip.resolveSibling(bundleName + ".zip");
        Path written = bundleZip.resolveSibling(bundleName + ".zip.tmp");
        // The original top-level directory in the zip (e.g. "plugin" or "foo")
        String zipName = bundleZip.getFileName().toString();
        // The old prefix is the file name minus its last extension, e.g. "plugin.zip" gives
        // "plugin".
        String oldPrefix = zipName.substring(0, zipName.lastIndexOf('.'));
        try (ZipInputStream zin = new ZipInputStream(
                Files.newInputStream(bundleZip));
                ZipOutputStream zout = new ZipOutputStream(
                        Files.newOutputStream(written))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // Rewrite the top-level directory prefix
                if (name.startsWith(oldPrefix)) {
                    name = bundleName + name.substring(oldPrefix.length());
                }
                // A fresh entry carries only the name, so other metadata from the source entry is
                // not copied.
                zout.putNextEntry(new ZipEntry(name));
                // Fix the name in manifest.json if this is the manifest
                if (name.endsWith("manifest.json")) {
                    // The whole manifest is buffered because the replacement needs its full text.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = zin.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    String manifest = new String(baos.toByteArray(),
                            StandardCharsets.UTF_8);
                    // Every occurrence of the old prefix in the manifest is replaced, not only the
                    // name field.
                    manifest = manifest.replace(oldPrefix, bundleName);
                    zout.write(manifest.getBytes(StandardCharsets.UTF_8));
                }
                else {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = zin.read(buf)) != -1) {
                        zout.write(buf, 0, len);
                    }
                }
                zout.closeEntry();
            }
        }
        Files.move(written, repackaged, StandardCopyOption.REPLACE_EXISTING);
        return repackaged;
    }

    /**
     * Set a key-value config entry in the {@code plugin.prefs} file for a
     * bundle zip. If the key already exists, its value is replaced. If not,
     * the entry is appended.
     *
     * @param bundleZip the destination bundle
     * @param key       the preference key
     * @param value     the value to set
     * @throws IOException
     */
    public static void setBundleConfigValue(Path bundleZip, String key,
            String value) throws IOException {
        // The jar: URI opens the zip through the zip filesystem provider. Edits are written back
        // when zipFs closes at the end of the try block.
        URI zipUri = URI.create("jar:" + bundleZip.toUri());
        try (FileSystem zipFs = FileSystems.newFileSystem(zipUri,
                Collections.emptyMap())) {
            Path zipRoot = zipFs.getPath("/");
            // Find the top-level directory (e.g. "plugin/")
            Path bundleRoot;
            try (DirectoryStream<Path> stream = Files
                    .newDirectoryStream(zipRoot)) {
                // The first root entry is taken as the bundle root. An empty archive makes next()
                // throw.
                bundleRoot = stream.iterator().next();
            }
            Path prefsPath = bundleRoot.resolve("conf").resolve("plugin.prefs");
            Files.createDirectories(prefsPath.getParent());
            List<String> lines;
            if (Files.exists(prefsPath)) {
                lines = new ArrayList<>(Files.readAllLines(prefsPath));
                // Only the line whose key (its trimmed text before '=') equals the key is dropped,
                // so longer keys that share the prefix stay.
                lines.removeIf(line -> line.split("=", 2)[0].trim().equals(key));
            }
            else {
                lines = new ArrayList<>();
            }
            // The new entry is always appended, so a replaced key moves to the end of the file.
            lines.add(key + " = " + value);
            Files.write(prefsPath, lines);
        }
    }

    private PluginTests() {/* static utils */}
}

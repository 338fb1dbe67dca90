import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.evbedor.concourse.test.PluginTestWithAutoJavaBinary;
import com.evbedor.concourse.test.PluginTests;

/**
 * Makes a variant of a plugin bundle zip and shows the Java binary a plugin
 * test would run it with.
 * <p>
 * Usage: {@code PluginBundleExample BUNDLE.zip NEW_NAME KEY VALUE}
 * </p>
 */
public class PluginBundleExample {

    /**
     * Repackage the bundle under a new name, set a config value in the
     * result and print what it holds.
     *
     * @param args the bundle zip, the new bundle name, the key and the value
     * @throws Exception if the bundle cannot be read or written
     */
    public static void main(String[] args) throws Exception {
        Path repackaged = PluginTests.repackageBundle(Paths.get(args[0]),
                args[1]);
        PluginTests.setBundleConfigValue(repackaged, args[2], args[3]);
        System.out.println("Bundle: " + repackaged);
        try (ZipFile zip = new ZipFile(repackaged.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                System.out.println("  " + entry.getName());
            }
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.endsWith("manifest.json")
                        || name.endsWith("conf/plugin.prefs")) {
                    System.out.println(name + ":");
                    System.out.println(new String(
                            zip.getInputStream(entry).readAllBytes(),
                            StandardCharsets.UTF_8));
                }
            }
        }
        System.out.println("Java binary: "
                + new PluginTestWithAutoJavaBinary() {}.javaBinary());
    }
}

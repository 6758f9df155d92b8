/*
 * Unpacks the library archives, generates R classes and the resource package with aapt, and writes
 * the test configuration. main walks the sorted AARs and does three things for each: it unzips the
 * archive, copies its classes out, and appends its package name and non-empty res folder to one
 * growing aapt command. Only after that loop does aapt run, so it sees every resource folder at
 * once. The test AARs are then reduced to their classes, and the properties file is written last,
 * pointing at the package that aapt has just produced. All extraction goes through unzip with a
 * per-call name filter.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks each library AAR (its classes go into the
 * class output folder), runs Debian's aapt once over the app's and the libraries' resources (R.java
 * and the resource package), and writes the test_config.properties Robolectric reads.
 * The classes of the test-only AARs go into the test class output folder.
 * Usage: java Resources.java AAR_DIR TARGET_DIR FRAMEWORK_APK TEST_AAR_DIR
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        // target is made absolute so the paths placed in aapt's arguments and in the properties
        // file do not depend on the working directory.
        Path aars = Paths.get(args[0]), target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes"), unpacked = target.resolve("aar");
        // -m with -J writes R.java under generated-sources/r, -F writes the resource package, and
        // -f overwrites earlier output; the app's own manifest, res and assets are the base that
        // library folders are added to below.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-A", "src/main/assets", "-I", args[2],
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        List<String> packages = new ArrayList<>();
        // The sort fixes the order of the -S folders and of the package list. Because each unzip
        // replaces existing files, a class that appears in two AARs ends up as the copy from the
        // later name.
        File[] files = aars.toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        Arrays.sort(files);
        for (File aar : files) {
            // The folder is named after the archive without ".aar", so "foo.aar" unpacks to
            // aar/foo.
            Path out = unpacked.resolve(aar.getName().replace(".aar", ""));
            // The whole archive is kept, because its manifest and res folder are read below.
            unzip(new FileInputStream(aar), out, name -> true);
            Path jar = out.resolve("classes.jar");
            if (Files.exists(jar)) {
                // Entries under META-INF are not copied, so only the library's classes and other
                // files land in the class output.
                unzip(new FileInputStream(jar.toFile()), classes, name -> !name.startsWith("META-INF"));
            }
            String manifest = new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")));
            // Only the first package="..." attribute is used; a manifest without one adds no
            // package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find()) {
                packages.add(m.group(1));
            }
            File res = out.resolve("res").toFile();
            // A missing or empty res folder is not passed, so aapt gets only folders that hold
            // resources.
            if (res.isDirectory() && res.list().length > 0) {
                command.add("-S");
                command.add(res.getPath());
            }
        }
        command.add("--extra-packages");
        // Packages are joined with ':', so "a.b" and "c.d" become "a.b:c.d", and aapt writes an R
        // class for each of them.
        command.add(String.join(":", packages));
        // aapt writes R.java into this folder, so it has to exist before the run.
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's output in the build log, and waitFor blocks until the resource
        // package exists, before the config that points to it is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
        for (File aar : new File(args[3]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            Path out = unpacked.resolve(aar.getName().replace(".aar", ""));
            // Only classes.jar is extracted from a test AAR; its resources are not given to aapt.
            unzip(new FileInputStream(aar), out, name -> name.equals("classes.jar"));
            unzip(new FileInputStream(out.resolve("classes.jar").toFile()), target.resolve("test-classes"),
                    name -> !name.startsWith("META-INF"));
        }
        // Under test-classes the file sits on the test classpath at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The app's R package is fixed here, and the manifest path is made absolute like the
        // others.
        Files.write(config, List.of(
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=com.pelvito.hangzhou",
                "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()));
    }

    interface Filter {
        boolean accept(String name);
    }

    /**
     * Directory entries are skipped and each file's parent folders are created as needed, so entry
     * order does not matter. The filter sees the raw entry name, not the resolved path, and
     * closing the zip stream also closes the stream passed in.
     */
    static void unzip(InputStream in, Path dir, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path path = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !filter.accept(e.getName())) {
                    continue;
                }
                Files.createDirectories(path.getParent());
                // Copying from the ZipInputStream reads only the current entry, and an existing
                // file is replaced.
                Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

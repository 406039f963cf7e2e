/*
 * Builds two jars in a fresh temporary directory: app.jar holds app.Main, a hello.txt and a
 * manifest whose Implementation-Title is "demo", and extra.jar holds a second app/hello.txt and
 * lib.Extra. start runs ../stubs/start on app.jar with main class app.Main and the given
 * arguments. It names each part's target/classes directory in J2E_RUNTIME and extra.jar in
 * J2E_CLASS_PATH, and returns what the child printed. location gives the URI of the same directory
 * that classes resolves, so tests can predict the first printed line.
 */
package com.minerex.j2e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Wraps the test application app.Main into an executable and starts it with the README's start
 * command, stubs/start, with the given parts (such as "001_j2e 002_j2e 005_j2e") as the runtime's class path.
 */
public class Launch {

    public static String start(String parts, String... args) throws Exception {
        File dir = Files.createTempDirectory("launch").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Implementation-Title", "demo");
        File app = new File(dir, "app.jar"), extra = new File(dir, "extra.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(app), manifest)) {
            // The class bytes are read from the test class path, so app.Main and lib.Extra must be
            // compiled there.
            add(out, "app/Main.class", Launch.class.getResourceAsStream("/app/Main.class").readAllBytes());
            add(out, "app/hello.txt", "hello".getBytes());
        }
        // This jar has no manifest; its hello.txt has the same name as app.jar's but different
        // text, so the output shows which copy is found first.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(extra))) {
            add(out, "app/hello.txt", "shadowed".getBytes());
            add(out, "lib/Extra.class", Launch.class.getResourceAsStream("/lib/Extra.class").readAllBytes());
        }
        String runtime = "";
        // Each part adds its directory plus a separator, so the result ends with one, e.g. "a b"
        // gives ".../a/target/classes:.../b/target/classes:" on Unix.
        for (String part : parts.split(" ")) {
            runtime += classes(part) + File.pathSeparator;
        }
        String[] cmd = new String[3 + args.length];
        // This is relative, like classes(), so the tests must run from inside a part's directory.
        cmd[0] = "../stubs/start";
        cmd[1] = app.getPath();
        cmd[2] = "app.Main";
        System.arraycopy(args, 0, cmd, 3, args.length);
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.environment().put("J2E_RUNTIME", runtime);
        builder.environment().put("J2E_CLASS_PATH", extra.getPath());
        // Standard error is inherited, so the child's errors reach the test log, and only standard
        // output is compared.
        return Child.output(builder.redirectError(ProcessBuilder.Redirect.INHERIT).start());
    }

    /** Where a part's classes are, as the code source of a class loaded from there names it. */
    public static String location(String part) throws IOException {
        return classes(part).toURI().toString();
    }

    /**
     * getCanonicalFile resolves the "..", so the path matches the code source the child prints.
     */
    private static File classes(String part) throws IOException {
        return new File("../" + part + "/target/classes").getCanonicalFile();
    }

    /**
     * No closeEntry is needed, because putNextEntry closes the previous entry and closing the
     * stream finishes the last one.
     */
    private static void add(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
    }
}

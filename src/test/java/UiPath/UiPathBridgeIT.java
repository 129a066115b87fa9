/*
 * Runs the packaged jar as child JVM processes, writes lines to their standard input and checks
 * the console text they print. The run helper merges stderr into stdout and stores the child's
 * exit status in a field that the test reads right after each call. One test attaches to an
 * already running JVM and loads the jar as an agent, then polls that JVM's error log. The last
 * test calls the version comparison directly in this JVM.
 */
package UiPath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar as its own process, with the stand-ins built from stubs/. */
class UiPathBridgeIT {
    /**
     * Uses the running JVM's own java binary so every child process runs the same Java as the
     * tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final File JAR = new File("target/java-bridge.jar").getAbsoluteFile();
    /**
     * The jar's folder also holds bridges/ and the native library, and tests copy files from
     * there.
     */
    private static final File TARGET_DIR = JAR.getParentFile();

    @TempDir
    Path tmp;

    /**
     * Set only by run and replaced on each call, so read it before the next run.
     */
    private int exitCode;

    private String run(File jar, String input, Map<String, String> env) throws Exception {
        // Merging stderr into stdout lets one string capture every log line the bridge prints.
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-jar", jar.getPath()).redirectErrorStream(true);
        // Removing the inherited variable means only the env argument can point the bridge at a
        // library folder.
        pb.environment().remove("UIPATH_JB_PATH");
        pb.environment().putAll(env);
        Process p = pb.start();
        // Closing the stream right after writing gives the child end of input, which the first
        // test expects to end the program.
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        String out = new String(p.getInputStream().readAllBytes());
        exitCode = p.waitFor();
        return out;
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts: "abab"
        // split on "b" gives ["a","a",""], so the count is 2. Pattern.quote makes dots and colons
        // in part match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startsAsProgramAndShutsDownNativeSideAtEndOfInput() throws Exception {
        String out = run(JAR, "", Map.of());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("UiPath Access Bridge started"), out);
        assertTrue(out.matches("(?s).*\\*\\*\\*\\*\\* shutdownHook: shutting down\\.\\.\\.\\s+native bridge stand-in: javaShutdown.*"), out);
    }

    @Test
    void versionChangeLoadsImplementationOnceAndRetriesMissingFolder() throws Exception {
        Path bridges = Files.copy(TARGET_DIR.toPath().resolve("bridges/UiPathV8.jar"), tmp.resolve("UiPathV8.jar")).getParent();
        Files.copy(JAR.toPath(), bridges.resolve("jaccess.jar"));
        String missing = tmp.resolve("missing").toString();
        // Each folder is sent twice: the real one should load once and then come from the cache,
        // while the missing one should fail both times.
        String out = run(JAR, bridges + "\n" + bridges + "\n" + missing + "\n" + missing + "\n", Map.of());
        assertTrue(out.contains("adding jaccess.jar url: "), out);
        assertEquals(1, count(out, "stand-in created from: " + bridges.resolve("UiPathV8.jar").toUri().toURL()), out);
        assertEquals(1, count(out, "LoadNewBridgeImpl use from CACHE: " + bridges), out);
        assertEquals(2, count(out, "Can't find implementation jar at path: " + missing), out);
        assertEquals(2, count(out, "LoadNewBridgeImpl exception: java.lang.ClassNotFoundException: UiPathV8.UiPathBridgeImpl"), out);
    }

    @Test
    void injectionIntoRunningJvmStartsBridge() throws Exception {
        Path log = tmp.resolve("target.log");
        Process target = new ProcessBuilder(JAVA, "-cp", "target/test-classes", Target.class.getName())
                .redirectError(log.toFile()).start();
        try {
            // Blocks until Target prints its first byte, so the JVM is running before attach.
            target.getInputStream().read();
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(target.pid()));
            vm.loadAgent(JAR.getPath());
            vm.detach();
            target.getOutputStream().write((TARGET_DIR + "/bridges\n").getBytes());
            target.getOutputStream().close();
            String err = "";
            // Polls at most 300 times at 100 ms, about 30 seconds, until the log shows the class
            // was created.
            for (int i = 0; i < 300 && !err.contains("stand-in created"); i++) {
                Thread.sleep(100);
                err = Files.readString(log);
            }
            assertTrue(err.contains("UiPathBridge loaded by agent injection"), err);
            assertTrue(err.contains("UiPath Access Bridge started"), err);
            assertTrue(err.contains("stand-in created"), err);
        } finally {
            // Target would otherwise sleep for 60 seconds, so it is killed.
            target.destroyForcibly().waitFor();
        }
    }

    @Test
    void nativeLibraryIsFoundOnlyBesideJarOrThroughEnvironment() throws Exception {
        // The copy sits alone in the temp folder, so no native library is beside it.
        File lonelyJar = Files.copy(JAR.toPath(), tmp.resolve("java-bridge.jar")).toFile();
        String out = run(lonelyJar, "", Map.of());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Failed to load UiPathJavaBridge."), out);
        assertTrue(out.contains("main: native bridge not loaded!"), out);

        out = run(lonelyJar, "", Map.of("UIPATH_JB_PATH", TARGET_DIR.getPath()));
        assertTrue(out.contains("UiPathJavaBridge DLL loaded from: " + TARGET_DIR + "/UiPathJavaBridgeV8.dylib"), out);
        assertTrue(out.contains("UiPath Access Bridge started"), out);
    }

    @Test
    void versionCompareComparesFirstDifferingPartAsNumber() {
        assertEquals(0, UiPathBridge.versionCompare("1.2.2", "1.2"));
        // 10 and 9 compare as numbers, so this is positive even though "10" sorts before "9" as
        // text.
        assertTrue(UiPathBridge.versionCompare("1.10", "1.9") > 0);
        assertTrue(UiPathBridge.versionCompare("1.8.0_292", "1.5") > 0);
    }

    /** A program that keeps running, for the agent to be injected into. */
    static class Target {
        public static void main(String[] args) throws Exception {
            System.out.println("ready");
            System.out.flush();
            Thread.sleep(60000);
        }
    }
}

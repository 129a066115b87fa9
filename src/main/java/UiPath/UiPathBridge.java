/*
 * Finds and loads a native bridge library when the class is first loaded, then starts a thread
 * that runs the native run method and registers a shutdown hook that calls the native
 * javaShutdown. The library is looked for in folders relative to this class's jar, then in a
 * folder named by an environment variable, then on the JVM library path, and the first one that
 * loads wins. Later, OnProductVersionChanged loads a version-specific implementation class from
 * jars in a given folder. Each folder is loaded once and its instance is cached. The static loaded
 * flag is set once during class initialization and read by every entry point.
 */
package UiPath;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class UiPathBridge implements Runnable {
    static {
        // Runs when the class is initialized, before main or agentmain can run, so the flag is
        // final by then. Any exception leaves the flag false. Link errors are already caught
        // inside the individual loaders.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    UiPathBridge.nativeBridgeInterfaceLoaded = UiPathBridge.loadUiPathBridgeInterfaceDll();
                } catch (Exception e) {
                    UiPathBridge.nativeBridgeInterfaceLoaded = false;
                    System.err.println(e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Subfolders under a portable package's "native" folder, chosen by getPortablePackagePath from
     * the OS and os.arch.
     */
    private static final String ARM64_PACKAGE_DIRECTORY = "/osx-arm64";
    private static final String X64_PACKAGE_DIRECTORY = "/osx-x64";
    private static final String WIN64_PACKAGE_DIRECTORY = "/win-x64";

    /**
     * True only if one of the load attempts in loadUiPathBridgeInterfaceDll succeeded. It is
     * checked by main, by the constructor and by the shutdown hook before any native call.
     */
    private static boolean nativeBridgeInterfaceLoaded;

    public native void javaShutdown();

    /**
     * Body of the "UiPathBridgeThread" started by the constructor, so the native side runs on its
     * own thread.
     */
    public native void run();

    /**
     * Entry point when the jar is attached to a running JVM as an agent. The agent arguments and
     * Instrumentation are ignored, and startup is the same as main.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) throws Exception {
        System.err.println("UiPathBridge loaded by agent injection");
        main(null);
    }

    /**
     * Constructs nothing when the native library failed to load, so neither the hook nor the
     * thread is created in that case.
     */
    public static void main(String[] args) {
        if (!nativeBridgeInterfaceLoaded) {
            System.err.println("main: native bridge not loaded!");
            return;
        }

        new UiPathBridge();
    }

    /**
     * Maps each implementation folder path string to the instance created from it. Keys are
     * compared as strings, so two spellings of the same folder are loaded twice.
     */
    private Hashtable loadedImplementations = new Hashtable();

    /**
     * The constructor both registers the hook and starts the worker thread. The thread gets this
     * instance, so the native run and javaShutdown work on the same object.
     */
    public UiPathBridge() {
        String ver = System.getProperty("java.version");
        System.err.println("Java Version: " + ver);

        Runtime runtime = Runtime.getRuntime();

        class ShutdownHook implements Runnable {
            public void run() {
                System.err.println("***** shutdownHook: shutting down...");
                if (nativeBridgeInterfaceLoaded) {
                    javaShutdown();
                } else {
                    System.err.println("No javaShutdown: accessBridge was NOT started");
                }
            }

        }

        ShutdownHook shutdownHook = new ShutdownHook();
        // The hook is registered before the thread starts, so the native shutdown is reached at
        // JVM exit whenever the library loaded.
        runtime.addShutdownHook(new Thread(shutdownHook));

        if (nativeBridgeInterfaceLoaded) {
            System.err.println("UiPath Access Bridge started");
            new Thread(this, "UiPathBridgeThread").start();
        } else {
            System.err.println("AccessBridge NOT started");
        }
    }

    /**
     * A null path is logged and ignored here. LoadNewBridgeImpl would throw
     * IllegalArgumentException for it instead.
     */
    public void OnProductVersionChanged(String pathToVersionSpecificBridges) {
        if (pathToVersionSpecificBridges == null) {
            System.err.println("ImplVersionPath is null");
            return;
        }

        System.err.println("OnProductVersionChanged called with: " + pathToVersionSpecificBridges);
        LoadNewBridgeImpl(pathToVersionSpecificBridges);
    }

    private void LoadNewBridgeImpl(String implversionPath) {
        System.err.println("LoadNewBridgeImpl jarpath: " + implversionPath);
        if (implversionPath == null) {
            System.err.println("LoadNewBridgeImpl: Invalid argument");
            throw new IllegalArgumentException();
        }
        // A cached path returns at once. A failed load is never cached, so calling again with the
        // same path retries it.
        if (loadedImplementations.containsKey(implversionPath)) {
            System.err.println("LoadNewBridgeImpl use from CACHE: " + implversionPath);
            return;
        }

        try {
            URL[] cp = createUrlArrayToJars(implversionPath);
            // Loads and initializes UiPathV8.UiPathBridgeImpl through a new loader built over the
            // jar URLs, with this class's loader as parent. newInstance then calls its no-argument
            // constructor. Keeping the instance in the table keeps it reachable.
            Class impl = Class.forName("UiPathV8.UiPathBridgeImpl", true, new ImplementationClassLoader(cp, getClass().getClassLoader()));
            Object accessBridgeImpl = impl.newInstance();
            loadedImplementations.put(implversionPath, accessBridgeImpl);
        } catch (Exception ex) {
            System.err.println("LoadNewBridgeImpl exception: " + ex);
        }
    }

    /**
     * Builds the class path in the order jaccess jar, xml-apis jar, then implementation jar, all
     * taken from implversionPath. If UiPathV8.jar is absent it returns an empty array.
     */
    private URL[] createUrlArrayToJars(String implversionPath) throws MalformedURLException {
        URL accessBridgeImplJarLastUrl = null;
        URL jaccessJarLastUrl = null;
        URL xmlApiJarLastUrl = null;

        File bridgesJarFile = new File(implversionPath + "/UiPathV8.jar");
        if (bridgesJarFile.exists()) {
            // found in path passed by host process
            accessBridgeImplJarLastUrl = bridgesJarFile.toURL();
        }

        if (accessBridgeImplJarLastUrl == null) {
            System.err.println("Can't find implementation jar at path: " + implversionPath);
            return new URL[0];
        }

        File jaccessJarLastFile = null;
        File xmlApiJarLastFile = null;

        String runtimeVersion = System.getProperty("java.version");
        // Chooses the jaccess and xml-apis files by runtime version. A result of 0 means one
        // version is a prefix of the other, so "1.4.2" matches the 1.4 branch. Any runtime at or
        // above 1.5, such as "1.8.0" where 8 > 5, gets plain jaccess.jar. Only 1.2 and 1.3 add
        // xml-apis.jar.
        if ((0 == UiPathBridge.versionCompare(runtimeVersion, "1.2"))) {
            //  ** Java 1.2.x
            jaccessJarLastFile = new File(implversionPath + "/jaccess-1_2.jar");
            xmlApiJarLastFile = new File(implversionPath + "/xml-apis.jar");
        } else if (0 == UiPathBridge.versionCompare(runtimeVersion, "1.3")) {
            //  ** Java 1.3.x
            jaccessJarLastFile = new File(implversionPath + "/jaccess-1_3.jar");
            xmlApiJarLastFile = new File(implversionPath + "/xml-apis.jar");
        } else if (0 == UiPathBridge.versionCompare(runtimeVersion, "1.4")) {
            //  ** Java 1.4.x
            jaccessJarLastFile = new File(implversionPath + "/jaccess-1_4.jar");
        } else if (0 <= UiPathBridge.versionCompare(runtimeVersion, "1.5")) {
            //  ** Java 1.5 and later
            jaccessJarLastFile = new File(implversionPath + "/jaccess.jar");
        }

        if (xmlApiJarLastFile != null) {
            if (xmlApiJarLastFile.exists()) {
                // found in path passed by host process
                xmlApiJarLastUrl = xmlApiJarLastFile.toURL();
                System.err.println("adding xml-apis.jar url: " + xmlApiJarLastUrl);
            } else {
                System.err.println("Can't find xml-apis.jar in: " + implversionPath + ". Will use default xml-apis.jar if found in JRE");
            }
        }

        if (jaccessJarLastFile != null) {
            if (jaccessJarLastFile.exists()) {
                // found in path passed by host process
                jaccessJarLastUrl = jaccessJarLastFile.toURL();
                System.err.println("adding jaccess.jar url: " + jaccessJarLastUrl);
            } else {
                System.err.println("Can't find jaccess.jar in: " + implversionPath + ". Will use default jaccess.jar if found in JRE");
            }
        }

        // formulate list of URLs
        if (xmlApiJarLastUrl == null) {
            // replace with main bridge impl jar
            xmlApiJarLastUrl = accessBridgeImplJarLastUrl;
        }

        if (jaccessJarLastUrl == null) {
            //replace with main bridge impl jar
            jaccessJarLastUrl = accessBridgeImplJarLastUrl;
        }

        // A missing optional jar has been replaced by the implementation jar, so the array never
        // holds null, at the cost of repeating that jar.
        return new URL[] {
                jaccessJarLastUrl,
                xmlApiJarLastUrl,
                accessBridgeImplJarLastUrl
        };
    }

    /**
     * Compares dotted versions component by component as integers, up to the shorter length. For
     * example, "1.8.0" against "1.5" gives 8 vs 5, a positive result, while "1.4.2" against "1.4"
     * runs out of tokens in the shorter one and returns 0. A positive result means str1 is the
     * later version.
     */
    public static int versionCompare(String str1, String str2) {
        List vals1 = new ArrayList();
        List vals2 = new ArrayList();
        String delimeter = "\\.";

        StringTokenizer tokens = new StringTokenizer(str1, delimeter);
        while (tokens.hasMoreTokens()) {
            vals1.add(tokens.nextToken());
        }

        tokens = new StringTokenizer(str2, delimeter);
        while (tokens.hasMoreTokens()) {
            vals2.add(tokens.nextToken());
        }

        int length = 0;
        // Skips the leading components that are equal as strings. The loop body is intentionally
        // empty.
        for (length = 0; (length < vals1.size()) && (length < vals2.size()) && vals1.get(length).equals(vals2.get(length)); length++) {
        }
        // Only a component pair that differs is parsed as an integer, so "10" beats "9", which a
        // string comparison would not give.
        if ((length < vals1.size()) && (length < vals2.size())) {
            Integer diff1 = new Integer((String) vals1.get(length));
            Integer diff2 = new Integer((String) vals2.get(length));
            return diff1.compareTo(diff2);
        }
        return 0;
    }

    /**
     * Returns the path of the jar or folder this class came from, or null. The protection domain
     * path is URL-style and may hold "%20" for spaces, which loadUiPathBridgeDll later turns back
     * into spaces.
     */
    private static String GetSourceCodeLocation() {
        String retPath = null;
        try {
            retPath = UiPathBridge.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        } catch (Exception e) {
            System.err.println("Could not get path using protection domain.");
            try {
                String resourceName = "/" + UiPathBridge.class.getName().replace('.', '/') + ".class";
                URL resourceUrl = UiPathBridge.class.getResource(resourceName);
                String nonDecodedPath = resourceUrl.getPath();
                System.err.println("Raw resources path: " + nonDecodedPath);
                // Fallback for a class inside a jar. For example,
                // "file:/opt/b/x.jar!/UiPath/UiPathBridge.class" becomes "/opt/b/x.jar" by
                // dropping "file:" and cutting after ".jar". A path without ".jar" gives null.
                String startsWithHeader = "file:";
                if (nonDecodedPath.indexOf(startsWithHeader) == 0)
                    nonDecodedPath = nonDecodedPath.substring(startsWithHeader.length());

                String endsWithFooter = ".jar";
                int idx = nonDecodedPath.indexOf(endsWithFooter);
                if (idx == -1) {
                    System.err.println("Unexpected path");
                    return null;
                }
                return nonDecodedPath.substring(0, idx + endsWithFooter.length());
            } catch (Exception ex) {
                System.err.println("Could not get path using resources. Exception: " + ex.getMessage());
            }
        }
        return retPath;
    }

    /**
     * Returns true as soon as any of the three strategies loads the library. On Windows the file
     * is "UiPathJavaBridgeV8.dll", or "UiPathJavaBridgeV8_x64.dll" on a 64-bit JVM. Elsewhere it
     * is "UiPathJavaBridgeV8.dylib".
     */
    private static boolean loadUiPathBridgeInterfaceDll() {
        System.err.println("Loading UiPathBridgeInterface Dll");

        String dllName = "UiPathJavaBridgeV8";
        String dllExt = ".dylib";

        String bits = System.getProperty("sun.arch.data.model");
        final String osName = System.getProperty("os.name");
        boolean onWindows = (null != osName && osName.startsWith("Windows"));
        if (onWindows) {
            dllExt = ".dll";
            if (null != bits && bits.equals("64")) {
                dllName += "_x64";
            }
        }

        String sourceFileLocation = GetSourceCodeLocation();
        if (null != sourceFileLocation) {
            String UiPathBridgeDirPath = GetParentPath(sourceFileLocation);
            System.err.println("Java resources directory: " + UiPathBridgeDirPath);

            if (tryLoadFromPredefinedPaths(dllName, UiPathBridgeDirPath, dllExt, onWindows))
                return true;
        } else {
            System.err.println("Could not locate java bridge path");
        }

        // Reached if the jar location is unknown or no folder near it held a loadable library.
        if (tryLoadFromEnvVariable(dllName, dllExt))
            return true;

        // System.loadLibrary gets only the base name and maps it to the platform file name itself,
        // which is why dllExt is not passed.
        if (tryLoadFromJavaPath(dllName))
            return true;

        System.err.println("Failed to load UiPathJavaBridge.");
        return false;
    }

    private static boolean tryLoadFromPredefinedPaths(String dllName, String UiPathBridgeDirPath,
                                                      String dllExt, boolean onWindows) {
        System.err.println("tryLoadFromPredefinedPaths");

        // A jar in ".../lib/ext" first tries the runtime's bin folder. For "/j/jre/lib/ext" that
        // is "/j/jre/lib/ext/../../bin/", which canonicalizes to "/j/jre/bin". After that come the
        // parent folder, the jar's own folder and the portable package folder, in that order.
        if (UiPathBridgeDirPath.endsWith("/ext")) {
            if (loadUiPathBridgeDll(dllName, UiPathBridgeDirPath, "../../bin/", dllExt))
                return true;
        }

        if (loadUiPathBridgeDll(dllName, UiPathBridgeDirPath, "../", dllExt))
            return true;

        if (loadUiPathBridgeDll(dllName, UiPathBridgeDirPath, "", dllExt))
            return true;

        if (loadUiPathBridgeDll(dllName, getPortablePackagePath(UiPathBridgeDirPath, onWindows),
                "", dllExt))
            return true;

        return false;
    }

    /**
     * Goes two levels up from the jar folder and appends the native subfolder. For example,
     * "/p/tools/java" on an arm64 Mac gives "/p/native/osx-arm64", on Windows it gives
     * "/p/native/win-x64", and any other arch gives osx-x64.
     */
    private static String getPortablePackagePath(String UiPathBridgeDirPath, boolean onWindows) {
        String toolsPackagePath = GetParentPath(UiPathBridgeDirPath);
        if (toolsPackagePath == null) {
            System.err.println("Tools path is null");
            return "";
        }
        System.err.println("Tools path is: " + toolsPackagePath);

        String packagePath = GetParentPath(toolsPackagePath);
        if (packagePath == null) {
            System.err.println("Package path is null");
            return "";
        }
        System.err.println("Package path is: " + packagePath);
        String nativePackagePath = packagePath + "/native";
        if (onWindows)
            return nativePackagePath + WIN64_PACKAGE_DIRECTORY;
        // Mac OS
        String arch = System.getProperty("os.arch");
        if (arch != null && arch.equals("aarch64"))
            return nativePackagePath + ARM64_PACKAGE_DIRECTORY;
        return nativePackagePath + X64_PACKAGE_DIRECTORY;
    }

    private static boolean tryLoadFromEnvVariable(String dllName, String dllExt) {
        System.err.println("tryLoadFromEnvVariable");

        // The gate is a plain string comparison of java.version with "1.6", and System.getenv is
        // read only when it passes. An unset or empty UIPATH_JB_PATH is skipped.
        boolean canReadEnvVariable = System.getProperty("java.version").compareTo("1.6") >= 0;
        if (canReadEnvVariable) {
            String pathFromEnvVariable = System.getenv("UIPATH_JB_PATH");

            if (null != pathFromEnvVariable && pathFromEnvVariable.length() > 0) {
                // Adds a trailing slash if missing, so "/opt/jb" becomes
                // "/opt/jb/UiPathJavaBridgeV8.dylib".
                if (pathFromEnvVariable.charAt(pathFromEnvVariable.length() - 1) != '/')
                    pathFromEnvVariable = pathFromEnvVariable + "/";

                String dllPath = pathFromEnvVariable + dllName + dllExt;
                try {
                    System.load(dllPath);
                    System.err.println("UiPathJavaBridge DLL loaded from: " + dllPath);
                    return true;
                } catch (UnsatisfiedLinkError ule) {
                    System.err.println("loadUiPathBridgeDll - " + ule);
                }
            }
        }
        return false;
    }

    private static boolean tryLoadFromJavaPath(String dllName) {
        System.err.println("tryLoadFromJavaPath");

        try {
            System.loadLibrary(dllName);
            System.err.println("UiPathJavaBridge DLL loaded from system search path");
            return true;
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("loadUiPathBridgeDll - " + ule);
        }
        return false;
    }

    private static boolean loadUiPathBridgeDll(String dllName, String UiPathBridgeDirPath,
                                               String offset, String dllExt) {
        try {
            String dllPath = UiPathBridgeDirPath + "/" + offset + dllName + dllExt;
            File f = new File(dllPath);
            // Canonicalizing resolves the "../" offsets into an absolute path, which System.load
            // requires.
            String fname = f.getCanonicalPath();
            // Restores spaces that were URL-encoded in the jar location. For example,
            // "/My%20Apps/lib" becomes "/My Apps/lib".
            fname = ReplaceAll(fname, "%20", " ");
            System.load(fname);
            System.err.println("UiPathJavaBridge Interface DLL loaded from: " + fname);
            return true;
        } catch (IOException ioe) {
            System.err.println("loadUiPathBridgeDll - " + ioe);
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("loadUiPathBridgeDll - " + ule);
        }
        return false;
    }

    private static int IndexOf(StringBuffer sb, String str) {
        return sb.substring(0).indexOf(str);
    }

    /**
     * Replaces every occurrence of pattern in source. A null or empty pattern returns source
     * unchanged.
     */
    private static String ReplaceAll(String source, String pattern, String replacement) {
        if (pattern != null &&
                !pattern.equals("")) {
            int patternLength;
            int index;
            StringBuffer result = new StringBuffer(source);

            patternLength = pattern.length();

            // Each pass searches from the start again. This ends because the replacement used
            // here, a space, cannot recreate "%20".
            while ((index = IndexOf(result, pattern)) != -1) {
                result.replace(index, index + patternLength, replacement);
            }
            source = result.substring(0);
        }
        return source;
    }

    /**
     * Cuts at the last "/" only. For example, "/a/b/c.jar" gives "/a/b", and a string without "/"
     * comes back unchanged. So this never returns null for a non-null input.
     */
    private static String GetParentPath(String sourceFile) {
        String path = sourceFile;
        try {
            int idx = path.lastIndexOf("/");
            if (idx != -1) {
                path = sourceFile.substring(0, idx);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return path;
    }
}

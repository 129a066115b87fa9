package UiPath;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a version-specific implementation from the given jars, searched in their order. A class
 * that none of the jars holds is asked of the parent.
 */
class ImplementationClassLoader extends URLClassLoader {
    public ImplementationClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c == null) {
            try {
                c = findClass(name);
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }
}

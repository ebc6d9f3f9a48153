package ch.landazo.btswitch.phone;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's dex class loading under Robolectric: a {@code PathClassLoader} opens no dex
 * file, so its {@code loadClass} goes to its parent, the class loader that runs the app.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
    }

    /**
     * Never finds a class, unlike Android, which searches the dex path.
     */
    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }
}

/*
 * Shows the app's own class files, under Robolectric, to code that lists the classes of the APK's
 * dex.
 */
package ch.landazo.btswitch.phone;

import dalvik.system.DexFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Stand-in for the phone's dex runtime ({@code dalvik.system.DexFile}) under Robolectric, where the app
 * is plain class files: opening the APK succeeds, and {@link #entries()} lists the classes of the class
 * root (directory or jar) that holds the application class, as the APK's dex would list them.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    /**
     * The real constructor opens the dex file and throws IOException when it cannot; this one
     * opens nothing and accepts any name.
     */
    @Implementation
    protected void __constructor__(String fileName, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
    }

    /**
     * Ignores which file was opened: every instance lists the classes of the one class root that
     * holds the application class.
     */
    @Implementation
    protected Enumeration<String> entries() {
        Class<?> app = RuntimeEnvironment.getApplication().getClass();
        String resource = app.getName().replace('.', '/') + ".class";
        URL url = app.getClassLoader().getResource(resource);
        List<String> files = new ArrayList<>();
        try {
            if (url.getProtocol().equals("jar")) {
                String jarPath = url.getPath().substring(0, url.getPath().indexOf("!/"));
                try (JarFile jar = new JarFile(Paths.get(URI.create(jarPath)).toFile())) {
                    jar.stream().forEach(entry -> files.add(entry.getName()));
                }
            } else {
                Path root = Paths.get(url.toURI());
                for (int i = resource.split("/").length; i > 0; i--) {
                    root = root.getParent();
                }
                final Path classRoot = root;
                try (Stream<Path> paths = Files.walk(classRoot)) {
                    paths.forEach(path -> files.add(classRoot.relativize(path).toString().replace('\\', '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<String> classNames = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith(".class") && !file.contains("-")) {
                classNames.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
            }
        }
        Collections.sort(classNames);
        return Collections.enumeration(classNames);
    }
}

package de.tordalor.core.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * Deserialises Java-native payloads, accepting only JDK value types and classes
 * defined by the given class loader.
 */
final class SafeObjectInput {

    /**
     * JDK packages whose types may be read, provided they come from the bootstrap
     * class loader.
     */
    private static final Set<String> JDK_PACKAGES = Set.of("java.lang.", "java.util.", "java.time.", "java.math.");

    /**
     * Always rejected, even though they fall under the allowed JDK packages.
     */
    private static final Set<String> REFUSED_PREFIXES = Set.of("java.lang.invoke.", "java.lang.reflect.", "java.lang.ProcessBuilder", "java.lang.Runtime",
            "java.util.ServiceLoader");

    /**
     * Static helper only.
     */
    private SafeObjectInput() {
    }

    /**
     * Deserialises the payload, resolving classes through the given loader first.
     * With a {@code null} loader only the JDK types above are accepted.
     */
    static Object read(byte[] bytes, ClassLoader loader) throws IOException, ClassNotFoundException {
        // Classes resolve through the given loader first so plugin classes can be found; the
        // filter below still decides what may be read.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(description.getName(), false, loader);
                } catch (ClassNotFoundException ignored) {
                    // Falls back to the default resolution
                    return super.resolveClass(description);
                }
            }
        }) {
            in.setObjectInputFilter(info -> filter(info, loader));
            return in.readObject();
        } catch (InvalidClassException e) {
            throw new IOException("Refusing to read " + e.classname + ": only JDK value types and the plugin's own classes are allowed", e);
        }
    }

    private static ObjectInputFilter.Status filter(ObjectInputFilter.FilterInfo info, ClassLoader loader) {
        // Hard limits on nesting depth, reference count and array length come first and apply to
        // every entry, whatever its type.
        if (info.depth() > 32 || info.references() > 100_000 || info.arrayLength() > 10_000_000)
            return ObjectInputFilter.Status.REJECTED;

        Class<?> type = info.serialClass();
        if (type == null)
            // No class to judge, only the limits above apply
            return ObjectInputFilter.Status.UNDECIDED;

        // Arrays are judged by their innermost element type, so int[][] is allowed and String[]
        // falls under the JDK package rule.
        while (type.isArray())
            type = type.getComponentType();
        if (type.isPrimitive())
            return ObjectInputFilter.Status.ALLOWED;

        String name = type.getName();
        // Refused prefixes are checked before the JDK packages, since they lie inside java.lang
        // and java.util. A class name also covers its nested classes, but no longer name such as
        // RuntimeException.
        if (REFUSED_PREFIXES.stream().anyMatch(prefix -> name.equals(prefix) || name.startsWith(prefix.endsWith(".") ? prefix : prefix + "$")))
            return ObjectInputFilter.Status.REJECTED;
        // Requiring the bootstrap loader keeps a class that merely uses a java. name from another
        // loader out.
        if (JDK_PACKAGES.stream().anyMatch(name::startsWith) && type.getClassLoader() == null)
            return ObjectInputFilter.Status.ALLOWED;
        // With a null loader this rule never applies, so only JDK types pass.
        if (loader != null && type.getClassLoader() == loader)
            return ObjectInputFilter.Status.ALLOWED;
        return ObjectInputFilter.Status.REJECTED;
    }
}

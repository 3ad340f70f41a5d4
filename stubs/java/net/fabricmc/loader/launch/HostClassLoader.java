package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the host (Fabric Loader): the class loader that runs game and mod classes through
 * Mixin. It is meant to be the JVM's system class loader
 * ({@code -Djava.system.class.loader=net.fabricmc.loader.launch.HostClassLoader}); game
 * ({@code net.minecraft.}) and mod ({@code com.ixraren.}) classes are defined here, transformed,
 * and everything else is left to the parent. Mixin starts when the first of them is defined.
 */
public class HostClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.ixraren."};

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private IMixinTransformer transformer() {
        if (transformer == null) {
            synchronized (this) {
                if (transformer == null) {
                    transformer = Launch.startMixin();
                }
            }
        }
        return transformer;
    }

    private static boolean isOwn(String name) {
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The untransformed bytes of a class on the class path, or null. */
    byte[] readClass(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}

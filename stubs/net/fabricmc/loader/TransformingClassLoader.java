// Part of the loader stand-in: defines game, mod and Mixin-synthetic classes itself, each through
// Mixin's transformer, and leaves every other class to its parent.
package net.fabricmc.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    private static final String[] OWNED_PACKAGES = {
        "net.minecraft.", "com.mojang.", "com.example.chandlersoptimizations.", "org.spongepowered.asm.synthetic."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super(parent);
        this.transformer = transformer;
    }

    static boolean isOwned(String name) {
        for (String owned : OWNED_PACKAGES) {
            if (name.startsWith(owned)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readClassBytes(ClassLoader source, String name) throws IOException {
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwned(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = readClassBytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                byte[] transformed = this.transformer.transformClassBytes(name, name, bytes);
                if (transformed == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, transformed, 0, transformed.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}

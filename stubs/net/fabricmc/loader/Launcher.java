// Stand-in for the Fabric-style loader (Fabric Loader is not served): finds each fabric.mod.json on the
// class path, hands its mixin configs to Mixin, and starts the game through a transforming class loader.
package net.fabricmc.loader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.include.com.google.gson.Gson;

public final class Launcher {
    private static TransformingClassLoader classLoader;

    private static final class ModMetadata {
        String[] mixins;
    }

    private Launcher() {
    }

    public static synchronized ClassLoader boot() throws Exception {
        if (classLoader != null) {
            return classLoader;
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        ClassLoader parent = Launcher.class.getClassLoader();
        Enumeration<URL> mods = parent.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                ModMetadata mod = new Gson().fromJson(reader, ModMetadata.class);
                if (mod.mixins != null) {
                    Mixins.addConfigurations(mod.mixins);
                }
            }
        }
        LoaderMixinService service = LoaderMixinService.instance;
        service.enterPhase(MixinEnvironment.Phase.INIT);
        service.enterPhase(MixinEnvironment.Phase.DEFAULT);
        classLoader = new TransformingClassLoader(parent, service.createTransformer());
        service.classLoader = classLoader;
        return classLoader;
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = boot();
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.Minecraft", true, loader)
            .getMethod("main", String[].class)
            .invoke(null, (Object) args);
    }
}

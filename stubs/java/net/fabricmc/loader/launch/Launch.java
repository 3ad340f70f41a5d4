package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the host (Fabric Loader): reads the mod's {@code fabric.mod.json}, hands its mixin
 * configs to Mixin and calls its client entrypoints.
 */
public final class Launch {
    private static JsonObject mod;

    private Launch() {
    }

    private static synchronized JsonObject mod() {
        if (mod == null) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
                if (in == null) {
                    throw new IllegalStateException("No fabric.mod.json on the class path");
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mod;
    }

    /** Boots Mixin for the client side with the mod's configs, and returns its transformer. */
    static IMixinTransformer startMixin() {
        try {
            MixinBootstrap.init();
            // Each entry must be a plain string here; Fabric Loader also accepts an object naming
            // the config and its environment, which getAsString rejects.
            for (JsonElement config : mod().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // Mixin only moves between phases when its host tells it to; the method is not public.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            return HostMixinService.createTransformer();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start Mixin", e);
        }
    }

    /** Calls every client entrypoint named in {@code fabric.mod.json}, as the loader does at start. */
    public static void initializeClient() {
        // A missing "client" list fails here, where Fabric Loader runs none; entries given as
        // objects with an adapter and value are not read.
        for (JsonElement entry : mod().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            try {
                Class<?> type = Class.forName(entry.getAsString(), true, ClassLoader.getSystemClassLoader());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create entrypoint " + entry, e);
            }
        }
    }
}
